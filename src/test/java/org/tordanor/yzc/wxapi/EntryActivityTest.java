/*
 * Robolectric tests of how WXPayEntryActivity handles the intent it is started with. The first
 * test builds a cancelled PayResp and sends it through the WeChat SDK's MMessageActV2. It takes
 * the resulting intent from the shadow application and creates the activity from it, expecting a
 * toast and finishing. The second test creates the activity from an empty intent and expects no
 * toast but still finishing.
 */
package org.tordanor.yzc.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

    @Test
    public void payResponseShowsOutcomeAndFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields, errCode included, into the bundle as the SDK's
        // extras.
        resp.toBundle(bundle);
        // The token with which WeChat marks the intents that it sends.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // send starts the activity that args names rather than returning an intent, so Robolectric
        // records it and getNextStartedActivity hands it back.
        MMessageActV2.send(app, args);
        Intent fromWeChat = shadowOf(app).getNextStartedActivity();

        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).create().get();
        // The expected text is the Chinese message for a cancelled WeChat operation, matching the
        // ERR_USER_CANCEL set above.
        assertEquals("微信操作已取消", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainIntentFinishesWithoutToast() {
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class, new Intent()).create().get();
        // Robolectric resets toasts between tests, so null here means this activity showed none.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }
}
