package com.jieli.bluetoothcontrol;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds and parses every frame. Multi-byte numbers are little-endian throughout.
 * <pre>
 * CBW  0..3 "JLBT" | 4..7 tag | 8..11 data length | 12 flags | 13 LUN (the app sets 0x03) |
 *      14 CB length used | 15..30 CB: [0] OP, [1] Mode_num, [2] Mode_command, then parameters | 31.. data
 *      A one-byte command is the OP and its parameters follow at CB[1]; a two-byte command
 *      (0x562B "V+", 0x562D "V-", 0x464D "FM") fills CB[0..1] high byte first, parameters at CB[2].
 *      0x84 carries the mode in CB[1]; OP 1 commands carry Mode_num, Mode_command, parameters.
 *      File command OP 0x86: CB[1] 1 = list a folder, 0 = play a file; CB[2..3] the folder's last
 *      listing CRC; CB[4..7] the first entry wanted (1-based); CB[8..15] the 8-byte parameter;
 *      data = the path (4 bytes a cluster, root first) or the file number.
 *      RTC read OP 0x8A: CB[1] 0 = time, 1 = alarm.
 *      Firmware upgrade OP 0x8B (UpgradeDialog): the speaker upgrades itself; its CSW status
 *      tells the outcome (0 = upgraded).
 * CSW  0..3 "BTST" | 4..7 tag | 8..11 residue | 12 status. Residue from the device: bytes 8..9
 *      DATA_PACKAGE_FLAG (non-zero = reports follow), 10 battery, 11 device error. An app
 *      acknowledgement carries the package number in bytes 8..9. Status 0 ok, 1 error; answering a
 *      folder request, 2 = the listing is unchanged.
 * Data block (CBW data, or a raw package): 0..1 package flag (-1 = last), 2..3 CRC16 of the body,
 *      4..5 body length, body. A report body is a list of 4-character tags, each with a 4-byte
 *      length and a value: MODE mode (u8), STAT play status, VOLU volume, VMAX max volume, CURT /
 *      TOTT / STRT times in s (u32), NAME playing name (UTF-8), FNUM playing file number (u32),
 *      ID3N ID3 follows (u8), PMOD play mode (one-hot), PDEV storage device, EQVL six presets of
 *      ten gains, EQCU current preset (one-hot), LMOD light mode (u16) followed by its values in
 *      order (LWHI, LRED, LGRR, LBLU, LEFF, LBRI, u8 each), LFLK flicker level, FREQ FM frequency
 *      (u16, MHz*10), SIDX station index, SNUM station count, SLST stations (index u8, frequency
 *      u16 each), SEND search ended, MNRD media not ready, BUSY busy, UPDT upgrade state, FLSH
 *      media-changed state (u16), MLST modes (number u8, name length u8, ASCII name each).
 *      A folder package body is a list of entries: cluster (u32), number (u32), attribute (u8,
 *      1 = folder), name length (u8), name (UTF-16LE); the first package starts with the folder
 *      itself. A last folder package of 10 bytes means "unchanged": its CRC repeats the listing's.
 * Device reports: OP 0x80 (data = length byte counting itself, then the ID), 0x84 (mode changed,
 *      Mode_num = mode), 0x85 (mode list), 0x89 (light state in Mode_num), 0x92 (check bytes in
 *      CB[1..8]), 0x90 (status report).
 * </pre>
 */
public class BTCFrameAdapter {

    public static final int CBW_HEADER_LENGTH = 31;
    public static final int CSW_LENGTH = 13;
    public static final int BLOCK_HEADER_LENGTH = 6;
    private static final int CB_OFFSET = 15;
    private static final int CB_LENGTH = 16;

    private final AtomicInteger mNextTag = new AtomicInteger(1);
    private int mLastCBWTag;
    private int mFlushState;

    public BTCFrameAdapter(Context context) {
    }

    private byte[] newCBW(byte[] cb, byte[] data) {
        int dataLength = data == null ? 0 : data.length;
        byte[] buf = new byte[CBW_HEADER_LENGTH + dataLength];
        System.arraycopy(DataTypeChangeHelper.StringToByte("JLBT"), 0, buf, 0, 4);
        putInt(buf, 4, mNextTag.getAndIncrement());
        putInt(buf, 8, dataLength);
        buf[14] = (byte) cb.length;
        System.arraycopy(cb, 0, buf, CB_OFFSET, cb.length);
        if (data != null) {
            System.arraycopy(data, 0, buf, CBW_HEADER_LENGTH, dataLength);
        }
        return buf;
    }

