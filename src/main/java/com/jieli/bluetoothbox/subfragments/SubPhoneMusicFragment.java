/*
 * A fragment that lists the music found on the phone and plays it through a bound NatureService,
 * while mirroring playback state on a play/pause button, a bottom text bar and a pop window.
 * onActivityCreated loads the track list, binds the service and wires the views. The binder
 * arrives later in onServiceConnected, and onResume registers ProgressReceiver and the media
 * button receiver and hands mHandler to mBluetoothControl. Broadcasts update the shared fields
 * currentMusic, currentPosition, currentMax, title and artist. Those fields are then passed to the
 * details activity and the pop window, and mHandler reports volume and play status to the device.
 */
package com.jieli.bluetoothbox.subfragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.PhoneMusicDetailsActivity;
import com.jieli.bluetoothbox.adapter.PhoneMusicAdapter;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.PhoneMusicPopWindow;
import com.jieli.bluetoothbox.utils.DeleteDialog;
import com.jieli.bluetoothbox.utils.MusicIntentReceiver;
import com.jieli.bluetoothbox.utils.MusicLoader;
import com.jieli.bluetoothbox.utils.NatureService;
import com.jieli.bluetoothbox.utils.SwipeListView;

import java.util.List;

/**
 * 手机音乐
 */
public class SubPhoneMusicFragment extends BaseContainerFragment implements View.OnClickListener, PhoneMusicAdapter.onUpdateStateListener {
    public static final String TAG = SubPhoneMusicFragment.class.getSimpleName();
    private ImageView more_icon;
    private Button btnStartStop;
    private Context mContext;
    private SwipeListView lvSongs;
    private PhoneMusicAdapter adapter;
    private TextView tvCurrentMusic;
    private NatureService.NatureBinder natureBinder;
    private ProgressReceiver progressReceiver;
    private SeekBar pbDuration;
    /**
     * Track duration taken from the UPDATE_DURATION broadcast, handed to the pop window and the
     * details activity.
     */
    private int currentMax;
    /**
     * Volume level from the device, kept to its low eight bits; mHandler sends it back to the
     * device and pushes it to the pop window.
     */
    private int currentProgress;
    /**
     * Index into musicList of the current track, set by a row tap or the UPDATE_CURRENT_MUSIC
     * broadcast.
     */
    private int currentMusic;
    /**
     * Last playback position from UPDATE_PROGRESS, used as the start offset when playback resumes.
     */
    private int currentPosition;
    private RelativeLayout bottomState;
    private View convertView;

    /**
     * Shared with the adapter and the delete dialogs; it is replaced by a new list when the top
     * bar rescan runs.
     */
    private List<MusicLoader.MusicInfo> musicList;
    private PhoneMusicPopWindow phoneMusicPopWindow = null;

    private String title;
    private String artist;

    /**
     * Row whose delete button was tapped; after a delete broadcast the rebuilt list scrolls back
     * to it.
     */
    private int rightClickPosition;

    private final long DELAY_TIME = 300;
    /**
     * Message codes handled by mHandler.
     */
    private final int MSG_UPDATE_VOLUME = 0xc1;
    private final int MAX_VOLUME = 30;//最大音量为30级
    private final int PLAY_PAUSE = 0xe3;
    private DeleteDialog deleteDialog = null;

