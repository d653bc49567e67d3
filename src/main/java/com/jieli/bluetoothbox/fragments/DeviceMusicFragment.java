/*
 * Shows the music stored on a connected device's SD card as a browsable folder list, with playback
 * controls that send commands through mBluetoothControl. Folder pages are requested through
 * send2RemoteDevice, and the answers come back as messages to mHandler. The handler replaces
 * mFileData, dismisses the loading dialog and calls syncUIState, which copies the device's volume,
 * play mode, title, times and folder path into the views. onActivityCreated has to register
 * mHandler and create the browser bond before the first request. syncUIState also starts a
 * ProgressThread that polls the device every second while play status is 0, and onDestroyView
 * stops that thread.
 */
package com.jieli.bluetoothbox.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.adapter.DeviceMusicAdapter;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.CustomDivider;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.LoadingDialog;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;
import com.jieli.bluetoothcontrol.FilePathItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 内置SD卡播放Tab
 */
public class DeviceMusicFragment extends BaseContainerFragment {
    private static final String tag = DeviceMusicFragment.class.getSimpleName();
    /**
     * Number of names asked for in each folder request sent by send2RemoteDevice, so a folder is
     * loaded in pages of 10.
     */
    private static final int READ_ITEM_NUMBER = 10;
    /**
     * Flush flag passed to requestFileNames. Every request in this class uses 0.
     */
    private static final int NO_FLUSH = 0;
    /**
     * The same list instance is handed to DeviceMusicAdapter, so it is only ever changed in place
     * (clear and addAll). If it were replaced with a new list, the adapter would keep showing the
     * old rows.
     */
    private final List<FilePathItem> mFileData = new ArrayList<>();
    /**
     * The folder whose listing is currently shown. It is set only by the file-list message, and
     * the back button, load-more and the path label all read it. It stays null until the first
     * answer arrives.
     */
    private FilePathItem mCurrentFolderItem = null;
    private RecyclerView mListView;
    private ProgressBar mLoadMoreProgressBar;
    private DeviceMusicAdapter mAdapter;
    /**
     * Created once by syncUIState and discarded by onDestroyView, so a later sync after the view
     * is recreated starts a fresh thread.
     */
    private ProgressThread mProgressThread;

    private TextView mSongTitle;
    private TextView mDuration;
    private TextView mCurrentPositionTime;
    private SeekBar mVolumeSeekBar;
    private SeekBar mMusicSeekBar; //音乐的当前秒数
    private ImageView mSingleOrCycle;
    private ImageView mShuffle;
    private ImageView mPlayPrev;
    private ImageView mPlayPause;
    private ImageView mPlayNext;
    /**
     * Raw mode byte from the device. getPlayMode turns it into the small number stored in
     * playMode.
     */
    private byte mCurrentPlayMode; //音乐播放模式
    /**
     * Last volume sent or received. syncUIState only touches the seek bar and config when the
     * device value differs from this one.
     */
    private int mCurrentVolume; //当前设备音量
    private int mCurrentPosition; //当前播放时间
    private boolean isRefreshing = false;
    private LoadingDialog mLoadingDialog;
    private ImageView mReturnPrevDir;
    private boolean changeDevice = false;
    private TextView mShowPath;
    // 0为单曲循环，2为单曲播放，3为随机，4为列表循环
    private int playMode;
    /**
     * Stays -1 until the first play-mode message or the first tap on the single/cycle button. It
     * lets that button alternate between 2 and 4 even while the device reports shuffle (3).
     */
    private int mLastMusicMode = -1;//用来控制播放模式，主要是用在单曲播放和列表循环


