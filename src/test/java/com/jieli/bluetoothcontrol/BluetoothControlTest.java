/*
 * Runs the screen-level jobs of BluetoothControl against the speaker from ControlTest, asserting
 * on the speaker's recorded state, the getters and the messages the control posted. connect() and
 * start() bring up a session, block() builds the tagged data blocks that the EQ and light commands
 * carry, and last() and count() read the posted messages. Each step is followed by Speaker.settle
 * before its results are checked.
 */
package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.Speaker;

/**
 * The jobs the screens run through BluetoothControl, against the speaker stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothControlTest extends ControlTest {

    /**
     * Keeps overwriting found while scanning, so the newest message with this what is returned;
     * the test fails if none was posted.
     */
    private Message last(int what) {
        Message found = null;
        for (Message m : messages) {
            found = m.what == what ? m : found;
        }
        assertNotNull("message " + what, found);
        return found;
    }

    private void connect() {
        control.initBluetoothDevice();
        // Uses the address of the device the control reports as audio-connected after
        // initBluetoothDevice.
        control.tryToConnectBluetoothSocket(control.getAudioConnectedDevice().getAddress());
        Speaker.settle(200);
    }

    /** The session start the home screen runs: ID, then the mode list (which starts polling). */
    private void start() {
        connect();
        // Both are set before 0x80, as identifiesTheSpeaker shows: without the version string the
        // ID exchange posts 12340 instead of 12339.
        control.setVersionIdString("JLSPEAKER");
        control.setEnableIdPair(true);
        control.tryToSendControlCmd((short) 0x80);
        Speaker.settle(300);
        control.tryToSendControlCmd((short) 0x85);
        Speaker.settle(700);
    }

    /** A data block: flag -1, CRC16, length, then the tags (tag, 4-byte length, value). */
    static byte[] block(Object... tagsAndValues) {
        // Body first: each tag keeps the first 4 bytes from StringToByte, then a 4-byte
        // little-endian value length and the value. block("JLID", "EQVLEQCU".getBytes()) gives a
        // 16-byte body (4 + 4 + 8).
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            byte[] value = (byte[]) tagsAndValues[i + 1];
            body.write(DataTypeChangeHelper.StringToByte((String) tagsAndValues[i]), 0, 4);
            body.write(DataTypeChangeHelper.little_intToByte(value.length, 4), 0, 4);
            body.write(value, 0, value.length);
        }
        byte[] b = body.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header follows once the body is known: two 0xff bytes, CRC16_Check of the body as 2
        // little-endian bytes, then the body length as 2 little-endian bytes, 16 giving 0x10 0x00,
        // for 22 bytes in all.
        out.write(0xff);
        out.write(0xff);
        out.write(DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.CRC16_Check(b, 2), 2), 0, 2);
        out.write(DataTypeChangeHelper.little_intToByte(b.length, 2), 0, 2);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }

    private int appAcks() {
        int n = 0;
        synchronized (speaker.received) {
            for (byte[] f : speaker.received) {
                n += f[0] == 'B' ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void connectsToTheAudioDevice() {
        control.initBluetoothDevice();
        // initBluetoothDevice alone finds the speaker as the audio device; one connect must post
        // 12308 exactly once.
        assertEquals(Speaker.ADDRESS, control.getAudioConnectedDevice().getAddress());
        assertTrue(control.tryToConnectBluetoothSocket(Speaker.ADDRESS));
        Speaker.settle(200);
        assertTrue(control.isConnected());
        assertEquals(Speaker.ADDRESS, control.getConnectedDeviceAddress());
        assertEquals(1, count(12308));
    }

    @Test
    public void disconnectsOnceAndConnectsAgainAfterRelease() {
        connect();
        // A dropped link must be reported once, both as message 12309 and as one
        // ACTION_RFCOMM_DISCONNECTED broadcast.
        speaker.drop();
        Speaker.settle(300);
        assertFalse(control.isConnected());
        assertEquals(1, count(12309));
        int broadcasts = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcasts += BluetoothControl.ACTION_RFCOMM_DISCONNECTED.equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, broadcasts);

        // release lets the same control connect again; an explicit disconnect then brings each
        // count to 2.
        control.release();
        connect();
        assertTrue(control.isConnected());
        control.diconnectDevice(Speaker.ADDRESS);
        Speaker.settle(200);
        assertFalse(control.isConnected());
        assertEquals(2, count(12308));
        assertEquals(2, count(12309));
    }

    @Test
    public void identifiesTheSpeaker() {
        connect();
        // ID pairing without a version string first, then with "JLSPEAKER"; each case posts its
        // own message once.
        control.setEnableIdPair(true);
        control.tryToSendControlCmd((short) 0x80);
        Speaker.settle(300);
        assertEquals(1, count(12340));
        assertEquals(Boolean.TRUE, last(12385).obj);

        control.setVersionIdString("JLSPEAKER");
        control.setEnableIdPair(true);
        control.tryToSendControlCmd((short) 0x80);
        Speaker.settle(300);
        assertEquals(1, count(12339));
    }

    @Test
    public void readsTheModeListThenPollsTheBattery() {
        start();
        List<PlayModeInfo> modes = control.getPlayModeInfoList();
        assertEquals(1, count(12322));
        assertEquals(speaker.modes.size(), modes.size());
        assertEquals("radio", control.getPlayModeName(3));
        // The battery is set after start, so 35 can only reach message 12377 and getBatteryNum
        // through the polling that follows.
        speaker.battery = 35;
        int polls = speaker.commands.size();
        Speaker.settle(1100);
        // At least two 0x90 commands within 1100 ms shows that the poll repeats.
        assertTrue(Collections2.count(speaker.commands, 0x90) >= 2);
        assertTrue(speaker.commands.size() > polls);
        assertEquals(35, last(12377).arg1);
        assertEquals(35, control.getBatteryNum());
    }

    @Test
    public void switchesMode() {
        start();
        // Mode 3 is the one getPlayModeName calls radio; the switch must reach the speaker, the
        // getter and both messages, and leaves play status 8.
        control.tryToSendControlCmd((short) 0x84, (short) 3, null);
        Speaker.settle(400);
        assertEquals(3, speaker.mode);
        assertEquals(3, control.getDevicePlayMode());
        assertEquals(3, last(12343).arg1);
        assertEquals(3, last(12312).arg1);
        assertEquals(8, control.getDevicePlayStatus());
    }

    @Test
    public void commandsChangeTheSpeakerAndReportsReachTheGetters() {
        start();
        control.tryToSendControlCmd((short) 0x84, (short) 1, null);
        Speaker.settle(300);
        control.tryToSendControlCmd((short) 0x83, new byte[]{12});
        Speaker.settle(300);
        assertEquals(12, speaker.volume);
        assertEquals((byte) 12, last(12376).obj);
        assertEquals(30, control.getDevicePlayMaxVolume());

        control.tryToSendControlCmd((short) 1, (short) 1, (short) 3, new byte[]{0});
        Speaker.settle(300);
        assertTrue(speaker.playing);
        assertEquals(0, last(12374).arg1);

        // The play mode travels as a bit: 1 << 3 is 8, the speaker stores the bit position 3 and
        // getCurrentPlayMode returns 8.
        control.tryToSendControlCmd((short) 1, (short) 1, (short) 7, new byte[]{1 << 3});
        Speaker.settle(300);
        assertEquals(3, speaker.playMode);
        assertEquals(1 << 3, control.getCurrentPlayMode());

        // Storage 2 is added before the command so its number can come back in message 12361.
        speaker.storages.add(2);
        control.tryToSendControlCmd((short) 1, (short) 1, (short) 6, new byte[]{1});
        Speaker.settle(1000);
        assertEquals(2, last(12361).arg1);

        // The EQ is also a bit, 1 << 2 being 4; the block's JLID tag carries EQVLEQCU, and
        // afterwards the EQ getter holds 4 and six seekbar values are stored.
        control.tryToSendControlCmd((short) 0x88, new byte[]{0, 1 << 2});
        control.tryToSendEQControlCmd((short) 1, (short) 1, (short) 1, new byte[]{0},
                block("JLID", "EQVLEQCU".getBytes()));
        Speaker.settle(600);
        assertEquals(1 << 2, control.getCurrentEQ());
        assertTrue(count(12354) > 0);
        assertEquals(6, control.getEqSeekbarValueList().size());

        // A second block with CURTTOTT must bring the speaker's total time into 12357, set the
        // playing name and post 12358, 12359 and 12375.
        control.tryToSendEQControlCmd((short) 1, (short) 1, (short) 1, new byte[]{0},
                block("JLID", "CURTTOTT".getBytes()));
        Speaker.settle(400);
        assertEquals(speaker.totalTime, last(12357).arg1);
        assertTrue(count(12359) > 0);
        assertTrue(count(12358) > 0);
        assertEquals("Sunny Day.mp3", control.getPlayingName());
        assertEquals(1, last(12375).arg1);
    }

    @Test
    public void lightCommandsAndStateReports() {
        start();
        // Light state is 1 after start; the block sets LMOD, LRED, LGRR and LBLU, and getLightData
        // lists the mode and the three colours in that order, followed by 80.
        assertEquals(1, control.getCurrentLightState());
        control.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, new byte[]{0},
                block("LMOD", new byte[]{2, 0}, "LRED", new byte[]{10}, "LGRR", new byte[]{20}, "LBLU", new byte[]{30}));
        Speaker.settle(1000);
        assertEquals(Arrays.asList(2, 10, 20, 30, 80), control.getLightData());
        assertEquals(20, speaker.green);
        // LMOD 0 with LWHI 0 switches the light off, seen on the speaker, in message 12345 and in
        // getCurrentLightState.
        control.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, new byte[]{0},
                block("LMOD", new byte[]{0, 0}, "LWHI", new byte[]{0}));
        Speaker.settle(1000);
        assertFalse(speaker.lightOn);
        assertEquals(0, last(12345).arg1);
        assertEquals(0, control.getCurrentLightState());
    }

    @Test
    public void radioScanFindsStationsAndTunes() {
        start();
        // The scan runs in mode 3: it must post 12384 once and store one station per
        // speaker.airwaves element, the second with station_frequency 915.
        control.tryToSendControlCmd((short) 0x84, (short) 3, null);
        Speaker.settle(300);
        control.tryToSendControlCmd((short) 1, (short) 3, (short) 2, new byte[]{0});
        Speaker.settle(1000);
        assertEquals(1, count(12384));
        List<Map<String, Integer>> stations = control.getRadioStationInfoList();
        assertEquals(speaker.airwaves.size(), stations.size());
        assertEquals(Integer.valueOf(915), stations.get(1).get("station_frequency"));
        // The tune bytes 6, 3, 0 must leave frequency 1017 at index 3 and post 12341.
        control.tryToSendControlCmd((short) 1, (short) 3, (short) 3, new byte[]{6, 3, 0});
        Speaker.settle(1000);
        assertEquals(1017, control.getRadioPlayingFrequency());
        assertEquals(3, control.getRadioPlayingFrequencyIndex());
        assertTrue(count(12341) > 0);
    }

    @Test
    public void speakerConditionsAreReported() {
        // Conditions are set before start so the session's first replies already carry them; 12368
        // carries the upgrade state 8.
        speaker.upgradeState = 8;
        speaker.busy = true;
        speaker.cardPresent = false;
        start();
        assertEquals(8, last(12368).arg1);
        control.tryToSendControlCmd((short) 0x84, (short) 1, null);
        Speaker.settle(400);
        assertEquals(1, count(12321));
        assertTrue(count(12344) > 0);
        assertTrue(control.getBusyState());
    }

    @Test
    public void browsesTheCardWithTheFolderCache() {
        // Root listing by ROOT_CLUSTER: message 12306 carries 8 in arg2 and the root item, while
        // the cache for the default path holds 7 items, Pop first as a folder that getFilePathItem
        // finds by its id.
        start();
        control.createBrowserBond();
        FilePathItem root = FilePathItem.getDefaultRootItem();
        control.requestFileNames(root, Arrays.asList(FilePathItem.ROOT_CLUSTER), 10, 0, 1);
        Speaker.settle(1000);
        assertEquals(1, count(12307));
        Message listed = last(12306);
        assertEquals(8, listed.arg2);
        assertEquals(FilePathItem.ROOT_NAME, ((FilePathItem) listed.obj).mShowName);
        List<FilePathItem> items = control.getFileNamesList(control.getDefaultPathItem().mId);
        assertEquals(7, items.size());
        FilePathItem pop = items.get(0);
        assertEquals("Pop", pop.mShowName);
        assertTrue(pop.mIsPath);
        assertEquals(pop, control.getFilePathItem(pop.mId));

        // Pop's path is given as 0 then its cluster; its third entry's complete path joins the
        // names from ROOT down.
        control.requestFileNames(pop, Arrays.asList(0, pop.cluster), 10, 0, 1);
        Speaker.settle(1000);
        List<FilePathItem> songs = control.getFileNamesList(pop.mId);
        assertEquals("Night Drive.mp3", songs.get(2).mShowName);
        assertEquals("ROOT/Pop/Night Drive.mp3", control.getShownCompletePath(songs.get(2).mId));
        assertEquals(3, control.requestShowFileList(pop).size());

        // A raw relist with the true flag returns 0 and again reports 8.
        byte[] param = {0, 0, 10, 0, 0, 0, 1, 0};
        assertEquals(0, control.tryToGetFileNamesList(new byte[4], 0, true, param, 1));
        Speaker.settle(1000);
        assertEquals(8, last(12306).arg2);
        // listed again: the cached root keeps its seven entries once each
        assertEquals(7, control.requestShowFileList((FilePathItem) listed.obj).size());
        assertEquals(7, ((FilePathItem) listed.obj).had_FileOrFolder_index);
        // With the false flag arg2 comes back 0xffff; setting the last param byte to 1 and
        // requesting a remote update brings it back to 8.
        assertEquals(0, control.tryToGetFileNamesList(new byte[4], 0, false, param, 1));
        Speaker.settle(1000);
        assertEquals(0xffff, last(12306).arg2);
        param[7] = 1;
        control.requestRemoteUpdateFileNames(new byte[4], param, 1);
        Speaker.settle(1000);
        assertEquals(8, last(12306).arg2);
    }

    @Test
    public void playsAFile() {
        start();
        // tryToPlayFile returns 1 for file 3; the speaker, name, cluster number, total time of 240
        // and mode 1 must all reflect it, and message 12313 carries ID3 bytes containing the
        // title.
        assertEquals(1, control.tryToPlayFile(3, new byte[]{0, 0, 0, 0, 0, 0, 1, 0}, 0, null));
        Speaker.settle(500);
        assertEquals(3, speaker.playingFile);
        assertTrue(speaker.playing);
        assertEquals("Night Drive.mp3", control.getPlayingName());
        assertEquals(3, control.getClusNum());
        assertEquals(240, control.getTotalTime());
        assertEquals(1, control.getDevicePlayMode());
        ID3v2Info id3 = (ID3v2Info) last(12313).obj;
        assertTrue(new String(id3.mInfoBuf).contains("Night Drive"));
        assertNotNull(control.getPlayingId3Info());

        // Switching to mode 3 must clear the stored ID3 info.
        control.tryToSendControlCmd((short) 0x84, (short) 3, null);
        Speaker.settle(400);
        assertNull(control.getPlayingId3Info());
    }

    static class Collections2 {
        /**
         * Counts matches under the list's monitor so the scan does not overlap writers that lock
         * the same list.
         */
        static int count(List<Integer> list, int value) {
            int n = 0;
            synchronized (list) {
                for (int v : list) {
                    n += v == value ? 1 : 0;
                }
            }
            return n;
        }
    }
}