    private static byte[] cb(byte[] head, byte[] param) {
        byte[] cb = new byte[head.length + (param == null ? 0 : param.length)];
        System.arraycopy(head, 0, cb, 0, head.length);
        if (param != null) {
            System.arraycopy(param, 0, cb, head.length, param.length);
        }
        return cb;
    }

    public byte[] getControlCmdFrame(short cmd, byte[] param) {
        byte[] head = (cmd & 0xff00) != 0 ? new byte[]{(byte) (cmd >> 8), (byte) cmd} : new byte[]{(byte) cmd};
        return newCBW(cb(head, param), null);
    }

    public byte[] getControlCmdFrame(short cmd, short alarm_status_flag, byte[] param) {
        return newCBW(cb(new byte[]{(byte) cmd, (byte) alarm_status_flag}, param), null);
    }

    public byte[] getControlCmdFrame(short cmd, short mEqValue, short mGainValue, byte[] param) {
        return newCBW(cb(new byte[]{(byte) cmd, (byte) mEqValue, (byte) mGainValue}, param), null);
    }

    public byte[] getLightControlCmdFrame(short cmd, short mEqValue, short mGainValue, byte[] param, byte[] data) {
        return newCBW(cb(new byte[]{(byte) cmd, (byte) mEqValue, (byte) mGainValue}, param), data);
    }