    // 音量调节
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Volume is sent only when the finger lifts, so one drag sends one command instead of
            // one per progress step.
            mCurrentVolume = seekBar.getProgress(); //得到当前的进度值
            ConfigManager.getInstance(getContext()).saveDeviceMusicVolume(mCurrentVolume);
            byte[] volume = new byte[1];
            // Only the low byte fits the one-byte payload. For example, progress 20 is sent as
            // 0x14.
            volume[0] = (byte) (mCurrentVolume & 0xFF);
            // A progress of zero or less goes out as a payload of 0 through command 131, the same
            // command used for positive values.
            if (mCurrentVolume > 0) {
                mBluetoothControl.tryToSendControlCmd((short) 131, volume);
            } else if (mCurrentVolume <= 0) {
                byte[] Vol = new byte[1];
                Vol[0] = (byte) 0x00;
                mBluetoothControl.tryToSendControlCmd((short) 131, Vol);
            }

        }
    };
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mPlayPause) {
                byte[] param = new byte[1];
                // The icon and animation switch at once, before the device confirms. The one-byte
                // payload is 1 when the status is 0 and 0 when it is 1, and any other status sends
                // nothing.
                if (mBluetoothControl.getDevicePlayStatus() == 0) {
                    mPlayPause.setImageResource(R.mipmap.ic_play);
                    mAdapter.setPlayingAnimation(false);
                    param[0] = 0x01;
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, param);
                } else if (mBluetoothControl.getDevicePlayStatus() == 1) {
                    mAdapter.setPlayingAnimation(true);
                    mPlayPause.setImageResource(R.mipmap.ic_stop);
                    param[0] = 0x00;
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, param);
                }
            } else if (v == mPlayNext) {
                // 下一曲
                byte[] param = new byte[1];
                param[0] = 0x01;
                boolean ret = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, param);
                Log.i(tag, "---play next-ret=" + ret);
            } else if (v == mPlayPrev) {
                // 上一曲
                byte[] param = new byte[1];
                param[0] = 0x00;
                boolean ret = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, param);
                Log.i(tag, "----play prev:" + ret);
            } else if (v == mSingleOrCycle) {
                Log.i(tag, "----musicPlayMode:" + mCurrentPlayMode + ", playMode=" + playMode);
                int choose;
                // Alternates between modes 2 and 4. For example, if the device reports 2, this
                // sends 4 and remembers 4 in mLastMusicMode.
                if (playMode == 2) {
                    choose = 4;
                    mLastMusicMode = 4;
                } else if (playMode == 4) {
                    choose = 2;
                    mLastMusicMode = 2;
                } else {//设备未返回或返回3（随机）
                    if (mLastMusicMode == 2) {
                        choose = 4;
                        mLastMusicMode = 4;
                    } else if (mLastMusicMode == 4) {
                        choose = 2;
                        mLastMusicMode = 2;
                    } else {
                        choose = 2;
                    }
                }
                choosePlayMode(choose);
            } else if (v == mShuffle) {
                Log.e(tag, "play mode=" + playMode + ", mLastMusicMode=" + mLastMusicMode);
                int choose;
                // Shuffle turns on mode 3 from any other mode, and turning it off falls back to
                // mode 4 rather than to the mode before shuffle.
                if (playMode != 3) {
                    choose = 3;
                } else {
                    choose = 4;
                }
                choosePlayMode(choose);
            } else if (v == mReturnPrevDir) {//返回上一级
                FilePathItem info = mCurrentFolderItem;
                if (info == null) {
                    Log.e(tag, "File path item is null");
                    return;
                }
                Log.e(tag, "cluster=" + info.cluster + ", father_cluster=" + info.father_cluster
                        + ", had_FileOrFolder_index=" + info.had_FileOrFolder_index);
                // At the root there is no parent to ask for, so the tap only logs.
                if(info.cluster == FilePathItem.ROOT_CLUSTER){
                    Log.w(tag, "It's root directory now!");
                }else {
                    // Navigation goes through requestFileItem with the parent cluster, and the new
                    // listing arrives later through mHandler.
                    mBluetoothControl.requestFileItem(info.father_cluster);
                }
            }
        }
    };

    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Carries the folder whose listing is ready, in msg.obj. It becomes the current
                // folder before the list is read, so the back button and the path label follow the
                // new folder.
                case 12306:
                    Log.w(tag, "get file list-->arg1=" + msg.arg1 + ", arg2=" + msg.arg2 + ", obj=" + msg.obj);

                    if(msg.arg2 == 0xFFFF){
                        Log.e(tag, "0XFFFF -----------------------------------------------------------------------");
                    }

                    // 更新列表
                    FilePathItem folderItem = (FilePathItem) msg.obj;
                    mCurrentFolderItem = folderItem;
                    List<FilePathItem> list = mBluetoothControl.requestShowFileList(folderItem);
                    // A null list leaves the previous rows on screen. Otherwise the whole folder
                    // listing replaces mFileData, so a load-more answer redraws every row and does
                    // not append.
                    if (list != null) {
                        Log.i(tag, "mFileData size=" + mFileData.size() + ", add list:" + list.size());
                        mFileData.clear();
                        mFileData.addAll(list);
                        mAdapter.notifyDataSetChanged();
                    }

                    //若dialog弹窗还存在，则关闭它
                    if (mLoadingDialog != null && mLoadingDialog.isAdded()) {
                        mLoadingDialog.dismiss();
                    }
                    Log.i(tag, "----update play style b");
                    // Running this after the list update lets syncUIState end any pending
                    // load-more state and redraw the rows with the new data.
                    syncUIState();
                    Log.e(tag, "play mode=" + mBluetoothControl.getDevicePlayMode()
                            + ", play state=" + mBluetoothControl.getDevicePlayStatus()
                            + ", curr play state " + mBluetoothControl.getCurrentPlayState()
                            + ", vol=" + mBluetoothControl.getDevicePlayVolume());

                    break;
                case 12309:
                    // 断开连接
                    Log.i(tag, "abc MESSAGE_RFCOMM_DISCONNECTED");
                    // Disconnect handling: the global connect flag is set and the application's
                    // current device info is cleared.
                    Constants.BLUETOOTH_CONNECT_FLAG = true;
                    MyApplication.getInstance().setCurrDeviceInfo(null);
                    break;

                case 12343: {
                    // Passes the device mode in arg1 on to the rest of the app as a broadcast,
                    // under the extra "device_mode".
                    Intent intent = new Intent("com.jieli.bluetooth.device_mode_switch");
                    intent.putExtra("device_mode", msg.arg1);
                    MyApplication.getInstance().sendBroadcast(intent);
                }
                break;
                // These codes are only logged.
                case 6:
                case 12321:
                case 20036:
                    Log.i(tag, String.format("msg what=0x%04x", msg.what) + ", STORAGE_MEDIA_NOT_READY");
                    break;
                case 12307:
                    int clusNum = mBluetoothControl.getClusNum();
                    Log.w(tag, String.format("msg what=0x%04x", msg.what) + ", clus num=" + clusNum);
                    syncUIState();
                    break;
                case 12313:
                    Log.w(tag, String.format("msg what=0x%04x", msg.what) + ", MESSAGE_UPDATE_PLAYING_FILE_INFO");
                    break;
                case 12361: {
                    Log.w(tag, "====================MESSGAE_CHANGE_DEVICE========================");
                    // Moves the list to the folder of the playing file if it lives elsewhere, then
                    // refreshes the controls.
                    gotoPlaybackDirectory();
                    syncUIState();
                }
                break;
                case 12357: {
                    // Updates to the total time and the position are applied only while play
                    // status is 0, so the views keep their last values in any other status.
                    if (mBluetoothControl.getDevicePlayStatus() == 0) {
                        mDuration.setText(FormatHelper.formatDurationDeviceMusic(msg.arg1));
                        mMusicSeekBar.setMax(msg.arg1);
                    }
                    break;
                }
                case 12358: {
                    // Marks that fresh data arrived. The flag is only read in a log line in
                    // syncUIState.
                    DeviceMusicFragment.this.changeDevice = true;//设备切换刷新数据
                    if (mBluetoothControl.getDevicePlayStatus() == 0) {
                        mCurrentPositionTime.setText(FormatHelper.formatDurationDeviceMusic(msg.arg1));
                        mMusicSeekBar.setProgress(msg.arg1);
                    }
                    break;
                }
                case 12359: {
                    if (mBluetoothControl.getDevicePlayStatus() == 0) {
                        mCurrentPositionTime.setText(FormatHelper.formatDurationDeviceMusic(msg.arg1));
                        mMusicSeekBar.setProgress(msg.arg1);
                        mCurrentPosition++;
                    }
                    break;
                }
                case 12372: {
                    // 更新播放模式
                    int musicPlayMode = getPlayMode(mBluetoothControl.getCurrentPlayMode());
                    if (mLastMusicMode < 0) {
                        mLastMusicMode = musicPlayMode;
                    }
                    if (playMode != musicPlayMode) {
                        playMode = musicPlayMode;
                        updatePlayMode(playMode);
                    }

                }
                break;
                case 12375: {
                    boolean isExist = false;
                    // Scans the shown rows for the changed file number. If no row matches, the
                    // current folder or the app's stored file path item is requested again, so the
                    // list can catch up with the device.
                    int fileNumber = msg.arg1;//变化的文件号
                    FilePathItem filePathItem = MyApplication.getInstance().getFilePathItem();
                    // Falls back to the shown folder when the application holds no file path item.
                    if (filePathItem == null) {
                        filePathItem = mCurrentFolderItem;
                    }
                    for (FilePathItem f : mFileData) {
                        Log.w(tag, "f.mFileNumber=" + f.mFileNumber + ",fileNumber =" + fileNumber);
                        if (f.mFileNumber == fileNumber) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        requestCurrentDirectoryData(filePathItem);
                        Log.e(tag, "000000000000000not exist0000000000000000000000000000000000000mCurrentFolderItem=" + String.valueOf(mCurrentFolderItem));
                    }
                }
                break;
                case 12374: {
                    byte status = mBluetoothControl.getDevicePlayStatus();
                    Log.i(tag, "----status:" + status);
                    updatePlayPauseButton(status);
                }
                break;
                case 12376: {
                    Log.i(tag, "----update play style a");
                    syncUIState();
                }
                break;
                default:
                    break;
            }
            // Returning false leaves each message unconsumed by this callback.
            return false;
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_music_fragment, container, false);
        mListView = view.findViewById(R.id.device_music_list);
        // The scroll listener triggers load-more when the list reaches the bottom. See
        // mOnScrollListener.
        mListView.setOnScrollListener(mOnScrollListener);
        mLoadMoreProgressBar = view.findViewById(R.id.loadMoreProgressBar);
        mPlayPause = view.findViewById(R.id.play_pause);
        mPlayPause.setOnClickListener(onClickListener);
        mPlayNext = view.findViewById(R.id.play_next);
        mPlayPrev = view.findViewById(R.id.play_prev);
        mPlayNext.setOnClickListener(onClickListener);
        mPlayPrev.setOnClickListener(onClickListener);
        mVolumeSeekBar = view.findViewById(R.id.music_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        mSingleOrCycle = view.findViewById(R.id.play_single_cycle);
        mShuffle = view.findViewById(R.id.play_shuffle);
        mShuffle.setOnClickListener(onClickListener);
        mSingleOrCycle.setOnClickListener(onClickListener);
        mSongTitle = view.findViewById(R.id.music_title);
        mDuration = view.findViewById(R.id.time_duration);
        mCurrentPositionTime = view.findViewById(R.id.time_position);
        mCurrentPositionTime.setText("00:00");
        mMusicSeekBar = view.findViewById(R.id.music_progress);
        // Disabled so the bar only shows progress. Seeking from this bar is not possible.
        mMusicSeekBar.setEnabled(false);
        mReturnPrevDir = view.findViewById(R.id.return_prev_dir);
        mReturnPrevDir.setOnClickListener(onClickListener);
        mShowPath = view.findViewById(R.id.dir_path);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Topbar topbar = getActivity().findViewById(R.id.top_bar);
        topbar.setTitle(R.string.nia_card_music);
        topbar.setLeftIcon(R.mipmap.ic_left_arrow);

        // Created once and kept across view recreation, so a later onActivityCreated reuses the
        // same dialog.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog();
        }
        // The answer to the root request comes to mHandler, and reaches the browser only once
        // the bond exists, so both come first.
        mBluetoothControl.setMsgHandler(mHandler);
        mBluetoothControl.createBrowserBond();
        // The dialog and the root request appear only when no rows are held yet. A recreated view
        // with data already loaded goes straight to showing it.
        if (mFileData.size() <= 0) {
            if (getActivity() != null) {
                mLoadingDialog.setOnDialogListener(new LoadingDialog.OnDialogListener() {
                    @Override
                    public void onCancel() {
                        // Cancelling the loading dialog leaves the screen instead of waiting for
                        // the device.
                        getActivity().onBackPressed();
                    }
                });
                mLoadingDialog.show(getActivity().getSupportFragmentManager(), "DeviceMusicDialog");
            }
            // The adapter is created just below. The file-list branch of mHandler calls
            // notifyDataSetChanged on it, so the adapter must exist before that branch runs.
            requestRootDirectory();
        }
        mListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mListView.addItemDecoration(new CustomDivider(getActivity()));
        mAdapter = new DeviceMusicAdapter(getActivity(), mFileData);
        mListView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new DeviceMusicAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                FilePathItem info = mFileData.get(position);
                Log.i(tag, "file click pos=" + position + ", file name=" + info.mShowName
                        + ", cluster=" + info.cluster +", getClusNum="+mBluetoothControl.getClusNum()
                        + ", father_cluster=" + info.father_cluster
                        + ", had_FileOrFolder_index=" + info.had_FileOrFolder_index);
                if (info.mIsPath) {//若是文件夹
                    // A folder with a positive had_FileOrFolder_index is treated as already cached
                    // and is fetched by cluster. Otherwise a fresh path request is built.
                    if (info.had_FileOrFolder_index > 0) {//若缓存中存在
                        mBluetoothControl.requestFileItem(info.cluster);
                    } else {
                        requestSubDirectory(info);
                    }
                } else {
                    // Play request payload of 8 bytes: bytes 0 and 1 are 0, bytes 2 to 5 hold the
                    // four bytes little_intToByte gives for 0, byte 6 is 1 and byte 7 is 0.
                    byte[] param = new byte[8];
                    param[0] = 0;
                    param[1] = 0;
                    byte[] itemNumBigLength = DataTypeChangeHelper.little_intToByte(0, 4);
                    System.arraycopy(itemNumBigLength, 0, param, 2, itemNumBigLength.length);
                    param[6] = 1;
                    param[7] = 0;

                    mBluetoothControl.tryToPlayFile(info.mFileNumber, param, 0, null);
                    // Records the shown folder with the application after a file is chosen to
                    // play.
                    MyApplication.getInstance().setCurrentFileItem(mCurrentFolderItem);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        Log.i(tag, "---volume 1:" + ConfigManager.getInstance(getContext()).getDeviceMusicVoume());
        // Starts the volume bar at the last saved volume until the device reports its own value in
        // syncUIState.
        mVolumeSeekBar.setProgress(ConfigManager.getInstance(getContext()).getDeviceMusicVoume());
    }

    private void requestSubDirectory(FilePathItem info) {
        // Depth limit: a folder whose own path already has 10 entries is not opened. A null item
        // also ends up here and is only logged.
        if (info != null && info.paths_intArray.size() < 10) {
            // The request path is the folder's own path plus its cluster, and the names are built
            // the same way. For example, a path of two clusters with cluster 9 gives a three-entry
            // request ending in 9. Copies are used so the folder's own path lists stay unchanged.
            info.request_paths_intArray = new ArrayList<>(info.paths_intArray);
            info.request_paths_strArray = new ArrayList<>(info.paths_stringArray);
            info.request_paths_intArray.add(info.cluster);
            info.request_paths_strArray.add(info.mShowName);
            Log.i(tag, "requestSubDirectory size : " + info.request_paths_intArray.toString()
                    + ", had_FileOrFolder_index=" + info.had_FileOrFolder_index);
            send2RemoteDevice(info, info.request_paths_intArray, NO_FLUSH);
        } else {
            Log.e(tag, "can not go in more than 10");
        }
    }

    /**
     * Requests the folder again with the request path it already holds, which is how load-more and
     * the changed-file check reload a folder.
     */
    private void requestCurrentDirectoryData(FilePathItem info) {
        if (info == null) {
            Log.e(tag, "requestCurrentDirectoryData: info null");
        } else {
            Log.i(tag, " had_FileOrFolder_index: " + info.had_FileOrFolder_index);
            // The request lists are replaced by copies of themselves before sending, so the item
            // holds new list instances when the request goes out.
            info.request_paths_intArray = new ArrayList<>(info.request_paths_intArray);
            info.request_paths_strArray = new ArrayList<>(info.request_paths_strArray);
            send2RemoteDevice(info, info.request_paths_intArray, NO_FLUSH);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, in addition to the call in onActivityCreated.
        mBluetoothControl.createBrowserBond();// 创建蓝牙连接
    }

    /**
     * Sends the mode as a one-hot byte with command (1, 1, 7). For example, choose 4 becomes 0x10.
     */
    private void choosePlayMode(int choose) {
        byte[] param = new byte[1];
        param[0] = setPlayMode((byte) choose);
        Log.e(tag, "choose mode:" + choose + ", param[0]=" + param[0]);
        mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 7, param);
    }


    //选择播放模式
    private byte setPlayMode(byte b) {
        // Shifting 1 left by the mode gives the bit that getPlayMode reads back. For example, 3
        // becomes 0x08, which getPlayMode turns back into 3.
        return (byte) (0x01 << b);
    }

    private void requestRootDirectory() {
        if (MyApplication.getInstance().getFilePathItem() == null) {
            Log.i(tag, "requestRootDirectory--------getFilePathItem is null---");
            //查询之前先清除缓存
            mBluetoothControl.resetStoreCacheList();
            // Root path: the cache is cleared first, and the request path holds only the root
            // cluster and root name.
            FilePathItem rootItem = FilePathItem.getDefaultRootItem();
            rootItem.request_paths_intArray = new ArrayList<>();
            rootItem.request_paths_strArray = new ArrayList<>();
            rootItem.request_paths_intArray.add(0, FilePathItem.ROOT_CLUSTER);
            rootItem.request_paths_strArray.add(0, FilePathItem.ROOT_NAME);
            send2RemoteDevice(rootItem, rootItem.request_paths_intArray, NO_FLUSH);
        } else {
            Log.i(tag, "--requestSubDirectory---------");
            // When the application already holds a file path item, that folder is opened instead
            // of the root.
            FilePathItem info = MyApplication.getInstance().getFilePathItem();
            requestSubDirectory(info);
        }

    }

    /**
     * The start index is one past had_FileOrFolder_index, so a folder with an index of 10 asks for
     * names starting at 11, up to READ_ITEM_NUMBER of them. The result is only logged.
     */
    private void send2RemoteDevice(FilePathItem item, List<Integer> requestPaths, int flush_flag) {
        boolean state = mBluetoothControl.requestFileNames(item, requestPaths, READ_ITEM_NUMBER, flush_flag, item.had_FileOrFolder_index+1);
        Log.e(tag, "request root director: state=" + state);
    }

    @Override
    public void updatePlayingInfo(Object obj) {
        Log.i(tag, "updatePlayingInfo=== ");
    }

    @Override
    public void updatePlayPauseButton(byte status) {
        Log.e(tag, "updatePlayPauseButton=" + status);
        // Status 0 shows the stop icon and runs the row animation, and status 1 shows the play
        // icon. Any other status leaves both unchanged.
        switch (status) {
            case 0:
                mPlayPause.setImageResource(R.mipmap.ic_stop);
                mAdapter.setPlayingAnimation(true);
                break;
            case 1:
                mPlayPause.setImageResource(R.mipmap.ic_play);
                mAdapter.setPlayingAnimation(false);
                break;
        }
    }

    // 播放模式
    private int getPlayMode(byte b) {
        // 播放模式 0为单曲循环，2为单曲播放，3为随机，4为列表循环
        int style = 0;
        // The lowest set bit among bits 0 to 4 wins. For example, 0x0C has bits 2 and 3 set and
        // gives 2, while a byte with none of these bits set gives 0.
        if (((b) & 0x01) == 1) {

            style = 0;
        } else if ((((b) & 0x02) >> 1) == 1) {

            style = 1;
        } else if ((((b) & 0x04) >> 2) == 1) {

            style = 2;
        } else if ((((b) & 0x08) >> 3) == 1) {

            style = 3;
        } else if ((((b) & 0x10) >> 4) == 1) {

            style = 4;
        }
        // Every call also updates the mode icons, even when the caller only wants the number.
        updatePlayMode(style);
        return style;
    }

    // 播放模式
    private void updatePlayMode(int style) {
        // Modes 2 and 4 share one button and unselect shuffle, while mode 3 selects shuffle and
        // unselects that button. Modes 0 and 1 leave both icons as they were.
        switch (style) {
            case 2:
                mSingleOrCycle.setImageResource(R.mipmap.ic_music_single);
                mShuffle.setImageResource(R.mipmap.ic_music_random_unselected);
                break;
            case 4:
                mSingleOrCycle.setImageResource(R.mipmap.ic_music_cycle);
                mShuffle.setImageResource(R.mipmap.ic_music_random_unselected);
                break;
            case 3:
                mShuffle.setImageResource(R.mipmap.ic_music_random_selected);
                mSingleOrCycle.setImageResource(R.mipmap.ic_single_cycle_unselected);
                break;
            default:
                break;
        }
    }

    // 同步UI
    private void syncUIState() {
        // Ends a pending load-more: the spinner is hidden and the rows are redrawn. Every answer
        // that reaches this method clears the flag, whatever triggered it.
        if (isRefreshing) {
            Log.i(tag, "Pull to refresh finishing");
            isRefreshing = false;
            mLoadMoreProgressBar.setVisibility(View.GONE);
            mAdapter.notifyDataSetChanged();
        }

        // 音量
        int volume = mBluetoothControl.getDevicePlayVolume();
        int maxVolume = mBluetoothControl.getDevicePlayMaxVolume();
        // The bar's maximum is changed only when the device reports a positive maximum.
        if (maxVolume > 0) {
            mVolumeSeekBar.setMax(maxVolume);
        }
        // A negative volume is ignored. A new value is saved to config as well, so the next
        // onActivityCreated starts from it.
        if (volume >= 0 && volume != mCurrentVolume) {
            ConfigManager.getInstance(getContext()).saveDeviceMusicVolume(volume);
            mCurrentVolume = volume;
            mVolumeSeekBar.setProgress(volume);
            Log.i(tag, "----changeDevice:" + changeDevice);
        }
        updatePlayPauseButton((byte) mBluetoothControl.getCurrentPlayState());
        mCurrentPlayMode = mBluetoothControl.getCurrentPlayMode();
        playMode = getPlayMode(mCurrentPlayMode);
        Log.e(tag, "current play mode:" + mCurrentPlayMode + ", play mode=" + playMode);
        // 音乐名称
        String title = mBluetoothControl.getPlayingName();
        // An empty title keeps the previous one on screen.
        if (!TextUtils.isEmpty(title)) {
            mSongTitle.setText(title);
        }
        // 总时间
        int duration = mBluetoothControl.getTotalTime();
        // Duration and position are written on every sync, whatever the play status. The message
        // handlers, by contrast, only do this while the status is 0.
        mDuration.setText(FormatHelper.formatDurationDeviceMusic(duration));
        mMusicSeekBar.setMax(duration);
        // 时间进度
        int currTime = mBluetoothControl.getCurrentTime();
        mCurrentPosition = currTime;
        mCurrentPositionTime.setText(FormatHelper.formatDurationDeviceMusic(currTime));
        mMusicSeekBar.setProgress(currTime);
        int clusNum = mBluetoothControl.getClusNum();
        // The cluster number reported by the device goes to the adapter as the play number.
        mAdapter.setPlayNumber(clusNum);

        if (mCurrentFolderItem != null) {
            final String showCompleteName = mBluetoothControl.requestFileRootPathsStringArray(mCurrentFolderItem);
            if (!TextUtils.isEmpty(showCompleteName)) {
                mShowPath.setText(showCompleteName);
            }
        } else {
            Log.e(tag, "Can't show path: null");
        }


        // Only one poller runs at a time. It keeps running until onDestroyView stops it.
        if (mProgressThread == null) {
            mProgressThread = new ProgressThread(mBluetoothControl);
            mProgressThread.start();
        }

        Log.i(tag, "max vol=" + maxVolume + ", curr vol=" + volume + ", play state=" + mBluetoothControl.getDevicePlayStatus()
                + ", title=" + title + ", duration=" + ", curr time=" + ", clusNum=" + clusNum);
    }

    private void Mytimer() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                mHandler.postDelayed(runUpdate, 200);

            }

        }, 200, 200);
    }

    private Runnable runUpdate = new Runnable() {
        @Override
        public void run() {
            mCurrentPlayMode = mBluetoothControl.getCurrentPlayMode();
            Log.i(tag, "current play mode:" + mBluetoothControl.getCurrentPlayMode());
            getPlayMode(mCurrentPlayMode);
            mHandler.removeCallbacks(runUpdate);
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mProgressThread != null) {
            mProgressThread.stopRunning();
            mProgressThread = null;
        }
        if (mLoadingDialog != null && mLoadingDialog.isAdded()) {
            mLoadingDialog.dismiss();
        }

    }

    public void onLoadMore() {
        if (!isRefreshing) {
            mLoadMoreProgressBar.setVisibility(View.VISIBLE);
            isRefreshing = true;
            requestCurrentDirectoryData(mCurrentFolderItem);
        }
    }

    private int mDirectionY = 0;
    /**
     * Load-more trigger: when scrolling stops at the very bottom after a downward move, the
     * current folder is requested again 1500 ms later. isRefreshing blocks repeats until
     * syncUIState clears it.
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // 判断是否滚动到底部
            if (!isRefreshing && mDirectionY > 0 && newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (!recyclerView.canScrollVertically(1)) {//到达底部
                    isRefreshing = true;
                    mLoadMoreProgressBar.setVisibility(View.VISIBLE);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestCurrentDirectoryData(mCurrentFolderItem);
                        }
                    }, 1500);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Keeps the last delta, so a positive value means the final move was downward.
            mDirectionY = dy;
        }
    };

    /**
     * Static, and it holds the control only weakly, so the thread keeps no reference to the
     * fragment. Once the control is collected, the loop keeps sleeping without sending anything.
     */
    private static class ProgressThread extends Thread {
        /**
         * Volatile so that stopRunning, called from the main thread, is seen by the loop. The loop
         * ends after its current one-second sleep because the thread is not interrupted.
         */
        private volatile boolean running = true;
        private WeakReference<BluetoothControl> controlWeakReference;

        ProgressThread(BluetoothControl bluetoothControl) {
            controlWeakReference = new WeakReference<>(bluetoothControl);
        }

        void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                SystemClock.sleep(1000);
                BluetoothControl bluetoothControl = controlWeakReference.get();
                if (bluetoothControl != null) {
                    // Time requests go out only while play status is 0, once per second.
                    if (bluetoothControl.getDevicePlayStatus() == 0) {
                        sendTimeRequest();
                    }
                }
            }
        }

        /**
         * Builds a 22-byte frame: bytes 0-1 come from the 0xFF 0xFF flag, bytes 2-3 hold a CRC16
         * of the 16-byte payload with host 2, bytes 4-5 hold the payload length 16, and bytes 6-21
         * hold the payload (2 + 2 + 2 + 16 = 22).
         */
        private void sendTimeRequest() {
            final byte host = 2;
            byte[] allData = new byte[22];
            byte[] allRealData = new byte[16];
            byte[] jlid = DataTypeChangeHelper.StringToByte("JLID");
            System.arraycopy(jlid, 0, allRealData, 0, jlid.length);

            byte[] jlidValue = new byte[8];
            byte[] curt = DataTypeChangeHelper.StringToByte("CURT");
            final int myCurtLength = DataTypeChangeHelper.byteArrayToInt(curt);
            byte[] curtBigLength = DataTypeChangeHelper.little_intToByte(myCurtLength, 4);
            byte[] tott = DataTypeChangeHelper.StringToByte("TOTT");
            final int myTottLength = DataTypeChangeHelper.byteArrayToInt(tott);
            byte[] tottBigLength = DataTypeChangeHelper.little_intToByte(myTottLength, 4);

            // Bytes 0-3 of jlidValue get "CURT" and bytes 4-7 get "TOTT".
            System.arraycopy(curt, 0, jlidValue, 0, curtBigLength.length);
            System.arraycopy(tott, 0, jlidValue, 4, tottBigLength.length);

            byte[] jlidLength = DataTypeChangeHelper.int2byte(jlidValue.length);
            final int myJlidLength = DataTypeChangeHelper.byteArrayToInt(jlidLength);
            byte[] jlidBigLength = DataTypeChangeHelper.little_intToByte(myJlidLength, 4);
            // Payload layout: "JLID" in bytes 0-3, the 4-byte value for jlidValue's length of 8 in
            // bytes 4-7, then the 8 bytes of jlidValue in bytes 8-15.
            System.arraycopy(jlidBigLength, 0, allRealData, 4, jlid.length);

            System.arraycopy(jlidValue, 0, allRealData, 8, jlidValue.length);

            byte[] packageFlag = new byte[2];
            packageFlag[0] = (byte) 0xFF;
            packageFlag[1] = (byte) 0xFF;
            byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
            System.arraycopy(packageFLagBig, 0, allData, 0, packageFLagBig.length);

            // The CRC is taken over the finished payload, so every payload byte has to be written
            // before this point.
            byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allRealData, host));
            byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
            System.arraycopy(crcBig, 0, allData, 2, crcBig.length);

            byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allRealData.length, 2);
            System.arraycopy(packageLengthBig, 0, allData, 4, packageLengthBig.length);

            System.arraycopy(allRealData, 0, allData, 6, allRealData.length);

            final byte param[] = {(byte) 0x00};
            BluetoothControl bluetoothControl = controlWeakReference.get();
            if (bluetoothControl != null) {
                // The frame goes out with command (1, 1, 1) and a one-byte payload of 0.
                bluetoothControl.tryToSendEQControlCmd((short) 1, (short) 1,
                        (short) 1, param, allData);
            }
        }

    }

    private void gotoPlaybackDirectory() {
        final FilePathItem filePathItem = MyApplication.getInstance().getFilePathItem();
        // Does nothing unless both the application's file path item and the shown folder exist.
        if (filePathItem != null && mCurrentFolderItem != null) {
            Log.w(tag, ", curr father clusNum=" + filePathItem.father_cluster + ", cluster=" + filePathItem.cluster);
            // Moves only when the parent clusters differ. A cached folder is fetched by cluster,
            // otherwise a path request is built, and the new listing then arrives through
            // mHandler.
            if (filePathItem.father_cluster != mCurrentFolderItem.father_cluster) {//不同目录开始查询
                if (filePathItem.had_FileOrFolder_index > 0) {//在缓存中存在
                    final FilePathItem filePath = mBluetoothControl.requestFileItem(filePathItem.cluster);

                    Log.w(tag, "From cache...." + filePathItem.cluster + ", filePath=" + filePath);
                } else {
                    requestSubDirectory(filePathItem);
                }
            } else {
                Log.w(tag, "Are the same." + filePathItem.cluster);
            }
        }
        Log.w(tag, "==========getFilePathItem=" + filePathItem);
        Log.w(tag, "==========mCurrentFolderItem=" + mCurrentFolderItem);
    }
}
