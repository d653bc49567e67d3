/*
 * Drives phone-side music playback on a screen that also tracks a connected Bluetooth speaker.
 * onResume wires the views, binds NatureService for playback, loads the music list, registers
 * ProgressReceiver and starts two timers; onPause unregisters the receiver and cancels the timers,
 * and onDestroy unbinds. Progress, duration and track broadcasts update the labels, seek bar and
 * album art, while media-button actions call the binder. One timer polls the device mode every 2 s
 * and closes the screen outside phone-music mode. The other polls play status every second to keep
 * the button and disc rotation in step. Next and previous taps also send a debounced control
 * command to the device.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.lib.CircleImageView;
import com.jieli.bluetoothbox.lib.CustomSeekbar;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothbox.utils.FastBlur;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothbox.utils.KeyService;
import com.jieli.bluetoothbox.utils.MusicIntentReceiver;
import com.jieli.bluetoothbox.utils.MusicLoader;
import com.jieli.bluetoothbox.utils.NatureService;
import com.jieli.bluetoothcontrol.BluetoothControl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneMusicDetailsActivity extends BaseActivity {
	private static final String TAG = "PhoneDetailsActivity";
	/**
	 * These strings are the values put into the mode extra of the change-mode broadcast sent by
	 * modeCheckRunnable.
	 */
	private static final String PHONE_MUSIC = "phone_music";
	private static final String DEVICE_MUSIC = "device_music";
	private static final String LIGHT = "light";
	private static final String FM = "fm";
	private static final String LINEIN = "linein";
	private static final String UDISK = "usb";
	private static final String BLUE = "blue";
	/**
	 * Names MusicIntentReceiver as the media button receiver that registerAudioService registers
	 * with AudioManager.
	 */
	private ComponentName mRemoteControlClientReceiverComponent;
	private Button startStopBtn;
	private CustomSeekbar seekBarPlaytime;
	private Button mPreviousBtn;
	private Button mNextImageBtn;
	private TextView musicDetailsMusicName;
	private TextView musicDetailsMusicerName;
	private ImageView musicDetailsLeftIcon;
	private TextView playtimeStartTime;
	private TextView playtimeEndTime;
	/**
	 * Stays null until onServiceConnected runs; most callers check for null before using it.
	 */
	private NatureService.NatureBinder natureBinder;
	/**
	 * Holds the raw duration extra; the seek bar gets this value divided by 1000.
	 */
	private int currentMax;
	/**
	 * Last non-zero progress reported by the service; play and play_pause broadcasts resume from
	 * it.
	 */
	private int currentPosition;
	/**
	 * Index into musicList, changed only when an UPDATE_CURRENT_MUSIC index passes the bounds
	 * check.
	 */
	private int currentMusic;
	private List<MusicLoader.MusicInfo> musicList;
	private CircleImageView circleImageView;
	private RelativeLayout mRelativeLayout;
	private ProgressReceiver progressReceiver;
	private String artist;
	private String title;
	/**
	 * Raw play status from the device; updatePlayPauseButton acts only on the values 2 and 3.
	 */
	private byte status; // 播放状态
	/**
	 * What codes handled by mHandler; previous and next are posted with a delay of DELAY_TIME.
	 */
	private final int PLAY_PAUSE = 1;// 播放与暂停
	private final int PLAY_PREVIOU = 2;// 上一首
	private final int PLAY_NEXT = 3;// 下一首

	/**
	 * Tracks whether the disc image is rotating, so startRotation and stopRotation are called only
	 * on a change of state.
	 */
	private boolean isRunning = false;
	private AudioManager audioManager;
	private Context mContext;
	private MyApplication mApplication;
	private BluetoothControl mBluetoothControl;
	private int index;
	/**
	 * Static, so the dialog reference is shared by every instance of this activity.
	 */
	public static ConfirmDialog mDisconnectNoticeDialog = null;
	private MediaMetadataRetriever mMediaMetadataRetriever;
	/**
	 * Debounce delay in milliseconds before a previous or next command goes to the device.
	 */
	private static final long DELAY_TIME = 300L;
	private int switchMode;
	private int suspensionState;
	/**
	 * Set on the first disconnect broadcast and never cleared here, so an instance shows at most
	 * one disconnect dialog.
	 */
	private boolean user_exit = false;
	private String mode = new String(); // 保存当前模式
	/**
	 * Both timers are created in onResume and cancelled in onPause, so a new pair exists for each
	 * resume.
	 */
	private Timer mModeTimer, mUpdateTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_details_layout);
		mApplication = ((MyApplication) this.getApplication());
		// The application context is used to bind the service and register receivers, and the same
		// context releases them later.
		mContext = mApplication.getApplicationContext();
		mBluetoothControl = mApplication.getBluetoothControl();
		// View lookup happens in initComponents on every onResume, not here.
		mMediaMetadataRetriever = new MediaMetadataRetriever();
	}

	/**
	 * The first check runs after 500 ms and then every 2000 ms. TimerTask runs on the timer's own
	 * thread, so it posts to mHandler and modeCheckRunnable runs on the main thread, where finish
	 * and sendBroadcast are called.
	 */
	private void Mytimer() {
		mModeTimer = new Timer();
		mModeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(modeCheckRunnable);
			}
		}, 500, 2000);// 设定指定的时间time,此处为2000毫秒
	}

	/**
	 * 获取设备当前模式并广播，非手机音乐模式时关闭本页面
	 */
	private Runnable modeCheckRunnable = new Runnable() {

		@Override
		public void run() {
			// 获取当前模式
			switchMode = mBluetoothControl.getDevicePlayMode();
			// This default means any switchMode outside 0 to 5 counts as phone music. For example,
			// a value of 7 broadcasts phone_music and leaves the screen open.
			mode = PHONE_MUSIC;

			Log.i(TAG, "----switchMode:" + switchMode);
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
			// 广播通知其他activity更改标签
			Intent mIntent = new Intent();
			// The broadcast goes out on every tick, even when the mode is the same as before.
			mIntent.setAction("com.jieli.change_my_mode");
			mIntent.putExtra("mode", mode);
			sendBroadcast(mIntent);
			// For example, switchMode 3 sends fm in the broadcast and then closes this screen.
			if (!mode.equals(PHONE_MUSIC)) {
				finish();
			}
		}
	};

	private void showDisconnectNoticeDialog(int msg) {
		// Each call replaces the shared static field with a new dialog built around the given
		// string resource.
		mDisconnectNoticeDialog = new ConfirmDialog(this, msg);
		if (mDisconnectNoticeDialog != null && mDisconnectNoticeDialog.isShowing()) {
			mDisconnectNoticeDialog.dismiss();
		}

		// The dialog is set up as a notice with an info icon and a single OK button; the OK and
		// cancel pair is hidden.
		mDisconnectNoticeDialog.setNotifyVisibility(View.VISIBLE);
		mDisconnectNoticeDialog.setNotify(getString(R.string.dialog_notify));
		mDisconnectNoticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
		mDisconnectNoticeDialog.setDialogOkAndCancelVisibility(View.GONE);
		mDisconnectNoticeDialog.setDialogOkVisibility(View.VISIBLE);

		// Not cancelable, so the back key cannot dismiss it; only the OK button closes it.
		mDisconnectNoticeDialog.setCancelable(false);
		if (!mDisconnectNoticeDialog.isShowing()) {
			mDisconnectNoticeDialog.show();
		}
		mDisconnectNoticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
			@Override
			public void onDialogClick(Dialog dialog, int which) {
				// Only the positive button acts. It closes the screen with RESULT_OK, then tries a
				// socket connection to the device reported as connected for audio, if there is
				// one.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					mDisconnectNoticeDialog.dismiss();
					setResult(RESULT_OK);
					finish();
					BluetoothDevice autoDevice = mBluetoothControl.getAudioConnectedDevice();
					if (autoDevice != null) {
						mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
					}
				}
			}
		});
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder handed back by NatureService is a NatureBinder.
			natureBinder = (NatureService.NatureBinder) service;
			if (natureBinder != null) {
				// Sets the button from the service's real playing state once the connection is up.
				if (natureBinder.isPlaying()) {
					startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
				} else {
					startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
				}
				natureBinder.notifyActivity();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private void connectToNatureService() {
		Intent intent = new Intent(mContext, NatureService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running.
		mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	private void registerMyReceiver() {
		// A new receiver is built on each registration. onPause unregisters it and sets the field
		// to null, so the unregister in onDestroy runs only if onPause did not.
		progressReceiver = new ProgressReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.nature.UPDATE_PROGRESS");
		intentFilter.addAction("com.example.nature.UPDATE_DURATION");
		intentFilter.addAction("com.example.nature.UPDATE_CURRENT_MUSIC");
		// The disconnect action comes from the Bluetooth control layer; the others come from the
		// playback service or from media-button handling.
		intentFilter.addAction("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED"); // 接收当前蓝牙连接状态广播
		intentFilter.addAction("com.jieli.keycode");
		intentFilter.addAction("next");
		intentFilter.addAction("previous");
		intentFilter.addAction("pause");
		intentFilter.addAction("play");
		intentFilter.addAction("play_pause");
		mContext.registerReceiver(progressReceiver, intentFilter);
	}

	class ProgressReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(action)) {
				// Only the first disconnect broadcast opens a dialog, because the flag is never
				// reset.
				if (!user_exit) {
					user_exit = true;
					showDisconnectNoticeDialog(R.string.No_bluetooth_please_connect_with_the_device);
				}

			} else if ("com.example.nature.UPDATE_PROGRESS".equals(action)) {
				int progress = intent.getIntExtra("com.example.nature.UPDATE_PROGRESS", 0);
				// Zero or missing progress is ignored, so the saved position is not overwritten.
				// The seek bar gets the value divided by 1000; for example, 83500 becomes 83.
				if (progress > 0) {
					ConfigManager.getInstance(mContext).savePhoneMusicProgress(progress);
					currentPosition = progress;
					playtimeStartTime.setText(FormatHelper.formatDuration(progress));
					seekBarPlaytime.setProgress(progress / 1000);
				}
			} else if ("com.example.nature.UPDATE_CURRENT_MUSIC".equals(action)) {
				int musicIndex = intent.getIntExtra("com.example.nature.UPDATE_CURRENT_MUSIC", 0);
				// A null list or an out-of-range index is ignored, leaving the current labels and
				// art as they are.
				if (musicList != null && musicIndex >= 0 && musicIndex < musicList.size()) {
					currentMusic = musicIndex;
					// Names of 15 characters or more are cut to their first 10 plus "...". A
					// 20-character title shows 13 characters, while a 14-character title shows in
					// full.
					if (musicList.get(currentMusic).getArtist().length() >= 15) {
						artist = musicList.get(currentMusic).getArtist().substring(0, 10) + "...";
					} else {
						artist = musicList.get(currentMusic).getArtist();
					}
					if (musicList.get(currentMusic).getTitle().length() >= 15) {
						title = musicList.get(currentMusic).getTitle().substring(0, 10) + "...";
					} else {
						title = musicList.get(currentMusic).getTitle();
					}

					musicDetailsMusicName.setText(title);
					musicDetailsMusicerName.setText(artist);
					showAlbumArt(musicList.get(currentMusic).getUrl());
				}
			} else if ("com.example.nature.UPDATE_DURATION".equals(action)) {
				currentMax = intent.getIntExtra("com.example.nature.UPDATE_DURATION", 0);
				// The duration is saved so that initComponents can restore the seek bar maximum on
				// the next resume, before the service reports again.
				ConfigManager.getInstance(mContext).savePhoneMusicProgressMax(currentMax);
				playtimeEndTime.setText(FormatHelper.formatDuration(currentMax));
				seekBarPlaytime.setMax(currentMax / 1000);
			} else if ("next".equals(action)) {
				if (natureBinder != null) {
					// After changing track, the button is refreshed from the binder's state at
					// once rather than waiting for the next timer tick.
					natureBinder.toNext();
					if (natureBinder.isPlaying()) {
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
					} else {
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
					}
				}

			} else if ("previous".equals(action)) {
				if (natureBinder != null) {
					natureBinder.toPrevious();
					if (natureBinder.isPlaying()) {
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
					} else {
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
					}
				}
			} else if ("play".equals(action)) {
				if (natureBinder != null) {
					// Play only starts when the player is stopped, resuming at currentMusic and
					// the last reported position.
					if (!natureBinder.isPlaying()) {
						natureBinder.startPlay(currentMusic, currentPosition);
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);

					}
				}
			} else if ("pause".equals(action)) {
				if (natureBinder != null) {
					// Pause only acts when the player is running.
					if (natureBinder.isPlaying()) {
						natureBinder.stopPlay();
						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);

					}
				}
			} else if ("play_pause".equals(action)) {
				// Toggles the player: stop if playing, otherwise start from currentMusic and
				// currentPosition.
				if (natureBinder != null) {
					Log.d(TAG, "----natureBinder.isPlaying():" + natureBinder.isPlaying());
					if (natureBinder.isPlaying()) {
						natureBinder.stopPlay();

						startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
					} else {
						if (!natureBinder.isPlaying()) {
							natureBinder.startPlay(currentMusic, currentPosition);
							startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
						}
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver and the timers that onResume starts end here.
		mContext.unregisterReceiver(progressReceiver);
		progressReceiver = null;
		mModeTimer.cancel();
		mUpdateTimer.cancel();
	}

	private void registerAudioService() {
		// Media button events from the system are routed to MusicIntentReceiver.
		audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		mRemoteControlClientReceiverComponent = new ComponentName(mContext.getPackageName(),
				MusicIntentReceiver.class.getName());
		audioManager.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The service is unbound only when a binder was received.
		if (natureBinder != null) {
			mContext.unbindService(serviceConnection);
		}
		if (progressReceiver != null) {
			mContext.unregisterReceiver(progressReceiver);
		}
		// Any exception from release is logged, so it cannot interrupt the activity's destruction.
		try {
			mMediaMetadataRetriever.release();
		} catch (Exception e) {
			Log.e(TAG, "release", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Views are set up first because the service callback and updatePlayPauseButton both use
		// startStopBtn. The receiver is registered after musicList is loaded, so track broadcasts
		// can index it. The timers start last.
		initComponents();
		connectToNatureService();
		// Shows the device's status right away, before the service connects and before the first
		// timer tick.
		status = mBluetoothControl.getDevicePlayStatus();
		updatePlayPauseButton(status);
		MusicLoader musicLoader = MusicLoader.instance(mContext.getContentResolver());
		musicList = musicLoader.getMusicList();
		registerMyReceiver();
		registerAudioService();
		timer();
		Mytimer();

	}

	private Runnable mRunUpdate = new Runnable() {
		@Override
		public void run() {
			status = mBluetoothControl.getDevicePlayStatus();
			updatePlayPauseButton(status);
			// The local player's state is applied after the device status, so the button and
			// rotation end up following the phone player once the service is connected.
			if (natureBinder != null && natureBinder.isPlaying()) {
				startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
				if (!isRunning) {
					circleImageView.startRotation();
					isRunning = true;
				}
			} else if (natureBinder != null) {
				startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
				if (isRunning) {
					circleImageView.stopRotation();
					isRunning = false;
				}
			}
			// Removes any queued copies of this runnable so that posts do not pile up.
			mHandler.removeCallbacks(mRunUpdate);
		}
	};

	/**
	 * The first status check runs after 1 s and then every 1 s. Each tick posts mRunUpdate to the
	 * main thread.
	 */
	public void timer() {
		mUpdateTimer = new Timer();
		mUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.post(mRunUpdate);
			}
		}, 1000, 1000);// 设定指定的时间time,此处为1秒
	}

	/**
	 * Reads the picture embedded in the audio file and uses it as both the disc image and the page
	 * background, then blurs the background before the next draw. A missing file or picture, or
	 * one that will not decode, falls back to setDefaultImage.
	 */
	private void showAlbumArt(String songPath) {
		if (mMediaMetadataRetriever == null)
			mMediaMetadataRetriever = new MediaMetadataRetriever();
		try {
			mMediaMetadataRetriever.setDataSource(songPath);
		} catch (IllegalArgumentException e) {
			// A missing or unreadable file has no picture either.
			setDefaultImage();
			return;
		}
		byte[] albumArt = mMediaMetadataRetriever.getEmbeddedPicture();
		if (albumArt == null) {
			Log.e("Nike", "albumArt is null");
			setDefaultImage();
		} else {
			Bitmap bitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);
			if (bitmap == null) {
				Log.e("Nike", "bitmap is null");
				setDefaultImage();
			} else {
				circleImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
				// View.setBackground was added in API 16, so API 15 and below use
				// setBackgroundDrawable instead.
				if (Build.VERSION.SDK_INT <= 15) {
					mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
				} else {
					mRelativeLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
				// The blur waits for the pre-draw pass so the layout is measured and its drawing
				// cache holds the new background. The listener removes itself, so the blur runs
				// once per track change.
				mRelativeLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						mRelativeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
						mRelativeLayout.buildDrawingCache();
						Bitmap bmp = mRelativeLayout.getDrawingCache();
						blur(bmp, mRelativeLayout);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Scales the view's bitmap down by 20, blurs it with radius 5 and sets the result as the
	 * view's background. For example, a 1080 by 1920 view gives a 54 by 96 overlay. The canvas is
	 * shifted by the view's left and top edges, scaled down to match, so the view's area lands at
	 * the overlay's origin.
	 */
	private void blur(Bitmap bkg, View view) {
		float scaleFactor = 20;
		int radius = 5;// 增加radius的值可以提高模糊的程度，但是也会随之降低模糊的速度
		Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor), (int) (view
				.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		canvas.drawBitmap(bkg, 0, 0, null);
		overlay = FastBlur.doBlurJniBitMap(overlay, radius, true);
		if (Build.VERSION.SDK_INT <= 15) {
			view.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
		} else {
			view.setBackground(new BitmapDrawable(getResources(), overlay));
		}

	}

	/**
	 * Restores the stock background and disc logo for tracks with no usable art.
	 */
	private void setDefaultImage() {
		if (Build.VERSION.SDK_INT <= 15) {
			mRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_details_bg));
		} else {
			mRelativeLayout.setBackground(getResources().getDrawable(R.drawable.music_details_bg));
		}
		circleImageView.setImageResource(R.drawable.default_details_bg_logo);
	}

	/**
	 * Runs on every resume. It looks up the views, attaches listeners and restores the saved
	 * progress and maximum, with the seek bar set to those values divided by 1000.
	 */
	public void initComponents() {
		circleImageView = (CircleImageView) findViewById(R.id.musice_details_img);
		startStopBtn = (Button) findViewById(R.id.music_details_play_stop);
		startStopBtn.setOnClickListener(mPlayPauseClick);
		mPreviousBtn = (Button) findViewById(R.id.music_details_previous);
		mPreviousBtn.setOnClickListener(musicPrevClickListener);
		mNextImageBtn = (Button) findViewById(R.id.music_details_next);
		mNextImageBtn.setOnClickListener(musicNextClickListener);
		musicDetailsMusicName = (TextView) findViewById(R.id.music_details_music_name);
		musicDetailsMusicerName = (TextView) findViewById(R.id.music_details_musicer_name);
		musicDetailsLeftIcon = (ImageView) findViewById(R.id.music_details_left_icon);
		musicDetailsLeftIcon.setOnClickListener(musicDetailsLeftListener);
		playtimeStartTime = (TextView) findViewById(R.id.music_start_time);
		playtimeStartTime.setText(FormatHelper
				.formatDuration(ConfigManager.getInstance(mContext).getPhoneMusicProgress()));
		playtimeEndTime = (TextView) findViewById(R.id.music_end_time);
		seekBarPlaytime = (CustomSeekbar) findViewById(R.id.music_playing_seekbar);
		seekBarPlaytime.setOnSeekBarChangeListener(seekBarPlaytimeListener);
		seekBarPlaytime.setMax(ConfigManager.getInstance(mContext).getPhoneMusicProgressMax() / 1000);
		seekBarPlaytime.setProgress(ConfigManager.getInstance(mContext).getPhoneMusicProgress() / 1000);
		mRelativeLayout = (RelativeLayout) findViewById(R.id.music_details_layout);
	}

	/**
	 * Toggles the local player. Starting resumes from the progress saved in ConfigManager, not
	 * from currentPosition. natureBinder must already be connected, because it is used without a
	 * null check.
	 */
	private void play(int position, int resId) {
		if (natureBinder.isPlaying()) {
			natureBinder.stopPlay();
			startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
			if (isRunning) {
				circleImageView.stopRotation();
				isRunning = false;
			}
		} else {
			natureBinder.startPlay(position, ConfigManager.getInstance(mContext).getPhoneMusicProgress());
			if (!isRunning) {
				circleImageView.startRotation();
				isRunning = true;
			}
			startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "0216:" + KeyService.parseKeyCode(keyCode));
		Intent intent = new Intent("com.jieli.keycode");
		intent.putExtra("keycode", keyCode);
		// Back closes the screen, and every key, including back, is still passed to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

	private View.OnClickListener mPlayPauseClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With an empty or unloaded music list, a tap does nothing.
			if (musicList != null && musicList.size() > 0) {
				play(currentMusic, R.id.music_details_play_stop);
			}
		}
	};

	/**
	 * Status 2 shows the pause icon and starts rotation, and status 3 shows the play icon and
	 * stops it. Any other value leaves the button and rotation unchanged.
	 */
	public void updatePlayPauseButton(byte status) {
		switch (status) {
		case 2:
			startStopBtn.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
			startStopBtn.setEnabled(true);
			if (!isRunning) {
				circleImageView.startRotation();
				isRunning = true;
			}
			break;

		case 3:
			startStopBtn.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
			startStopBtn.setEnabled(true);
			if (isRunning) {
				circleImageView.stopRotation();
				isRunning = false;
			}
			break;

		default:
			break;
		}
	}

	private View.OnClickListener musicPrevClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The local player moves at once, but the device command is debounced. Each tap
			// cancels the pending message, so three taps within 300 ms send one command, 300 ms
			// after the last tap.
			if (natureBinder != null) {
				natureBinder.toPrevious();
			}
			mHandler.removeMessages(PLAY_PREVIOU);
			mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU, DELAY_TIME);
		}
	};

	private View.OnClickListener musicNextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same debounce as previous: the local track changes on each tap, while the device
			// gets one next command after taps stop for DELAY_TIME.
			if (natureBinder != null) {
				natureBinder.toNext();
			}
			mHandler.removeMessages(PLAY_NEXT);
			mHandler.sendEmptyMessageDelayed(PLAY_NEXT, DELAY_TIME);
		}
	};

	private View.OnClickListener musicDetailsLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private SeekBar.OnSeekBarChangeListener seekBarPlaytimeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags reach the service. The receiver's own setProgress calls report
			// fromUser as false, which prevents a feedback loop. The value passed is in the seek
			// bar's units, the reported progress divided by 1000.
			if (fromUser) {
				natureBinder.changeProgress(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Created as a field of the activity, so it runs on the main thread. It carries the timer
	 * posts and the delayed device commands.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_PAUSE:
				// When playing, this stops the local player and sends the command with a one-byte
				// parameter of 2. Otherwise it sends a parameter of 3 without starting the local
				// player.
				if (natureBinder.isPlaying()) {
					natureBinder.stopPlay();
					byte[] param = { 2 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 0, (short) 2, param);
				} else {
					byte[] param = { 3 };
					mBluetoothControl.tryToSendControlCmd((short) 1, (short) 0, (short) 2, param);
				}
				break;
			case PLAY_PREVIOU:
				// Previous is sent as control command 0 and next as command 1.
				mBluetoothControl.tryToSendControlCmd((short) 0);
				break;
			case PLAY_NEXT:
				mBluetoothControl.tryToSendControlCmd((short) 1);
				break;
			case 12321:
				// 广播通知媒体未就绪
				Intent intent = new Intent("com.jieli.phone.music.device.media.no.ready");
				mContext.sendBroadcast(intent);
				break;
			}
			super.handleMessage(msg);
		}
	};

}
