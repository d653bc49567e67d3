/*
 * Runs a command-and-status protocol with a Bluetooth device over a socket owned by the
 * superclass, and keeps the device's reported state for the UI. Outgoing command frames are built
 * by BTCFrameAdapter, tagged, and written either at once or through a busy gate on myCswState that
 * retries with growing delays. Incoming buffers enter onDataReceived. There they are split into
 * status (CSW) frames, command (CBW) frames and raw payloads for directory listings or ID3 data.
 * Each parsed DevicePlayInfo passes through updateDevicePlayInfo, which updates cached fields and
 * posts numbered messages to mMsgHandler. A Timer sends the 0x90 poll while setupInquery is true,
 * and connect and disconnect both call resetAllValues before notifying listeners.
 */
package com.jieli.bluetoothcontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jieli.bluetoothcontrol.data.DataProcess;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class BluetoothControl extends BluetoothDeviceControl {

    private static final String TAG = "BluetoothControl";

    /**
     * Broadcast by onSocketDisconnected after state is reset, so components without a handler or
     * listener still learn that the socket dropped.
     */
    public static final String ACTION_RFCOMM_DISCONNECTED = "com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED";


    private Context mContext = null;
    private Handler mMsgHandler = null;
    /**
     * Bound to the main looper in the constructor, so the delayed retries scheduled by
     * socketWriteCBW always run on the main thread, whatever thread started the write.
     */
    private Handler mHandler;
    private AppDataAdapter mAppDataAdapter = null;
    private BTCFrameAdapter mBTCFrameAdapter = null;
    /**
     * Tag of the most recent frame built for sending. onBTCSWFrameReceived ignores any CSW whose
     * tag differs, and directory acknowledgements reuse it, so each send path must set it before
     * writing.
     */
    private int mCurrentBTCBWTag = 0;
    /**
     * Tag of the last 0x90 poll. socketRcvCSW releases a queued directory request only when a CSW
     * carries this tag.
     */
    private int mCurrentInqueryCBWTag = 0;
    /**
     * Set only by the single-argument tryToSendControlCmd. onDataReceived acknowledges CBW data
     * one way after 0x85 and another way otherwise, and socketRcvCSW checks it for 0x90.
     */
    private short mCurrentCmd;
    /**
     * Flow-control flag: exactly 1 means a command is outstanding and isNowFirmwareIdle returns
     * false, and any other value means idle. Gated and idle-marked writes set it to 1. The poll
     * timer, matching CSWs, forced commands 0x80 and 0x85, and a cswState reported by the device
     * clear or overwrite it.
     */
    private int myCswState;
    /**
     * While true, each idle-timer tick sends a 0x90 poll; stopIdleCmd and resumeIdleCmd only flip
     * this flag and leave the timer running.
     */
    private boolean setupInquery = false;

    /**
     * When true, and at least one browser bond is held, buffers that are neither CSW nor CBW go to
     * onReadDirDataRecieved instead of the listener.
     */
    private boolean mIsReceivingDirData = false;
    /**
     * Reference count kept by createBrowserBond and releaseBrowserBond; directory payloads are
     * routed only while it is above zero.
     */
    private int mExplorerBoundCount = 0;
    /**
     * Folder whose listing is being received. onReadDirDataRecieved drops packages while it is
     * null, and the method clears it once the final package has been delivered.
     */
    private FilePathItem mCurrentPathItem = null;
    /**
     * Package number of the previous directory package, where -1 means none has arrived for the
     * current request.
     */
    private short mLastPackageFlagForReadDir = -1;
    /**
     * Previous ID3 package number; -1 means the next accepted package must be 1 or the final -1.
     */
    private short mLastPackageFlagForId3 = -1;

    /**
     * Set by onBTCBWFrameReceived when the playing file needs ID3 data that is not cached. While
     * true, onDataReceived routes every non-CSW buffer to onId3InfoRecieved, and each CBW or
     * matching CSW clears it again.
     */
    private boolean mIsReceivingIDv3 = false;
    /**
     * True after a placeholder or cached ID3 result has been posted, and false again as soon as an
     * ID3 package arrives.
     */
    private boolean mIsNoIDv3 = false;
    private String mFileNameForId3 = null;
    /**
     * File name and id under which incoming ID3 packages are stored and looked up; -1 before any
     * request.
     */
    private int mFileIdForId3 = -1;
    private ID3v2Info mCurrentID3v2Info = null;
    private String mSdkVersion;
    private String mIDVersion;

    //<<<<---------------------------play info---------------------------->>>>>
    private boolean mIsDeviceChangingMode = false;
    /**
     * Play-info fields start at -1, meaning not reported yet, and resetAllValues puts them back to
     * -1 on every connect and disconnect.
     */
    private byte mDevicePlayMode = -1;
    private byte mDevicePlayStatus;
    private byte mDeviceRecordTime;
    private byte mDevicePlayVolume = -1;
    private byte mDeviceMaxVolume;
    private byte mMusicCycleMode;
    private byte mMusicEqMode;
    private byte mMusicUsbSdMode;

    /**
     * Mode and mode count as last reported; they stay at -1 until a DevicePlayInfo carries a
     * value, and resetAllValues leaves them alone.
     */
    private byte mmMode = -1;
    private int modeNum = -1;

    /**
     * Set to 1 by socketRcvCSW for status 1 with byte 0x20 at index 11 of the rebuilt CSW, and set
     * to 0 for status 0; -1 until the first such CSW.
     */
    private byte changeDeviceError = -1;
    private byte lightState = -1;

    private int batteryNum;
    private int totalTime;
    private int startTime;
    private int currentTime;
    private int currentPlayState;
    private boolean isBusy;


    /**
     * Each map holds the keys "station_index" and "station_frequency". updateDevicePlayInfo either
     * adds entries one at a time or replaces the whole list with a reported station list.
     */
    private List<Map<String, Integer>> mRadioStationInfoList = null;
    private short mRadioFrequencyPlaying;
    private byte mRadioStationIndexPlaying;
    private byte mRadioStationAmount;

    private byte mFlickerLevel;

    private String mPlayingName = null;
    private int clusNum;

    /**
     * Items parsed from the latest directory package; if decoding throws, the previous value
     * stays.
     */
    private List<FilePathItem> receivedItems = null;
    private OnSocketEventListener mOnSocketEventListener = null;

    private List<Integer> mLightData;

    private List<PlayModeInfo> mPlayModeList;

    private List<byte[]> mEqSeekbarValueList;
    private byte mCurrrentEQ;
    private byte mCurPlayMode;
    private byte mCurPlayDevice;

    private DataProcess mDataProcess = null;

    private RtcInfo mRtcInfo;

    /**
     * Listens only for ACL disconnect broadcasts. initRegisterBroadcast registers it with that
     * filter, and finalize unregisters it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            }
        }
    };

    /**
     * Callbacks that mirror socket events. onPlayModeStatusChanged receives the cached
     * mDevicePlayMode and mDevicePlayStatus at the time a frame reports a mode, not earlier
     * values.
     */
    public interface OnSocketEventListener {
        void onSocketConnected(BluetoothDevice dev);

        void onSocketDisconnected();

        void onSocketDataSended(boolean isSuccess);

        void onSocketDataReceived(byte[] buf);

        void onPlayModeStatusChanged(byte old_play_mode, byte old_play_status);
    }

    /**
     * Frame and data adapters are created once per instance and share its context. The poll timer
     * is not started here; it starts only when a 0x85 reply completes in onDataReceived.
     */
    public BluetoothControl(Context ctx) {
        super(ctx);
        mContext = ctx;
        mAppDataAdapter = new AppDataAdapter(mContext);
        mBTCFrameAdapter = new BTCFrameAdapter(mContext);
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void finalize() throws Throwable {
        mContext.unregisterReceiver(mReceiver);
        super.finalize();
    }

    @Override
    public boolean init() {
        return super.init();

    }

    /**
     * Each browser screen that needs directory payloads routed to the cache should take a bond and
     * release it later; the count gates routing in onDataReceived.
     */
    public void createBrowserBond() {
        mExplorerBoundCount++;
    }

    /**
     * Never lets the count go below zero, so an extra release is absorbed instead of leaving a
     * negative count that a later bond could not lift above zero.
     */
    public void releaseBrowserBond() {
        if (mExplorerBoundCount > 0) {
            mExplorerBoundCount--;
        } else {
            mExplorerBoundCount = 0;
        }
    }

    public int getBatteryNum() {
        return batteryNum;
    }

    public byte getMode() {

        return mmMode;
    }

    public int getModeCount() {
        return modeNum;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getCurrentPlayState() {
        return mDevicePlayStatus;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public byte getCurrentLightState() {
        return lightState;
    }

    public List<FilePathItem> getFilePathList() {
        return mAppDataAdapter.getFileList();
    }

    public byte getDevicePlayMode() {
        return mDevicePlayMode;
    }

    public boolean clearDdData() {
        mAppDataAdapter.cleanOldData();
        return true;
    }

    public byte getDevicePlayStatus() {
        return mDevicePlayStatus;
    }

    public byte getMusicUsbSdMode() {
        return mMusicUsbSdMode;
    }

    public byte getMusicEqMode() {
        return mMusicEqMode;
    }

    public byte getCurrentEQ() {
        return mCurrrentEQ;
    }

    public byte getMusicCycleMode() {
        return mMusicCycleMode;
    }

    public boolean isDeviceChangingMode() {
        return mIsDeviceChangingMode;
    }

    public List<Map<String, Integer>> getRadioStationInfoList() {
        return mRadioStationInfoList;
    }

    public List<Integer> getLightData() {
        return mLightData;
    }

    public short getRadioPlayingFrequency() {
        return mRadioFrequencyPlaying;
    }

    public short getRadioPlayingFrequencyIndex() {
        return (short) mRadioStationIndexPlaying;
    }

    public short getFlickerLevel() {
        return (short) mFlickerLevel;
    }

    public short getChangeDeviceError() {

        return changeDeviceError;
    }

    public synchronized List<PlayModeInfo> getPlayModeInfoList() {
        return mPlayModeList;
    }

    /**
     * Returns myCswState as is; 1 means a command is still outstanding.
     */
    public int getIdleCswState() {
        return (myCswState != -1) ? myCswState : -1;
    }

    public byte getCurrentPlayMode() {
        return (mCurPlayMode != -1) ? mCurPlayMode : -1;
    }

    public byte getCurrentPlayDevice() {
        return (mCurPlayDevice != -1) ? mCurPlayDevice : -1;
    }

    public synchronized List<byte[]> getEqSeekbarValueList() {
        return mEqSeekbarValueList;
    }

    public byte getDevicePlayVolume() {
        return mDevicePlayVolume;
    }

    public byte getDevicePlayMaxVolume() {
        return mDeviceMaxVolume;
    }

    public ID3v2Info getPlayingId3Info(String filename, int fileid) {
        return mAppDataAdapter.getID3v2Info(mFileNameForId3, mFileIdForId3);
    }

    public ID3v2Info getPlayingId3Info() {
        return mCurrentID3v2Info;
    }

    public RtcInfo getRtcInfo() {
        return mRtcInfo;
    }


    public boolean getBusyState() {
        return isBusy;
    }

    /**
     * Linear search of the mode list reported by the device. It returns "" when no list has
     * arrived or no entry matches, and updateDevicePlayInfo compares the result with "music" and
     * "radio".
     */
    public String getPlayModeName(int mode) {
        if (mPlayModeList != null) {
            for (int i = 0; i < mPlayModeList.size(); i++) {
                PlayModeInfo modeInfo = mPlayModeList.get(i);
                if (modeInfo.mMode == mode) {
                    return modeInfo.mModeName;
                }
            }
        }
        return "";
    }

    /**
     * Never returns null; before any file name is reported the result is "".
     */
    public String getPlayingName() {
        return (mPlayingName != null) ? mPlayingName : "";
    }

    public int getClusNum() {
        return (clusNum != -1) ? clusNum : -1;

    }

    public boolean tryToSetRTC(RtcInfo info) {
        if (!isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Records the frame's tag so the reply CSW passes the tag check. It then sends through the
     * busy gate, so true means written or scheduled for retry, not acknowledged.
     */
    public boolean tryToGetRtcTime() {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getReadRctTimeFrame();
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        socketWriteCBW(buf);
        return true;
    }

    /**
     * Same pattern as the time read: tag recorded first, then the gated write, which may be
     * deferred while the device is busy.
     */
    public boolean tryToGetRtcAlarm() {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getReadRctAlarmFrame();
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        socketWriteCBW(buf);
        return true;
    }

    public boolean getIsReceivingIDv3() {
        return mIsReceivingIDv3;
    }

    public boolean getIsReceivingDirData() {
        return mIsReceivingDirData;
    }

    public boolean getIsNoIDv3() {
        return mIsNoIDv3;
    }

    /*
     *
     * return 0:requested from device; 1:cached list still valid; -1:error
     */
    public int tryToGetFileNamesList(byte[] path, int parent_id, boolean is_need_confirm_crc, byte[] param,
                                   int startNum) {
        // A missing socket gives -1 before any receive flag is touched.
        if (!isSocketConnected()) {
            return -1;
        }
        // Stays -1 when parent_id is not in the adapter's cache or the remote request fails. Note
        // that the receive flags below are set in every case past the socket check, including
        // cache hits.
        int cache_flag = -1;
        mCurrentPathItem = mAppDataAdapter.getFilePathItem(parent_id);

        // Arms directory routing and disarms ID3 routing, so the next raw payloads are treated as
        // listing packages starting from package 1 or -1.
        mIsReceivingDirData = true;
        mIsReceivingIDv3 = false;
        mLastPackageFlagForReadDir = -1;
        if (mCurrentPathItem != null) {
            // A request goes out when confirmation is asked for or the folder is not marked as
            // just visited. Example: a known folder with mIsJustVisit true and is_need_confirm_crc
            // false returns 1 and sends nothing.
            if (is_need_confirm_crc || (!mCurrentPathItem.mIsJustVisit)) {
                short crc = 0;
                // Sends crc 0 when confirmation is requested, and otherwise the CRC stored from
                // the folder's last first package, which onReadDirDataRecieved keeps current.
                if (!is_need_confirm_crc) {
                    crc = mCurrentPathItem.mSubItemsCrc;
                }
                // The visit flag is reset before the send, so a failed send still leaves the
                // folder marked for refetch on the next call.
                mAppDataAdapter.resetPathVisitFlag(parent_id);
                if (tryToGetFileNamesListFromRemoteDevice(path, crc, param, startNum)) {
                    cache_flag = 0;
                }
            } else {
                cache_flag = 1;
            }
        }

        return cache_flag;
    }

    /**
     * Requires mCurrentPathItem to be non-null, which an earlier tryToGetFileNamesList or
     * requestFileNames call arranges. It reuses that folder's stored CRC and skips the socket and
     * cache checks of tryToGetFileNamesList.
     */
    public boolean requestRemoteUpdateFileNames(byte[] path, byte[] param, int startNum) {
        mIsReceivingDirData = true;
        short crc = mCurrentPathItem.mSubItemsCrc;
        return tryToGetFileNamesListFromRemoteDevice(path, crc, param, startNum);
    }

    /**
     * Builds a read-dir frame for the folder whose cluster chain is given and makes that folder
     * the target for incoming packages. If the device is busy, the frame is queued and false is
     * returned; socketRcvCSW sends queued frames one per idle poll reply.
     */
    public boolean requestFileNames(FilePathItem folderItem, List<Integer> cluster, int item_num, int filename_flag,
                                    int number) {
        // 8-byte request parameter: bytes 2..5 hold the item count, byte 7 the flush flag
        byte[] param = new byte[8];
        // Bytes 0 and 1 stay zero and byte 6 is always 1; the request differs only in item count
        // and byte 7.
        param[0] = (byte) 0;
        param[1] = (byte) 0;
        byte[] itemNumBytes = DataTypeChangeHelper.little_intToByte(item_num, 4);

        System.arraycopy(itemNumBytes, 0, param, 2, itemNumBytes.length);
        param[6] = (byte) 1;
        if (filename_flag == 1) {
            param[7] = (byte) 1;
        } else {
            param[7] = (byte) 0;
        }

        // Each cluster takes four bytes from little_intToByte, placed at offset 4*i. A chain of
        // three clusters gives a 12-byte path in chain order.
        byte[] pathBytes = new byte[cluster.size() * 4];
        for (int i = 0; i < cluster.size(); i++) {
            byte[] clusterBytes = DataTypeChangeHelper.little_intToByte(cluster.get(i), 4);
            System.arraycopy(clusterBytes, 0, pathBytes, clusterBytes.length * i, clusterBytes.length);
        }
        // The target folder must be set before the frame is queued, because packages for a
        // deferred request are still matched against mCurrentPathItem.
        mCurrentPathItem = folderItem;
        short crc = mCurrentPathItem.mSubItemsCrc;
        byte[] buf = mBTCFrameAdapter.getReadDirCmdFrame(pathBytes, crc, true, param, number);

        // Only the exact busy state 1 defers. Deferred frames wait in FIFO order, and
        // resetAllValues drops them on connect or disconnect.
        if (!isNowFirmwareIdle()) {
            mWaitSendCBWList.add(buf);
            return false;
        } else {
            requestFileNames(buf);
            return true;
        }
    }

    /**
     * Arms directory routing and records the tag; socketWriteCBW still applies its own busy gate
     * and retry.
     */
    private boolean requestFileNames(byte[] buf) {

        mIsReceivingDirData = true;
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        socketWriteCBW(buf);

        return true;
    }

    /*
     *
     * return 1:request sent; -1:error
     */
    public int tryToPlayFile(int id, byte[] param, int startNum, byte[] path) {
        if (!isSocketConnected()) {
            return -1;
        }
        int cache_flag = -1;

        // tryToPlayFile: the file id alone, encoded to four bytes, serves as the path. The frame
        // is written at once through the idle-marking path, so it is sent even while a gated
        // command is pending.
        mIsReceivingDirData = mIsReceivingDirData ? true : false;

        byte[] pathbuf = DataTypeChangeHelper.little_intToByte(id, 4);

        if (pathbuf == null) {
            return cache_flag;
        }

        // Returns 1 only when the socket check in tryToPlayRemoteFile passes and the frame is
        // written; otherwise -1.
        if (tryToPlayRemoteFile(pathbuf, param, startNum)) {
            cache_flag = 1;
        }
        return cache_flag;
    }

    /**
     * Acknowledgement frames bypass the busy gate and leave myCswState alone, since they answer
     * the device instead of starting a new exchange.
     */
    private void socketWriteCSW(byte[] buf) {
        socketWrite(buf);
    }

    /**
     * Writes immediately even when busy, then marks a command outstanding, so later gated writes
     * wait until a CSW or poll clears the state. A null buffer is ignored and changes nothing.
     */
    private void socketWriteCBWIdle(byte[] buf) {

        if (buf != null) {
            socketWrite(buf);
            myCswState = 1;
        }
    }

    /**
     * Retry state is shared by every gated write, and mRetryBuf holds only the latest buffer. A
     * second busy write replaces the first, so only the most recent buffer is ever retried.
     */
    private int mTimes = 0;
    /**
     * Grows by 100 ms on every busy attempt and returns to zero only after a successful write, so
     * a write that was given up on leaves a larger starting delay for the next busy write.
     */
    int mDelayIncrease = 0;
    private byte[] mRetryBuf = null;

    /**
     * Trace while the device stays busy: the first call schedules a retry after 100 ms, and
     * retries follow at 200, 300, 400, 500 and 600 ms. On the sixth retry mTimes is 6, so the
     * counter resets and the buffer is dropped, about 2.1 s after the first call.
     */
    private void socketWriteCBW(final byte[] buf) {
        if (buf == null) {
            Log.w(TAG, "buf is null");
            return;
        }
        if (!isNowFirmwareIdle()) {
            Log.w(TAG, "isNowFirmwareIdle false");
            mRetryBuf = buf;
            mDelayIncrease += 100;
            if (mTimes > 5) {
                mTimes = 0;
                return;
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTimes++;
                        socketWriteCBW(mRetryBuf);
                    }
                }, mDelayIncrease);
            }
        } else {
            // On success the backoff resets and polling pauses before the write, so the timer does
            // not send a 0x90 poll while this command awaits its reply.
            mDelayIncrease = 0;
            mTimes = 0;
            stopIdleCmd();
            socketWrite(buf);
            myCswState = 1;
        }
    }

    /**
     * Builds a fresh CSW with only the data residue set and serializes it. socketRcvCSW reads
     * indices 10 and 11 of the result, so the frame from getBtcSwFrame must be at least 12 bytes
     * long.
     */
    public byte[] getBTCSWFrameErrorState(int dataresidue) {
        BTCSW csw = new BTCSW();
        csw.BTCSW_DataResidue = dataresidue;
        return csw.getBtcSwFrame();
    }

    /**
     * Updates flow control from every CSW of exact length and reads battery and device-error state
     * from its residue. A CSW that arrives with trailing bytes does not pass through here;
     * onDataReceived handles only its tag check.
     */
    private void socketRcvCSW(byte[] buf) {
        BTCSW csw = mBTCFrameAdapter.getBTCSWStructFromBuf(buf);

        if (csw.BTCSW_status == 5) {
        }

        // A reply to the latest 0x90 poll with package flag 0 means the device is idle: one queued
        // directory request is released, the state is cleared and polling resumes. A nonzero flag
        // keeps the state busy and pauses polling.
        if (mCurrentInqueryCBWTag == csw.BTCSW_Tag && mCurrentCmd == 0x90) {
            if (csw.DATA_PACKAGE_FLAG == 0) {
                if (mWaitSendCBWList.size() > 0) {
                    requestFileNames(mWaitSendCBWList.remove(0));
                }
                myCswState = 0;
                resumeIdleCmd();
            } else {
                myCswState = 1;
                stopIdleCmd();
            }
        } else {
            // Replies to anything other than the current poll mark a command outstanding but
            // resume polling, and the timer clears the state again on its next tick.
            myCswState = 1;
            resumeIdleCmd();
        }

        if (csw.BTCSW_status == 0) {

            // Battery level is byte 10 of the rebuilt CSW, posted as message 12377 with the value
            // in arg1.
            batteryNum = getBTCSWFrameErrorState(csw.BTCSW_DataResidue)[10];
            if (mMsgHandler != null) {
                Message bttmpmsg = mMsgHandler.obtainMessage(12377);
                bttmpmsg.arg1 = batteryNum;
                mMsgHandler.sendMessage(bttmpmsg);
            }
        }
        // Status 1 together with 0x20 at byte 11 sets the device-missing flag and pauses polling.
        // That lets the idle timer's busy counter restart polling about five ticks later.
        if ((csw.BTCSW_status == 1) && ((getBTCSWFrameErrorState(csw.BTCSW_DataResidue)[11]) == 0x20)) {

            Log.i(TAG, "A---设备不存在:" + changeDeviceError);

            changeDeviceError = 1;
            stopIdleCmd();

        } else if (csw.BTCSW_status == 0) {
            changeDeviceError = 0;
        }
    }

    private Timer idleCmdTimer;
    private TimerTask idleCmdTimerTask;
    /**
     * Delay and period in milliseconds for the poll timer; it is read only when the task is
     * scheduled, so changing it does not alter a timer that is already running.
     */
    public static int UPDATE_TIME = 500;
    /**
     * Counts timer ticks spent with polling paused; it is never reset outside the tick, so a pause
     * that starts after an earlier one resumes sooner.
     */
    private int busyTimes = 0;

    private void stopIdleCmd() {
        setupInquery = false;
    }

    private void resumeIdleCmd() {
        setupInquery = true;
    }

    /**
     * Creates the timer and task lazily and schedules the task. Scheduling an already scheduled
     * task throws IllegalStateException, which is caught and logged, so repeated calls keep a
     * single schedule. release and resetAllValues null both fields, so the next call builds fresh
     * ones.
     */
    private void sendIdleCmd() {
        if (idleCmdTimer == null) {
            idleCmdTimer = new Timer();
        }
        if (idleCmdTimerTask == null) {
            idleCmdTimerTask = new TimerTask() {
                public void run() {

                    // While polling, each tick marks the device idle first so the 0x90 frame
                    // passes the busy gate. While paused, the counter check runs before the
                    // increment: ticks 1 to 4 raise it to 4, and tick 5 sees 4 > 3, resumes
                    // polling and leaves the counter at 1, about 2.5 s at 500 ms.
                    if (setupInquery) {
                        myCswState = 0;
                        tryToSendControlCmd((short) 0x90);// idle state ,constant inquery device status
                    } else {
                        if (busyTimes > 3) {
                            resumeIdleCmd();
                            myCswState = 0;
                            busyTimes = 0;
                        }
                        busyTimes++;
                    }

                }
            };
        }
        if (idleCmdTimer != null && idleCmdTimerTask != null) {
            try {
                idleCmdTimer.schedule(idleCmdTimerTask, UPDATE_TIME, UPDATE_TIME);
            } catch (IllegalStateException e) {
                Log.i(TAG, "e:" + e);
            }

        }
    }

    /**
     * Sets up state around the generic send. 0x85 and 0x80 force the idle state so they are never
     * deferred. Directory routing survives only 0x90 polls, so any other command ends a listing in
     * progress. mCurrentCmd records this command for the CSW and CBW handling.
     */
    public boolean tryToSendControlCmd(short cmd_flag) {
        if (cmd_flag == 0x85 || cmd_flag == 0x80) {
            myCswState = 0;
        }
        if (mIsReceivingDirData && cmd_flag == (short) 0x90) {
            mIsReceivingDirData = true;
        } else {
            mIsReceivingDirData = false;
        }

        mCurrentCmd = cmd_flag;

        return tryToSendControlCmd(cmd_flag, null);
    }

    /**
     * Every frame from this overload gets bits 0 and 1 of byte 13 set after its tag is read. A
     * 0x90 frame also becomes the poll tag that socketRcvCSW matches. 0x83 and 0x88 skip the busy
     * gate but still mark the device busy, and all other commands go through the gated, retrying
     * write.
     */
    public boolean tryToSendControlCmd(short cmd_flag, byte[] param) {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getControlCmdFrame(cmd_flag, param);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        buf[13] |= (1 << 0);
        buf[13] |= (1 << 1);

        if (cmd_flag == (short) 0x90) {
            mCurrentInqueryCBWTag = mCurrentBTCBWTag;
        }
        if (cmd_flag == (short) 0x83 || cmd_flag == (short) 0x88) {
            socketWriteCBWIdle(buf);

        } else {
            if (cmd_flag == (short) 0x88 && param[0] == (byte) 2) {
                socketWrite(buf);
            } else {
                socketWriteCBW(buf);
            }
        }

        return true;
    }

    /**
     * Used for alarm commands. Only 0x84 gets the byte-13 bits and is written through the
     * idle-marking path; any other command is written raw without touching myCswState, so no reply
     * is expected to clear it.
     */
    public boolean tryToSendControlCmd(short cmd_flag, short alarm_status_flag, byte[] param) {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getControlCmdFrame(cmd_flag, alarm_status_flag, param);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        if (cmd_flag == 0x84) {
            buf[13] |= (1 << 0);
            buf[13] |= (1 << 1);
        }
        if (cmd_flag == 0x84) {

            socketWriteCBWIdle(buf);
        } else {

            socketWrite(buf);
        }
        return true;
    }

    /**
     * Command 0x01 gets the byte-13 bits. The pair (1, 3) is written immediately and marks busy,
     * (1, 7) is written raw with no state change, and every other combination goes through the
     * gated retry.
     */
    public boolean tryToSendControlCmd(short cmd_flag, short mEqValue, short mGainValue, byte[] param) {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getControlCmdFrame(cmd_flag, mEqValue, mGainValue, param);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        if (cmd_flag == 0x01) {
            buf[13] |= (1 << 0);
            buf[13] |= (1 << 1);
        }
        if (cmd_flag == 0x01 && mEqValue == (short) 0x01 && mGainValue == 0x03) {
            socketWriteCBWIdle(buf);
        } else if (cmd_flag == (short) 0x01 && mEqValue == (short) 0x01 && mGainValue == 0x07) {
            Log.i(TAG, "-----send data");
            socketWrite(buf);
        } else {

            socketWriteCBW(buf);
        }

        return true;
    }

    /**
     * Light frames always go through the gated retry, so a busy device delays them by up to about
     * 2.1 s or drops them.
     */
    public boolean tryToSendLightControlCmd(short cmd_flag, short mEqValue, short mGainValue, byte[] param, byte[] data) {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getLightControlCmdFrame(cmd_flag, mEqValue, mGainValue, param, data);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        if (cmd_flag == 0x01) {
            buf[13] |= (1 << 0);
            buf[13] |= (1 << 1);
        }

        socketWriteCBW(buf);

        return true;
    }

    /**
     * Builds its frame with the light-frame builder but writes it at once through the idle-marking
     * path, so it is never deferred but blocks later gated writes until the state clears.
     */
    public boolean tryToSendEQControlCmd(short cmd_flag, short mEqValue, short mGainValue, byte[] param, byte[] data) {
        if (!isConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getLightControlCmdFrame(cmd_flag, mEqValue, mGainValue, param, data);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        if (cmd_flag == 0x01) {
            buf[13] |= (1 << 0);
            buf[13] |= (1 << 1);
        }

        socketWriteCBWIdle(buf);

        return true;
    }

    /**
     * The superclass gets the same handler. Every state notification in this class goes to it, and
     * several cached values are updated only while it is set.
     */
    public void setMsgHandler(Handler handle) {
        super.setMsgHandler(handle);
        mMsgHandler = handle;
    }

    public Handler getMsgHandler() {
        return mMsgHandler;
    }

    /**
     * Stops polling after the superclass releases the connection; a later sendIdleCmd creates a
     * new timer and task.
     */
    public void release() {
        super.release();
        if (idleCmdTimer != null) {
            idleCmdTimer.cancel();
            idleCmdTimer = null;
        }
        if (idleCmdTimerTask != null) {
            idleCmdTimerTask.cancel();
            idleCmdTimerTask = null;
        }
    }

    public List<FilePathItem> getFileNamesList(int parent_id) {
        return mAppDataAdapter.getShownFilePathItemList(parent_id);
    }

    /**
     * Turns off the phone's Bluetooth radio. BluetoothAdapter.getDefaultAdapter returns null on
     * hardware without Bluetooth, so this needs a device that has it.
     */
    public void forceToCloseBluetoothAdapter() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        bt.disable();
    }

    public FilePathItem getDefaultPathItem() {
        return mAppDataAdapter.getRootPathItem();
    }

    public FilePathItem getFilePathItem(int parent_id) {
        return mAppDataAdapter.getFilePathItem(parent_id);
    }

    public int getFlushState() {
        return mBTCFrameAdapter.getReceiveNoNeedFlushstate();
    }

    public String getShownCompletePath(int id) {
        return mAppDataAdapter.getShownCompletePath(id);
    }

    public void setMediaChangedFlag(boolean flag) {

        mAppDataAdapter.setMediaChangedFlag(true);
    }

    /**
     * Runs on both connect and disconnect. It restores tags, package flags and play info to -1,
     * drops deferred directory requests, stops the poll timer and clears the adapter's data.
     * myCswState, mmMode, the verification flags and the stored folder cache keep their values.
     */
    private void resetAllValues() {

        mCurrentPathItem = null;
        mExplorerBoundCount = 0;
        mCurrentBTCBWTag = 0;
        mLastPackageFlagForReadDir = -1;
        mLastPackageFlagForId3 = -1;
        // <<<<---------------------------play info---------------------------->>>>>
        mIsDeviceChangingMode = false;
        mDevicePlayMode = -1;
        mDevicePlayStatus = -1;
        mDeviceRecordTime = -1;
        mDevicePlayVolume = -1;
        mDeviceMaxVolume = -1;
        mMusicCycleMode = -1;
        mMusicEqMode = -1;
        mMusicUsbSdMode = -1;
        mRadioStationInfoList = null;
        mRadioFrequencyPlaying = -1;
        mRadioStationIndexPlaying = -1;
        mRadioStationAmount = -1;
        mPlayModeList = null;
        isCanSendInqueryCBW = false;
        mWaitSendCBWList.clear();
        if (idleCmdTimer != null) {
            idleCmdTimer.cancel();
            idleCmdTimer = null;
            idleCmdTimerTask = null;
        }
        clearDdData();

    }

    /**
     * Only the exact value 1 counts as busy; the initial 0 and any -1 or other state count as
     * idle.
     */
    private boolean isNowFirmwareIdle() {

        return (myCswState != 1);
    }

    /**
     * Sends a read-dir frame with the given CRC through the gated retry, after recording its tag
     * for the reply check; true means written or scheduled.
     */
    private boolean tryToGetFileNamesListFromRemoteDevice(byte[] path, short crc, byte[] param, int startNum) {
        if (!isConnected()) {
            return false;
        }

        byte[] buf = mBTCFrameAdapter.getReadDirCmdFrame(path, crc, true, param, startNum);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        printLog("path : " + Test.Hex.encodeHexStr(path));

        printLog("startNum = " + startNum + "," + Test.Hex.encodeHexStr(buf));

        socketWriteCBW(buf);
        return true;
    }

    /**
     * Builds a read-dir frame with CRC 0 and the flag false for playback, and writes it at once
     * while marking the device busy.
     */
    private boolean tryToPlayRemoteFile(byte[] path, byte[] param, int startNum) {
        if (!isSocketConnected()) {
            return false;
        }
        byte[] buf = mBTCFrameAdapter.getReadDirCmdFrame(path, 0, false, param, startNum);
        mCurrentBTCBWTag = mBTCFrameAdapter.getBTCFrameTag(buf);
        socketWriteCBWIdle(buf); //use Idle Cmd
        return true;
    }

    public void addFileItemList(List<FilePathItem> list) {
        mAppDataAdapter.addFileItemList(list);
    }

    public FilePathItem getFileItem() {
        return mAppDataAdapter.getFielPathItem();
    }

    /**
     * When set, it receives every non-null incoming buffer as message 30583 before any parsing,
     * including the tails re-entered after an embedded CSW.
     */
    private Handler mSocketHandler = null;

    public void setSocketReciveDataHandler(Handler handle) {
        mSocketHandler = handle;
    }

    /**
     * Entry point for all socket data. The raw copy and the version-pairing check run first. After
     * that the buffer is classified by its 4-byte signature as a CSW, a CBW, or raw payload for
     * ID3 or directory handling, and CBW data is acknowledged once complete.
     */
    @Override
    public void onDataReceived(final byte[] buf) {
        super.onDataReceived(buf);
        if (mSocketHandler != null) {
            if (buf != null) {
                Message tmpMsg = mSocketHandler.obtainMessage(30583, buf);
                mSocketHandler.sendMessage(tmpMsg);
            }

        }
        // Pairing is one-shot: the flag is cleared on the first buffer after it is enabled. The
        // result message is 12339 when a version id string was set and data arrived, and 12340
        // otherwise.
        if (flag_version_id_paired) {
            setEnableIdPair(false);
            if (mIDVersion != null && buf != null) {
                if (mMsgHandler != null) {
                    Message idtmp = mMsgHandler.obtainMessage(12339);
                    mMsgHandler.sendMessage(idtmp);
                    Log.i(TAG, "success ID version paired");
                }
            } else {
                if (mMsgHandler != null) {
                    Message idtmp = mMsgHandler.obtainMessage(12340);
                    mMsgHandler.sendMessage(idtmp);
                }
            }
        }

        // The signature needs four bytes; shorter buffers are dropped after the raw copy and
        // pairing check.
        if (buf == null || buf.length < 4) {
            return;
        }

        // 1112822612: CSW frame signature, 1246511700: CBW frame signature
        int signature = ((buf[0] << 24) | ((buf[1] << 16) & 0x00ff0000) | ((buf[2] << 8) & 0x0000ff00) | (buf[3] & 0x000000ff));
        // A CSW followed by more bytes is split: the leading CSW_LENGTH bytes get only the tag
        // check, and the rest re-enters this method as a new buffer. Example: a CSW_LENGTH + 20
        // byte buffer gives one CSW and a 20-byte recursive call. socketRcvCSW is not run for such
        // a leading CSW.
        if ((signature == 1112822612) && (buf.length > BTCFrameAdapter.CSW_LENGTH)) { // filter CBW include CSW data
            onBTCSWFrameReceived(buf);
            byte[] otherBuf = new byte[buf.length - BTCFrameAdapter.CSW_LENGTH];
            System.arraycopy(buf, BTCFrameAdapter.CSW_LENGTH, otherBuf, 0, otherBuf.length);
            onDataReceived(otherBuf);
        } else {
            // Every remaining buffer is first offered to the play-info parser, with the tag the
            // adapter last extracted, before routing.
            DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCBW(buf);
            updateDevicePlayInfo(playinfo, mBTCFrameAdapter.getBTCBWTagFromBuf()); // update device info

            // ID3 routing wins over everything else while armed. Directory routing also requires
            // an unknown signature, a held bond and the receive flag, and it returns early, so
            // such packages never reach the listener or the CBW acknowledgement below.
            if (mIsReceivingIDv3) { // if is id cmd
                onId3InfoRecieved(buf);
            } else {
                if ((signature != 1112822612 && signature != 1246511700 && mExplorerBoundCount > 0
                        && mIsReceivingDirData)) {
                    Log.e(TAG, "dir data   ");
                    onReadDirDataRecieved(buf);
                    return;
                }
                if (mOnSocketEventListener != null) {

                    mOnSocketEventListener.onSocketDataReceived(buf);

                }
            }
            // A CSW of exact length gets both the tag-checked play-info update and the
            // flow-control update.
            if (signature == 1112822612) { // recieve CSW data
                onBTCSWFrameReceived(buf);
                socketRcvCSW(buf);
            } else {
                byte[] swbuf;
                BTCBW cbw;

                // Buffers without the CSW signature, including raw payload, are offered to the CBW
                // parser; it returns false when the buffer does not parse.
                onBTCBWFrameReceived(buf);
                short packageNumber = mBTCFrameAdapter.getReceivePackageFlag(buf);

                Log.e(TAG, ",CBW mCurrentCmd  = " + mCurrentCmd + ",");

                // After a 0x85 command only the final package (-1) is acknowledged. This is also
                // the one place that starts the poll timer, and it resumes polling immediately.
                if (mCurrentCmd == (short) 0x85) {
                    if (packageNumber == -1) {
                        swbuf = mBTCFrameAdapter.getReadDirCSWFrame(mCurrentBTCBWTag, (byte) 0x00, packageNumber);
                        socketWriteCSW(swbuf);
                        sendIdleCmd();
                        resumeIdleCmd();
                    }

                } else {

                    // With no partial frame pending, a final package is acknowledged at once with
                    // the last request's tag.
                    if ((pendingCBWBuf == null) && (packageNumber == -1)) {

                        swbuf = mBTCFrameAdapter.getReadDirCSWFrame(mCurrentBTCBWTag, (byte) 0x00, packageNumber);
                        socketWriteCSW(swbuf);
                        resumeIdleCmd();
                        pendingCBWBuf = null;

                    } else {
                        // Otherwise the CBW is assembled: the first fragment is copied and later
                        // fragments are appended, and the whole buffer is reparsed each time.
                        // pendingCBWBuf keeps growing until the declared length is reached.
                        if (pendingCBWBuf == null) {
                            Log.e(TAG, "cbw data 333  : ");
                            pendingCBWBuf = new byte[buf.length];
                            System.arraycopy(buf, 0, pendingCBWBuf, 0, buf.length);

                            cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(pendingCBWBuf);

                        } else {
                            Log.e(TAG, "cbw data 4444  : ");
                            tmpCBWDataBuf = new byte[pendingCBWBuf.length + buf.length];
                            System.arraycopy(pendingCBWBuf, 0, tmpCBWDataBuf, 0, pendingCBWBuf.length);
                            System.arraycopy(buf, 0, tmpCBWDataBuf, pendingCBWBuf.length, buf.length);

                            cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(tmpCBWDataBuf);
                            pendingCBWBuf = tmpCBWDataBuf;
                        }

                        if (cbw != null && cbw.mCBWOrignPacket != null) {
                            Log.e(TAG, "cbw data   : " + Test.Hex.encodeHexStr(cbw.mCBWOrignPacket));

                            Log.e(TAG, "cbw transfter data  len  : " + cbw.BTCBW_DataCBLength);

                            // Complete when the assembled packet equals header plus declared data
                            // length. Example: with 40 declared data bytes, a first chunk of
                            // header plus 30 bytes waits, and a 10-byte second chunk completes it
                            // and is acknowledged.
                            sumBufLen = BTCFrameAdapter.CBW_HEADER_LENGTH + cbw.BTCBW_DataCBLength;

                            Log.e(TAG, "cbw all data  sum : " + sumBufLen + ", all data : " + cbw.mCBWOrignPacket.length);

                            if ((cbw.mCBWOrignPacket.length == sumBufLen)) {
                                // The final package is acknowledged with the request's tag and its
                                // package number; any other complete CBW is acknowledged with its
                                // own tag.
                                if (packageNumber == -1) {
                                    swbuf = mBTCFrameAdapter.getReadDirCSWFrame(mCurrentBTCBWTag, (byte) 0x00, packageNumber);
                                } else {
                                    swbuf = mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, (byte) 0x00);
                                }

                                socketWriteCSW(swbuf);
                                resumeIdleCmd();
                                pendingCBWBuf = null;

                            } else {
                                Log.d(TAG, "cbw all data  other ########## : ");
                            }

                        }

                    }

                }
            }
        }
    }

    @Override
    protected void onBluetoothBroacastingReceived(Context context, Intent intent) {
        super.onBluetoothBroacastingReceived(context, intent);
    }

    /**
     * Forwards the superclass send result to the listener without changing flow-control state.
     */
    @Override
    public void onDataSended(boolean isSuccess) {
        super.onDataSended(isSuccess);
        if (mOnSocketEventListener != null) {
            mOnSocketEventListener.onSocketDataSended(isSuccess);
        }
    }

    @Override
    public void onSocketConnected(BluetoothDevice dev) {
        // State is reset before the 12308 message and listener call, so observers read fresh -1
        // values rather than those from the previous connection.
        super.onSocketConnected(dev);
        resetAllValues();
        mAppDataAdapter.resetVisitFlags();
        if (mMsgHandler != null) {
            Message tmpMsg = mMsgHandler.obtainMessage(12308);

            mMsgHandler.sendMessage(tmpMsg);
        }
        if (mOnSocketEventListener != null) {
            mOnSocketEventListener.onSocketConnected(dev);
        }
    }

    private void initRegisterBroadcast(Context context, BroadcastReceiver receiver) {

        IntentFilter bluetoothstateFilter = new IntentFilter();
        bluetoothstateFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        context.registerReceiver(receiver, bluetoothstateFilter);
    }

    @Override
    public void onSocketDisconnected() {
        // Resets state, then posts 12309, sends the broadcast and calls the listener, in that
        // order.
        super.onSocketDisconnected();

        resetAllValues();
        mAppDataAdapter.resetVisitFlags();

        if (mMsgHandler != null) {
            Message tmpMsg = mMsgHandler.obtainMessage(12309);
            mMsgHandler.sendMessage(tmpMsg);
        }
        mContext.sendBroadcast(new Intent(ACTION_RFCOMM_DISCONNECTED));
        if (mOnSocketEventListener != null) {
            mOnSocketEventListener.onSocketDisconnected();

        }
    }

    private boolean isCanSendInqueryCBW = false;

    /**
     * FIFO of read-dir frames deferred while the device was busy. socketRcvCSW sends one per idle
     * poll reply, and resetAllValues empties it.
     */
    private ArrayList<byte[]> mWaitSendCBWList = new ArrayList<byte[]>();

    /**
     * Set once per instance, either by a 0x92 frame or after three CBWs without one; nothing in
     * this class sets it back to false.
     */
    private boolean isVerified = false;

    private int mVerificationTime = 0;

    /**
     * Parses a CBW and handles the verification handshake. It then routes mode and light changes,
     * merges play info and arms ID3 reception when needed. It returns true whenever the buffer
     * parsed as a CBW.
     */
    private synchronized boolean onBTCBWFrameReceived(byte[] buf) {

        byte cswstateByte = 0;
        BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);

        if (cbw != null) {
            // Counts CBWs seen before verification, including the 0x92 frame itself, which resets
            // the count right after.
            if (!isVerified) {
                mVerificationTime++;
            }
            // A verification frame has at least 24 bytes and 0x92 at byte 15, and its eight bytes
            // from index 16 are copied and inverted. It passes when the CRC16 of inverted bytes
            // 0–1 equals bytes 4–5 read as a little-endian short, and likewise bytes 2–3 against
            // 6–7. The result goes out as 12385 with a Boolean.
            if (buf.length >= 24 && (buf[15] & 0xFF) == 0x92) {
                isVerified = true;
                mVerificationTime = 0;
                if (null == mDataProcess)
                    mDataProcess = new DataProcess();

                byte[] crc_value = new byte[8];
                System.arraycopy(buf, 16, crc_value, 0, crc_value.length);

                // Each byte is inverted within 8 bits, for example 0x0F becomes 0xF0, before any
                // CRC is computed.
                for (int k = 0; k < crc_value.length; k++) {
                    crc_value[k] = (byte) (((~crc_value[k]) & 0xff));
                }
                byte[] crc_16_1 = new byte[2];
                crc_16_1[0] = crc_value[0];
                crc_16_1[1] = crc_value[1];
                short crc_part1 = mDataProcess.getCRC16(crc_16_1);

                byte[] crc_16_2 = new byte[2];
                crc_16_2[0] = crc_value[2];
                crc_16_2[1] = crc_value[3];

                short crc_part2 = mDataProcess.getCRC16(crc_16_2);

                byte[] crc_8_1 = new byte[2];
                crc_8_1[0] = crc_value[4];
                crc_8_1[1] = crc_value[5];
                short crc_part3 = (short) ((crc_8_1[1] & 0xFF) << 8 | (crc_8_1[0] & 0xFF));

                byte[] crc_8_2 = new byte[2];
                crc_8_2[0] = crc_value[6];
                crc_8_2[1] = crc_value[7];
                short crc_part4 = (short) ((crc_8_2[1] & 0xFF) << 8 | (crc_8_2[0] & 0xFF));

                boolean verification = false;
                if (crc_part3 == crc_part1 && crc_part4 == crc_part2) {
                    verification = true;
                }

                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12385);
                    tmpMsg.obj = verification;
                    mMsgHandler.sendMessage(tmpMsg);
                }
            } else if (mVerificationTime >= 3 && !isVerified) {
                isVerified = true;
                mVerificationTime = 0;
                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12385);
                    tmpMsg.obj = false;
                    mMsgHandler.sendMessage(tmpMsg);
                }
            }

            // A CBW with mode number 5 posts 12342 with that mode in arg1, masked to 0–255.
            if ((cbw.BTCBW_CB.Mode_num == (byte) 0x05) && mMsgHandler != null) { // read dir cmd

                Message tmpMsg = mMsgHandler.obtainMessage(12342);
                tmpMsg.arg1 = (((int) cbw.BTCBW_CB.Mode_num) & 0x000000ff);
                mMsgHandler.sendMessage(tmpMsg);

                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

            }

            DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCBW(cbw, buf);
            updateDevicePlayInfo(playinfo, mBTCFrameAdapter.getBTCBWTagFromBuf()); // update device info

            // ID3 routing is cleared on every CBW and armed again only when the playing file's ID3
            // buffer is not cached; arming also restarts the package sequence.
            mIsReceivingIDv3 = false;
            if (playinfo.mNeedId3Info) {

                mCurrentID3v2Info = mAppDataAdapter.getID3v2Info(playinfo.mPlayingFileName, playinfo.mPlayingFileId);
                if (mCurrentID3v2Info == null || mCurrentID3v2Info.mInfoBuf == null) {

                    mFileNameForId3 = playinfo.mPlayingFileName;
                    mFileIdForId3 = playinfo.mPlayingFileId;
                    mIsReceivingIDv3 = true;
                    mLastPackageFlagForId3 = -1;
                } else {
                    cswstateByte = (byte) 1;// set okay
                }

                // 12313 is posted in both the cached and uncached cases. When nothing is cached, a
                // placeholder with a null buffer is sent, and onId3InfoRecieved posts the real
                // data later.
                if (mMsgHandler != null) {
                    if (mCurrentID3v2Info == null) {
                        mCurrentID3v2Info = new ID3v2Info(mFileNameForId3, mFileIdForId3, null);
                    }
                    Message idMsg = mMsgHandler.obtainMessage(12313);
                    idMsg.obj = mCurrentID3v2Info;
                    mMsgHandler.sendMessage(idMsg);
                    mIsNoIDv3 = true;
                }
            }
            // The opcode is compared unsigned, so 0x84 matches even though the byte is negative in
            // Java. mDevicePlayMode and lightState change only when a handler is set.
            if ((DataTypeChangeHelper.unsignedByteToInt(cbw.BTCBW_CB.OP)) == (short) 0x84) {

                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12343);
                    tmpMsg.arg1 = (((int) cbw.BTCBW_CB.Mode_num) & 0x000000ff);
                    mDevicePlayMode = ((byte) tmpMsg.arg1);
                    Log.e(TAG, "----------mDevicePlayMode:" + mDevicePlayMode);
                    mMsgHandler.sendMessage(tmpMsg);
                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

                }
            } else if ((DataTypeChangeHelper.unsignedByteToInt(cbw.BTCBW_CB.OP)) == (short) 0x89) {

                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12345);
                    tmpMsg.arg1 = (((int) cbw.BTCBW_CB.Mode_num) & 0x000000ff);
                    lightState = cbw.BTCBW_CB.Mode_num;
                    mMsgHandler.sendMessage(tmpMsg);

                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

                }
            } else if (buf.length >= 46) {

                mBTCFrameAdapter.getReadDirCSWFrame(mBTCFrameAdapter.getBTCBWTagFromBuf(), cswstateByte,
                        DataTypeChangeHelper.byte2int(buf));

                if (cbw.BTCBW_CB.OP == (byte) 1 && cbw.data != null) {

                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
                }

            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 0) && (cbw.BTCBW_CB.Mode_command == (byte) 0x02)) {

                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 1) && (cbw.BTCBW_CB.Mode_command == (byte) 0x03)) {
                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 2) && (cbw.BTCBW_CB.Mode_command == (byte) 0x03)) {

                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 3) && (cbw.BTCBW_CB.Mode_command == (byte) 0x03)) {

                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 3) && (cbw.BTCBW_CB.Mode_command == (byte) 0x02)) {
                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 4) && (cbw.BTCBW_CB.Mode_command == (byte) 0x02)) {
                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 4) && (cbw.BTCBW_CB.Mode_command == (byte) 0x02)) {
                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

            } else if ((cbw.BTCBW_CB.Mode_num == (byte) 5) && (cbw.BTCBW_CB.Mode_command == (byte) 0x02)) {
                mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);

            } else {
                if (buf.length >= 49 && cbw.BTCBW_CB.OP == (byte) 1 && cbw.BTCBW_CB.Mode_num == (byte) 3) {

                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
                    return true;
                } else if (buf.length >= 49 && cbw.BTCBW_CB.OP == (byte) 1 && cbw.BTCBW_CB.Mode_num == (byte) 2) {
                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
                } else if (cbw.BTCBW_CB.OP == (byte) 1 && cbw.BTCBW_CB.Mode_num == (byte) 2
                        && cbw.BTCBW_CB.Mode_command == (byte) 0x00) {
                    mBTCFrameAdapter.getReadDirCSWFrame(cbw.BTCBW_tag, cswstateByte);
                }
            }

            // True means the buffer parsed as a CBW; raw payload yields false and skips all of the
            // above.
            return true;
        } else {
            return false;
        }

    }

    /**
     * Ignores CSWs that do not answer the last frame sent. Whether a folder is awaiting its
     * listing is passed to the parser, and any ID3 reception in progress ends here.
     */
    private synchronized boolean onBTCSWFrameReceived(byte[] buf) {
        BTCSW csw = mBTCFrameAdapter.getBTCSWStructFromBuf(buf);

        if (csw == null || csw.BTCSW_Tag != mCurrentBTCBWTag) {
            return false;
        }

        DevicePlayInfo playinfo = mBTCFrameAdapter.getDevicePlayInfoFromBTCSW(csw, mCurrentPathItem != null ? true
                : false);

        printLog(" csw status :" + playinfo.cswResult);
        updateDevicePlayInfo(playinfo, csw.BTCSW_Tag); // update device info
        mIsReceivingIDv3 = false;

        return true;
    }

    /**
     * Arms or disarms the one-shot pairing check at the start of onDataReceived.
     */
    public void setEnableIdPair(boolean enbale) {
        flag_version_id_paired = enbale;
    }

    /**
     * Partial CBW carried across onDataReceived calls; null means no assembly is in progress.
     */
    private byte[] pendingCBWBuf;

    /**
     * data[0] is the id length including itself, and bytes 1 to length-1 form the id. Example: {4,
     * x, y, z} yields a 3-byte id. Values of data[0] above 127 are negative as Java bytes and
     * rejected, as is data shorter than the stated length. The id is decoded with the platform
     * charset and matched against srcIdVersion or id_version.
     */
    private boolean isIdVersion(byte[] buf, String id_version) {

        String srcIdVersion = "JIELIKEJI";
        if (id_version == null) {
            return false;
        }

        BTCBW cbw = mBTCFrameAdapter.getBTCBWStructFromBuf(buf);
        if (cbw == null || cbw.data == null || cbw.data.length == 0) {
            return false;
        }

        int idlength = cbw.data[0];
        if (idlength < 1) {
            return false;
        }
        Log.d("------------------", Test.Hex.encodeHexStr(cbw.data));
        byte[] id = new byte[idlength - 1];
        if (cbw.data.length >= idlength) {
            for (int i = 0; i < idlength - 1; i++) {
                id[i] = cbw.data[i + 1];
            }
        } else {
            return false;
        }
        mydebug(id);
        mydebug(new String(id).getBytes());
        mydebug(id_version.getBytes());
        mydebug(srcIdVersion.getBytes());
        if (srcIdVersion.equals(new String(id)) || id_version.equals(new String(id))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean flag_version_id_paired = false;
    private boolean flag_version_paired = false;
    private boolean waitingCBWTransfter = true;
    /**
     * Expected full size of the CBW being assembled: header length plus its declared data length.
     */
    private int sumBufLen = 0;
    private byte[] tmpCBWDataBuf;// merge cbw buf

    private void mydebug(byte[] buf) {
        StringBuilder sb = new StringBuilder();
        for (int b : buf) {
            sb.append(" " + b);
        }
    }

    /**
     * Stored only; mSdkVersion is not read by the code shown here.
     */
    public void setVersionString(String sdk_version) {
        mSdkVersion = sdk_version;
    }

    /**
     * The pairing check in onDataReceived only tests whether this is non-null.
     */
    public void setVersionIdString(String id_version) {
        mIDVersion = id_version;
    }

    /**
     * Merges one parsed report into the cache. -1 or null means a field was not reported, and each
     * reported field posts its own message. mEqSeekbarValueList, mCurrrentEQ, myCswState,
     * currentTime, totalTime, startTime, isBusy and mRtcInfo change only while mMsgHandler is set.
     * mDevicePlayStatus, mmMode, clusNum, the volume and the radio fields update regardless.
     */
    private synchronized void updateDevicePlayInfo(DevicePlayInfo devplaybackinfo, int tag) {

        if (devplaybackinfo == null) {
            return;
        }
        // The previous mode is kept before it is overwritten, so that the music/radio transition
        // check further down can look up its name.
        byte lastMode = mmMode;
        if (devplaybackinfo.mmMode != -1) {
            mmMode = devplaybackinfo.mmMode;

        }

        if (devplaybackinfo.modeNum != -1) {
            modeNum = devplaybackinfo.modeNum;

        }

        if (devplaybackinfo.mStatus != -1) {

            mDevicePlayStatus = devplaybackinfo.mStatus;

        }

        // 12384 carries no data; only the presence of the field matters.
        if (devplaybackinfo.searchFMEnd != -1) {
            if (mMsgHandler != null) {
                Message searchEndtmp = mMsgHandler.obtainMessage(12384);
                mMsgHandler.sendMessage(searchEndtmp);
            }
        }

        if (devplaybackinfo.mStatus != -1 && mMsgHandler != null) {
            mDevicePlayStatus = devplaybackinfo.mStatus;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12374);
                tmpMsg.arg1 = ((int) mDevicePlayStatus);
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

        if (devplaybackinfo.currentTime != -1 && mMsgHandler != null) {

            currentTime = devplaybackinfo.currentTime;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12359);
                tmpMsg.arg1 = currentTime;
                mMsgHandler.sendMessage(tmpMsg);

            }
        }
        if (devplaybackinfo.mEQSeekBarValueList != null) {
            if (mMsgHandler != null) {
                mEqSeekbarValueList = devplaybackinfo.mEQSeekBarValueList;
                Message tmpMsg = mMsgHandler.obtainMessage(12355);

                tmpMsg.obj = mEqSeekbarValueList;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }
        if (devplaybackinfo.mCurrrentEQ != -1) {
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12354);

                mCurrrentEQ = devplaybackinfo.mCurrrentEQ;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }
        // A cswState reported by the device overwrites the flow-control flag directly, so the
        // device itself can mark the link busy or idle.
        if (devplaybackinfo.cswState != -1) {
            if (mMsgHandler != null) {
                Message ntmp = mMsgHandler.obtainMessage(12373);
                ntmp.arg1 = devplaybackinfo.cswState;
                myCswState = devplaybackinfo.cswState;

                mMsgHandler.sendMessage(ntmp);
            }
        }
        if (devplaybackinfo.mMediaNotReady) {
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12321);
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

        // Posted only when both offset and length are present, in arg1 and arg2.
        if (devplaybackinfo.pointerOffset != -1 && devplaybackinfo.fileLength != -1) {
            if (mMsgHandler != null) {
                Message ntmp = mMsgHandler.obtainMessage(12369);
                ntmp.arg1 = devplaybackinfo.pointerOffset;
                ntmp.arg2 = devplaybackinfo.fileLength;
                mMsgHandler.sendMessage(ntmp);
            }

        }
        if (devplaybackinfo.mCurPlayMode != -1) {
            mCurPlayMode = devplaybackinfo.mCurPlayMode;

        }
        if (devplaybackinfo.mCurPlayDevice != -1) {
            mCurPlayDevice = devplaybackinfo.mCurPlayDevice;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12361);
                tmpMsg.arg1 = ((int) mCurPlayDevice);
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

        if (devplaybackinfo.totalTime != -1) {

            if (mMsgHandler != null) {

                totalTime = devplaybackinfo.totalTime;
                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12357);
                    tmpMsg.arg1 = totalTime;
                    mMsgHandler.sendMessage(tmpMsg);
                }

            }
        }
        if (devplaybackinfo.startTime != -1) {
            if (mMsgHandler != null) {

                startTime = devplaybackinfo.startTime;
                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12358);
                    tmpMsg.arg1 = startTime;
                    mMsgHandler.sendMessage(tmpMsg);

                }

            }
        }
        if (devplaybackinfo.mLightData != null) {

            mLightData = devplaybackinfo.mLightData;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12353);
                tmpMsg.obj = mLightData;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

        // A CSW result is posted as 12372 only when the same report carries no flicker level.
        if (devplaybackinfo.flickerLevel != -1) {

            mFlickerLevel = devplaybackinfo.flickerLevel;

        } else {
            if (devplaybackinfo.cswResult != -1) {
                if (mMsgHandler != null) {
                    Message tmpMsg = mMsgHandler.obtainMessage(12372);
                    tmpMsg.arg1 = devplaybackinfo.cswResult;
                    mMsgHandler.sendMessage(tmpMsg);
                }
            }

        }

        if (devplaybackinfo.noDevice != -1) {

            if (mMsgHandler != null) {

                Message tmpMsg = mMsgHandler.obtainMessage(12356);
                tmpMsg.arg1 = changeDeviceError;
                mMsgHandler.sendMessage(tmpMsg);

            }
        }

        if (devplaybackinfo.mPlayingFileName != null) {

            mPlayingName = devplaybackinfo.mPlayingFileName;

        }

        if (devplaybackinfo.clusNum != -1) {
            clusNum = devplaybackinfo.clusNum;
        }

        if (devplaybackinfo.clusNum != -1) {

            clusNum = devplaybackinfo.clusNum;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12375);
                tmpMsg.arg1 = clusNum;

                Log.i(TAG, "---------msg.arg1:" + tmpMsg.arg1);
                mMsgHandler.sendMessage(tmpMsg);
            }
        }
        if (devplaybackinfo.mStationIndex != -1) {
            mRadioStationIndexPlaying = devplaybackinfo.mStationIndex;
        }

        // The busy, version and update checks run only when no station frequency is reported, in
        // priority order: busy, then version code 6, then 7, then update state 8, and only the
        // first match posts. isBusy is only ever assigned true here.
        if (devplaybackinfo.mStationFrequency != -1) {
            mRadioFrequencyPlaying = devplaybackinfo.mStationFrequency;
        } else {
            if (devplaybackinfo.mDeviceBusy) {
                if (mMsgHandler != null) {
                    isBusy = devplaybackinfo.mDeviceBusy;
                    Message tmpMsg = mMsgHandler.obtainMessage(12344);
                    mMsgHandler.sendMessage(tmpMsg);
                }
            } else {
                if (devplaybackinfo.versionNoPaired == 6) {
                    if (mMsgHandler != null) {

                        Message tmpMsg = mMsgHandler.obtainMessage(12370);
                        tmpMsg.arg1 = 6;
                        mMsgHandler.sendMessage(tmpMsg);
                    }
                } else {
                    if (devplaybackinfo.versionNoPaired == 7) {
                        if (mMsgHandler != null) {
                            Message tmpMsg = mMsgHandler.obtainMessage(12371);
                            tmpMsg.arg1 = 7;
                            mMsgHandler.sendMessage(tmpMsg);
                        }

                    } else {
                        if (devplaybackinfo.updateState == 8) {
                            if (mMsgHandler != null) {
                                Message tmpMsg = mMsgHandler.obtainMessage(12368);
                                tmpMsg.arg1 = 8;

                                mMsgHandler.sendMessage(tmpMsg);
                            }
                        }
                    }
                }
            }

        }

        // A flush state above zero other than 0xffff resets the adapter's visit flags and posts
        // 12310. It runs on every report, so a lasting flush state repeats the message.
        if (getFlushState() > 0 && getFlushState() != 0xffff) {

            mAppDataAdapter.resetVisitFlags();
            if (mMsgHandler != null) {
                Message flushMsg = mMsgHandler.obtainMessage(12310);
                mMsgHandler.sendMessage(flushMsg);
            }
        }

        // Needs mCurrentPathItem to be non-null, which holds while a listing request is
        // outstanding. The stored CRC is confirmed and 12306 is posted with arg1 1, the folder id
        // in arg2 and the folder itself.
        if (devplaybackinfo.mBrowserReadDirCRCEqualed) {

            mAppDataAdapter.confirmPathCRC(mCurrentPathItem.mId, mCurrentPathItem.mSubItemsCrc);
            if (mMsgHandler != null) {

                Message tmpMsg = mMsgHandler.obtainMessage(12306);
                tmpMsg.arg1 = 1;
                tmpMsg.arg2 = mCurrentPathItem.mId;
                tmpMsg.obj = mCurrentPathItem;
                mMsgHandler.sendMessage(tmpMsg);
            }

        }

        // A read-dir error resets all visit flags and posts 12306 with arg1 -1, and also needs a
        // current folder.
        if (devplaybackinfo.mBrowserReadDirError) { // reset read dir flag

            mAppDataAdapter.resetVisitFlags();
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12306);
                tmpMsg.arg1 = -1; // error flag
                tmpMsg.arg2 = mCurrentPathItem.mId;
                tmpMsg.obj = mCurrentPathItem;
                mMsgHandler.sendMessage(tmpMsg);
            }

        }
        if (devplaybackinfo.mPlayModeInfoList != null) {
            mPlayModeList = devplaybackinfo.mPlayModeInfoList;
            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12322);
                tmpMsg.obj = mPlayModeList;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

        // Leaving music mode resets visit flags and drops the current ID3 info. Music fields
        // update only in music mode and radio fields only in radio mode, judged by the names from
        // the mode list.
        if (devplaybackinfo.mMode != -1) {
            byte curMode = devplaybackinfo.mMode;
            String curModeName = getPlayModeName(curMode);
            String lastModeName = getPlayModeName(lastMode);
            if (!"music".equals(curModeName) && "music".equals(lastModeName)) {
                mAppDataAdapter.resetVisitFlags();
                mCurrentID3v2Info = null;
            }

            if ("music".equals(curModeName)) {
                if (devplaybackinfo.mCycleMode != -1) {
                    mMusicCycleMode = devplaybackinfo.mCycleMode;
                }
                if (devplaybackinfo.mEqMode != -1) {
                    mMusicEqMode = devplaybackinfo.mEqMode;
                }
                if (devplaybackinfo.mUsbSdMode != -1) {
                    mMusicUsbSdMode = devplaybackinfo.mUsbSdMode;
                }
            } else if ("radio".equals(curModeName)) {

                if (devplaybackinfo.mStationAmount != -1) {
                    mRadioStationAmount = devplaybackinfo.mStationAmount;

                }
                if (devplaybackinfo.mStationFrequency != -1) {
                    mRadioFrequencyPlaying = devplaybackinfo.mStationFrequency;

                }
                if (devplaybackinfo.mStationIndex != -1) {
                    mRadioStationIndexPlaying = devplaybackinfo.mStationIndex;

                }

                // In status 0x05 with both index and frequency present, the station is upserted by
                // unsigned index. Example: index byte 0xFF is stored as 255, and frequency short
                // -25536 is stored as 40000.
                if (devplaybackinfo.mStatus == 0x05 && devplaybackinfo.mStationFrequency != -1
                        && devplaybackinfo.mStationIndex != -1) {
                    if (mRadioStationInfoList == null) {
                        mRadioStationInfoList = new ArrayList<Map<String, Integer>>();
                    }
                    boolean flag = false;
                    for (int i = 0; i < mRadioStationInfoList.size(); i++) {
                        Map<String, Integer> infoMap = mRadioStationInfoList.get(i);
                        if (infoMap.get("station_index") == (devplaybackinfo.mStationIndex & 0xff)) {
                            infoMap.put("station_frequency", (devplaybackinfo.mStationFrequency & 0x0000ffff));
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        Map<String, Integer> tmpMap = new HashMap<String, Integer>();
                        tmpMap.put("station_index", (devplaybackinfo.mStationIndex & 0x000000ff));
                        tmpMap.put("station_frequency", (devplaybackinfo.mStationFrequency & 0x0000ffff));
                        mRadioStationInfoList.add(tmpMap);
                    }
                }
            }
        }

        // Posted as 12376 with the volume boxed as a Byte in obj.
        if (devplaybackinfo.mVolume != -1) {

            mDevicePlayVolume = devplaybackinfo.mVolume;
            if (mMsgHandler != null) {
                mMsgHandler.obtainMessage(12376, mDevicePlayVolume).sendToTarget();
            }
        }
        if (devplaybackinfo.mVolumeMax != -1) {
            mDeviceMaxVolume = devplaybackinfo.mVolumeMax;
        }

        // A full station list replaces the incrementally built list outright, including its
        // identity.
        if (devplaybackinfo.mStationList != null) {
            mRadioStationInfoList = devplaybackinfo.mStationList;

            for (Map<String, Integer> tmpMap : mRadioStationInfoList) {

            }

            if (mMsgHandler != null) {
                mMsgHandler.obtainMessage(12341, mRadioStationInfoList).sendToTarget();
            }
        }

        // Both notifications fire only when the report carries a mode. They send mDevicePlayMode,
        // set from OP 0x84 frames, and the status, each masked to 0–255, and currentPlayState
        // keeps the masked status.
        if (devplaybackinfo.mMode != -1) {
            if (mOnSocketEventListener != null) {
                mOnSocketEventListener.onPlayModeStatusChanged(mDevicePlayMode, mDevicePlayStatus);

            }
        }

        if (devplaybackinfo.mMode != -1) {

            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12312);
                tmpMsg.arg1 = mDevicePlayMode & 0xff;
                tmpMsg.arg2 = mDevicePlayStatus & 0xff;
                currentPlayState = tmpMsg.arg2;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }
        if (devplaybackinfo.mRtcInfo != null) {

            if (mMsgHandler != null) {
                mRtcInfo = devplaybackinfo.mRtcInfo;
                Message tmpMsg = mMsgHandler.obtainMessage(12320);

                tmpMsg.obj = devplaybackinfo.mRtcInfo;
                mMsgHandler.sendMessage(tmpMsg);
            }
        }

    }

    /**
     * removeAll with the list itself empties the folder cache; the in-progress listing in
     * tmpMusicDirectories is not touched.
     */
    public void resetStoreCacheList() {
        storeMusicDirectories.removeAll(storeMusicDirectories);
    }

    /**
     * Flat cache of every folder and entry listed since the last reset, linked by matching
     * father_cluster to cluster. Entries are kept in arrival order.
     */
    private ArrayList<FilePathItem> storeMusicDirectories = new ArrayList<FilePathItem>();
    /**
     * Index checked for non-null in each received package; it stays 0, so the first parsed item is
     * checked.
     */
    int firstItemIndex = 0;
    /**
     * Items of the listing being received, gathered across packages; element 0 is the folder
     * itself and the rest are its entries.
     */
    private ArrayList<FilePathItem> tmpMusicDirectories = new ArrayList<FilePathItem>();

    /**
     * Appends the path segments of every cached entry whose parent cluster matches, each followed
     * by "/". Two children sharing the path [A, B] give "A/B/A/B/", and an empty string means no
     * match.
     */
    public String requestFileRootPathsStringArray(int folder_cluster) {
        StringBuffer showRootPath = new StringBuffer();
        for (FilePathItem n : storeMusicDirectories) {
            if (n.father_cluster == folder_cluster) {

                printLog(n.toString());
                for (String str : n.paths_stringArray) {
                    showRootPath.append(str + "/");
                }

            }
        }
        return showRootPath.toString();
    }

    /**
     * Joins the folder's own request path. For example [A, B] gives "A/B/", and a null folder or
     * empty path gives "".
     */
    public String requestFileRootPathsStringArray(FilePathItem folderItem) {
        StringBuffer showRootPath = new StringBuffer();
        if (folderItem != null && folderItem.request_paths_strArray.size() > 0) {
            for (String str : folderItem.request_paths_strArray) {
                showRootPath.append(str + "/");
            }

        }

        return showRootPath.toString();
    }

    /**
     * Returns the first cached entry with that cluster and posts 12306 with arg1 1 and the item. A
     * match requires mMsgHandler to be set.
     */
    public FilePathItem requestFileItem(int folder_cluster) {

        FilePathItem folderItem = null;
        for (FilePathItem n : storeMusicDirectories) {
            if (n.cluster == folder_cluster) {

                folderItem = n;

                printLog("requestFileItem folder item = " + folderItem.toString());
                Message tmpMsg = mMsgHandler.obtainMessage(12306);
                tmpMsg.arg1 = (1);
                tmpMsg.obj = folderItem;
                mMsgHandler.sendMessage(tmpMsg);
                break;
            }
        }
        return folderItem;
    }

    /**
     * First cached entry whose file number matches, or null.
     */
    public FilePathItem requestFilePathItem(int file_numbers) {

        FilePathItem folderItem = null;
        for (FilePathItem n : storeMusicDirectories) {
            if (n.mFileNumber == file_numbers) {

                folderItem = n;
                break;
            }
        }
        return folderItem;
    }

    /**
     * First cached entry with that cluster, or null; it posts nothing.
     */
    public FilePathItem getFileItem(int rootCluster) {

        FilePathItem folderItem = null;
        Log.d(TAG, rootCluster + ",cluster <<< storeMusicDirectories ==>>" + storeMusicDirectories.size());
        for (FilePathItem n : storeMusicDirectories) {
            if (n.cluster == rootCluster) {
                folderItem = n;
                Log.d(TAG, "getFileItem folder item = " + folderItem.toString());

                break;
            }
        }
        return folderItem;
    }

    /**
     * Collects the cached entries whose parent cluster equals the folder's cluster, in cache
     * order. The folder must not be null.
     */
    public List<FilePathItem> requestShowFileList(FilePathItem folderItem) {

        List<FilePathItem> children = new ArrayList<FilePathItem>();
        for (FilePathItem f : storeMusicDirectories) {
            if (f.father_cluster == folderItem.cluster) {
                printLog("requestShowFileList =" + f.father_cluster);
                children.add(f);
            }
        }
        return children;
    }

    /**
     * The first list item is the folder itself and the rest are its children. The list must not be
     * empty. A new root is created only when the cache is empty and the first item is
     * ROOT_CLUSTER. Otherwise the folder must already be cached, or nothing is stored and null is
     * returned. Children the folder already holds are neither stored nor counted again.
     */
    private synchronized FilePathItem setCacheFiles(List<FilePathItem> list) {

        // Stays null when the first item is neither a new root nor already cached; callers then
        // skip caching and posting.
        FilePathItem mDirectoryFolder = null;

        if (storeMusicDirectories.size() == 0 && list.get(0).cluster == FilePathItem.ROOT_CLUSTER) {

            FilePathItem rootItem = FilePathItem.getDefaultRootItem();
            rootItem.cluster = FilePathItem.ROOT_CLUSTER;
            // A 10-child listing passes 11 items, so the root's count rises by 10.
            rootItem.had_FileOrFolder_index += list.size() - 1;
            rootItem.request_paths_intArray.add(0, rootItem.cluster);
            rootItem.request_paths_strArray.add(0, FilePathItem.ROOT_NAME);
            storeMusicDirectories.add(rootItem);

            mDirectoryFolder = rootItem;

        } else {

            // The loop has no break, so every cached item with that cluster has its count bumped
            // and the last one becomes the target folder.
            for (FilePathItem storeItem : storeMusicDirectories) {
                if (list.get(0).cluster == storeItem.cluster) {

                    storeItem.had_FileOrFolder_index += list.size() - 1;
                    mDirectoryFolder = storeItem;
                    Log.e(TAG, "same rcv like root FOLDER : " + storeItem.toString());
                }

            }
        }

        if (mDirectoryFolder != null) {

            Log.e(TAG, "????? show mDirectoryFolder  : " + mDirectoryFolder.toString());

            Log.e(TAG, "????? show mDirectoryFolder path  : " + mDirectoryFolder.request_paths_intArray.toString());

            Log.e(TAG, "????? show mDirectoryFolder path  : " + mDirectoryFolder.request_paths_strArray.toString());
            FilePathItem tmpItem = null;
            // Each child is stamped with the parent cluster and given the folder's request path
            // lists by reference before the duplicate check. Example: a folder already holding 3
            // children gets a list with 2 of them plus 1 new child; the count rises by 3, falls by
            // 2, and one item is stored.
            for (int j = 1; j < list.size(); j++) {
                tmpItem = list.get(j);
                tmpItem.cluster = list.get(j).cluster;
                tmpItem.father_cluster = mDirectoryFolder.cluster;
                tmpItem.paths_intArray = mDirectoryFolder.request_paths_intArray;
                tmpItem.paths_stringArray = mDirectoryFolder.request_paths_strArray;
                if (requestShowFileList(mDirectoryFolder).contains(tmpItem)) {
                    mDirectoryFolder.had_FileOrFolder_index--;
                    continue;
                }
                storeMusicDirectories.add(list.get(j));
            }

            for (FilePathItem n : storeMusicDirectories) {

                printLog(storeMusicDirectories.size() + " , all for them ===>" + n.paths_intArray.toString());

                printLog(n.mShowName);

            }

        }

        return mDirectoryFolder;
    }


    /**
     * Handles one package of the current listing. Items are gathered until the final package (-1),
     * which caches them, posts the folder and acknowledges the request. Packages that arrive while
     * no folder is pending are dropped.
     */
    private synchronized boolean onReadDirDataRecieved(byte[] buf) {

        printLog("enter onReadDirDataRecieved : " + Test.Hex.encodeHexStr(buf));

        short curPackageNumber = mBTCFrameAdapter.getReceivePackageFlag(buf);
        short crc = mBTCFrameAdapter.getReceivePackageCRC(buf);

        printLog("curPackageNumber = " + curPackageNumber);
        printLog("onReadDirDataRecieved mCurrentPathItem = " + mCurrentPathItem);

        if (mCurrentPathItem == null) {
            return false;
        }

        // On the first package (1 or -1) of a request, its CRC becomes the folder's stored
        // sub-item CRC, which later requests send back.
        if (mLastPackageFlagForReadDir == -1) {
            if (curPackageNumber == 1 || curPackageNumber == -1) {
                mBTCFrameAdapter.isReceiveBufCurrect(mCurrentPathItem.mRawDataBuf, buf);
                mCurrentPathItem.mSubItemsCrc = crc;
            }
        }
        boolean frame_currect = true;


        if (mCurrentPathItem == null) {
            return true;
        }

        // A final package of exactly 10 bytes carries no items. If a handler is set, 12306 is
        // posted with arg2 0xffff and the cached folder for that cluster, and the method returns
        // before the acknowledgement and clean-up below.
        if (curPackageNumber == -1 && buf.length == 10) {
            printLog("flush avalivable use your storefilelist");

            if (mMsgHandler != null) {
                Message tmpMsg = mMsgHandler.obtainMessage(12306);
                tmpMsg.arg1 = frame_currect ? 1 : -1;
                tmpMsg.arg2 = 0xffff;
                tmpMsg.obj = getFileItem(mCurrentPathItem.cluster);
                Log.i(TAG, "----------------mMsgHandler----flush---------");
                mMsgHandler.sendMessage(tmpMsg);
                return true;
            }
        }

        if (frame_currect) {
            printLog("################## filter list ##############");
            // A decoding failure leaves receivedItems as it was after the previous package.
            try {
                receivedItems = mBTCFrameAdapter.getFilePathItemListFromBuf(buf);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.e(TAG, "---rcvfile count ------------------------:" + receivedItems.size());

            // Received items get the current folder's id as parent and are appended to the listing
            // in progress.
            if (receivedItems != null && receivedItems.size() > 0 && receivedItems.get(firstItemIndex) != null && mCurrentPathItem != null) {

                for (int j = 0; j < receivedItems.size(); j++) {
                    receivedItems.get(j).mParentId = mCurrentPathItem.mId;
                    Log.e(TAG, "--####### -rcvfile name :" + receivedItems.get(j).mShowName + ",clust :" + receivedItems.get(j).cluster);
                    tmpMusicDirectories.add(receivedItems.get(j));
                }
            }

        }

        FilePathItem folderItem = null;

        // Each non-final package posts 12307 with no data.
        if (curPackageNumber != -1) {
            if (mMsgHandler != null) {
                Message flushMsg = mMsgHandler.obtainMessage(12307);
                mMsgHandler.sendMessage(flushMsg);
            }
        }

        if (curPackageNumber == -1) {
            if (mCurrentPathItem == null) {

                return true;
            }
            // Element 0 is the folder itself, so the adapter gets only the entries from index 1
            // on, while the folder cache gets the full list.
            if (tmpMusicDirectories.size() > 0) {

                folderItem = setCacheFiles(tmpMusicDirectories);
                mAppDataAdapter.addFileItemList(tmpMusicDirectories.subList(1, tmpMusicDirectories.size()));
            }
            // Directory routing ends here, so later raw buffers reach the listener instead.
            mIsReceivingDirData = false;
            if (mMsgHandler != null) {
                Log.i(TAG, "-----------folderItem----:" + folderItem);

                // When the folder could not be placed in the cache, the method returns before
                // posting, clearing the listing or acknowledging, so the gathered items stay for
                // the next final package.
                if(folderItem == null) {
                    return true;
                }

                printLog("---------------test prepare for ui------------------------------------------");
                printLog(folderItem.paths_stringArray.toString());
                printLog(folderItem.paths_intArray.toString());

                printLog("set cache show path : " + requestFileRootPathsStringArray(folderItem));

                printLog(folderItem.cluster + " set cache show ,==>" + folderItem.toString());
                printLog("show list count is : " + requestShowFileList(folderItem).size());

                printLog("-------------------end text--------------------------------------");
                Log.i(TAG, "-----------------send MESSAGE_UPDATE_FILELIST");

                Message tmpMsg = mMsgHandler.obtainMessage(12306);
                tmpMsg.arg1 = frame_currect ? 1 : -1;
                // arg2 holds the gathered count, including the folder item itself.
                tmpMsg.arg2 = tmpMusicDirectories.size();
                tmpMsg.obj = folderItem;

                Log.i(TAG, "----------------mMsgHandler-------------" + mMsgHandler);
                mMsgHandler.sendMessage(tmpMsg);
                mCurrentPathItem = null;
                tmpMusicDirectories.removeAll(tmpMusicDirectories);

            }
            byte[] swbuf;

            // The last package is acknowledged with the request's tag and its package number, and
            // polling resumes.
            swbuf = mBTCFrameAdapter.getReadDirCSWFrame(mCurrentBTCBWTag, (byte) 0x00, curPackageNumber);
            socketWriteCSW(swbuf);
            resumeIdleCmd();


        }
        // Recorded for every accepted package; tryToGetFileNamesList resets it to -1 for each new
        // request.
        mLastPackageFlagForReadDir = curPackageNumber;

        return true;
    }

    /**
     * Accepts ID3 packages in sequence. The first must be 1 or -1, and each later one must be the
     * previous plus 1 or the final -1. For example 1, 2, 3, -1 are all accepted, while 1 then 3
     * rejects 3 and still expects 2. The final package merges the buffers and posts 12313.
     */
    private synchronized boolean onId3InfoRecieved(byte[] buf) {
        short curflag = mBTCFrameAdapter.getReceivePackageFlag(buf);

        boolean frame_currect = false;
        mIsNoIDv3 = false;
        if (mLastPackageFlagForId3 == -1) {
            if (curflag == 1 || curflag == -1) {
                frame_currect = true;
            }
        } else {
            if (curflag == mLastPackageFlagForId3 + 1 || curflag == -1) {
                frame_currect = true;
            }
        }

        if (frame_currect) {
            mAppDataAdapter.addId3InfoReceiveBuf(mFileNameForId3, mFileIdForId3, buf);

            if (curflag == -1) {
                mAppDataAdapter.updateId3InfoBufList(mFileNameForId3, mFileIdForId3);

                mCurrentID3v2Info = mAppDataAdapter.getID3v2Info(mFileNameForId3, mFileIdForId3);
                if (mMsgHandler != null) {
                    Message idMsg = mMsgHandler.obtainMessage(12313);
                    idMsg.obj = mCurrentID3v2Info;
                    mMsgHandler.sendMessage(idMsg);
                }
            }

            // ID3 routing stays armed after the final package until the next CBW or matching CSW
            // clears it.
            mLastPackageFlagForId3 = curflag;
        } else {
            return false;
        }
        return true;
    }

    /**
     * All debug output from this class uses the tag "controldebug" instead of TAG.
     */
    public void printLog(String obj) {
        Log.d("controldebug", obj);
    }


}
