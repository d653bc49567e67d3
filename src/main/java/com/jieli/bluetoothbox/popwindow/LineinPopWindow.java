/*
 * Shows a full-screen popup with a play/pause button, a mute button and a volume seek bar for a
 * device reached through BluetoothControl. Volume reaches the device as control command 131 with a
 * single byte, either when the seek bar is released or when mute is toggled. Taps on play/pause go
 * through a Handler and are debounced by 300 ms. A touch released above the pop_layout panel
 * closes the popup. setLineinPopWindow rebinds the control, refreshes the icon and reads the light
 * state and the play mode.
 */
package com.jieli.bluetoothbox.popwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothcontrol.BluetoothControl;

@SuppressWarnings("all")
public class LineinPopWindow extends PopupWindow{
	private final String TAG = getClass().getSimpleName();
	private SeekBar voiceSeekbar;
	private Context mContext;
	private View view;
	/**
	 * Holds the last volume taken from the seek bar release or from changeVolume.
	 */
	private int currentProgress;
	private int suspensionState;
	/**
	 * Device play mode, which is passed as the second argument of the play/pause command. It stays
	 * 0 until setLineinPopWindow has run.
	 */
	private int switchMode;
	/**
	 * Volume saved just before muting, so that unmuting can restore it.
	 */
	private byte lastProgressVol;
	private ImageButton voiceLow;
	/**
	 * True while the mute button has forced the volume to 0.
	 */
	private boolean voiceFlag;
	private BluetoothControl mBluetoothControl;
	private final int MAX_VOLUME = 31;
	private final int PLAY_PAUSE = 1;
	private final long DELAY_TIME = 300;
	private byte playStatus;
	private ImageView  playStop;