    public byte[] getReadDirCmdFrame(byte[] path, int crc, boolean readDir, byte[] param, int startNum) {
        byte[] cb = new byte[CB_LENGTH];
        cb[0] = (byte) 0x86;
        cb[1] = (byte) (readDir ? 1 : 0);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(crc, 2), 0, cb, 2, 2);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(startNum, 4), 0, cb, 4, 4);
        if (param != null) {
            System.arraycopy(param, 0, cb, 8, Math.min(param.length, 8));
        }
        return newCBW(cb, path);
    }

    public byte[] getReadRctTimeFrame() {
        return newCBW(new byte[]{(byte) 0x8A, 0}, null);
    }

    public byte[] getReadRctAlarmFrame() {
        return newCBW(new byte[]{(byte) 0x8A, 1}, null);
    }

    public byte[] getReadDirCSWFrame(int tag, byte status) {
        return getReadDirCSWFrame(tag, status, 0);
    }

    public byte[] getReadDirCSWFrame(int tag, byte status, int packageNumber) {
        BTCSW csw = new BTCSW();
        csw.BTCSW_Tag = tag;
        csw.BTCSW_status = status;
        csw.BTCSW_DataResidue = packageNumber & 0xffff;
        return csw.getBtcSwFrame();
    }

    public int getBTCFrameTag(byte[] frame) {
        return getInt(frame, 4);
    }

    /**
     * Tag of the CBW seen last by getBTCBWStructFromBuf or getDevicePlayInfoFromBTCBW.
     */
    public int getBTCBWTagFromBuf() {
        return mLastCBWTag;
    }

    private static boolean startsWith(byte[] buf, String signature) {
        if (buf == null || buf.length < 4) {
            return false;
        }
        byte[] sig = DataTypeChangeHelper.StringToByte(signature);
        for (int i = 0; i < 4; i++) {
            if (buf[i] != sig[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null unless buf starts with "JLBT" and holds the whole header. data holds what arrived of the
     * data, so a split frame parses with a shorter mCBWOrignPacket.
     */
    public BTCBW getBTCBWStructFromBuf(byte[] buf) {
        if (!startsWith(buf, "JLBT") || buf.length < CBW_HEADER_LENGTH) {
            return null;
        }
        BTCBW cbw = new BTCBW();
        cbw.BTCBW_tag = getInt(buf, 4);
        cbw.BTCBW_DataCBLength = getInt(buf, 8);
        cbw.BTCBW_CB.OP = buf[CB_OFFSET];
        cbw.BTCBW_CB.Mode_num = buf[CB_OFFSET + 1];
        cbw.BTCBW_CB.Mode_command = buf[CB_OFFSET + 2];
        int length = Math.min(buf.length - CBW_HEADER_LENGTH, Math.max(cbw.BTCBW_DataCBLength, 0));
        if (length > 0) {
            cbw.data = new byte[length];
            System.arraycopy(buf, CBW_HEADER_LENGTH, cbw.data, 0, length);
        }
        cbw.mCBWOrignPacket = buf;
        mLastCBWTag = cbw.BTCBW_tag;
        return cbw;
    }

    public BTCSW getBTCSWStructFromBuf(byte[] buf) {
        if (!startsWith(buf, "BTST")) {
            return null;
        }
        byte[] frame = new byte[CSW_LENGTH];
        System.arraycopy(buf, 0, frame, 0, Math.min(buf.length, CSW_LENGTH));
        BTCSW csw = new BTCSW();
        csw.BTCSW_Tag = getInt(frame, 4);
        csw.BTCSW_DataResidue = getInt(frame, 8);
        csw.DATA_PACKAGE_FLAG = csw.BTCSW_DataResidue & 0xffff;
        csw.BTCSW_status = frame[12];
        return csw;
    }

    /**
     * Only notes the tag of a CBW: CBWs are parsed by getDevicePlayInfoFromBTCBW(BTCBW, byte[]),
     * CSWs by getDevicePlayInfoFromBTCSW and packages by their own handlers, so this gives null.
     */
    public DevicePlayInfo getDevicePlayInfoFromBTCBW(byte[] buf) {
        getBTCBWStructFromBuf(buf);
        return null;
    }

    public DevicePlayInfo getDevicePlayInfoFromBTCBW(BTCBW cbw, byte[] buf) {
        DevicePlayInfo info = new DevicePlayInfo();
        mLastCBWTag = cbw.BTCBW_tag;
        if (cbw.BTCBW_CB.OP == (byte) 0x80 || cbw.data == null || cbw.data.length < BLOCK_HEADER_LENGTH) {
            return info;
        }
        byte[] block = cbw.data;
        int end = Math.min(block.length, BLOCK_HEADER_LENGTH + getShort(block, 4));
        int pos = BLOCK_HEADER_LENGTH;
        while (pos + 8 <= end) {
            String tag = new String(block, pos, 4, java.nio.charset.Charset.forName("US-ASCII"));
            int len = getInt(block, pos + 4);
            int v = pos + 8;
            if (len < 0 || v + len > end) {
                break;
            }
            readTag(info, tag, block, v, len);
            pos = v + len;
        }
        return info;
    }

    private void readTag(DevicePlayInfo info, String tag, byte[] b, int v, int len) {
        int u8 = len > 0 ? b[v] & 0xff : 0;
        if ("MODE".equals(tag)) {
            info.mMode = (byte) u8;
            info.mmMode = (byte) u8;
        } else if ("STAT".equals(tag)) {
            info.mStatus = (byte) u8;
        } else if ("VOLU".equals(tag)) {
            info.mVolume = (byte) u8;
        } else if ("VMAX".equals(tag)) {
            info.mVolumeMax = (byte) u8;
        } else if ("CURT".equals(tag)) {
            info.currentTime = getInt(b, v);
        } else if ("TOTT".equals(tag)) {
            info.totalTime = getInt(b, v);
        } else if ("STRT".equals(tag)) {
            info.startTime = getInt(b, v);
        } else if ("NAME".equals(tag)) {
            info.mPlayingFileName = new String(b, v, len, java.nio.charset.Charset.forName("UTF-8"));
        } else if ("FNUM".equals(tag)) {
            info.clusNum = getInt(b, v);
            info.mPlayingFileId = info.clusNum;
        } else if ("ID3N".equals(tag)) {
            info.mNeedId3Info = u8 != 0;
        } else if ("PMOD".equals(tag)) {
            info.mCurPlayMode = (byte) u8;
        } else if ("PDEV".equals(tag)) {
            info.mCurPlayDevice = (byte) u8;
        } else if ("EQVL".equals(tag)) {
            info.mEQSeekBarValueList = new ArrayList<byte[]>();
            for (int i = 0; i + 10 <= len; i += 10) {
                byte[] gains = new byte[10];
                System.arraycopy(b, v + i, gains, 0, 10);
                info.mEQSeekBarValueList.add(gains);
            }
        } else if ("EQCU".equals(tag)) {
            info.mCurrrentEQ = (byte) u8;
        } else if ("LMOD".equals(tag)) {
            info.mLightData = new ArrayList<Integer>();
            info.mLightData.add(getShort(b, v));
        } else if ("LWHI".equals(tag) || "LRED".equals(tag) || "LGRR".equals(tag) || "LBLU".equals(tag)
                || "LEFF".equals(tag) || "LBRI".equals(tag)) {
            if (info.mLightData != null) {
                info.mLightData.add(u8);
            }
        } else if ("LFLK".equals(tag)) {
            info.flickerLevel = (byte) u8;
        } else if ("FREQ".equals(tag)) {
            info.mStationFrequency = (short) getShort(b, v);
        } else if ("SIDX".equals(tag)) {
            info.mStationIndex = (byte) u8;
        } else if ("SNUM".equals(tag)) {
            info.mStationAmount = (byte) u8;
        } else if ("SLST".equals(tag)) {
            info.mStationList = new ArrayList<Map<String, Integer>>();
            for (int i = 0; i + 3 <= len; i += 3) {
                Map<String, Integer> station = new HashMap<String, Integer>();
                station.put("station_index", b[v + i] & 0xff);
                station.put("station_frequency", getShort(b, v + i + 1));
                info.mStationList.add(station);
            }
        } else if ("SEND".equals(tag)) {
            info.searchFMEnd = u8;
        } else if ("MNRD".equals(tag)) {
            info.mMediaNotReady = u8 != 0;
        } else if ("BUSY".equals(tag)) {
            info.mDeviceBusy = u8 != 0;
        } else if ("UPDT".equals(tag)) {
            info.updateState = u8;
        } else if ("FLSH".equals(tag)) {
            mFlushState = getShort(b, v);
        } else if ("MLST".equals(tag)) {
            info.mPlayModeInfoList = new ArrayList<PlayModeInfo>();
            int i = v;
            while (i + 2 <= v + len && i + 2 + (b[i + 1] & 0xff) <= v + len) {
                int nameLength = b[i + 1] & 0xff;
                info.mPlayModeInfoList.add(new PlayModeInfo(b[i] & 0xff,
                        new String(b, i + 2, nameLength, java.nio.charset.Charset.forName("US-ASCII"))));
                i += 2 + nameLength;
            }
        }
    }

    public DevicePlayInfo getDevicePlayInfoFromBTCSW(BTCSW csw, boolean pathRequestPending) {
        DevicePlayInfo info = new DevicePlayInfo();
        info.cswResult = csw.BTCSW_status;
        if (pathRequestPending) {
            info.mBrowserReadDirError = csw.BTCSW_status == 1;
            info.mBrowserReadDirCRCEqualed = csw.BTCSW_status == 2;
        }
        return info;
    }

    /**
     * A CSW gives 0, and so does a CBW whose header has not all arrived. A CBW without a data block
     * (the ID reply, 0x84, 0x89, 0x92) is a single frame, -1. Otherwise the block's flag.
     */
    public short getReceivePackageFlag(byte[] buf) {
        if (startsWith(buf, "BTST")) {
            return 0;
        }
        if (startsWith(buf, "JLBT")) {
            if (buf.length < CBW_HEADER_LENGTH) {
                return 0;
            }
            if (buf[CB_OFFSET] == (byte) 0x80 || getInt(buf, 8) < BLOCK_HEADER_LENGTH) {
                return -1;
            }
            return buf.length < CBW_HEADER_LENGTH + 2 ? 0 : (short) getShort(buf, CBW_HEADER_LENGTH);
        }
        return buf.length < 2 ? 0 : (short) getShort(buf, 0);
    }

    public short getReceivePackageCRC(byte[] buf) {
        return buf.length < 4 ? 0 : (short) getShort(buf, 2);
    }

    /**
     * The media-changed state of the last report parsed: 0 or 0xffff = unchanged.
     */
    public int getReceiveNoNeedFlushstate() {
        return mFlushState;
    }

    public boolean isReceiveBufCurrect(byte[] cachedRaw, byte[] buf) {
        return java.util.Arrays.equals(cachedRaw, buf);
    }

    public List<FilePathItem> getFilePathItemListFromBuf(byte[] buf) throws UnsupportedEncodingException {
        List<FilePathItem> list = new ArrayList<FilePathItem>();
        int end = Math.min(buf.length, BLOCK_HEADER_LENGTH + getShort(buf, 4));
        int pos = BLOCK_HEADER_LENGTH;
        while (pos + 10 <= end && pos + 10 + (buf[pos + 9] & 0xff) <= end) {
            FilePathItem item = new FilePathItem();
            item.cluster = getInt(buf, pos);
            item.mFileNumber = getInt(buf, pos + 4);
            item.mIsPath = (buf[pos + 8] & 1) != 0;
            int nameLength = buf[pos + 9] & 0xff;
            item.mShowName = new String(buf, pos + 10, nameLength, "UTF-16LE");
            list.add(item);
            pos += 10 + nameLength;
        }
        return list;
    }

    private static void putInt(byte[] buf, int offset, int value) {
        System.arraycopy(DataTypeChangeHelper.little_intToByte(value, 4), 0, buf, offset, 4);
    }

    private static int getInt(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8 | (buf[offset + 2] & 0xff) << 16
                | (buf[offset + 3] & 0xff) << 24;
    }

    private static int getShort(byte[] buf, int offset) {
        return (buf[offset] & 0xff) | (buf[offset + 1] & 0xff) << 8;
    }
}
