/*
 * Shows the line-in mode screen: a play/pause button, a disc image that rotates while playing, and
 * a pop window with more controls. updatePlayingInfo copies device state from mBluetoothControl
 * into fields. Device messages arrive on mHandler, which onResume hands to mBluetoothControl; the
 * same handler also runs this class's own delayed messages. Volume keys and volume broadcasts step
 * a local currentProgress within 0..30 and send it to the device 300 ms after the last step. A
 * play/pause click likewise posts a delayed PLAY_PAUSE. The broadcast receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.jieli.bluetoothbox.subfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.lib.CircleImageView;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.LineinPopWindow;

public class SubLineinFragment extends BaseContainerFragment implements View.OnClickListener {
	public static final String TAG = "SubLineinFragment";
	private ImageView  lineinMoreIcon;
	private Button lineinBtnStartStop;
	private View convertView;
	private Context mContext;
	private CircleImageView circleImageView;
	private LineinPopWindow lineinPopWindow = null;
	private byte mDevicePlayStatus = -1;
	private RelativeLayout bottomState;
	private int suspensionState;
	/**
	 * Device play mode from the last updatePlayingInfo; the PLAY_PAUSE command passes it as its
	 * second argument.
	 */
	private int switchMode;
	// volume
	private final long DELAY_TIME = 300;
	/**
	 * Message code for the delayed volume send; it differs from PLAY_PAUSE and from the device
	 * codes handled in mHandler.
	 */
	private final int MSG_UPDATE_VOLUME = 0xc1;	
	private final int MAX_VOLUME = 30;
	/**
	 * Shared by the receiver, onKeyDown and mHandler, all on the main thread; the stepping paths
	 * clamp it to 0..MAX_VOLUME, but a device report assigns it directly.
	 */
	private int currentProgress;// 当前音量
	
	/**
	 * Guards startRotation/stopRotation so repeated status updates of the same state don't restart
	 * or re-stop the animation.
	 */
	private boolean isRunning = false; // 音乐播放的旋转状态标志量
	/**
	 * Stays -1 until the first updatePlayingInfo; in that state PLAY_PAUSE sends nothing.
	 */
	private int currentPlayState = -1; // 当前播放状态
	private final int PLAY_PAUSE = 1;// 播放，暂停
	
	public SubLineinFragment(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept because initComponents looks views up in it later, from onActivityCreated.
		convertView = inflater.inflate(R.layout.linein_mode_fragment,container,false);
		return convertView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		
		// Needs convertView from onCreateView and mContext from the line above, so it can't move
		// earlier.
		initComponents();
	}
	
	
	/**
	 * bottomState gets this listener as well, but its id has no case in onClick, so its clicks
	 * fall through to the default branch.
	 */
	public void initComponents(){
		bottomState = (RelativeLayout) convertView.findViewById(R.id.bottom_state);
		bottomState.setOnClickListener(this);
		lineinMoreIcon = (ImageView) convertView.findViewById(R.id.linein_more_icon);
		lineinMoreIcon.setOnClickListener(this);
		lineinBtnStartStop = (Button) convertView.findViewById(R.id.linein_btnStartStop);
		lineinBtnStartStop.setOnClickListener(this);
		Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
		mTopbar.setLeftVisible(false);
		mTopbar.setTitle(R.string.line_in);
		mTopbar.setRightVisible(false);
		
		circleImageView = (CircleImageView) convertView.findViewById(R.id.circleImageView);
	}
	
	@Override 
	public void updatePlayingInfo(Object  obj) {
		super.updatePlayingInfo(obj);
		byte status = mBluetoothControl.getDevicePlayStatus();
		currentPlayState = mBluetoothControl.getCurrentPlayState();
		suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
		switchMode = mBluetoothControl.getDevicePlayMode();
		if (Constants.UPDATE_BTN) {			
			updatePlayPauseButton(status);		
		}
		
		if (Constants.UPDATE_VOLUME) {
			currentProgress = mBluetoothControl.getDevicePlayVolume();
		}	
		
		// The pop window is only refreshed here once something has created it; it is never created
		// here.
		if (lineinPopWindow != null) {
			lineinPopWindow.setLineinPopWindow(mContext, mBluetoothControl);
			lineinPopWindow.updateUI();
		}
	}
	
	/**
	 * Each volume broadcast moves currentProgress by one, clamps it, reschedules the send, creates
	 * the pop window if needed so it can show the value, and shows a toast; at 30 an "up" stays 30
	 * but still reschedules and toasts.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.jieli.bluetooth.action_volume_up")) {
				// Stops updatePlayingInfo from overwriting the stepped value with the device's
				// older reading before the debounced send goes out.
				Constants.UPDATE_VOLUME = false;
				currentProgress++;
				if (currentProgress > MAX_VOLUME) {
					currentProgress = MAX_VOLUME;
				}
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (lineinPopWindow == null) {
					lineinPopWindow = new LineinPopWindow(mContext, mBluetoothControl);
					lineinPopWindow.setLineinPopWindow(mContext, mBluetoothControl);
				}
				lineinPopWindow.updateVolumeStatus(currentProgress);
				showToastShort(getString(R.string.current_volume, currentProgress));
			} else if (action.equals("com.jieli.bluetooth.action_volume_down")) {
				Constants.UPDATE_VOLUME = false;
				currentProgress--;
				if (currentProgress < 0) {
					currentProgress = 0;
				}
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (lineinPopWindow == null) {
					lineinPopWindow = new LineinPopWindow(mContext, mBluetoothControl);
					lineinPopWindow.setLineinPopWindow(mContext, mBluetoothControl);
				}
				lineinPopWindow.updateVolumeStatus(currentProgress);
				showToastShort(getString(R.string.current_volume, currentProgress));
			}
		}
	};
	
	
	/**
	 * Also receives the device codes below once onResume has passed it to
	 * mBluetoothControl.setMsgHandler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12374: // device play status changed
				byte status = mBluetoothControl.getDevicePlayStatus();
				updatePlayPauseButton(status);
				break;
				
			case 12312: // device volume changed
				mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode());
				
				final int vol = mBluetoothControl.getDevicePlayVolume();
				// An unchanged reading does nothing; a changed one is shown only if the pop window
				// is on screen, masked to the low byte.
				if (currentProgress != vol) {
					currentProgress = vol;
					if (lineinPopWindow != null && lineinPopWindow.isShowing()) {
						lineinPopWindow.changeVolume(currentProgress & 0xff);
					}
				}
				break;
				
			case 12321: // device media not ready
				Intent devShut = new Intent(
						"com.jieli.phone.music.device.media.no.ready");
				mContext.sendBroadcast(devShut);
				break;
			// Sends currentProgress as it is when the message runs, not the value captured in
			// msg.obj, so the latest step wins; e.g. 12 sends the one byte 0x0C, and any value of
			// zero or below sends 0.
			case MSG_UPDATE_VOLUME:
				byte[] param = new byte[1];
				param[0] = (byte) (currentProgress & 0xff);
				if (currentProgress > 0) {
					mBluetoothControl
							.tryToSendControlCmd(
									(short) 131,
									param);
				}else if(currentProgress<=0) {
					byte[] zeroParam = new byte[1];
					zeroParam[0] = (byte) (0); 
					mBluetoothControl
							.tryToSendControlCmd(
									(short) 131,
									zeroParam);
				}
				break;
			// Sends parameter 1 when the last known state is 0 and 0 when it is 1; it decides from
			// currentPlayState, not from the status byte used to draw the button.
			case PLAY_PAUSE:
				if (currentPlayState == 0) {  // 当前播放
					final byte[] param2 = new byte[1];
					param2[0] = 1; // 发送暂停命令
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) switchMode, (short) 2, param2);
				} else if (currentPlayState == 1) {// 当前已暂停
					final byte[] param2 = new byte[1];
					param2[0] = 0;// 发送播放命令
					mBluetoothControl.tryToSendControlCmd((short) 1,
							(short) switchMode, (short) 2, param2);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);

		}
	};
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Undoes the registration made in onResume.
		if (mReceiver != null && getActivity() != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}
	
	@Override
	public void onResume() {
		// Set before super.onResume, whose updatePlayingInfo reads the volume only while it is true.
		Constants.UPDATE_BTN = true;	
		Constants.UPDATE_VOLUME = true;
		super.onResume();	
		MyWindowManager.showSmallWindow(mContext);
		registerBoradcastReceiver();
		// Set last, so device messages reach mHandler only after the receiver and small window are
		// in place.
		mBluetoothControl.setMsgHandler(mHandler);
	}
	
	public void registerBoradcastReceiver() {
		if (getActivity() != null) {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_up");
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_down");
			getActivity().registerReceiver(mReceiver, myIntentFilter);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			// As in the broadcast path, polling stops overwriting the stepped value.
			Constants.UPDATE_VOLUME = false;
			currentProgress++;
			if (currentProgress > MAX_VOLUME) {
				currentProgress = MAX_VOLUME;
			} else {
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (lineinPopWindow != null) {
					lineinPopWindow.updateVolumeStatus(currentProgress);
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			Constants.UPDATE_VOLUME = false;
			currentProgress--;
			if (currentProgress < 0) {
				currentProgress = 0;
			} else {
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (lineinPopWindow != null) {
					lineinPopWindow.updateVolumeStatus(currentProgress);
				}
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
	

	@Override
	public void updatePlayPauseButton(byte state) {
		switch (state) {
		case 0: // playing
			lineinBtnStartStop.setBackgroundResource(R.drawable.pause_drawable);
			lineinBtnStartStop.setEnabled(true);
			if (!isRunning) {
				circleImageView.startRotation();
				isRunning = true;
			}
			break;
		case 1: // paused
		    lineinBtnStartStop.setBackgroundResource(R.drawable.play_drawable);
		    lineinBtnStartStop.setEnabled(true);
			if (isRunning) {
				circleImageView.stopRotation();
				isRunning = false;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Creates the pop window on first use and reuses it afterwards; it is shown at the bottom
	 * centre of the given view only if it isn't already showing.
	 */
	public void showPopFormBottom(View view) {

		if (lineinPopWindow == null) {
			lineinPopWindow = new LineinPopWindow(mContext, mBluetoothControl);
			lineinPopWindow.setLineinPopWindow(mContext, mBluetoothControl);
		}
		int[] location = new int[2];

		view.getLocationOnScreen(location);

		lineinPopWindow.getWidth();
		lineinPopWindow.getHeight();
		view.getLocationOnScreen(location);
		if (lineinPopWindow != null && !lineinPopWindow.isShowing()) {
			lineinPopWindow.showAtLocation(view, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linein_btnStartStop:
			// Clearing UPDATE_BTN keeps updatePlayingInfo from redrawing the button until the next
			// onResume; taps within 300 ms collapse into one command.
			Constants.UPDATE_BTN = false;
			mHandler.removeMessages(PLAY_PAUSE);
			mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);
			break;
		case R.id.linein_more_icon:
			// Anchored to the activity's main_view rather than this fragment's view, so the pop
			// window sits at the bottom of the whole screen.
			showPopFormBottom(getActivity().findViewById(R.id.main_view));
			break;
		default:
			break;

		}
	}
	
	@Override
	public void onDestroyView() {
		// Dismissed before the view goes away, so the window does not outlive its anchor.
		if (lineinPopWindow != null && lineinPopWindow.isShowing()) {
			lineinPopWindow.dismiss();
		}
		super.onDestroyView();
	}

}
