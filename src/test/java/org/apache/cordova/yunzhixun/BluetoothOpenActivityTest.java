/*
 * Starts BluetoothOpenActivity through CallBlePlugin, then wires a ShadowBluetoothGatt service
 * with a writing characteristic that records every chunk and a notifying characteristic with no
 * descriptors. Each test fires the lock's callbacks by hand and compares the recorded bytes with
 * frames built by BuletoothUtils. The static packet counters are saved and restored around each
 * expected frame, so the screen builds its frames from the same counter values.
 */
package org.apache.cordova.yunzhixun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.tordanor.yzc.CordovaHarness;
import org.tordanor.yzc.CordovaHarness.RecordingCallback;
import org.tordanor.yzc.MainActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;

/** The door screen as CallBlePlugin starts it, with the lock played through the Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothOpenActivityTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The lock's key, sent in the reply and also given to buildUnlockFrame, so the expected frame
     * uses the same key.
     */
    private static final int KEY = 0x2A;

    private MainActivity main;
    private Intent started;
    private BluetoothOpenActivity screen;
    private BluetoothGatt gatt;
    private ShadowBluetoothGatt lock;
    /**
     * Gathers chunks in write order, so a whole frame can be compared as one array.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private final BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(
            UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    @Before
    public void openThroughPlugin() throws Exception {
        main = CordovaHarness.startApp();
        CordovaPlugin plugin = CordovaHarness.plugin(main, "CallBlePlugin");
        RecordingCallback callback = new RecordingCallback();
        // The arguments are the activity class name, user code, device number, MAC and digest, in
        // the order that the extras checked below confirm.
        JSONArray args = new JSONArray(new String[] {BluetoothOpenActivity.class.getName(), "U1", "D1", MAC, "digest"});
        assertTrue(plugin.execute("call_ble_open_door", args, callback));
        assertEquals("success", callback.last().getStrMessage());
        started = shadowOf(main).getNextStartedActivity();
        assertEquals("U1", started.getStringExtra("userCode"));
        assertEquals("D1", started.getStringExtra("deviceNo"));
        assertEquals(MAC, started.getStringExtra("deviceMac"));
        assertEquals("digest", started.getStringExtra("devDigest"));

        // setup runs onCreate, whose connectGatt creates the GATT that the shadow device lists
        // next.
        screen = Robolectric.buildActivity(BluetoothOpenActivity.class, started).setup().get();
        BluetoothManager manager = (BluetoothManager) screen.getSystemService(Context.BLUETOOTH_SERVICE);
        gatt = shadowOf(manager.getAdapter().getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        lock = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Overriding setValue catches each 20-byte chunk that the screen sets before calling
        // writeCharacteristic.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.write(value, 0, value.length);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(notifier);
        lock.addDiscoverableService(service);
        // Lets the screen's setCharacteristicNotification call on the notifier succeed.
        lock.allowCharacteristicNotification(notifier);
    }

    @Test
    public void writesPublicKeyThenUnlockFramesAndFinishesOk() throws Exception {
        // Building the expected frame moves the static counters forward, so they are saved first
        // and restored straight after.
        int[] counters = counters();
        byte[] publicKeyFrame = BuletoothUtils.buildPublicKeyFrame("digest");
        setCounters(counters);
        // The notifier has no configuration descriptor, so the screen sends the public-key frame
        // right after discovery; the test expects every chunk to be written by the time this
        // returns.
        lock.notifyConnection(MAC);
        assertArrayEquals(publicKeyFrame, takeWritten());

        // The frame bytes are checksum 0, command 1, length 1, then the key, and the four-byte
        // head added in front puts the key at index 7, where the screen reads it.
        byte[] reply = BuletoothUtils.ble_send_command(new byte[] {0, 1, 1, KEY});
        counters = counters();
        byte[] unlockFrame = BuletoothUtils.buildUnlockFrame("U1", "digest", "D1", KEY);
        setCounters(counters);
        // The screen reads the characteristic's own value, not the array passed to the callback,
        // so the value has to be set first.
        notifier.setValue(reply);
        lock.getGattCallback().onCharacteristicChanged(gatt, notifier, reply);
        assertArrayEquals(unlockFrame, takeWritten());

        // The write callback for the last unlock chunk finishes the screen with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("开门成功", result.getStringExtra("change01"));
        // CallBlePlugin's onActivityResult reads change01 from it.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
    }

    @Test
    public void disconnectBeforeReplyFinishesCanceled() {
        lock.notifyConnection(MAC);
        // A disconnect before any reply reaches the non-connected branch of the connection
        // callback and cancels the screen.
        lock.notifyDisconnection(MAC);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals("蓝牙连接失败", shadowOf(screen).getResultIntent().getStringExtra("change01"));
    }

    private byte[] takeWritten() {
        byte[] bytes = written.toByteArray();
        // Reset so that the next call returns only later writes.
        written.reset();
        return bytes;
    }

    // The frame builders number their packets from static counters; these let the test build
    // the same packets as the screen.
    private static int[] counters() throws Exception {
        // Both counters are private statics of BuletoothUtils, read through reflection with a null
        // target.
        return new int[] {counter("data_frame_num").getInt(null), counter("transfer_data_num").getInt(null)};
    }

    private static void setCounters(int[] values) throws Exception {
        counter("data_frame_num").setInt(null, values[0]);
        counter("transfer_data_num").setInt(null, values[1]);
    }

    private static Field counter(String name) throws Exception {
        Field field = BuletoothUtils.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