	private View.OnClickListener playStopClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removing the pending message before posting again means a burst of taps sends one
			// command. For example, three taps within 300 ms leave only the last message, which
			// then fires once.
			mHandler.removeMessages(PLAY_PAUSE);
			mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);
		}
	};

	@SuppressWarnings("deprecation")
	public LineinPopWindow(final Context mContext, BluetoothControl myBluetoothControl) {
		this.mBluetoothControl = myBluetoothControl;
		this.mContext = mContext;
		view = LayoutInflater.from(mContext).inflate(R.layout.linein_popwindow, null);
		this.setOutsideTouchable(true);

		// layout tweak for this specific device model
		if (Build.MODEL.equals("Le X620")) {

			// This applies only when the device model matches the check above; it replaces the
			// panel's layout params with a fixed pixel top margin.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 1315, 0, 0);
			view.findViewById(R.id.pop_layout).setLayoutParams(lp);
		}

		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getTop is the panel's offset inside the full-screen root, so a y value smaller
				// than it means the touch landed above the panel.
				int height = view.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true on ACTION_DOWN is what makes this listener receive the ACTION_UP
				// it checks for.
				return true;
			}
		});

		this.setContentView(view);
		this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

		playStop = (ImageView) view.findViewById(R.id.play_stop);
		playStop.setOnClickListener(playStopClick);

		voiceSeekbar = (SeekBar) view.findViewById(R.id.seekBar_volume);
		voiceSeekbar = (SeekBar) view.findViewById(R.id.seekBar_volume);
		voiceSeekbar.setOnSeekBarChangeListener(musicVolumBarChangeLister);
		// The range comes from the device, so seek bar positions are the device's own volume
		// steps.
		voiceSeekbar.setMax(myBluetoothControl.getDevicePlayMaxVolume());
		voiceSeekbar.setProgress(myBluetoothControl.getDevicePlayVolume());
		voiceLow = (ImageButton) view.findViewById(R.id.volume_low);
		voiceLow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				byte[] cVolume = {(byte) voiceSeekbar.getProgress()};
				if (voiceFlag) {
					voiceLow.setBackgroundResource(R.drawable.voice_drawable);
					voiceLow.setEnabled(true);
					// When unmuting with the bar at 0, the saved volume is restored. For example,
					// muting at 12 stores 12 and sends 0; the next tap sees 0, so it sets the bar
					// to 12 and sends 12.
					if (cVolume[0] == 0) {
						cVolume[0] = lastProgressVol;
					}
					voiceSeekbar.setProgress(cVolume[0]);
					mBluetoothControl.tryToSendControlCmd((short) 131, cVolume);
					voiceFlag = false;
				} else {
					byte[] minVolume = {0};
					voiceLow.setBackgroundResource(R.drawable.ban_voice_drawable);
					voiceLow.setEnabled(true);
					voiceSeekbar.setProgress(minVolume[0]);
					// The volume is saved before the bar drops to 0; otherwise unmuting would have
					// nothing to restore.
					lastProgressVol = cVolume[0];
					mBluetoothControl.tryToSendControlCmd((short) 131, minVolume);
					voiceFlag = true;
				}
			}
		});
		updateUI();
	}

	public void setLineinPopWindow(Context context,BluetoothControl bluetoothcontrol){
		mBluetoothControl = bluetoothcontrol;
		this.mContext = context;
		updateUI();
		suspensionState = mBluetoothControl.getCurrentLightState() & 0xFF;
		Log.i(TAG,"---suspensionState:"+suspensionState);
		switchMode = mBluetoothControl.getDevicePlayMode();
		Log.i(TAG, "---switchMode:"+switchMode);
	}


	/**
	 * change volume
	 * @param vol
	 */
	public void changeVolume(int vol){
		currentProgress = vol;
		voiceSeekbar.setProgress(currentProgress);
		updateVolumeStatus(currentProgress);
	}
	/**
	 * A positive volume clears the mute state and shows the normal icon. Zero or below leaves the
	 * icon and voiceFlag as they are and only moves the bar.
	 */
	public void updateVolumeStatus(int volume) {
		Log.i(TAG, "updateVolumeStatus:" + volume);
		if (volume > 0) {
			voiceLow.setBackgroundResource(R.drawable.voice_drawable);
			voiceLow.setEnabled(true);
			voiceFlag = false;
		} else if (volume <= 0) {
			voiceLow.setEnabled(true);
		}
		voiceSeekbar.setProgress(volume);
	}
	/**
	 * Nothing is sent while dragging, because onProgressChanged is empty. One command goes out on
	 * release instead.
	 */
	private SeekBar.OnSeekBarChangeListener musicVolumBarChangeLister = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			currentProgress = seekBar.getProgress();
			byte[] volume = { (byte) ((currentProgress) & 0xFF) };
			if (currentProgress > 0) {
				mBluetoothControl.tryToSendControlCmd((short) 131, volume);
				voiceLow.setBackgroundResource(R.drawable.voice_drawable);
				voiceLow.setEnabled(true);
				voiceFlag = false;
			} else if (currentProgress <= 0) {
				byte[] minVolume = {0};
				voiceLow.setEnabled(true);
				mBluetoothControl.tryToSendControlCmd((short) 131, minVolume);
			}
		}
	};
	/**
	 * removeCallbacks drops any further queued copies of this runnable, so one refresh covers
	 * them.
	 */
	private Runnable runUpdate = new Runnable() {
		@Override
		public void run () {
			updateUI();
			mHandler.removeCallbacks(runUpdate);
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAY_PAUSE:
				Log.e(TAG,"mBluetoothControl.getDevicePlayStatus():"+mBluetoothControl.getDevicePlayStatus());
				// The device's current status decides the byte sent with command (1, switchMode,
				// 2): status 0 sends 1 and status 1 sends 0. Any other status sends nothing.
				if (mBluetoothControl.getDevicePlayStatus() == 0) {
					// Each branch sets the icon that updateUI shows for the opposite status.
					playStop.setImageResource(R.drawable.popupwindow_play_drawable);
					playStop.setEnabled(true);
					byte[] param = {1};
					Log.e(TAG, "pause");
					mBluetoothControl.tryToSendControlCmd((short) 1,(short)switchMode,(short)2,param);
				} else if (mBluetoothControl.getDevicePlayStatus() == 1) {
					playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
					playStop.setEnabled(true);
					byte[] param = {0};
					Log.e(TAG, "play");
					mBluetoothControl.tryToSendControlCmd((short) 1,(short)switchMode,(short)2,param);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	public void updateUI (){
		// Only status 0 or 1 changes the icon; any other value leaves it unchanged.
		playStatus = mBluetoothControl.getDevicePlayStatus();
		switch (playStatus)
		{
			case 0:
				playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
				playStop.setEnabled(true);
				break;
			case 1:
				playStop.setImageResource(R.drawable.popupwindow_play_drawable);
				playStop.setEnabled(true);
				break;
			default:
				break;
		}
	}

}
