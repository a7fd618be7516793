/*
 * Receives results that WeChat delivers by starting an activity. The WeChat SDK parses the intent
 * and calls onResp, which shows a toast for success, cancel or failure and then closes the screen.
 * onCreate and onNewIntent both route the intent through handle, so a result sent to an instance
 * that is already running is processed too. An intent the SDK rejects, or any request, closes the
 * screen with no toast.
 */
package org.tordanor.yzc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.tordanor.yzc.R;

/**
 * WeChat starts its subclasses with a response; the SDK reads the intent and calls back here.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api has to exist before handle runs, because handle uses it; the app id comes from a
        // string resource.
        api = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_app_id));
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent up to date with this newest delivery.
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        // When handleIntent returns false, the screen closes at once instead of waiting for a
        // callback.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat get no handling beyond closing the screen.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        int outcome;
        // Only ERR_OK and ERR_USER_CANCEL have their own text; every other code, such as an auth
        // denial or a send failure, shows the fail string.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            outcome = R.string.wechat_ok;
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            outcome = R.string.wechat_cancel;
        } else {
            outcome = R.string.wechat_fail;
        }
        Toast.makeText(this, outcome, Toast.LENGTH_SHORT).show();
        finish();
    }
}
