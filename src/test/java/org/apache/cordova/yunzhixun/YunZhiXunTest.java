/*
 * Runs the YunZhiXun Cordova plugin's actions cordovaInit, cordovaYzxCall, cordovaYzxBlueToothOpen
 * and cordovaYzxDisconnect. Each test starts the app through CordovaHarness, sends one action to
 * the plugin with a RecordingCallback, and checks the last plugin result, the screen the action
 * started, or the toast it showed. The call and door tests go on into the started screen or feed
 * its result back, so the full round trip is covered.
 */
package org.apache.cordova.yunzhixun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.yzxtcp.call.VideoCallService;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.tordanor.yzc.CordovaHarness;
import org.tordanor.yzc.CordovaHarness.RecordingCallback;
import org.tordanor.yzc.MainActivity;
import org.tordanor.yzc.R;
import org.tordanor.yzc.myApplication;

@RunWith(RobolectricTestRunner.class)
public class YunZhiXunTest {
    private MainActivity activity;
    private CordovaPlugin plugin;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void startApp() {
        activity = CordovaHarness.startApp();
        plugin = CordovaHarness.plugin(activity, "YunZhiXun");
    }

    @Test
    public void initKeepsTokenAndAnswersLoginOutcome() throws Exception {
        // The token is kept on the application object, and a successful login answers OK with an
        // empty message.
        assertTrue(plugin.execute("cordovaInit", new JSONArray("[\"token-1\"]"), callback));
        assertEquals("token-1", ((myApplication) activity.getApplication()).getLoginToken());
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("", callback.last().getStrMessage());

        // An empty token still makes execute return true, but the answer's message then contains
        // 300101.
        assertTrue(plugin.execute("cordovaInit", new JSONArray("[\"\"]"), callback));
        assertTrue(callback.last().getStrMessage().contains("300101"));
    }

    @Test
    public void callOpensVideoScreenWhoseHangUpEndsTheCall() throws Exception {
        // The single argument is the name shown on the call screen.
        assertTrue(plugin.execute("cordovaYzxCall", new JSONArray("[\"客服\"]"), callback));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoConverseActivity.class.getName(), started.getComponent().getClassName());

        VideoConverseActivity call = Robolectric.buildActivity(VideoConverseActivity.class, started).setup().get();
        assertEquals("客服", ((TextView) call.findViewById(R.id.call_name)).getText().toString());
        // Right after dialing, the service reports an active call as an empty string, which
        // differs from the null that follows hang-up.
        assertEquals("", VideoCallService.activeCall());

        call.findViewById(R.id.hang_up).performClick();
        assertNull(VideoCallService.activeCall());
        assertTrue(call.isFinishing());
    }

    @Test
    public void bluetoothOpenStartsDoorScreenAndAnswersWithItsResult() throws Exception {
        // The arguments are user code, a second entry "-", device number, MAC and digest; the
        // second entry appears in none of the extras checked below.
        JSONArray args = new JSONArray("[\"U1\",\"-\",\"D1\",\"AA:BB:CC:DD:EE:FF\",\"digest\"]");
        assertTrue(plugin.execute("cordovaYzxBlueToothOpen", args, callback));
        // keepCallback stays set, so the door screen's later result can still answer this same
        // callback.
        assertTrue(callback.last().getKeepCallback());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothOpenActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("U1", started.getStringExtra("userCode"));
        assertEquals("D1", started.getStringExtra("deviceNo"));
        assertEquals("AA:BB:CC:DD:EE:FF", started.getStringExtra("deviceMac"));
        assertEquals("digest", started.getStringExtra("devDigest"));

        // Feeding the screen's result back makes the plugin answer OK with change01 as its
        // message.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("change01", "开门成功"));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("开门成功", callback.last().getStrMessage());
    }

    @Test
    public void bluetoothOpenWithNullUserCodeOnlyToasts() throws Exception {
        // The literal string "null" counts as a missing user code: execute returns false, a toast
        // appears, and no screen starts.
        JSONArray args = new JSONArray("[\"null\",\"-\",\"D1\",\"AA:BB:CC:DD:EE:FF\",\"digest\"]");
        assertFalse(plugin.execute("cordovaYzxBlueToothOpen", args, callback));
        assertEquals("用户编码为空，请检查设备", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void disconnectAnswersSuccess() throws Exception {
        // Disconnect takes no arguments and answers OK.
        assertTrue(plugin.execute("cordovaYzxDisconnect", new JSONArray(), callback));
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
    }
}
