/*
 * Runs both frame-builder copies on the same inputs and checks them with the same helpers.
 * checkPackets splits the output into 20-byte packets, checks each packet's flag and trailing
 * checksum, and joins the 15-byte payloads into a frame. checkFrames then checks the frame's
 * command and data. Each test runs once per key, so the masked data is checked both below and
 * above 0x80.
 */
package com.dalbemex.ble;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Both copies of the frame builders: packets, flags, checksums and the XOR-encoded data. */
@RunWith(RobolectricTestRunner.class)
public class BuletoothUtilsTest {
    // The second key makes encoded bytes of 0x80 and above.
    private static final int[] KEYS = {0x15, 0x95};

    @Test
    public void bleCopyBuildsFrames() {
        for (int key : KEYS) {
            checkFrames(key, BuletoothUtils.buildPublicKeyFrame("digest"),
                    BuletoothUtils.buildUnlockFrame("U1", "digest", "D1", key),
                    BuletoothUtils.buildCommandIdFrame("7", "D1", key),
                    BuletoothUtils.buildUnlockFrame("", "digest", "D1", key));
        }
    }

    @Test
    public void cordovaCopyBuildsFrames() {
        for (int key : KEYS) {
            checkFrames(key, org.apache.cordova.yunzhixun.BuletoothUtils.buildPublicKeyFrame("digest"),
                    org.apache.cordova.yunzhixun.BuletoothUtils.buildUnlockFrame("U1", "digest", "D1", key),
                    org.apache.cordova.yunzhixun.BuletoothUtils.buildCommandIdFrame("7", "D1", key),
                    org.apache.cordova.yunzhixun.BuletoothUtils.buildPublicKeyFrame(""));
        }
    }

    private static void checkFrames(int key, byte[] publicKey, byte[] unlock, byte[] commandId, byte[] empty) {
        // The public-key frame fits in one packet, with command 1 and the digest as plain text
        // from frame index 3.
        byte[] frame = checkPackets(publicKey, 1, 1);
        assertEquals("digest", new String(frame, 3, 6));

        // The unlock frame takes 4 packets (60 frame bytes) with command 3.
        frame = checkPackets(unlock, 4, 3);
        // The mask is checksum("D1") XOR key: 'D' + '1' = 68 + 49 = 117 = 0x75, so key 0x15 gives
        // 0x60 and key 0x95 gives 0xE0. The cast makes both sides of each XOR sign-extend alike,
        // so the high bits cancel and the plain byte comes back.
        byte mask = (byte) (checksum("D1".getBytes(), 0) ^ key);
        // The data starts with 1 and 0, then the user code, and the digest starts 35 bytes into
        // the data.
        assertEquals(1, frame[3] ^ mask);
        assertEquals(0, frame[4] ^ mask);
        assertEquals('U', frame[5] ^ mask);
        assertEquals('1', frame[6] ^ mask);
        assertEquals('d', frame[3 + 35] ^ mask);

        // The command-id frame takes 3 packets with command 4, and its id '7' is the first masked
        // data byte.
        frame = checkPackets(commandId, 3, 4);
        assertEquals('7', frame[3] ^ mask);

        // Empty input must produce an empty array, not packets.
        assertEquals(0, empty.length);
    }

    /** Checks each 20-byte packet's flag and checksum and gives the frame that they carry. */
    private static byte[] checkPackets(byte[] packets, int count, int command) {
        assertEquals(count * 20, packets.length);
        byte[] frame = new byte[count * 15];
        for (int p = 0; p < count; p++) {
            // A lone packet carries 0x88; otherwise the first carries 0x80, middle ones 0x81 and
            // the last 0x82, so a 4-packet frame runs 0x80, 0x81, 0x81, 0x82.
            int flag = count == 1 ? 0x88 : p == 0 ? 0x80 : p == count - 1 ? 0x82 : 0x81;
            assertEquals(flag, packets[p * 20] & 0xFF);
            // Each packet's byte 19 is the checksum of its bytes 1 to 18.
            assertEquals(checksum(Arrays.copyOfRange(packets, p * 20 + 1, p * 20 + 19), 0), packets[p * 20 + 19]);
            // Only bytes 4 to 18 carry frame data; bytes 1 to 3 are not checked here.
            System.arraycopy(packets, p * 20 + 4, frame, p * 15, 15);
        }
        assertEquals(command, frame[1]);
        // Frame byte 0 is the checksum of every frame byte after it.
        assertEquals(checksum(frame, 1), frame[0]);
        return frame;
    }

    /** Sum of the bytes from start on, high bit cleared. */
    private static int checksum(byte[] bytes, int start) {
        int sum = 0;
        for (int i = start; i < bytes.length; i++) {
            // Bytes are signed, so those of 0x80 and above subtract; masking the total with 0x7F
            // keeps its low 7 bits, and with 117 that leaves 117 unchanged.
            sum += bytes[i];
        }
        return sum & 0x7F;
    }
}
