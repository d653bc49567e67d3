/*
 * Shows a full-screen popup that controls music playing on a connected Bluetooth device: volume
 * with mute, play/pause, previous/next, play-mode cycling, an equalizer screen and switching the
 * source device. Taps on play/pause, previous and next become delayed messages on the main-thread
 * mHandler, which sends the matching command through BluetoothControl after a 300 ms debounce.
 * Shown state is read back from BluetoothControl in the constructor and in
 * setDeviceMusicPopWindow, and every 200 ms while the timer started by timer() runs, until dismiss
 * cancels it. The playtime bar moves one step each time mRunnable is posted, and it requests the
 * next track when the current time comes within 6 of the bar's max.
 */
package com.jieli.bluetoothbox.popwindow;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.EqualizerActivity;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.FormatHelper;
import com.jieli.bluetoothcontrol.BluetoothControl;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceMusicPopWindow extends PopupWindow {
	private final String TAG = this.getClass().getSimpleName();
	private View view;
	private ImageButton mPlayerVolumeBtn;
	private SeekBar mMusicVolumBar;
	private Button mPlayPauseBtn;
	private Button mPreviosuBtn;
	private Button mNextBtn;
	private Context mContext;
	private TextView mEqualizer;
	private TextView playtimeStartTime;
	private TextView playtimeEndTime;
	private SeekBar seekBarPlaytime;
	private TextView mPlayMode;
	private TextView usbTextView;

	/**
	 * Last status read from the device; updateUI treats 0 and 1 as the two known states and
	 * ignores anything else.
	 */
	private byte playStatus;
	private byte mCurrentPlayMode;
	/**
	 * Message codes for mHandler; each button path removes any pending copy before re-posting, so
	 * only the last tap within the delay is sent.
	 */
	private final int PLAY_PAUSE = 5;
	private final int PLAY_PREVIOU = 6;
	private final int PLAY_NEXT = 7;
	private final int PLAY_PREVIOU_FAST = 8;
	private final int PLAY_NEXT_FAST = 9;
	/**
	 * Debounce window in ms between a tap and the command that mHandler sends for it.
	 */
	private final long DELAY_TIME = 300;
	
	
	private BluetoothControl bluetoothControl;
	private DisThread dt;
	private Toast mToastShort;
	
	private int playProgress;
	private int currentProgress;
	private int currentTime;
	/**
	 * Volume to restore when unmuting from the mute button, saved when muting.
	 */
	private byte lastProgressVol;
	/**
	 * True while this window has muted the device; the mute button and the volume bar both flip
	 * it.
	 */
	private boolean voiceFlag;
	/**
	 * Set by mRunnable near the end of a track so the next progress change shows currentTime
	 * instead of the bar position.
	 */
	private boolean nextSong;
	/**
	 * Index 0..4 of the play mode; it is sent to the device as the bit 1 << playMode.
	 */
	private int playMode;
	private int playDevice;
	private Drawable topDrawable;
	/**
	 * Stays -1 until setDeviceMusicPopWindow reads it from the device; changeDevice acts only on 0
	 * or 1.
	 */
	private short changeDeviceError = -1;
	
	private static final int DOUBLE_CLICK_TIME = 350;  
	/**
	 * True while no first click is pending on the next button; the previous button has its own
	 * flag, waitDoublePrevious.
	 */
	private boolean waitDouble = true;
	private boolean waitDoublePrevious = true;
	
 
	private int totalTime;
	private int startTime;
	
	public DeviceMusicPopWindow(Context context,
			BluetoothControl bluetoothcontrol, Handler mHandler) {
		this.mContext = context;
		this.bluetoothControl = bluetoothcontrol;

		view = LayoutInflater.from(context).inflate(
				R.layout.device_music_popwindow, null);
		setOutsideTouchable(true);
		// Moves the content 1240 px down on one specific device model only; every other model
		// keeps the layout's own params.
		if (Build.MODEL.equals("Le X620")) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 1240, 0, 0);
			view.findViewById(R.id.pop_layout).setLayoutParams(lp);
		}
		// Consumes every touch on the root view and dismisses only on a release above the top edge
		// of pop_layout, which is the dimmed area over the controls.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});

		setContentView(view);
		setHeight(LayoutParams.MATCH_PARENT);
		setWidth(LayoutParams.MATCH_PARENT);

		// 音量条
		mMusicVolumBar = (SeekBar) view.findViewById(R.id.seekBar_volume);
		// The listener acts only when the user releases the thumb, so programmatic setProgress
		// calls below send no volume command.
		mMusicVolumBar.setOnSeekBarChangeListener(musicVolumBarChangeLister);
		mMusicVolumBar.setMax(bluetoothcontrol.getDevicePlayMaxVolume());
		mMusicVolumBar.setProgress(bluetoothControl.getDevicePlayVolume());
		// 静音
		mPlayerVolumeBtn = (ImageButton) view.findViewById(R.id.volume_low);
		mPlayerVolumeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e(TAG, "onClick");
				byte[] cVolume = new byte[] { (byte) mMusicVolumBar
						.getProgress() };
				// Unmute: if the bar was left at 0, it restores lastProgressVol so the device does
				// not get a volume of 0 again.
				if (voiceFlag) {
					mPlayerVolumeBtn.setBackgroundResource(R.drawable.voice_drawable);
					mPlayerVolumeBtn.setEnabled(true);
					if (cVolume[0] == 0) {
						cVolume[0] = lastProgressVol;
					}
					mMusicVolumBar.setProgress(cVolume[0]);
					bluetoothControl.tryToSendControlCmd(
							(short) 131, cVolume);
					voiceFlag = false;
				} else {
					byte[] minVolume = new byte[] { (byte) 0 };
					mPlayerVolumeBtn.setBackgroundResource(R.drawable.ban_voice_drawable);
					mPlayerVolumeBtn.setEnabled(true);
					mMusicVolumBar.setProgress(minVolume[0]);
					// Remember the level before muting so the next click can restore it.
					lastProgressVol = cVolume[0];
					bluetoothControl.tryToSendControlCmd(
							(short) 131, minVolume);
					voiceFlag = true;
				}
			}
		});

		if (bluetoothControl != null) {
			// The volume arrives as a byte; masking with 0xFF reads it unsigned, so -56 becomes
			// 200 rather than a negative progress.
			currentProgress = bluetoothControl.getDevicePlayVolume() & 0xFF;
			Log.d(TAG, "show currentProgress=" + currentProgress);
			mMusicVolumBar.setProgress(currentProgress);
		} else {
			Log.e(TAG, "lib is null");
		}

		// 播放(暂停)
		mPlayPauseBtn = (Button) view.findViewById(R.id.play_stop);
		mPlayPauseBtn.setOnClickListener(mPlayPauseBtnClick);
		// 上一首
		mPreviosuBtn = (Button) view.findViewById(R.id.previous);
		mPreviosuBtn.setOnClickListener(previousOnDoubleClickListener);
		// 下一首
		mNextBtn = (Button) view.findViewById(R.id.next);
		mNextBtn.setOnClickListener(nextOnDoubleClickListener);
		// 播放模式
		mPlayMode = (TextView) view.findViewById(R.id.play_mode);
		mPlayMode.setOnClickListener(musicPlayModeClickListener);
		// 拖动条
		playtimeStartTime = (TextView) view
				.findViewById(R.id.playtime_start_time);
		playtimeEndTime = (TextView) view.findViewById(R.id.playtime_end_time);
		seekBarPlaytime = (SeekBar) view.findViewById(R.id.seekBar_playtime);
		// Restores the position saved by onProgressChanged; the bar is then disabled, so only code
		// moves it.
		seekBarPlaytime.setProgress(ConfigManager.getInstance(context)
				.getPlayProgress());
		seekBarPlaytime.setEnabled(false);
		// mHandler and mRunnable are field initializers, which run before this constructor body,
		// so posting here is possible.
		postProgressStep();
		seekBarPlaytime.setOnSeekBarChangeListener(seekBarPlaytimeListener);
		// 音效
		mEqualizer = (TextView) view.findViewById(R.id.equalizer);
		mEqualizer.setOnClickListener(musicEqualizer);
		// 选择设备
		usbTextView = (TextView) view.findViewById(R.id.usb);
		usbTextView.setOnClickListener(usbClickListener);
		// 更新UI状态
		updateUI();
		// 播放模式
		mCurrentPlayMode = bluetoothControl.getCurrentPlayMode();
		Log.e(TAG, "current play mode:"+bluetoothControl.getCurrentPlayMode());
		getPlayMode(mCurrentPlayMode);
		// 当前播放设备
		Log.e(TAG, "current play device:"+bluetoothControl.getCurrentPlayDevice());
		playDevice = bluetoothControl.getCurrentPlayDevice();
		getPlayDevice();
	}

	/**
	 * Rebinds the window to a context and control and re-reads status, mode, device, the
	 * device-change result and the track times. Setting the bar's max before posting mRunnable
	 * makes the step compare currentTime against the new track length.
	 */
	public void setDeviceMusicPopWindow(Context context,
			BluetoothControl bluetoothcontrol, Handler mHandler) {
		this.mContext = context;
		this.bluetoothControl = bluetoothcontrol;
		// 更新UI状态
		updateUI();
		Log.d(TAG, "---changeError:" + bluetoothcontrol.getChangeDeviceError());
		// 播放模式
		mCurrentPlayMode = bluetoothControl.getCurrentPlayMode();
		Log.e(TAG, "current play mode:"+bluetoothControl.getCurrentPlayMode());
		getPlayMode(mCurrentPlayMode);
		// 当前播放设备
		Log.e(TAG, "current play device:"+bluetoothControl.getCurrentPlayDevice());
		playDevice = bluetoothControl.getCurrentPlayDevice();
		getPlayDevice();
		
		changeDeviceError = bluetoothControl.getChangeDeviceError();
		Log.e(TAG, "setDeviceMusicPopWindow:"+changeDeviceError);
		
		totalTime = bluetoothcontrol.getTotalTime();
		startTime = bluetoothcontrol.getStartTime();
		currentTime = bluetoothcontrol.getCurrentTime();		
		seekBarPlaytime.setMax(totalTime);
		postProgressStep();

	}

	/**
	 * Sends the device-switch command and checks its outcome 2.3 s later. By then
	 * changeDeviceError holds whatever setDeviceMusicPopWindow last stored, so a refresh in that
	 * gap decides between the toast and the broadcast.
	 */
	private OnClickListener usbClickListener = new OnClickListener() {
		public void onClick(View view) {
			byte[] param = { (byte) 1 };
			Log.e(TAG, "next device");
			bluetoothControl.tryToSendControlCmd(
					(short) 1, (short) 1, (short) 6, param);	
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Log.e(TAG, "usbClickListener==>changeDeviceError:"+changeDeviceError);
					changeDevice();
				}
			}, 2300);
			
		}
	};
	
	/**
	 * 1 shows a "no more device" toast, reusing one Toast so repeated taps replace the text
	 * instead of stacking; 0 broadcasts the device-change action; any other value, including the
	 * initial -1, does nothing.
	 */
	private void changeDevice() {
		if (changeDeviceError == 1) {
			if (mToastShort != null) {
				mToastShort.setText(mContext.getResources().getString(
						R.string.no_more_device));
			} else {
				mToastShort = Toast.makeText(mContext,
						mContext.getResources().getString(
								R.string.no_more_device), Toast.LENGTH_SHORT);
			}
			mToastShort.show();
		} else if (changeDeviceError == 0) {
			Intent intent = new Intent("com.jieli.bluetooth.device.change");
			mContext.sendBroadcast(intent);
		}
	}

	private OnClickListener musicEqualizer = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mContext, EqualizerActivity.class);
			// Mode 2 is passed to EqualizerActivity as an extra; how that screen uses it is
			// decided there.
			intent.putExtra("mode", 2);
			mContext.startActivity(intent);
		}
	};

	/**
	 * Single-tap previous handler without double-click detection; the previous button is wired to
	 * previousOnDoubleClickListener instead.
	 */
	private OnClickListener musicPrevBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.removeMessages(PLAY_PREVIOU);
			mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU, DELAY_TIME);

		}
	};
	
	//双击判断 上一首
	private OnClickListener previousOnDoubleClickListener = new OnClickListener() {
	
		@Override
		public void onClick(View v) {

			// The first tap arms a 350 ms wait thread. A second tap inside the window resets the
			// flag and sends the fast command, so the sleeping thread then finds the flag true and
			// skips the single action. With no second tap the thread sends a normal previous.
			if (waitDoublePrevious) {
				waitDoublePrevious = false;
				Thread thread = new Thread() {
					public void run() {
						try {
							sleep(DOUBLE_CLICK_TIME);
							if (!waitDoublePrevious) {
								waitDoublePrevious = true;
								previousSingleClick();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				};
				thread.start();
			} else {
				waitDoublePrevious = true;
				previousDoubleClick();
			}
		
		}
	};
	//双击判断 下一首
	private OnClickListener nextOnDoubleClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (waitDouble) {
				waitDouble = false;
				Thread thread = new Thread() {
					public void run() {
						try {
							sleep(DOUBLE_CLICK_TIME);
							if (!waitDouble) {
								waitDouble = true;
								nextSingleClick();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				};
				thread.start();
			} else {
				waitDouble = true;
				nextDoubleClick();
			}
		
		}
	};
	
	/**
	 * Resets the playtime bar to 0 before the debounced previous-track message, so the display
	 * restarts for the new track.
	 */
	private void previousSingleClick() {
		Log.i(TAG, "previous singleClick");
		seekBarPlaytime.setProgress(0);
		mHandler.removeMessages(PLAY_PREVIOU);
		mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU, DELAY_TIME);
	}
	
	private void previousDoubleClick() {
		Log.i(TAG, "previous doubleClick");
		mHandler.removeMessages(PLAY_PREVIOU_FAST);
		mHandler.sendEmptyMessageDelayed(PLAY_PREVIOU_FAST, DELAY_TIME);
	}
	
	private OnClickListener musicNextBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			mHandler.removeMessages(PLAY_NEXT);
			mHandler.sendEmptyMessageDelayed(PLAY_NEXT, DELAY_TIME);
		}
	};
	
	/**
	 * Also called from mRunnable near a track's end, which makes the automatic advance use the
	 * same debounced next-track path as a tap.
	 */
	private void nextSingleClick() {
		Log.i(TAG, "next singleClick");
		seekBarPlaytime.setProgress(0);
		mHandler.removeMessages(PLAY_NEXT);
		mHandler.sendEmptyMessageDelayed(PLAY_NEXT, DELAY_TIME);
	}
	
	private void nextDoubleClick() {
		Log.i(TAG, "next doubleClick");
		mHandler.removeMessages(PLAY_NEXT_FAST);
		mHandler.sendEmptyMessageDelayed(PLAY_NEXT_FAST, DELAY_TIME);
	}

	/**
	 * Cycles 0→1→2→3→4→0 and sends the mode as a one-hot bit, e.g. index 3 goes out as 8. The icon
	 * is not changed here; it changes when getPlayMode next reads the mode back from the device.
	 */
	private OnClickListener musicPlayModeClickListener = new OnClickListener() {
		public void onClick(View view) {

			if (playMode == 0) {
				playMode = 1;
			} else 
				if (playMode == 1) {
				playMode = 2;
			} else 
				if (playMode == 2) {
				playMode = 3;
			} else 
				if (playMode == 3) {
				playMode = 4;
			} else 
				if (playMode == 4) {
				playMode = 0;
			}

			byte playModeBit = setPlayMode((byte) playMode);
			byte[] param = { playModeBit };
			Log.e(TAG, "choose mode:" + playModeBit);
			bluetoothControl.tryToSendControlCmd(
					(short) 1, (short) 1, (short) 7, param);
		}
	};

	private OnClickListener mPlayPauseBtnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Repeated taps within 300 ms collapse into one toggle, because each tap removes the
			// pending message before posting again.
			mHandler.removeMessages(PLAY_PAUSE);
			mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);

		}
	};

	// 停止播放线程的运行
	public void stopThread() {
		Log.e(TAG, "==========stopThread========");
		if (mHandler != null && mRunnable != null) {
			Log.e(TAG, "=========deviceMusicPopWindow=====C");
			mHandler.removeCallbacks(mRunnable);
		}
	}

	private Timer timer;

	// A new call and dismiss cancel the timer an earlier call started.
	public void timer() {
		if (timer != null) {
			timer.cancel();
		}
		// TimerTask runs on the timer's own thread, so each tick posts runUpdate to mHandler so
		// that views are touched on the main thread. The first tick comes after 500 ms, then one
		// every 200 ms.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				mHandler.post(runUpdate);
			}
		}, 500, 200);
	}

	private void postProgressStep() {
		// Removing first keeps at most one queued progress step, however often this is called.
		mHandler.removeCallbacks(mRunnable);
		mHandler.post(mRunnable);
	}

	@Override
	public void dismiss() {
		// Stops the periodic refresh before the window closes so runUpdate no longer runs against
		// the dismissed views.
		if (timer != null) {
			timer.cancel();
		}
		super.dismiss();
	}

	/**
	 * 改变音量显示 
	 * 
	 * @param vol
	 */
	public void changeVolume(int vol) {
		currentProgress = vol;
		mMusicVolumBar.setProgress(currentProgress);
		// updateVolumeStatus sets the bar again and fixes the mute icon and voiceFlag for a volume
		// above 0.
		updateVolumeStatus(currentProgress);
	}

	private byte setPlayMode(byte b) {
		// Turns a mode index into its bit; for example, 2 gives 0b100 = 4.
		return (byte) (1 << b);
	}

	/**
	 * 更新UI状态
	 * 
	 */
	public void updateUI() {
		// Status 0 shows the pause image and 1 the play image; other values leave the button as it
		// was.
		playStatus = bluetoothControl.getDevicePlayStatus();
		switch (playStatus) {
		case 0:
			mPlayPauseBtn.setBackgroundResource(R.drawable.popupwindow_pause_drawable);
			mPlayPauseBtn.setEnabled(true);
			break;
		case 1:
			mPlayPauseBtn.setBackgroundResource(R.drawable.popupwindow_play_drawable);
			mPlayPauseBtn.setEnabled(true);
			break;
		default:
		}
	}
	// 显示当前播放的设备
	public void getPlayDevice() {
		// Maps the source 0, 1 and 2 to an icon and label; other values keep the last shown
		// device. setBounds is needed because setCompoundDrawables draws with the drawable's
		// current bounds.
		if (playDevice == 0) {
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.sd_card_0_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			usbTextView.setCompoundDrawables(null, topDrawable, null, null);
			usbTextView.setText(R.string.device_sdcard_1_music);
		} else if (playDevice == 1) {
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.sd_card_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			usbTextView.setCompoundDrawables(null, topDrawable, null, null);
			usbTextView.setText(R.string.device_sdcard_2_music);
		} else if (playDevice == 2) {
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.usb_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			usbTextView.setCompoundDrawables(null, topDrawable, null, null);
			usbTextView.setText(R.string.device_udisk_music);
		}

	}
	// 判断当前模式开关
	private int getPlayMode(byte Mode) {

		// Takes the lowest set bit among bits 0..4 as the mode. For example, 0x0C has bits 2 and 3
		// set and gives 2. If none of these bits is set, playMode keeps its old value and the icon
		// is redrawn for it.
		if (((Mode) & 1) == 1) {
			Log.e(TAG, "getEQNum==>A:" + playMode);
			playMode = 0;
		} else if (((Mode) & 2) >> 1 == 1) {
			Log.e(TAG, "getEQNum==>B:" + playMode);
			playMode = 1;
		} else if (((Mode) & 4) >> 2 == 1) {
			Log.e(TAG, "getEQNum==>C:" + playMode);
			playMode = 2;
		} else if (((Mode) & 8) >> 3 == 1) {
			Log.e(TAG, "getEQNum==>D:" + playMode);
			playMode = 3;
		} else if (((Mode) & 0x10) >> 4 == 1) {
			Log.e(TAG, "getEQNum==>E:" + playMode);
			playMode = 4;
		}
		updatePlayMode(playMode);

		return playMode;
	}
	//设置当前模式
	private void updatePlayMode(int playMode) {
		// Only indexes 0..4 change the icon; any other value leaves the previous drawable on the
		// view.
		switch (playMode) {
		case 0:
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.sequential_play_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			mPlayMode.setCompoundDrawables(null, topDrawable, null, null);
			break;
		case 1:
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.single_device_cycle_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			mPlayMode.setCompoundDrawables(null, topDrawable, null, null);
			break;
		case 2:
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.single_track_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			mPlayMode.setCompoundDrawables(null, topDrawable, null, null);
			break;
		case 3:
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.random_play_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			mPlayMode.setCompoundDrawables(null, topDrawable, null, null);
			break;
		case 4:
			topDrawable = mContext.getResources().getDrawable(
					R.drawable.folder_cycle_drawable);
			topDrawable.setBounds(0, 0, topDrawable.getMinimumWidth(),
					topDrawable.getMinimumHeight());
			mPlayMode.setCompoundDrawables(null, topDrawable, null, null);
			break;
		default:
		}
	}
	// 音量条数据交互
	private OnSeekBarChangeListener musicVolumBarChangeLister = new OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			currentProgress = seekBar.getProgress();
			// Keeps the low eight bits, so a progress of 200 goes out as the byte 0xC8.
			byte[] volume = new byte[] { (byte) (currentProgress & 0xFF) };
			if (currentProgress > 0) {
				bluetoothControl.tryToSendControlCmd(
						(short) 131, volume);
				mPlayerVolumeBtn.setBackgroundResource(R.drawable.voice_drawable);
				mPlayerVolumeBtn.setEnabled(true);
				voiceFlag = false;
			} else if (currentProgress <= 0) {
				byte[] minVolume = new byte[] { (byte) 0 };
				mPlayerVolumeBtn.setBackgroundResource(R.drawable.ban_voice_drawable);
				mPlayerVolumeBtn.setEnabled(true);
				// Saves the device's current volume as the level to restore when the mute button
				// is tapped next.
				lastProgressVol = bluetoothControl.getDevicePlayVolume();
				bluetoothControl.tryToSendControlCmd((short) 131, minVolume);
				voiceFlag = true;
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
	};

	public void updateVolumeStatus(int volume) {
		Log.i(TAG, "updateVolumeStatus:" + volume);
		// A volume of 0 or less only re-enables the button; the mute icon and voiceFlag stay as
		// they were.
		if (volume > 0) {
			mPlayerVolumeBtn.setBackgroundResource(R.drawable.voice_drawable);
			mPlayerVolumeBtn.setEnabled(true);
			voiceFlag = false;
		} else if (volume <= 0) {
			mPlayerVolumeBtn.setEnabled(true);
		}
		mMusicVolumBar.setProgress(volume);
	}
	// 拖动条变化监听
	private OnSeekBarChangeListener seekBarPlaytimeListener = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Every change, including setProgress from code, is saved to ConfigManager, which the
			// constructor reads back.
			playProgress = progress;
			// 记录当前的播放进度
			ConfigManager.getInstance(mContext).savePlayProgress(progress);
			Log.e(TAG, "进度为:" + playProgress + "%");
			playtimeStartTime.setText(FormatHelper
					.formatDurationDeviceMusic(playProgress));
			
			// Near a track's end the label shows currentTime once, instead of the bar value that
			// mRunnable just stepped.
			if (nextSong) {
				nextSong = false;
				playtimeStartTime.setText(FormatHelper
						.formatDurationDeviceMusic(currentTime));
			} 
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Pauses the mRunnable step while the thumb is held, so code does not move the bar
			// under the user's finger.
			advanceProgress = false;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			advanceProgress = true;
			// A what of 0 reaches the default branch of mHandler, so no device command is sent for
			// it. The bar is then set to 0, which onProgressChanged also saves.
			mHandler.sendEmptyMessage(0);
			seekBarPlaytime.setProgress(0);
		}
	};
	boolean advanceProgress = true;
	private Runnable mRunnable = new Runnable() {
		public void run() {
			Log.e(TAG, "mRunnable===>flag:"+advanceProgress);
			// Runs a single step per post. It adds 1 to the bar, and if that is still at or below
			// currentTime it snaps to currentTime. For example, with max 200, progress 10 and
			// currentTime 50, the bar goes to 11 and then snaps to 50.
			if (advanceProgress) {
				if (currentTime < seekBarPlaytime.getMax()) {
					seekBarPlaytime.setProgress(seekBarPlaytime.getProgress() + 1);
					if (seekBarPlaytime.getProgress() <= currentTime) {
						seekBarPlaytime.setProgress(currentTime);
						playtimeStartTime.setText(FormatHelper
								.formatDurationDeviceMusic(currentTime));
					}
					Log.e(TAG, "currentTime:"+currentTime+"------------seekBarPlaytime.getProgress():"+seekBarPlaytime.getProgress()+"===max:"+seekBarPlaytime.getMax());
					// With max 200, a currentTime of 194 or more gives a gap of 6 or less, which
					// flags nextSong and requests the next track through the debounced path.
					if (seekBarPlaytime.getMax() - currentTime <= 6) {
						nextSong = true;
						playtimeStartTime.setText(FormatHelper.formatDurationDeviceMusic(currentTime));
						nextSingleClick();
					}
				}
				
			} 
		}
	};

	class DisThread extends Thread {
		@Override
		public void run() {
			// Sends message 0 about once a second while advanceProgress holds and currentTime is
			// below the bar's max; each message goes to the handler's default branch.
			while (advanceProgress && currentTime < seekBarPlaytime.getMax()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Runs on the thread that creates this window, which must have a Looper for the no-argument
	 * Handler constructor.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The same commands as DeviceMusicDetailsActivity sends for these buttons.
			switch (msg.what) {
			case PLAY_PAUSE:
				// The play/pause direction is read from the device when the message fires, not
				// when the button was tapped. 0 sends 1, 1 sends 0, and any other status sends
				// nothing.
				if (bluetoothControl.getDevicePlayStatus() == 0) {
					bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, new byte[] { 1 });
				} else if (bluetoothControl.getDevicePlayStatus() == 1) {
					bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, new byte[] { 0 });
				}
				break;
			case PLAY_PREVIOU:
				bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, new byte[] { 0 });
				break;
			case PLAY_NEXT:
				bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 2, new byte[] { 1 });
				break;
			case PLAY_PREVIOU_FAST:
				bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, new byte[] { 3 });
				break;
			case PLAY_NEXT_FAST:
				bluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 3, new byte[] { 2 });
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Re-reads play status, mode and source device on each timer tick, so changes made on the
	 * device itself show up within about 200 ms.
	 */
	private Runnable runUpdate = new Runnable() {
		@Override
		public void run() {
			updateUI();
			mCurrentPlayMode = bluetoothControl.getCurrentPlayMode();
			Log.e(TAG, "current play mode:"+bluetoothControl.getCurrentPlayMode());
			getPlayMode(mCurrentPlayMode);
			Log.e(TAG, "current play device:"+bluetoothControl.getCurrentPlayDevice());
			playDevice = bluetoothControl.getCurrentPlayDevice();
			getPlayDevice();
		}
	};

}