    /**
     * BIND_AUTO_CREATE starts the service if needed. The binder only arrives later in
     * onServiceConnected, so natureBinder stays null until then.
     */
    private void connectToNatureService() {
        Intent intent = new Intent(mContext, NatureService.class);
        mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private AudioManager audioManager;
    private ComponentName mRemoteControlClientReceiverComponent;

    /**
     * Device-driven refresh: the button follows the device status only while Constants.UPDATE_BTN
     * is set. That flag is cleared by a local button tap and set again in onResume. An existing
     * pop window gets the latest track, position and duration before it redraws.
     */
    @Override
    public void updatePlayingInfo(Object obj) {
        super.updatePlayingInfo(obj);
        if (Constants.UPDATE_BTN) {
            updateUI();
        }
        if (phoneMusicPopWindow != null) {
            phoneMusicPopWindow.setPhoneMusicPopWindow(mContext, mBluetoothControl, natureBinder, currentMusic,
                    currentPosition, currentMax);
            phoneMusicPopWindow.updateUI();
        }
    }

    private byte playStatus;

    /**
     * Maps the device status byte to the button: 2 shows the pause icon, 3 the play icon, and any
     * other value leaves the button as it is.
     */
    private void updateUI() {
        playStatus = mBluetoothControl.getDevicePlayStatus();
        switch (playStatus) {
            case 2://播放中
                btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                btnStartStop.setEnabled(true);
                break;
            case 3://已暂停
                btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                btnStartStop.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        convertView = inflater.inflate(R.layout.phone_music_mode_fragment, container, false);
        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mContext must be set before the loader and the service binding below use it;
        // initComponents depends on convertView from onCreateView.
        mContext = getActivity();
        // 加载本地音乐
        MusicLoader musicLoader = MusicLoader.instance(mContext.getContentResolver());
        musicList = musicLoader.getMusicList();
        // ...开启service
        connectToNatureService();
        initComponents();
        // The mask keeps only the low eight bits, so a byte value of -2 becomes 254.
        currentProgress = mBluetoothControl.getDevicePlayVolume() & 0xff;

    }

    /**
     * Routes media button events to the MusicIntentReceiver component. It runs on every onResume
     * and is undone only in onDestroy.
     */
    private void registerAudioService() {
        // 初始化Remote Control
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mRemoteControlClientReceiverComponent = new ComponentName(mContext.getPackageName(),
                MusicIntentReceiver.class.getName());

        audioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables device-driven button updates that a button tap may have turned off.
        Constants.UPDATE_BTN = true;
        MyWindowManager.showSmallWindow(mContext);
        // From here on, messages from the Bluetooth control reach mHandler below.
        mBluetoothControl.setMsgHandler(mHandler);
        registerMyReceiver();
        registerAudioService();
        // On the first resume the service is usually not bound yet, so the icon sync is left to
        // onServiceConnected.
        if (natureBinder != null) {
            if (natureBinder.isPlaying()) {
                btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
            } else {
                btnStartStop.setBackgroundResource(R.drawable.play_drawable);
            }
            natureBinder.notifyActivity();

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // 取消注册receiver
        mContext.unregisterReceiver(progressReceiver);

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when onServiceConnected has already stored a binder.
        if (natureBinder != null) {
            mContext.unbindService(serviceConnection);
        }
        if (audioManager != null && mRemoteControlClientReceiverComponent != null) {
            audioManager.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
        }
    }

    @Override
    public void onDestroyView() {
        // Dismisses a showing pop window before its anchor view goes away.
        if (phoneMusicPopWindow != null && phoneMusicPopWindow.isShowing()) {
            phoneMusicPopWindow.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Looks up views in convertView, so it must run after onCreateView.
     */
    private void initComponents() {
        tvCurrentMusic = (TextView) convertView.findViewById(R.id.current_music);
        // ...初始化播放/暂停按钮
        btnStartStop = (Button) convertView.findViewById(R.id.btnStartStop);
        btnStartStop.setOnClickListener(this);
        bottomState = (RelativeLayout) convertView.findViewById(R.id.bottom_state);
        bottomState.setOnClickListener(this);
        more_icon = (ImageView) convertView.findViewById(R.id.more_icon);
        more_icon.setOnClickListener(this);
        initAdapter();
        Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
        mTopbar.setLeftVisible(false);
        mTopbar.setTitle(R.string.phone_music);
        mTopbar.setRightIcon(R.drawable.device_music_search_drawable);
        mTopbar.setOnRightClickListener(new Topbar.OnRightClickListener() {
            @Override
            public void onClick(View v) {
                // Rescan: replaces the list with a fresh scan, rebuilds the adapter over it and
                // keeps the current track highlighted.
                musicList.clear();
                MusicLoader musicLoader = MusicLoader.instance(mContext.getContentResolver());
                musicList = musicLoader.getMusicScanList();
                initAdapter();
                if (adapter != null) {
                    adapter.setClickPosition(currentMusic);
                    adapter.notifyDataSetChanged();
                }
                showToastShort(R.string.scan_success);
            }
        });
    }

    /**
     * Builds a new adapter over the current musicList on every call: at start, after a rescan and
     * after a delete broadcast. lvSongs is looked up again each time.
     */
    public void initAdapter() {
        lvSongs = (SwipeListView) convertView.findViewById(R.id.lvSongs);
        adapter = new PhoneMusicAdapter(mContext, musicList, lvSongs.getRightViewWidth(),
                new PhoneMusicAdapter.IOnItemRightClickListener() {
                    @Override
                    public void onRightClick(View v, int position) {
                        // Saved so the activity_initlist handler can scroll back to this row after
                        // the delete.
                        rightClickPosition = position;
                        deleteDialog = new DeleteDialog(mContext, mContext.getString(R.string.dialog_delete_info));
                        if (deleteDialog != null && deleteDialog.isShowing()) {
                            deleteDialog.dismiss();
                        }
                        deleteDialog.setNotifyVisibility(View.VISIBLE);
                        deleteDialog.setNotify(getString(R.string.dialog_notify));
                        deleteDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
                        deleteDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
                        deleteDialog.setLeft(R.string.dialog_notify_btn_no);
                        deleteDialog.setRight(R.string.dialog_notify_btn_yes);
                        if (!deleteDialog.isShowing()) {
                            deleteDialog.show();
                        }
                        // The dialog gets the whole list and the chosen item, so it can act on the
                        // shared musicList.
                        deleteDialog.setMedia(musicList, musicList.get(position));
                    }
                });
        lvSongs.setAdapter(adapter);
        lvSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tapped row becomes the current track and plays from offset 0, not from
                // currentPosition.
                currentMusic = position;
                // 通过NatureBinder控制播放
                natureBinder.startPlay(currentMusic, 0);
                if (natureBinder.isPlaying()) {
                    btnStartStop.setBackgroundResource(R.drawable.pause);
                }
            }
        });
    }

    /**
     * Listens for three kinds of action: service updates (progress, duration, current track, list
     * reload), device and key events, and the bare "next", "previous", "play", "pause" and
     * "play_pause" actions.
     */
    private void registerMyReceiver() {
        progressReceiver = new ProgressReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.nature.UPDATE_PROGRESS");
        intentFilter.addAction("com.example.nature.UPDATE_DURATION");
        intentFilter.addAction("com.example.nature.UPDATE_CURRENT_MUSIC");
        intentFilter.addAction("com.example.nature.activity_initlist");
        intentFilter.addAction("com.jieli.phone.music.playandpaused");
        intentFilter.addAction("com.jieli.keycode");
        intentFilter.addAction("com.jieli.bluetooth.action_volume_up");
        intentFilter.addAction("com.jieli.bluetooth.action_volume_down");
        intentFilter.addAction("next");
        intentFilter.addAction("previous");
        intentFilter.addAction("pause");
        intentFilter.addAction("play");
        intentFilter.addAction("play_pause");

        mContext.registerReceiver(progressReceiver, intentFilter);
    }

    @Override
    public void set(ImageView pSelected) {

    }

    /**
     * The pop window is created once and reused; each call refreshes it with the current track,
     * position and duration before it is shown centered at the bottom of v.
     */
    public void showPopFormBottom(View v) {

        if (phoneMusicPopWindow == null) {
            phoneMusicPopWindow = new PhoneMusicPopWindow(mContext, mBluetoothControl, natureBinder, currentMusic, currentPosition, currentMax);
            phoneMusicPopWindow.updateUI();
        } else {
            phoneMusicPopWindow.setPhoneMusicPopWindow(mContext, mBluetoothControl, natureBinder, currentMusic, currentPosition, currentMax);
            phoneMusicPopWindow.updateUI();
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        phoneMusicPopWindow.getWidth();
        phoneMusicPopWindow.getHeight();

        v.getLocationOnScreen(location);
        // Showing it only when it is hidden keeps repeated taps on more_icon from opening it
        // twice.
        if (phoneMusicPopWindow != null && !phoneMusicPopWindow.isShowing()) {
            phoneMusicPopWindow.showAtLocation(v,
                    Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bottom_state:

                // Hands the current track details to PhoneMusicDetailsActivity under request code
                // 100.
                Intent intent = new Intent(getActivity(), PhoneMusicDetailsActivity.class);
                intent.putExtra("artist", artist);
                intent.putExtra("title", title);
                intent.putExtra("currentMusic", currentMusic);
                intent.putExtra("currentPosition", currentPosition);
                intent.putExtra("currentMax", currentMax);
                startActivityForResult(intent, 100);

                break;

            case R.id.btnStartStop:
                // Stops updatePlayingInfo from overwriting the icon set by this tap until the next
                // onResume.
                Constants.UPDATE_BTN = false;
                // With an empty or missing list there is nothing to play, so the tap does nothing.
                if (musicList != null && musicList.size() > 0) {
                    play(currentMusic, R.id.btnStartStop);
                }

                break;
            case R.id.more_icon:
                showPopFormBottom(getActivity().findViewById(R.id.main_view));
                break;
        }

    }

    /**
     * Toggles playback: stopping shows the play icon, and starting resumes the track at position
     * from currentPosition and shows the pause icon.
     */
    private void play(int position, int resid) {

        if (natureBinder.isPlaying()) {
            natureBinder.stopPlay();
            btnStartStop.setBackgroundResource(R.drawable.play_drawable);
        } else {
            natureBinder.startPlay(position, currentPosition);
            btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
        }

    }

    // 与NatureService的连接
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the binder that the playback paths in this class use, then syncs the button
            // with the service's current state.
            natureBinder = (NatureService.NatureBinder) service;
            if (natureBinder != null) {
                if (natureBinder.isPlaying()) {
                    btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                } else {
                    btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                }
                // Same sync as in onResume, for the case where the binding finishes after onResume
                // ran.
                natureBinder.notifyActivity();
            }
        }
    };

    /**
     * Runs on the thread that created the fragment and gets messages once onResume hands it to
     * mBluetoothControl.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_VOLUME: {
                    // 向设备发送音量
                    byte[] volume = {(byte) (currentProgress & 0xff)};
                    if (currentProgress > 0) {
                        mBluetoothControl.tryToSendControlCmd((short) 131, volume);
                    } else {
                        byte[] minVolume = {0};
                        mBluetoothControl.tryToSendControlCmd((short) 131, minVolume);
                    }
                    break;
                }
                case PLAY_PAUSE: {
                    // Toggles local playback and reports the new state to the device in a one-byte
                    // payload.
                    byte[] status = new byte[1];
                    // Status codes follow updateUI: 3 for paused, 2 for playing. The new status
                    // is sent to the device.
                    if (natureBinder.isPlaying()) {
                        natureBinder.stopPlay();
                        status[0] = 3;
                    } else {
                        natureBinder.startPlay(currentMusic, currentPosition);
                        status[0] = 2;
                    }
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 0, (short) 2, status);
                    break;
                }
                case 12312: {
                    // 同步设备音量到弹窗
                    mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode());
                    // The device volume is compared with the stored one, and the pop window is
                    // updated only when it changed and is showing.
                    int vol = mBluetoothControl.getDevicePlayVolume();
                    if (currentProgress != vol) {
                        currentProgress = vol;
                        if (phoneMusicPopWindow != null && phoneMusicPopWindow.isShowing()) {
                            phoneMusicPopWindow.changeVolume(currentProgress & 0xff);
                        }
                    }
                    break;
                }
                case 12321: {
                    // 通知设备媒体未就绪
                    Intent intent = new Intent("com.jieli.phone.music.device.media.no.ready");
                    mContext.sendBroadcast(intent);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 音乐播放进度更新接收器
     */
    public class ProgressReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the action string; each branch updates the shared fields or the button for
         * one kind of event.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // ...设置duration和当前的进度
            String action = intent.getAction();
            Log.i(TAG, "----onReceive:" + action);
            if ("com.example.nature.UPDATE_PROGRESS".equals(action)) {
                int progress = intent.getIntExtra("com.example.nature.UPDATE_PROGRESS", 0);
                // A progress of 0 is ignored, so the last known position is kept.
                if (progress > 0) {
                    currentPosition = progress;
                }
            } else if ("com.example.nature.UPDATE_CURRENT_MUSIC".equals(action)) {
                // The adapter highlight moves to the new track before the bar text is rebuilt.
                currentMusic = intent.getIntExtra("com.example.nature.UPDATE_CURRENT_MUSIC", 0);
                if (adapter != null) {
                    adapter.setClickPosition(currentMusic);
                    adapter.notifyDataSetChanged();
                }

                // Names are updated only for a valid index; otherwise the previous artist and
                // title stay. Names of 15 or more characters are cut to their first 10 plus "...",
                // so a 20-character title shows as 13 characters.
                if (musicList != null && currentMusic >= 0 && currentMusic < musicList.size()) {
                    if (musicList.get(currentMusic).getArtist() != null && musicList.get(currentMusic).getArtist().length() >= 15) {
                        artist = musicList.get(currentMusic).getArtist().substring(0, 10) + "...";
                    } else {
                        artist = musicList.get(currentMusic).getArtist();
                    }
                    if (musicList.get(currentMusic).getTitle().length() >= 15) {
                        title = musicList.get(currentMusic).getTitle().substring(0, 10) + "...";
                    } else {
                        title = musicList.get(currentMusic).getTitle();
                    }

                }
                // The bottom bar shows "artist-title".
                tvCurrentMusic.setText(artist + "-" + title);
                adapter.notifyDataSetChanged();
            } else if ("com.example.nature.UPDATE_DURATION".equals(action)) {
                currentMax = intent.getIntExtra("com.example.nature.UPDATE_DURATION", 0);
                int currentTime = currentMax / 1000;
            } else if ("com.example.nature.activity_initlist".equals(intent.getAction())) {
                // Only a broadcast with isDelete set rebuilds the list. The list scrolls back to
                // the deleted row's position, and -1 clears the highlight.
                boolean isDelete = intent.getBooleanExtra("isDelete", false);
                if (isDelete) {
                    initAdapter();
                    if (adapter != null) {
                        lvSongs.setSelection(rightClickPosition);
                        adapter.setClickPosition(-1);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.jieli.phone.music.playandpaused".equals(action)) {
                // Syncs the button with the service after an outside play or pause.
                if (natureBinder.isPlaying()) {
                    btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                } else {
                    btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                }
            }
            else if("next".equals(action)){
                // Skipping is left to the binder, and the icon is then synced with whatever state
                // the skip leaves.
                if (natureBinder != null) {
                    natureBinder.toNext();
                    if (natureBinder.isPlaying()) {
                        btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                    } else {
                        btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                    }
                }
            }
            else if("previous".equals(action)){
                if (natureBinder != null) {
                    natureBinder.toPrevious();
                    if (natureBinder.isPlaying()) {
                        btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                    } else {
                        btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                    }
                }
            }
            else if("play".equals(action)){

                // Starts only if not already playing, so repeated "play" broadcasts have no extra
                // effect; the track resumes at currentPosition.
                if (natureBinder != null&&!natureBinder.isPlaying()) {
                    natureBinder.startPlay(currentMusic, currentPosition);
                    btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                }
            }
            else if("pause".equals(action)){
                // Stops only if playing, so a repeated "pause" leaves state unchanged.
                if (natureBinder != null&&natureBinder.isPlaying()) {
                    natureBinder.stopPlay();
                    btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                }
            }
            else if("play_pause".equals(action)){
                // Toggles playback, and the icon always ends up showing the opposite of the new
                // state.
                if (natureBinder != null) {
                    Log.d(TAG, "----natureBinder.isPlaying():"+natureBinder.isPlaying() );
                    if (natureBinder.isPlaying()) {
                        natureBinder.stopPlay();
                        btnStartStop.setBackgroundResource(R.drawable.play_drawable);
                    }
                    else if(!natureBinder.isPlaying()){
                        natureBinder.startPlay(currentMusic, currentPosition);
                        btnStartStop.setBackgroundResource(R.drawable.pause_drawable);
                    }
                }
            }
        }
    }

    /**
     * action picks what to do and position the list index. Only action == 0 does anything: it
     * opens a delete dialog for the item at position.
     */
    public class myonclick implements View.OnClickListener {
        int action, position;

        public myonclick(int action, int position) {
            this.action = action;
            this.position = position;

        }

        @Override
        public void onClick(View v) {
            switch (action) {
                case 0:
                    // Unlike the row's delete button in initAdapter, this dialog is built from the
                    // context alone, with no message, notice or button labels set.
                    DeleteDialog deleteDialog = new DeleteDialog(mContext);
                    deleteDialog.show();
                    deleteDialog.setMedia(musicList, musicList.get(position));
                    break;
                default:
                    break;
            }
        }
    }
}
