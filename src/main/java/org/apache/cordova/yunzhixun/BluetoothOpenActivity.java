/*
 * Runs one BLE unlock as a short-lived screen. onCreate checks the MAC and connects. The GATT
 * callback then discovers services, picks a writable and a notifying characteristic, and turns
 * notifications on before sending the public-key frame. A notification with command byte 1
 * triggers the unlock frame. Each frame goes out in 20-byte writes, and each write starts from the
 * previous write's callback. Writing the last unlock chunk finishes with RESULT_OK. Failures go
 * through finishWith with RESULT_CANCELED.
 */
package org.apache.cordova.yunzhixun;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.tordanor.yzc.R;

import java.util.Arrays;
import java.util.UUID;

/**
 * Opens a door lock over BLE: sends the public-key frame, reads the lock's key from its reply,
 * then sends the unlock frame. The result intent's change01 says how it went.
 */
public class BluetoothOpenActivity extends Activity {
    /**
     * Bytes per characteristic write; writeNext cuts each frame into chunks of this size.
     */
    private static final int PACKET_SIZE = 20;
    /**
     * Command byte that sits at index 5 of the lock's reply to the public-key frame.
     */
    private static final int COMMAND_PUBLIC_KEY = 1;
    // The standard Client Characteristic Configuration descriptor, which turns notifications on.
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private String userCode;
    private String deviceNo;
    private String devDigest;
    private TextView status;
    /**
     * Opened in onCreate and closed in onDestroy; it stays null when the address is rejected.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writer;
    /**
     * The frame being written and the offset of its next chunk; for a 60-byte frame, sent goes 0,
     * 20, 40, 60, and at 60 the frame is done.
     */
    private byte[] sending;
    private int sent;
    /**
     * Set when the key reply arrives; afterwards further replies are ignored, and the end of the
     * current frame counts as the door being open.
     */
    private boolean unlocking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_open);
        status = (TextView) findViewById(R.id.status);
        Intent intent = getIntent();
        userCode = intent.getStringExtra("userCode");
        deviceNo = intent.getStringExtra("deviceNo");
        devDigest = intent.getStringExtra("devDigest");
        // A default result is set first, so that leaving the screen any other way, such as
        // pressing Back, reports a cancel.
        setResult(RESULT_CANCELED, new Intent().putExtra("change01", "蓝牙开门已取消"));
        String deviceMac = intent.getStringExtra("deviceMac");
        // checkBluetoothAddress accepts only the upper-case colon form, such as AA:BB:CC:DD:EE:FF,
        // and returns false for null, so a missing extra stops here.
        if (!BluetoothAdapter.checkBluetoothAddress(deviceMac)) {
            finishWith(RESULT_CANCELED, "设备地址无效");
            // finishWith only posts its work, so without this return connectGatt would still run
            // on the bad address.
            return;
        }
        status.setText("正在连接门锁");
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // Callbacks arrive on a binder thread, not the UI thread, which is why finishWith posts
        // through runOnUiThread.
        gatt = manager.getAdapter().getRemoteDevice(deviceMac).connectGatt(this, false, callback);
    }

    @Override
    protected void onDestroy() {
        if (gatt != null) {
            gatt.close();
        }
        super.onDestroy();
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
            // Any state other than connected cancels the screen, including a disconnect just after
            // a connection succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else {
                finishWith(RESULT_CANCELED, "蓝牙连接失败");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int state) {
            // Every characteristic of every service is scanned. When several match, the last match
            // wins each role, and one characteristic can fill both roles.
            BluetoothGattCharacteristic notifier = null;
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int properties = c.getProperties();
                    if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        writer = c;
                    }
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notifier = c;
                    }
                }
            }
            if (writer == null || notifier == null) {
                finishWith(RESULT_CANCELED, "门锁不支持蓝牙开门");
                return;
            }
            // This only enables notifications on the phone's side; the lock starts notifying once
            // its configuration descriptor is written, so the frame waits for onDescriptorWrite.
            gatt.setCharacteristicNotification(notifier, true);
            BluetoothGattDescriptor config = notifier.getDescriptor(NOTIFY_CONFIG);
            // With no configuration descriptor there is nothing to wait for, so the frame is sent
            // straight away.
            if (config == null) {
                send(BuletoothUtils.buildPublicKeyFrame(devDigest));
            } else {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int state) {
            // The public-key frame starts once the descriptor write has completed.
            send(BuletoothUtils.buildPublicKeyFrame(devDigest));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int state) {
            // A GATT connection takes one write at a time, so this callback is what moves the
            // frame on to its next chunk.
            if (state == BluetoothGatt.GATT_SUCCESS) {
                writeNext();
            } else {
                finishWith(RESULT_CANCELED, "蓝牙写入失败");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            // Reply packet: 4-byte head, then the frame: checksum, command, length, data.
            byte[] reply = c.getValue();
            // The length check makes sure index 7 exists; the unlocking flag ensures that only the
            // first key reply leads to an unlock frame.
            if (!unlocking && reply != null && reply.length > 7 && reply[5] == COMMAND_PUBLIC_KEY) {
                unlocking = true;
                // Masking turns the signed byte into 0..255; for example, byte 0x95 reads as -107
                // and becomes 149.
                int publicKey = reply[7] & 0xFF;
                send(BuletoothUtils.buildUnlockFrame(userCode, devDigest, deviceNo, publicKey));
            }
        }
    };

    private void send(byte[] packets) {
        // The cordova-package BuletoothUtils returns an empty array for an empty digest, as its
        // test checks, so an empty result means a parameter was missing.
        if (packets.length == 0) {
            finishWith(RESULT_CANCELED, "开门参数为空");
            return;
        }
        // Starting a new frame drops any unsent rest of the previous one.
        sending = packets;
        sent = 0;
        writeNext();
    }

    /** Writes the next 20-byte packet; after the last one of the unlock frame the door is open. */
    private void writeNext() {
        if (sent < sending.length) {
            // copyOfRange pads past the end with zeros, so a frame whose length is not a multiple
            // of 20 gets a zero-filled last chunk.
            writer.setValue(Arrays.copyOfRange(sending, sent, sent + PACKET_SIZE));
            sent += PACKET_SIZE;
            // When writeCharacteristic returns false, no write callback will follow, so the screen
            // ends here instead of stalling.
            if (!gatt.writeCharacteristic(writer)) {
                finishWith(RESULT_CANCELED, "蓝牙写入失败");
            }
        } else if (unlocking) {
            // Reached only after the last chunk of the unlock frame; after the public-key frame
            // nothing happens here, and the flow waits for the lock's notification.
            finishWith(RESULT_OK, "开门成功");
        }
    }

    private void finishWith(final int resultCode, final String change) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // More than one path can reach finishWith, for example a disconnect right after
                // success; the first call sets the result, and later ones see isFinishing and
                // return.
                if (isFinishing()) {
                    return;
                }
                status.setText(change);
                setResult(resultCode, new Intent().putExtra("change01", change));
                finish();
            }
        });
    }
}
