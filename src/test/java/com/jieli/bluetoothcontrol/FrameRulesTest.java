/*
 * Unit tests of the app's frame layer, with no device involved. BTCFrameAdapter builds command
 * frames and parses device CBWs, CSWs, data blocks and folder packages; DataTypeChangeHelper
 * converts bytes and computes CRCs; AppDataAdapter caches the folder tree and ID3 pieces.
 * deviceCbw and entry build device-side bytes by hand, and le reads fields back, so each assertion
 * pins a byte offset. getBTCBWTagFromBuf and the cache tests depend on earlier calls on the same
 * object.
 */
package com.jieli.bluetoothcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Frame building and parsing, data blocks and their CRC, folder packages and the folder cache.
 */
public class FrameRulesTest {

    private final BTCFrameAdapter adapter = new BTCFrameAdapter(null);

    /**
     * Reads n bytes at offset at as an unsigned little-endian number through the app's own helper,
     * so every offset check below also relies on DataTypeChangeHelper.toInt; for example, bytes 2C
     * 01 00 00 give 300.
     */
    private static int le(byte[] b, int at, int n) {
        return DataTypeChangeHelper.toInt(Arrays.copyOfRange(b, at, at + n));
    }

    /** A device CBW: header with op, Mode_num, then data. */
    private static byte[] deviceCbw(int tag, int op, int modeNum, byte[] data) {
        // The layout is "JLBT" at 0-3, the tag at 4-7 and the data length at 8-11 (both
        // little-endian), the CB length at 14, OP at 15, Mode_num at 16 and the data from 31.
        // Bytes 12-13 and 17-30 stay zero, so three data bytes make a 34-byte frame.
        byte[] b = new byte[31 + data.length];
        System.arraycopy("JLBT".getBytes(), 0, b, 0, 4);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(tag, 4), 0, b, 4, 4);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(data.length, 4), 0, b, 8, 4);
        b[14] = 2;
        b[15] = (byte) op;
        b[16] = (byte) modeNum;
        System.arraycopy(data, 0, b, 31, data.length);
        return b;
    }

    @Test
    public void commandFramesCarryTagCommandAndParameters() {
        // Two frames with the same command must carry different tags (checked below), so the
        // adapter advances its tag for each frame it builds.
        byte[] volume = adapter.getControlCmdFrame((short) 0x83, new byte[]{7});
        byte[] next = adapter.getControlCmdFrame((short) 0x83, new byte[]{8});
        assertEquals("JLBT", new String(volume, 0, 4));
        assertEquals(31, volume.length);
        assertNotEquals(adapter.getBTCFrameTag(volume), adapter.getBTCFrameTag(next));
        assertEquals(le(volume, 4, 4), adapter.getBTCFrameTag(volume));
        // Byte 14 is the command-block length: 2 covers OP plus one parameter byte.
        assertEquals(2, volume[14]);
        assertEquals((byte) 0x83, volume[15]);
        assertEquals(7, volume[16]);

        // The two-byte code 0x562B is written high byte first as 'V','+' at 15-16, with the
        // parameters from 17. The CB length is 6, two code bytes plus four parameter bytes, and
        // drops to 2 when the parameters are null.
        byte[] up = adapter.getControlCmdFrame((short) 0x562B, new byte[]{9, 0, 0, 0});
        assertEquals('V', up[15]);
        assertEquals('+', up[16]);
        assertEquals(9, up[17]);
        assertEquals(6, up[14]);
        assertEquals(2, adapter.getControlCmdFrame((short) 0x562D, null)[14]);

        // This overload writes the short second argument as a single byte right after OP.
        byte[] mode = adapter.getControlCmdFrame((short) 0x84, (short) 5, null);
        assertArrayEquals(new byte[]{(byte) 0x84, 5}, Arrays.copyOfRange(mode, 15, 17));

        // The three shorts and the first byte of the fourth array fill 15-18. The last array
        // becomes the data block after the header, so its length 3 appears at 8-11.
        byte[] light = adapter.getLightControlCmdFrame((short) 1, (short) 2, (short) 2, new byte[]{0}, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 2, 0}, Arrays.copyOfRange(light, 15, 19));
        assertEquals(3, le(light, 8, 4));
        assertArrayEquals(new byte[]{1, 2, 3}, Arrays.copyOfRange(light, 31, 34));

        // OP 0x86 goes to 15, true to 16 as 1, and the CRC 0x1234 to 17-18 little-endian, with 11
        // at 19-22. The eight-byte array fills 23-30, so its bytes 2-5 read as 10 at 25 and its
        // last byte as 1 at 30. The path follows the header from 31, so its second word, 5, sits
        // at 35.
        byte[] dir = adapter.getReadDirCmdFrame(new byte[]{0, 0, 0, 0, 5, 0, 0, 0}, 0x1234, true,
                new byte[]{0, 0, 10, 0, 0, 0, 1, 1}, 11);
        assertEquals((byte) 0x86, dir[15]);
        assertEquals(1, dir[16]);
        assertEquals(0x1234, le(dir, 17, 2));
        assertEquals(11, le(dir, 19, 4));
        assertEquals(10, le(dir, 25, 4));
        assertEquals(1, dir[30]);
        assertEquals(5, le(dir, 35, 4));
        assertEquals(0, adapter.getReadDirCmdFrame(new byte[4], 0, false, null, 0)[16]);
    }

    @Test
    public void parsesCommandBlocksWholeSplitOrForeign() {
        byte[] frame = deviceCbw(77, 0x84, 3, new byte[]{9, 8, 7});
        BTCBW cbw = adapter.getBTCBWStructFromBuf(frame);
        assertEquals(77, cbw.BTCBW_tag);
        assertEquals((byte) 0x84, cbw.BTCBW_CB.OP);
        assertEquals(3, cbw.BTCBW_CB.Mode_num);
        assertEquals(3, cbw.BTCBW_DataCBLength);
        assertArrayEquals(new byte[]{9, 8, 7}, cbw.data);
        // The no-argument form returns the tag of the CBW parsed last, so it depends on the call
        // above.
        assertEquals(77, adapter.getBTCBWTagFromBuf());

        // With 32 bytes (the header plus one of the three data bytes), parsing still succeeds:
        // data holds the one byte received, and the kept packet is shorter than 31 + 3 = 34, which
        // is how a frame split across reads shows.
        BTCBW part = adapter.getBTCBWStructFromBuf(Arrays.copyOf(frame, 32));
        assertEquals(1, part.data.length);
        assertTrue(part.mCBWOrignPacket.length < 31 + part.BTCBW_DataCBLength);
        // Fewer bytes than a header, or a CSW rather than a CBW, give no struct at all.
        assertNull(adapter.getBTCBWStructFromBuf(Arrays.copyOf(frame, 20)));
        assertNull(adapter.getBTCBWStructFromBuf(adapter.getReadDirCSWFrame(1, (byte) 0)));
        // A report CBW without data still parses, but with data null rather than an empty array.
        assertNull(adapter.getBTCBWStructFromBuf(deviceCbw(1, 0x90, 0, new byte[0])).data);
    }

    @Test
    public void statusBlocksCarryTagResidueBatteryAndStatus() {
        // The acknowledgement is 13 bytes: "BTST", then the tag little-endian at 4-7. The residue
        // -1 fills only bytes 8-9, so 8-11 read 0xffff.
        byte[] ack = adapter.getReadDirCSWFrame(0x01020304, (byte) 0, -1);
        assertEquals(13, ack.length);
        assertEquals("BTST", new String(ack, 0, 4));
        assertEquals(0x01020304, le(ack, 4, 4));
        assertEquals(0xffff, le(ack, 8, 4));

        // Device CSW: tag 5, residue 1 (the data-package flag), battery 37 at 10, 0x20 at 11 and
        // status 1 at 12. Eight bytes are enough to read the tag.
        byte[] device = {'B', 'T', 'S', 'T', 5, 0, 0, 0, 1, 0, 37, 0x20, 1};
        BTCSW csw = adapter.getBTCSWStructFromBuf(device);
        assertEquals(5, csw.BTCSW_Tag);
        assertEquals(1, csw.DATA_PACKAGE_FLAG);
        assertEquals(1, csw.BTCSW_status);
        assertArrayEquals(device, csw.getBtcSwFrame());
        assertEquals(5, adapter.getBTCSWStructFromBuf(Arrays.copyOf(device, 8)).BTCSW_Tag);
        assertNull(adapter.getBTCSWStructFromBuf(deviceCbw(1, 1, 0, new byte[0])));

        // The second argument decides what the status means: with true, status 1 marks a read-dir
        // error and status 2 a matching CRC; with false, the status lands in cswResult.
        assertTrue(adapter.getDevicePlayInfoFromBTCSW(csw, true).mBrowserReadDirError);
        assertFalse(adapter.getDevicePlayInfoFromBTCSW(csw, false).mBrowserReadDirError);
        csw.BTCSW_status = 2;
        assertTrue(adapter.getDevicePlayInfoFromBTCSW(csw, true).mBrowserReadDirCRCEqualed);
        assertEquals(2, adapter.getDevicePlayInfoFromBTCSW(csw, false).cswResult);
    }

    @Test
    public void packageFlagsByKindOfBuffer() {
        byte[] block = BluetoothControlTest.block("VOLU", new byte[]{3});
        // Bytes 0-1 hold the package flag little-endian, so this sets it to 2, and the flag is
        // then read both from the bare block and from a 0x90 CBW carrying it.
        block[0] = 2;
        block[1] = 0;
        // A CSW, and a report cut to 25 bytes (short of the 31-byte header), give 0. A mode CBW
        // (0x84) and an ID CBW (0x80) give -1.
        assertEquals(0, adapter.getReceivePackageFlag(adapter.getReadDirCSWFrame(1, (byte) 0)));
        assertEquals(0, adapter.getReceivePackageFlag(Arrays.copyOf(deviceCbw(1, 0x90, 0, block), 25)));
        assertEquals(-1, adapter.getReceivePackageFlag(deviceCbw(1, 0x84, 2, new byte[0])));
        assertEquals(-1, adapter.getReceivePackageFlag(deviceCbw(1, 0x80, 0, new byte[]{5, 'A', 'B', 'C', 'D'})));
        assertEquals(2, adapter.getReceivePackageFlag(deviceCbw(1, 0x90, 0, block)));
        assertEquals(2, adapter.getReceivePackageFlag(block));
        // The CRC covers the body from byte 6 and is compared as an unsigned 16-bit value.
        assertEquals(DataTypeChangeHelper.CRC16_Check(Arrays.copyOfRange(block, 6, block.length), 2),
                adapter.getReceivePackageCRC(block) & 0xffff);
    }

    @Test
    public void reportsFillOnlyTheFieldsTheyCarry() {
        // Each mode entry is a number, a name length and an ASCII name: 0 "main" (4 bytes), then 3
        // "radio" (5 bytes).
        byte[] modes = {0, 4, 'm', 'a', 'i', 'n', 3, 5, 'r', 'a', 'd', 'i', 'o'};
        byte[] block = BluetoothControlTest.block("MODE", new byte[]{3}, "XXXX", new byte[]{1, 2},
                "VOLU", new byte[]{(byte) 200}, "LMOD", new byte[]{0x01, (byte) 0xFF}, "LBRI", new byte[]{50},
                "SLST", new byte[]{1, 0x6B, 0x03, (byte) 200, (byte) 0xE0, 0x03}, "MLST", modes,
                "EQVL", new byte[60], "NAME", "Café.mp3".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                "TOTT", new byte[]{(byte) 0xF0, 0, 0, 0}, "STAT", new byte[]{1, 2, 3});
        // Dropping the last two bytes leaves STAT declaring 3 value bytes with only 1 present.
        // Byte 4 is rewritten to the new body length, 188, which is below 256, so byte 5 stays 0.
        // The cut STAT is then not applied, and mStatus stays -1.
        byte[] cut = Arrays.copyOf(block, block.length - 2);
        cut[4] = (byte) (cut.length - 6);
        byte[] frame = deviceCbw(9, 0x90, 0, cut);
        DevicePlayInfo info = adapter.getDevicePlayInfoFromBTCBW(adapter.getBTCBWStructFromBuf(frame), frame);
        assertEquals(3, info.mMode);
        assertEquals(3, info.mmMode);
        // VOLU 200 is kept as a signed byte (-56). The unknown tag XXXX is skipped without
        // disturbing the tags after it.
        assertEquals((byte) 200, info.mVolume);
        // The LMOD bytes 01 FF read little-endian as 0xFF01, followed by the LBRI value 50.
        assertEquals(Arrays.asList(0xFF01, 50), info.mLightData);
        // SLST entries are an index byte plus a two-byte little-endian frequency: 1/0x036B=875,
        // then 200/0x03E0=992.
        assertEquals(Integer.valueOf(200), info.mStationList.get(1).get("station_index"));
        assertEquals(Integer.valueOf(992), info.mStationList.get(1).get("station_frequency"));
        assertEquals("radio", info.mPlayModeInfoList.get(1).mModeName);
        assertEquals(3, info.mPlayModeInfoList.get(1).mMode);
        // Sixty EQVL bytes give six entries.
        assertEquals(6, info.mEQSeekBarValueList.size());
        assertEquals("Café.mp3", info.mPlayingFileName);
        // TOTT F0 00 00 00 reads little-endian as 240. NAME is decoded as UTF-8, where é takes two
        // bytes.
        assertEquals(240, info.totalTime);
        assertEquals(-1, info.mStatus);
        // Fields whose tag is absent keep their defaults: -1, false or null.
        assertEquals(-1, info.currentTime);
        assertEquals(-1, info.mStationFrequency);
        assertFalse(info.mMediaNotReady);
        assertNull(info.mRtcInfo);
        assertNull(adapter.getDevicePlayInfoFromBTCBW(frame));
    }

    @Test
    public void helpersAgreeWithTheScreensByteChains() {
        // 0x31C3 is the well-known CRC-16/XMODEM check value of "123456789".
        assertEquals(0x31C3, DataTypeChangeHelper.CRC16_Check("123456789".getBytes(), 2));
        // 300 is 0x012C, written low byte first.
        assertArrayEquals(new byte[]{0x2C, 0x01, 0, 0}, DataTypeChangeHelper.little_intToByte(300, 4));
        assertArrayEquals(DataTypeChangeHelper.little_intToByte(123, 4), DataTypeChangeHelper.little_intToByte(
                DataTypeChangeHelper.byteArrayToInt(DataTypeChangeHelper.int2byte(123)), 4));
        assertEquals(0xFFFF, DataTypeChangeHelper.toInt(new byte[]{(byte) 0xff, (byte) 0xff}));
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x31}, DataTypeChangeHelper.little_intToByte(
                DataTypeChangeHelper.toInt(DataTypeChangeHelper.intToByte(0x31C3)), 2));
        assertEquals(4, DataTypeChangeHelper.StringToByte("EQVL").length);
        // 0x84 is -124 as a signed byte and reads back as 132 unsigned.
        assertEquals(0x84, DataTypeChangeHelper.unsignedByteToInt((byte) 0x84));
    }

    /**
     * Each folder entry is cluster (4 bytes LE), number (4 bytes LE), a folder flag, the name's
     * byte length in one byte, then the UTF-16LE name; "Café.mp3" takes 16 bytes.
     */
    private static byte[] entry(int cluster, int number, boolean folder, String name) {
        byte[] n = name.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DataTypeChangeHelper.little_intToByte(cluster, 4), 0, 4);
        out.write(DataTypeChangeHelper.little_intToByte(number, 4), 0, 4);
        out.write(folder ? 1 : 0);
        out.write(n.length);
        out.write(n, 0, n.length);
        return out.toByteArray();
    }

    @Test
    public void folderPackagesListTheFolderThenItsEntries() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(entry(4, 4, true, "Pop"));
        body.write(entry(9, 2, false, "Café.mp3"));
        byte[] b = body.toByteArray();
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        // The package header is flag 1 and CRC 0 (two bytes each, little-endian), then the
        // two-byte body length. The three bytes after the body lie beyond that length and are
        // ignored, so only two items come back.
        pkg.write(new byte[]{1, 0, 0, 0});
        pkg.write(DataTypeChangeHelper.little_intToByte(b.length, 2));
        pkg.write(b);
        pkg.write(new byte[]{7, 7, 7});
        List<FilePathItem> items = adapter.getFilePathItemListFromBuf(pkg.toByteArray());
        assertEquals(2, items.size());
        // The first item is the listed folder itself (Pop, cluster 4), followed by its entries.
        assertTrue(items.get(0).mIsPath);
        assertEquals(4, items.get(0).cluster);
        assertEquals("Café.mp3", items.get(1).mShowName);
        assertEquals(2, items.get(1).mFileNumber);
        assertFalse(items.get(1).mIsPath);
        assertEquals(1, adapter.getReceivePackageFlag(pkg.toByteArray()));
    }

    private static FilePathItem item(int parent, int cluster, String name) {
        FilePathItem item = new FilePathItem();
        item.mParentId = parent;
        item.cluster = cluster;
        item.mShowName = name;
        return item;
    }

    @Test
    public void folderCacheKeepsIdsPathsAndVisits() {
        AppDataAdapter cache = new AppDataAdapter(null);
        FilePathItem pop = item(0, 4, "Pop");
        FilePathItem rock = item(0, 5, "Rock");
        // Adding assigns each item a distinct mId, so live's parent id can only be read after this
        // call.
        cache.addFileItemList(Arrays.asList(pop, rock));
        FilePathItem live = item(rock.mId, 8, "Live");
        cache.addFileItemList(Collections.singletonList(live));
        assertNotEquals(pop.mId, rock.mId);
        assertEquals(Arrays.asList(pop, rock), cache.getShownFilePathItemList(0));
        // The complete path joins names from ROOT by following parent ids; an unknown id gives "".
        assertEquals("ROOT/Rock/Live", cache.getShownCompletePath(live.mId));
        assertEquals("", cache.getShownCompletePath(99));

        // An item with the same parent, cluster and name takes the existing id and replaces the
        // cached object instead of adding a third child.
        FilePathItem again = item(0, 5, "Rock");
        cache.addFileItemList(Collections.singletonList(again));
        assertEquals(rock.mId, again.mId);
        assertEquals(2, cache.getShownFilePathItemList(0).size());
        assertEquals(again, cache.getFilePathItem(rock.mId));

        // Confirming a CRC stores it and marks the item as just visited, until resetVisitFlags
        // clears the mark.
        cache.confirmPathCRC(again.mId, (short) 0x4321);
        assertTrue(again.mIsJustVisit);
        assertEquals((short) 0x4321, again.mSubItemsCrc);
        cache.resetVisitFlags();
        assertFalse(again.mIsJustVisit);

        // ID3 pieces use the package layout: flag, two more bytes, a two-byte length, then data.
        // The first piece has flag 1 with "ab"; the second has flag -1 with "c". Updating joins
        // them into "abc" under the name and number 3; number 4 has nothing.
        cache.addId3InfoReceiveBuf("a.mp3", 3, new byte[]{1, 0, 0, 0, 2, 0, 'a', 'b'});
        cache.addId3InfoReceiveBuf("a.mp3", 3, new byte[]{-1, -1, 0, 0, 1, 0, 'c'});
        cache.updateId3InfoBufList("a.mp3", 3);
        assertEquals("abc", new String(cache.getID3v2Info("a.mp3", 3).mInfoBuf));
        assertNull(cache.getID3v2Info("a.mp3", 4));

        // Cleaning keeps only the root item and drops the collected ID3 data.
        cache.cleanOldData();
        assertEquals(1, cache.getFileList().size());
        assertEquals(FilePathItem.ROOT_NAME, cache.getRootPathItem().mShowName);
        assertNull(cache.getID3v2Info("a.mp3", 3));
    }
}
