/*
 * Shows the track playing from the Bluetooth device's own media and relays play/pause,
 * previous/next, fast seek and volume commands to it through the shared BluetoothControl. mHandler
 * is the hub of the class: BluetoothControl posts device events to it once onResume registers it,
 * button and key listeners post delayed control messages to it, and Timer threads post runnables
 * to it so that view work stays on the main thread. Between onResume and onPause three timers run:
 * a 1 s poll that refreshes name, times and play state, a 1 s tick that moves the seek bar while
 * the device reports status 0, and a 2 s mode check that finishes the activity once the device
 * leaves music mode. A broadcast receiver registered in onCreate and removed in onDestroy shows a
 * notice when the Bluetooth link drops.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.CircleImageView;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.CustomSeekbar;
import com.jieli.bluetoothbox.popwindow.DeviceMusicPopWindow;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;
import com.jieli.bluetoothcontrol.FilePathItem;
import com.jieli.bluetoothcontrol.ID3v2Info;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceMusicDetailsActivity extends BaseActivity {
	private final String TAG = this.getClass().getSimpleName();// 当前类名
	/**
	 * Message codes for mHandler. Each is removed and then sent again with a delay, so rapid
	 * repeated taps collapse into one command. They must not collide with the other what values
	 * the handler switches on (0xc1 and the 123xx codes).
	 */
	private final int PLAY_PAUSE = 5;// 播放/暂停
	private final int PLAY_PREVIOU = 6;// 上
	private final int PLAY_NEXT = 7;// 下
	private final int PLAY_PREVIOU_FAST = 8;// 快退
	private final int PLAY_NEXT_FAST = 9;// 快进
	/**
	 * Gates mRunnable's seek bar step. The pause command and onPause clear it; resuming playback,
	 * the track buttons and the touch listeners set it again.
	 */
	boolean advanceProgress = true;// 开关
	private CustomSeekbar seekBarPlayTime;// 播放进度条
	private TextView startTimeTextView;// 开始时间
	private TextView endTimeTextView;// 结束时间
	/**
	 * Last value reported by the seek bar listener, which also stores it in ConfigManager so that
	 * onResume can restore the bar.
	 */
	private int playProgress = 0;// 进度条计数
	/**
	 * Tick counter for timeRunnable that cycles 1, 2, back to 0. Odd ticks may request times and
	 * even ticks repeat a held fast seek.
	 */
	private int count = 0;
	private Button music_details_previous;// 播放上一曲按钮
	private Button music_details_play_stop;// 播放 暂停按钮
	private Button music_details_next;// 播放下一曲按钮
	private TextView music_details_music_name;// 音乐名
	private TextView music_details_musicer_name;// 歌手名
	private CircleImageView musice_details_img;// 音乐专辑图片
	private RelativeLayout mMusicDetailsLayout;// 音乐详情布局
	/**
	 * When true, the PLAY_NEXT message sends nothing. onLongClick sets it and the click listener
	 * clears it before posting.
	 */
	private boolean nextFlag = false;// 判断是否点击播放下一首的状态
	private boolean previousFlag = false;// 判断是否点击播放上一首的状态
	/**
	 * Mirrors whether the album image is rotating, so startRotation and stopRotation are called
	 * only on a real change.
	 */
	private boolean isRunning = false;// 图片是否转动的标记
	/**
	 * 300 ms delay used for play/pause, the helper previous/next methods, fast seek and the volume
	 * send. The click listeners for the track buttons use 500 ms instead.
	 */
	private final long DELAY_TIME = 300;// 定义判断单双击的时间间隔
	/**
	 * 0 means no hold, 1 means previous is held and 2 means next is held. The long-click listeners
	 * set it, ACTION_UP and onResume reset it to 0, and timeRunnable resends the matching fast
	 * seek command on every second tick while it is nonzero.
	 */
	private int longClick;// 长按的标记
	private int switchMode;// 设备的当前模式
	private boolean musicDataUpdate = false;// 刷新歌曲信息
	private int currentDevice;// 当前设备
	private Bitmap mBitmap;// 获取特定照片的
	private Drawable mDrawable;// 获取特定背景的
	private int totalTime;// 歌曲总时长
	private int currentTime;// 设备的当前播放时间
	private int startTime;// 设备的播放开始时间
	private String currentMusicerName;// 当前歌手名
	private String currentMusicName;// 当前歌曲名
	private byte status;// 设备的播放状态
	private String title;// 对正确获取歌手或者歌曲名称的字符串划分
	/**
	 * Step counter shown on the seek bar. mRunnable adds one per step, and it returns to 0 on a
	 * track change or on reaching the bar's max.
	 */
	private int currentPlayTime;// 获取当前的播放的进度值
	/**
	 * Set when the bar reaches its max, so the next onProgressChanged shows currentTime in the
	 * start label instead of the progress.
	 */
	private boolean nextSong = false;// 通过播放的进度条来播放下一首
	private boolean mediaChangeResetMusicFile = false;// 标记是否为切歌

	private MyApplication mApplication;// 管理类
	private Context mContext;
	private BluetoothControl mBluetoothControl;// 蓝牙的控制类
	private FilePathItem mShownPathItem;// 设备的路径
	private FilePathItem mReadingPathItem;

	private ProgressDialog mMessageDialog;// 等待对话框
	private ProgressDialog mProgressDialog;
	private DeviceMusicPopWindow deviceMusicPopWindow;
	private ID3v2Info musicMessage;
	private Timer playTimer;// 播放定时器
	private TimerTask playTimerTask;// 定时时间的任务
	private Timer currentTimer;// 获取设备的当前音乐时间的定时器
	private TimerTask currentTimerTask;// 获取设备的当前音乐的定时任务
	private Timer nextTimer;// 长按的定时器
	private TimerTask nextTimerTask;// 长按的定时
	private Timer previousTimer;// 长按的定时器
	private TimerTask previousTimerTask;// 长按的定时

	private static final String DEVICE_MUSIC = "device_music";

	private static final String LIGHT = "light";
	private static final String FM = "fm";
	private static final String BLUE = "blue";
	private static final String PHONE_MUSIC = "phone_music";
	private static final String LINEIN = "linein";
	private static final String UDISK = "usb";

	private String musicFileName;
	private int currentProgress;
	private boolean waitDouble = true;// 判断是单击还是双击的变量
	private boolean user_exit = false;

	private String mode = new String();// 对媒体类型进行封装的字符串
	/**
	 * Stays -1 until timeRunnable reads it. The PLAY_PAUSE handler acts only on 0 and 1, so a tap
	 * before the first poll sends nothing.
	 */
	private int currentPlayState = -1;// 获取当前播放的状态

	private Bitmap mAlubImage = null;
	/**
	 * Maps device modes 0 to 5 to names; any other number keeps DEVICE_MUSIC, so the activity
	 * stays open. The mode is broadcast on every run (every 2 s), and any non-music mode finishes
	 * the activity. For example, mode 3 broadcasts "fm" and then calls finish().
	 */
	private Runnable modeCheckRunnable = new Runnable() {
		// 判断是否切换到其他模式

		@Override
		public void run() {
			switchMode = mBluetoothControl.getDevicePlayMode();

			mode = DEVICE_MUSIC;// 对mode的状态进行初始化
			if (switchMode == 0) {
				mode = PHONE_MUSIC;
			} else if (switchMode == 1) {
				mode = DEVICE_MUSIC;
			} else if (switchMode == 2) {
				mode = LIGHT;
			} else if (switchMode == 3) {
				mode = FM;
			} else if (switchMode == 4) {
				mode = LINEIN;
			} else if (switchMode == 5) {
				mode = UDISK;
			}

			Intent mIntent = new Intent();
			mIntent.setAction("com.jieli.change_my_mode");
			mIntent.putExtra("mode", mode);
			sendBroadcast(mIntent);
			if (!mode.equals(DEVICE_MUSIC)) {
				finish();
			}
		}
	};
	/**
	 * The volume range 0..MAX_VOLUME is enforced in onKeyDown before this message is sent.
	 */
	private static final int MSG_UPDATE_VOLUME = 0x000000c1;
	private static final int MAX_VOLUME = 30;
	private int clickState;// 点击的状态
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity, so every
	 * runnable the Timer threads post here runs on the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_PAUSE:
				// The toggle direction is decided when the delayed message runs, from the state
				// last polled, not from the state at tap time. Pausing also stops the seek bar
				// advance and the image rotation.
				if (currentPlayState == 0) {// 判断原来是正在播放的情况下切换到暂停的状态
					byte[] param = { 1 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, param);
					advanceProgress = false;
					if (isRunning) {
						musice_details_img.stopRotation();
						isRunning = false;
					}

				} else if (currentPlayState == 1) {// 判断原来是暂停的状态下切换到播放的状态
					byte[] param = { 0 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, param);
					advanceProgress = true;
					if (!isRunning) {
						musice_details_img.startRotation();
						isRunning = true;
					}
				}
				break;
			case PLAY_PREVIOU:
				if (!previousFlag) {// 延时后判断是否播放上一首
					byte[] paramPrev = { 0 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, paramPrev);
				}
				break;
			case PLAY_NEXT:
				if (!nextFlag) {// 延时后判断是否播放下一首
					byte[] paramNext = { 1 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, paramNext);
				}
				break;
			case PLAY_PREVIOU_FAST:// 快退
				byte[] paramPrevFast = { 3 };
				mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, paramPrevFast);
				break;
			case PLAY_NEXT_FAST:// 快进
				byte[] paramNextFast = { 2 };
				mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, paramNextFast);
				break;
			case MSG_UPDATE_VOLUME:// 更新音量
				// Because onKeyDown clamps currentProgress to 0..30, the masked byte equals the
				// volume. Zero and below send an explicit 0.
				byte[] volume = new byte[] { (byte) (currentProgress & 0xFF) };
				if (currentProgress > 0) {
					mBluetoothControl.tryToSendControlCmd((short) 0x83, volume);
				} else if (currentProgress <= 0) {
					byte[] minVolume = { 0 };
					mBluetoothControl.tryToSendControlCmd((short) 0x83, minVolume);
				}

				break;
			// updatePlayingInfo acts only on 12310 and 12313; the other two codes pass through it
			// unchanged.
			case 12306:
			case 12307:
			case 12310:
			case 12313:
				updatePlayingInfo(msg);
				break;

			case 12312:// 播放模式切换
				// When the device is no longer in "music" mode, the activity sets result 205,
				// carrying the shown path id if it has a valid one. A button refresh is scheduled
				// in either case.
				if (!mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode()).equals("music")) {
					Intent intent = new Intent();
					if (mShownPathItem != null && mShownPathItem.mId != -1) {
						intent.putExtra("mShownPathItem", mShownPathItem.mId);
					}
					setResult(205, intent);
				}
				mHandler.postDelayed(runUpdate, 300);
				break;

			case 12357:// 获取歌曲总时间
				totalTime = msg.arg1;
				// A total of 0 is treated as a failed fetch. The value goes through ConfigManager,
				// and both the end label and the bar max read it back from there, so onResume
				// shows the same total.
				if (totalTime != 0 && endTimeTextView != null) { // 获取时间成功
					ConfigManager.getInstance(mContext).saveDeviceTottTime(totalTime);
					endTimeTextView.setText(FormatHelper.formatDurationDeviceMusic((ConfigManager.getInstance(mContext)
							.getDeviceTottTime())));
					seekBarPlayTime.setMax(ConfigManager.getInstance(mContext).getDeviceTottTime());
				}
				break;
			case 12358:// 获取开始时间
				startTime = msg.arg1;
				break;

			case 12359:// 获取当前播放时间
				currentTime = msg.arg1;
				currentPlayTime = currentTime;
				break;
			case 12361:// 通过判断当前切换设备的状态
				advanceProgress = true;
				currentDevice = msg.arg1;
				// The flag is cleared only when a positive remembered device differs from the new
				// one. onResume stores 5 and the track buttons store -1, so after a button press
				// the check is skipped once.
				if (currentDevice != ConfigManager.getInstance(mContext).getUpdateMenu()
						&& ConfigManager.getInstance(mContext).getUpdateMenu() > 0) {
					Constants.UPDATE_DETAIL = false;
				}
				ConfigManager.getInstance(mContext).saveUpdateMenu(currentDevice);
				break;
			case 12374:// 播放状态改变
				// The status is read again from the control object rather than taken from the
				// message.
				status = mBluetoothControl.getDevicePlayStatus();
				updateUI(status);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	private boolean playPauseFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.music_details_layout);
		mApplication = (MyApplication) getApplication();

		mContext = mApplication.getApplicationContext();
		mBluetoothControl = mApplication.getBluetoothControl();
		mApplication.setChangeUsbSdFlag(false);

		// Extras seed the labels and times before the first poll overwrites them; an absent number
		// defaults to -1.
		nowMuserName = getIntent().getStringExtra("singer_name");
		nowMusicName = getIntent().getStringExtra("song_name");
		totalTime = getIntent().getIntExtra("totalTime", -1);
		currentTime = getIntent().getIntExtra("currentTime", -1);
		startTime = getIntent().getIntExtra("startTime", -1);
		playState = getIntent().getByteExtra("status", (byte) -1);
		// Posted, not run, because updateUI touches play/pause and image views that init() assigns
		// only in onResume.
		mHandler.post(runUpdate);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED");
		// Registered here and unregistered in onDestroy, so the notice can also appear while the
		// activity is paused.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		advanceProgress = false;
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		pm.isScreenOn();
		// The progress, play-state and mode-check timers stop here. onResume restarts all three,
		// which works because the stop methods null the timers and tasks and Mytimer makes a new one.
		stopCurrentTimer();
		stopPlayTimer();
		timer.cancel();
	};

	private Timer timer;// 模式检查的定时器

	private String nowMusicName;// 获取音乐名
	private String nowMuserName;// 获取歌手名
	private int playState;// 获取播放的状态
	/**
	 * Re-reads the play status and redraws the buttons unless Constants.UPDATE_BTN is false. The
	 * play/pause click sets it false and onResume sets it back. Removing the callbacks drops any
	 * further copies still queued by the 12310, 12312 or 12313 handlers, so a burst gives a single
	 * refresh.
	 */
	private Runnable runUpdate = new Runnable() {
		public void run() {
			status = mBluetoothControl.getDevicePlayStatus();
			if (Constants.UPDATE_BTN) {
				updateUI(status);
			}
			mHandler.removeCallbacks(runUpdate);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Re-enables the polled button refresh that a play/pause tap disables.
		Constants.UPDATE_BTN = true;
		ConfigManager.getInstance(mContext).saveUpdateMenu(5);// 防止更改的记忆功能刷新不起作用
		longClick = 0;
		// init must run before anything below, because it looks up every view used here.
		init();

		// From here on, device events arrive as messages in mHandler's switch.
		mBluetoothControl.setMsgHandler(mHandler);// 设置消息处理
		// Seeds the volume that the volume keys step from.
		currentProgress = mBluetoothControl.getDevicePlayVolume();
		Mytimer();// 定时

		// Restores the bar from the progress that the seek bar listener saved on every change.
		currentPlayTime = ConfigManager.getInstance(mContext).getPlayProgress();
		seekBarPlayTime.setProgress(currentPlayTime);
		// Disabled so the user cannot drag it; the listener still receives the changes the code
		// makes.
		seekBarPlayTime.setEnabled(false);
		seekBarPlayTime.setOnSeekBarChangeListener(seekBarPlaytimeListener);
		music_details_music_name.setText(nowMusicName);
		music_details_musicer_name.setText(nowMuserName);
		startTimeTextView.setText(FormatHelper
				.formatDurationDeviceMusic(currentPlayTime));
		endTimeTextView.setText(FormatHelper
				.formatDurationDeviceMusic((ConfigManager
						.getInstance(mContext).getDeviceTottTime())));
		seekBarPlayTime.setMax(ConfigManager.getInstance(mContext)
				.getDeviceTottTime());
		advanceProgress = true;
		startPlayTimer();
		startCurrentTimer();
	}

	private void Mytimer() {// 定时器
		// Runs the mode check on the main thread through mHandler, first after 0.5 s and then
		// every 2 s. A new Timer is made on every onResume and cancelled in onPause.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				mHandler.post(modeCheckRunnable);
			}
		}, 500, 2000);

	};

	public static ConfirmDialog mDisconnectNoticeDialog;

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(action)) {
				// user_exit is never cleared in this class, so only the first disconnect broadcast
				// shows the notice.
				if (!user_exit) {
					user_exit = true;
					showDisconnectNoticeDialog(R.string.No_bluetooth_please_connect_with_the_device);
				}
			}
		}
	};

	/**
	 * Builds an OK-only, non-cancelable notice. OK finishes the activity with RESULT_OK and then
	 * asks BluetoothControl to reconnect the socket to the audio-connected device, if there is
	 * one.
	 */
	private void showDisconnectNoticeDialog(int msg) {
		mDisconnectNoticeDialog = new ConfirmDialog(
				DeviceMusicDetailsActivity.this, msg);
		if (mDisconnectNoticeDialog != null
				&& mDisconnectNoticeDialog.isShowing()) {
			mDisconnectNoticeDialog.dismiss();
		}
		mDisconnectNoticeDialog.setNotifyVisibility(View.VISIBLE);
		mDisconnectNoticeDialog
				.setNotify(getString(R.string.dialog_notify));
		mDisconnectNoticeDialog
				.setNotifyIcon(android.R.drawable.ic_dialog_info);
		mDisconnectNoticeDialog.setDialogOkAndCancelVisibility(View.GONE);
		mDisconnectNoticeDialog.setDialogOkVisibility(View.VISIBLE);
		mDisconnectNoticeDialog.setCancelable(false);
		if (!mDisconnectNoticeDialog.isShowing()) {
			mDisconnectNoticeDialog.show();
		}
		mDisconnectNoticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {

			@Override
			public void onDialogClick(Dialog dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:// 连接按钮
					mDisconnectNoticeDialog.dismiss();
					DeviceMusicDetailsActivity.this
							.setResult(RESULT_OK);
					DeviceMusicDetailsActivity.this.finish();
					BluetoothDevice autoDevice = mBluetoothControl
							.getAudioConnectedDevice();
					if (autoDevice != null) {
						mBluetoothControl
								.tryToConnectBluetoothSocket(autoDevice
										.getAddress());
					}
					break;
				}
			}
		});
	}

	/**
	 * Code 12310 flags a media change on the application object, and 12313 marks musicDataUpdate.
	 * Both schedule a button refresh 300 ms later; other codes do nothing.
	 */
	public void updatePlayingInfo(Object obj) {
		try {
			Message msg = (Message) obj;
			if (msg != null) {
				switch (msg.what) {
				case 12310:// 设备媒体改变
					mApplication.setChangeUsbSdFlag(true);
					mHandler.postDelayed(runUpdate, 300);
					break;
				case 12313:// 歌曲信息更新
					musicDataUpdate = true;
					mHandler.postDelayed(runUpdate, 300);// 延迟刷新 时间紧张
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Runs on every onResume, so the views are looked up and the listeners attached again each
	 * time. The next and previous buttons each get click, long-click and touch listeners together.
	 */
	private void init() {
		seekBarPlayTime = (CustomSeekbar) findViewById(R.id.music_playing_seekbar);
		seekBarPlayTime.setEnabled(false);
		seekBarPlayTime.setOnSeekBarChangeListener(seekBarPlaytimeListener);
		startTimeTextView = (TextView) findViewById(R.id.music_start_time);
		endTimeTextView = (TextView) findViewById(R.id.music_end_time);
		music_details_previous = (Button) findViewById(R.id.music_details_previous);// 上一曲
		music_details_previous.setOnClickListener(previousClickListener);// 上一曲单击事件
		music_details_previous.setOnLongClickListener(previousOnLongCLickListener);// 上一曲长按事件
		music_details_previous.setOnTouchListener(previousOnTouchListener);// 上一曲触摸事件
		music_details_play_stop = (Button) findViewById(R.id.music_details_play_stop);// 播放暂停按钮
		music_details_play_stop.setOnClickListener(mPlayPauseBtnClick);// 播放暂停的单击事件
		music_details_next = (Button) findViewById(R.id.music_details_next);// 下一曲
		music_details_next.setOnClickListener(nextClickListener);// 下一曲的单击事件
		music_details_next.setOnLongClickListener(nextOnLongCLickListener);// 下一曲的长按事件
		music_details_next.setOnTouchListener(nextOnTouchListener);// 下一曲的触摸事件
		music_details_music_name = (TextView) findViewById(R.id.music_details_music_name);// 获取歌曲名称
		music_details_musicer_name = (TextView) findViewById(R.id.music_details_musicer_name);// 获取歌手名称
		musice_details_img = (CircleImageView) findViewById(R.id.musice_details_img);// 获取专辑图片
		mMusicDetailsLayout = (RelativeLayout) findViewById(R.id.music_details_layout);
		music_details_left_icon = (ImageView) findViewById(R.id.music_details_left_icon);// 返回按钮
		music_details_left_icon.setOnClickListener(topLeftBtnClickListener);
	}

	private ImageView music_details_left_icon;

	private View.OnClickListener topLeftBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DeviceMusicDetailsActivity.this.finish();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DeviceMusicDetailsActivity.this.finish();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// One step per key within 0..MAX_VOLUME, sent once the keys pause for DELAY_TIME.
			currentProgress += keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
			currentProgress = Math.max(0, Math.min(MAX_VOLUME, currentProgress));
			mHandler.removeMessages(MSG_UPDATE_VOLUME);
			mHandler.sendEmptyMessageDelayed(MSG_UPDATE_VOLUME, DELAY_TIME);
		} else {
			return super.onKeyDown(keyCode, event);
		}
		// Back and the volume keys are consumed here; other keys get the default handling.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Builds a 22-byte request: bytes 0-1 hold the two 0xff marker bytes, 2-3 the CRC16 of the
	 * payload, 4-5 the payload length 16, and 6-21 the payload. The payload is the "JLID" tag, a
	 * 4-byte length derived from jlidValue.length (8), then the raw "CURT" and "TOTT" tags. The
	 * converted tag arrays supply only the copy lengths. The request is sent with param {0}.
	 */
	private void sendTimeRequest() {// 表头单位
		byte[] allData = new byte[22];// 数据总长度--表头+表内容
		byte[] allRealData = new byte[16];// 总包长度
		byte[] jlid = DataTypeChangeHelper.StringToByte("JLID");
		System.arraycopy(jlid, 0, allRealData, 0, jlid.length);// 拷贝JLID数据到数据表
		byte[] jlidValue = new byte[8];// 表内容

		byte[] curt = DataTypeChangeHelper.StringToByte("CURT");
		int myCurtLength = DataTypeChangeHelper.byteArrayToInt(curt);// byte数组到int类型
		byte[] curtBigLength = DataTypeChangeHelper.little_intToByte(
				myCurtLength, 4);
		byte[] tott = DataTypeChangeHelper.StringToByte("TOTT");
		int myTottLength = DataTypeChangeHelper.byteArrayToInt(tott);// byte数组到int类型
		byte[] tottBigLength = DataTypeChangeHelper.little_intToByte(
				myTottLength, 4);
		System.arraycopy(curt, 0, jlidValue, 0, curtBigLength.length);
		System.arraycopy(tott, 0, jlidValue, 4, tottBigLength.length);
		byte[] jlidLength = DataTypeChangeHelper.int2byte(jlidValue.length);
		int myJlidLength = DataTypeChangeHelper.byteArrayToInt(jlidLength);// byte数组到int类型
		byte[] jlidBigLength = DataTypeChangeHelper.little_intToByte(
				myJlidLength, 4);
		System.arraycopy(jlidBigLength, 0, allRealData, 4, jlid.length);// 拷贝JLID数据的Length数据到数据表
		System.arraycopy(jlidValue, 0, allRealData, 8, jlidValue.length);// 拷贝数据表内容
		byte[] packageFlag = new byte[2];// 包头
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allData, 0, packageFLagBig.length);
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(allRealData, 2));// 计算除去包头之外所有数据的CRC
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allData, 2, crcBig.length);// 拷贝CRC
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				allRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allData, 4,
				packageLengthBig.length);
		System.arraycopy(allRealData, 0, allData, 6, allRealData.length);
		byte[] param = new byte[] { 0 };
		mBluetoothControl.tryToSendEQControlCmd((short) 0x0001, (short) 0x0001,
				(short) 0x0001, param, allData);
	}

	/**
	 * Creates the timer and task only when they are null, then runs timeRunnable after 500 ms and
	 * every 1000 ms after that. Call stopCurrentTimer before starting again, because
	 * java.util.Timer rejects a task that was already scheduled.
	 */
	public void startCurrentTimer() {
		if (currentTimer == null) {
			currentTimer = new Timer();
		}
		if (currentTimerTask == null) {
			currentTimerTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.post(timeRunnable);
				}
			};
		}
		if (currentTimer != null && currentTimerTask != null) {
			currentTimer.schedule(currentTimerTask, 500, 1000);
		}
	}

	/**
	 * Runs on the main thread once per second. It reads the play state, playing name, times and
	 * status from BluetoothControl, splits the name into singer and song, and refreshes the labels
	 * and buttons.
	 */
	private Runnable timeRunnable = new Runnable() {

		@Override
		public void run() {
			currentPlayState = mBluetoothControl.getCurrentPlayState();

			// Names of 25 or more characters are cut to their first 10 plus "...", so a
			// 30-character name becomes 13; the split below works on the whole name.
			String name = mBluetoothControl.getPlayingName();
			if (mBluetoothControl.getPlayingName().length() >= 25) {
				title = mBluetoothControl.getPlayingName().substring(0, 10)
						+ "...";
			} else {
				title = mBluetoothControl.getPlayingName();
			}
			// Only a dash after the first character splits the name, and the limit 2 keeps later
			// dashes in the song part. For example, "Artist-Song.mp3" gives the singer "Artist"
			// and "Song.mp3" minus 4 characters, which is "Song". A name without a dash gives an
			// unknown singer and the possibly shortened title.
			int dashIndex = name.indexOf("-");
			if (dashIndex > 0) {
				String[] strings = name.split("-", 2);
				currentMusicerName = strings[0];
				// A part after the dash shorter than 4 characters has no extension to drop and is
				// the song name as it is.
				if (strings[1].length() - 4 >= 0) {
					currentMusicName = strings[1].substring(0,
							strings[1].length() - 4);
				} else {
					currentMusicName = strings[1];
				}
			} else {
				currentMusicerName = null;
				currentMusicName = title;
			}
			if (currentMusicerName == null) {
				currentMusicerName = getString(R.string.unknown_singer);
			}
			if (currentMusicName == null) {
				currentMusicName = title;
			}
			// 如果切换为其他音乐，则执行以下操作
			music_details_music_name.setText(currentMusicName);
			music_details_musicer_name.setText(currentMusicerName);
			totalTime = mBluetoothControl.getTotalTime();
			startTime = mBluetoothControl.getStartTime();
			currentTime = mBluetoothControl.getCurrentTime();
			status = mBluetoothControl.getDevicePlayStatus();
			if (Constants.UPDATE_BTN) {
				updateUI(status);
			}
			// Odd ticks send the time request only when currentPlayState is 0. Even ticks repeat
			// the fast seek for a held button, so a hold sends one fast seek about every 2 s.
			count++;
			if (count==1) {
				if (currentPlayState == 0) {
					sendTimeRequest();
				}
			} else if (count ==2) {
				if (longClick == 2) {
					byte[] paramNextFast = { 2 };
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) 1, (short) 3, paramNextFast);
				} else if (longClick == 1) {
					byte[] paramPrevFast = { 3 };
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) 1, (short) 3, paramPrevFast);
				}
			}
			if(count>1){
				count = 0;
			}
		}
	};
	/**
	 * Each tap restarts the 300 ms delay, so a quick double tap sends a single toggle. Button
	 * redraws from polling stay off until the next onResume.
	 */
	private View.OnClickListener mPlayPauseBtnClick = new View.OnClickListener() {// 播放
																					// 暂停
																					// 单机事件
		@Override
		public void onClick(View arg0) {
			Constants.UPDATE_BTN = false;
			mHandler.removeMessages(PLAY_PAUSE);
			mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);
		}
	};

	/**
	 * Sends a fast-forward command from the Timer thread after 2 s and then every 2 s, together
	 * with one seek bar step. The step itself runs through mHandler on the main thread. Call
	 * stopNextTimer before restarting.
	 */
	public void startNextTimer() {
		if (nextTimer == null) {
			nextTimer = new Timer();
		}
		if (nextTimerTask == null) {
			nextTimerTask = new TimerTask() {

				@Override
				public void run() {
					byte[] paramNextFast = { 2 };
					postProgressStep();
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) 1, (short) 3, paramNextFast);
				}
			};
		}
		if (nextTimer != null && nextTimerTask != null) {
			nextTimer.schedule(nextTimerTask, 2000, 2000);
		}
	}

	/**
	 * Cancels and nulls both the timer and the task, so the next start builds fresh ones. Calling
	 * it when already stopped does nothing.
	 */
	public void stopPlayTimer() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
		if (playTimerTask != null) {
			playTimerTask.cancel();
			playTimerTask = null;
		}

	}

	public void stopCurrentTimer() {
		if (currentTimer != null) {
			currentTimer.cancel();
			currentTimer = null;
		}
		if (currentTimerTask != null) {
			currentTimerTask.cancel();
			currentTimerTask = null;
		}

	}

	public void stopNextTimer() {
		if (nextTimer != null) {
			nextTimer.cancel();
			nextTimer = null;
		}
		if (nextTimerTask != null) {
			nextTimerTask.cancel();
			nextTimerTask = null;
		}

	}

	public void startPreviousTimer() {
		if (previousTimer == null) {
			previousTimer = new Timer();
		}
		if (previousTimerTask == null) {
			previousTimerTask = new TimerTask() {

				@Override
				public void run() {
					byte[] paramPrevFast = { 3 };
					postProgressStep();
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) 1, (short) 3, paramPrevFast);
				}
			};
		}
		if (previousTimer != null && previousTimerTask != null) {
			previousTimer.schedule(previousTimerTask, 2000, 2000);
		}
	}

	public void stopPreviousTimer() {
		if (previousTimer != null) {
			previousTimer.cancel();
			previousTimer = null;
		}
		if (previousTimerTask != null) {
			previousTimerTask.cancel();
			previousTimerTask = null;
		}
	}

	/**
	 * Same frame as sendTimeRequest but 18 bytes long, with a 12-byte payload: the "JLID" tag, a
	 * length derived from 4, and the raw "APIC" tag. It is sent with param {1} and 0x0008 as the
	 * last command field.
	 */
	private void sendID3Request() {
		byte[] allData = new byte[18];
		byte[] allRealData = new byte[12];
		byte[] jlid = DataTypeChangeHelper.StringToByte("JLID");
		System.arraycopy(jlid, 0, allRealData, 0, jlid.length);
		byte[] jlidValue = new byte[4];
		byte[] apic = DataTypeChangeHelper.StringToByte("APIC");
		int myApiclLength = DataTypeChangeHelper.byteArrayToInt(apic);// byte数组到int类型
		byte[] apicBigLength = DataTypeChangeHelper.little_intToByte(
				myApiclLength, 4);
		System.arraycopy(apic, 0, jlidValue, 0, apicBigLength.length);
		byte[] jlidLength = DataTypeChangeHelper.int2byte(jlidValue.length);
		int myJlidLength = DataTypeChangeHelper.byteArrayToInt(jlidLength);// byte数组到int类型
		byte[] jlidBigLength = DataTypeChangeHelper.little_intToByte(
				myJlidLength, 4);
		System.arraycopy(jlidBigLength, 0, allRealData, 4, jlid.length);// 拷贝JLID数据的Length数据到数据表
		System.arraycopy(jlidValue, 0, allRealData, 8, jlidValue.length);// 拷贝数据表内容
		byte[] packageFlag = new byte[2];// 包头
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allData, 0, packageFLagBig.length);
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(allRealData, 2));// 计算除去包头之外所有数据的CRC
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allData, 2, crcBig.length);// 拷贝CRC
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				allRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allData, 4,
				packageLengthBig.length);
		System.arraycopy(allRealData, 0, allData, 6, allRealData.length);
		byte[] param = new byte[] { 1 };
		mBluetoothControl.tryToSendEQControlCmd((short) 0x0001, (short) 0x0001,
				(short) 0x0008, param, allData);// 发送获取封面请求
	}

	/**
	 * Posts mRunUpdate after 1 s and then every 1 s. It pairs with stopPlayTimer for the same
	 * reason as startCurrentTimer.
	 */
	public void startPlayTimer() {
		if (playTimer == null) {
			playTimer = new Timer();
		}
		if (playTimerTask == null) {
			playTimerTask = new TimerTask() {

				@Override
				public void run() {
					mHandler.post(mRunUpdate);
				}
			};
		}
		if (playTimer != null && playTimerTask != null) {
			playTimer.schedule(playTimerTask, 1000, 1000);
		}
	}

	/**
	 * Steps the bar only while the device reports status 0, the status that updateUI draws as
	 * playing.
	 */
	private Runnable mRunUpdate = new Runnable() {

		@Override
		public void run() {
			if (mBluetoothControl.getDevicePlayStatus() == 0) {
				postProgressStep();
			}
			mHandler.removeCallbacks(mRunUpdate);
		}
	};

	/**
	 * Status 0 shows the pause drawable and rotates the image, and 1 shows the play drawable and
	 * stops the rotation. Any other value leaves both unchanged.
	 */
	public void updateUI(byte status) {
		switch (status) {
		case 0:
			music_details_play_stop
					.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
			if (!isRunning) {
				musice_details_img.startRotation();
				isRunning = true;
			}
			break;
		case 1:
			music_details_play_stop
					.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
			if (isRunning) {
				musice_details_img.stopRotation();
				isRunning = false;
			}
			break;
		}
	}

	private void previousSingleClick() {
		seekBarPlayTime.setProgress(0);
		advanceProgress = true;
		mHandler.removeMessages(PLAY_PREVIOU);
		mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU, DELAY_TIME);
	}

	private void previousDoubleClick() {// 快退
		mHandler.removeMessages(PLAY_PREVIOU_FAST);
		mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU_FAST, DELAY_TIME);
	}

	/**
	 * Called by mRunnable when the bar reaches its end. It resets the progress and posts
	 * PLAY_NEXT, which skips only while nextFlag is false.
	 */
	private void nextSingleClick() {
		currentPlayTime = 0;
		seekBarPlayTime.setProgress(0);
		advanceProgress = true;
		mHandler.removeMessages(PLAY_NEXT);
		mHandler.sendEmptyMessageDelayed(PLAY_NEXT, DELAY_TIME);
	}

	private void nextDoubleClick() {// 快进
		mHandler.removeMessages(PLAY_NEXT_FAST);
		mHandler.sendEmptyMessageDelayed(PLAY_NEXT_FAST, DELAY_TIME);
	}

	private SeekBar.OnSeekBarChangeListener seekBarPlaytimeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

			// Each change, including those the code makes, is saved to ConfigManager and shown in
			// the start label.
			playProgress = progress;
			ConfigManager.getInstance(mContext).savePlayProgress(playProgress);// 存放进度
			startTimeTextView.setText(FormatHelper
					.formatDurationDeviceMusic(playProgress));
			if (nextSong) {
				nextSong = false;
				startTimeTextView.setText(FormatHelper
						.formatDurationDeviceMusic(currentTime));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Holds the automatic advance while a drag is in progress.
			advanceProgress = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			advanceProgress = true;
			mHandler.sendEmptyMessage(0);
			seekBarPlayTime.setProgress(0);
		}
	};

	/**
	 * Adds one step while advanceProgress is set and the device-reported currentTime is below the
	 * max. When the bar reaches the max, it resets and asks for the next track. For example, with
	 * a max of 240 and currentPlayTime at 239, the step makes it 240, which equals the max, so
	 * currentPlayTime becomes 0, nextSong is set and the label shows 0.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (advanceProgress && currentTime < seekBarPlayTime.getMax()) {
				currentPlayTime++;
				seekBarPlayTime.setProgress(currentPlayTime);
				if (seekBarPlayTime.getProgress() == seekBarPlayTime.getMax()) {// 播放到结尾时切到下一首
					currentPlayTime = 0;
					nextSong = true;
					startTimeTextView.setText(FormatHelper
							.formatDurationDeviceMusic(0));
					nextSingleClick();
				}
			}

		}

	};

	/**
	 * Replaces any pending step, so the play tick and the long-press timers that post within the
	 * same 500 ms give one step, not two.
	 */
	private void postProgressStep() {
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 500);
	}

	private DisThread dt;

	class DisThread extends Thread {
		@Override
		public void run() {
			while (advanceProgress && currentTime < seekBarPlayTime.getMax()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			mHandler.removeCallbacks(myRunnable);
		}
	};

	/**
	 * Sets longClick to 2 so timeRunnable repeats fast-forward, and sets nextFlag so a pending
	 * PLAY_NEXT sends nothing. Returning true stops onClick from firing for this press.
	 */
	View.OnLongClickListener nextOnLongCLickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			longClick = 2;
			nextFlag = true;
			advanceProgress = true;
			return true;
		}
	};

	View.OnTouchListener nextOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Lifting the finger ends the hold. Returning false lets the click and long-click
			// listeners still receive the events.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				longClick = 0;
				advanceProgress = true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

			}

			return false;
		}
	};

	/**
	 * Clears nextFlag so the skip goes out, resets the progress to 0, marks details for update and
	 * stores -1 as the remembered device. The skip is sent after 500 ms, and a new tap within that
	 * time restarts the wait.
	 */
	View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Constants.UPDATE_DETAIL = true;
			ConfigManager.getInstance(mContext).saveUpdateMenu(-1);
			nextFlag = false;
			currentPlayTime = 0;
			seekBarPlayTime.setProgress(0);
			advanceProgress = true;
			mHandler.removeMessages(PLAY_NEXT);
			mHandler.sendEmptyMessageDelayed(PLAY_NEXT, 500);
		}
	};

	/**
	 * Sets longClick to 1 so timeRunnable repeats the rewind command, and sets previousFlag so a
	 * pending PLAY_PREVIOU sends nothing.
	 */
	View.OnLongClickListener previousOnLongCLickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			previousFlag = true;
			advanceProgress = true;
			longClick = 1;
			return true;
		}
	};

	View.OnTouchListener previousOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Lifting the finger ends the rewind hold. Returning false keeps click handling
			// working.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				longClick = 0;
				advanceProgress = true;
			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {

			}

			return false;
		}
	};
	/**
	 * Mirrors the next-button click: it clears previousFlag, resets the progress and sends
	 * PLAY_PREVIOU after 500 ms.
	 */
	View.OnClickListener previousClickListener = new View.OnClickListener() {// 上一首
		@Override
		public void onClick(View v) {
			Constants.UPDATE_DETAIL = true;
			ConfigManager.getInstance(mContext).saveUpdateMenu(-1);
			previousFlag = false;
			currentPlayTime = 0;
			seekBarPlayTime.setProgress(0);
			advanceProgress = true;
			mHandler.removeMessages(PLAY_PREVIOU);
			mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU, 500);
		}
	};

}
