/*
 * Checks the lower-level rules of BluetoothControl on the shared ControlTest setup: connect
 * failures, the gate that drops superseded commands, whole frames from concurrent writers, split
 * replies, polling after a reconnect and folder replies. start() opens a session with commands
 * 0x80 and 0x85, and the helpers count what the speaker recorded in speaker.received, telling
 * frames apart by their first byte.
 */
package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Speaker;

/**
 * The rules the jobs rest on: the write gate, ordered writes from many threads, connect failures,
 * reassembly, polling after a reconnect and folder replies.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControlRulesTest extends ControlTest {

    /**
     * Same session start as BluetoothControlTest.start, but without setting a version string or
     * enabling ID pairing.
     */
    private void start() {
        control.initBluetoothDevice();
        control.tryToConnectBluetoothSocket(Speaker.ADDRESS);
        Speaker.settle(200);
        control.tryToSendControlCmd((short) 0x80);
        Speaker.settle(300);
        control.tryToSendControlCmd((short) 0x85);
        Speaker.settle(700);
    }

    /** Frames the app sent whose bytes 15.. start with cb. */
    private int sent(byte... cb) {
        int n = 0;
        // Iterated under the list's own lock because the writes under test come from other
        // threads.
        synchronized (speaker.received) {
            for (byte[] f : speaker.received) {
                // A frame counts when it begins with 'J' and its bytes from offset 15 equal cb, so
                // sent(1, 2, 1) compares bytes 15 to 17.
                n += f[0] == 'J' && Arrays.equals(cb, Arrays.copyOfRange(f, 15, 15 + cb.length)) ? 1 : 0;
            }
        }
        return n;
    }

    private List<byte[]> appCsws() {
        List<byte[]> list = new ArrayList<byte[]>();
        synchronized (speaker.received) {
            for (byte[] f : speaker.received) {
                if (f[0] == 'B') {
                    list.add(f);
                }
            }
        }
        return list;
    }

    @Test
    public void aFailedConnectSendsNothing() {
        // A bonded address that is not the speaker: the connect call still returns true, but no
        // connection follows and neither message 12308 nor 12309 is posted.
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(other).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(control.isDeviceBonded("00:11:22:33:44:55"));
        assertFalse(control.isDeviceBonded("not an address"));
        assertTrue(control.tryToConnectBluetoothSocket("00:11:22:33:44:55"));
        Speaker.settle(200);
        assertFalse(control.isConnected());
        assertEquals(0, count(12308) + count(12309));
        assertTrue(control.tryToConnectBluetoothSocket(Speaker.ADDRESS));
        // A second call while the first attempt is pending returns false, and only one 12308
        // follows.
        assertFalse(control.tryToConnectBluetoothSocket(Speaker.ADDRESS));
        Speaker.settle(200);
        assertEquals(1, count(12308));
    }

    @Test
    public void whileBusyOnlyTheLatestGatedCommandIsSent() {
        start();
        // Of the two commands prefixed 1, only the later one may reach the speaker, and not before
        // the settle; the volume command sent before them still arrives.
        control.tryToSendControlCmd((short) 0x83, new byte[]{9});
        control.tryToSendControlCmd((short) 1, (short) 1, (short) 2, new byte[]{1});
        control.tryToSendControlCmd((short) 1, (short) 2, (short) 1, new byte[]{0});
        assertEquals(0, sent((byte) 1, (byte) 2, (byte) 1));
        Speaker.settle(1500);
        assertEquals(0, sent((byte) 1, (byte) 1, (byte) 2));
        assertTrue(sent((byte) 1, (byte) 2, (byte) 1) >= 1);
        assertEquals(9, speaker.volume);
    }

    @Test
    public void writesFromManyThreadsArriveWhole() throws Exception {
        start();
        List<Thread> threads = new ArrayList<Thread>();
        // Four threads of twenty volume commands each: exactly 80 frames with 0x83 at offset 15
        // shows none was cut or merged.
        for (int t = 0; t < 4; t++) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    for (int i = 0; i < 20; i++) {
                        control.tryToSendControlCmd((short) 0x83, new byte[]{5});
                    }
                }
            };
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        Speaker.settle(1500);
        assertEquals(80, sent((byte) 0x83));
    }

    @Test
    public void aCommandBlockSplitOverThreeReadsIsAcknowledged() {
        start();
        int acks = appCsws().size();
        // With splitNext set to 3, each command must still add exactly one 'B' frame, and the
        // second volume, 6, must reach getDevicePlayVolume.
        speaker.splitNext = 3;
        control.tryToSendControlCmd((short) 0x83, new byte[]{4});
        Speaker.settle(500);
        assertEquals(acks + 1, appCsws().size());
        control.tryToSendControlCmd((short) 0x83, new byte[]{6});
        Speaker.settle(500);
        assertEquals(acks + 2, appCsws().size());
        assertEquals((byte) 6, control.getDevicePlayVolume());
    }

    @Test
    public void pollingStartsAgainAfterAReconnect() {
        start();
        speaker.drop();
        Speaker.settle(300);
        start();
        // Baseline taken after the second start, so the 0x90 frames counted next come from the
        // restarted polling.
        int polls = sent((byte) 0x90);
        Speaker.settle(1200);
        assertTrue(sent((byte) 0x90) >= polls + 2);
    }

    @Test
    public void folderRepliesCarryTheFolderAndAreAcknowledgedWithTheRequestTag() {
        start();
        control.createBrowserBond();
        FilePathItem missing = FilePathItem.getDefaultRootItem();
        // Cluster 999 in the path yields a 12306 message with arg1 -1 that still carries a
        // FilePathItem.
        control.requestFileNames(missing, Arrays.asList(0, 999), 10, 0, 1);
        Speaker.settle(1000);
        Message error = null;
        for (Message m : messages) {
            error = m.what == 12306 ? m : error;
        }
        assertEquals(-1, error.arg1);
        assertTrue(error.obj instanceof FilePathItem);

        control.requestFileNames(FilePathItem.getDefaultRootItem(), Arrays.asList(0), 10, 0, 1);
        Speaker.settle(1000);
        // Keeps the last 'J' frame with 0x86 at offset 15; its bytes 4 to 7 must match those of
        // the newest 'B' frame, whose byte 8 is 0xff.
        byte[] request = null;
        synchronized (speaker.received) {
            for (byte[] f : speaker.received) {
                request = f[0] == 'J' && f[15] == (byte) 0x86 ? f : request;
            }
        }
        List<byte[]> acks = appCsws();
        byte[] ack = acks.get(acks.size() - 1);
        assertTrue(Arrays.equals(Arrays.copyOfRange(request, 4, 8), Arrays.copyOfRange(ack, 4, 8)));
        assertEquals((byte) 0xff, ack[8]);
    }
}
