/*
 * Shows the USB-disk mode screen with a play/pause button, a rotating disc image and a pop window.
 * Unlike line-in, this screen keeps no local volume. Each volume broadcast sends command 129 (up)
 * or 130 (down) with parameter 1 at once, and the device does the stepping. updatePlayingInfo
 * copies device state into fields and redraws the button only while Constants.UPDATE_BTN is true.
 * mHandler handles device messages once onResume passes it to mBluetoothControl, and also runs the
 * delayed PLAY_PAUSE that a button click posts.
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
import com.jieli.bluetoothbox.popwindow.UdiskPopWindow;

public class SubUdiskFragment extends BaseContainerFragment implements View.OnClickListener {
	public static final String TAG = "SubUdiskFragment";
	private ImageView  udiskMoreIcon;
	private Button udiskBtnStartStop;
	private View convertView;
	private Context mContext;
	private CircleImageView circleImageView;
	private RelativeLayout bottomState;
	// volume
	private final long DELAY_TIME = 300;
	/**
	 * Codes for handler messages that send the same step commands as the receiver, with no
	 * debounce value attached.
	 */
	private final int MSG_UPDATE_VOLUME_ADD = 0xc1;	
	private final int MSG_UPDATE_VOLUME_MINUS = 0xc2;	
	private final int MAX_VOLUME = 30;
	/**
	 * Set only from device volume reports; nothing in this class steps it.
	 */
	private int currentProgress;
	
	private UdiskPopWindow udiskPopWindow = null;
	private int suspensionState;
	/**
	 * Device play mode from the last updatePlayingInfo, sent as the second argument of the
	 * play/pause command.
	 */
	private int switchMode;
	
	private boolean isRunning = false; // 音乐播放的旋转状态标志量
	/**
	 * Stays -1 until the first updatePlayingInfo, so a click before then sends nothing.
	 */
	private int currentPlayState = -1; // 当前播放状态
	
	private final int PLAY_PAUSE = 1;// 播放，暂停

	
	public SubUdiskFragment(){}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.udisk_mode_fragment,container,false);
		return convertView;
	}
	
	/**
	 * Each broadcast sends one step immediately, with no clamp or debounce; a burst of broadcasts
	 * sends one command each.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.jieli.bluetooth.action_volume_up")) {
				final byte[] param = new byte[1];
	            param[0] = 1;
				mBluetoothControl.tryToSendControlCmd(
						(short) 129,param);			
			} else if (action.equals("com.jieli.bluetooth.action_volume_down")) {
				final byte[] cparam = new byte[1];
				 cparam[0] = 1;
				mBluetoothControl.tryToSendControlCmd(
						(short) 130,cparam);				
			}
		}
	};
	
	public void registerBoradcastReceiver() {
		if (getActivity() != null) {
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_up");
			myIntentFilter.addAction("com.jieli.bluetooth.action_volume_down");
			
			// Paired with unregisterReceiver in onPause; onResume registers it again on every
			// resume.
			getActivity().registerReceiver(mReceiver, myIntentFilter);
		}
	}  
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		initComponents();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();	
		// Set after super.onResume, unlike the line-in screen, so anything super.onResume triggers
		// still sees the previous value.
		Constants.UPDATE_BTN = true;
		MyWindowManager.showSmallWindow(mContext);
		registerBoradcastReceiver();
		mBluetoothControl.setMsgHandler(mHandler);
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		if(mReceiver != null && getActivity() != null){
			getActivity().unregisterReceiver(mReceiver);
		}
	}
	

	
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
				
				// Only the stored value changes here; the pop window is not told about it.
				final int vol = mBluetoothControl.getDevicePlayVolume();
				if (currentProgress != vol){
					currentProgress = vol;
					if(udiskPopWindow != null && udiskPopWindow.isShowing()){
					}
				}
				break;
				
			case 12321: // device media not ready
				Intent devShut = new Intent(
						"com.jieli.phone.music.device.media.no.ready");
				mContext.sendBroadcast(devShut);
				break;
			
			case MSG_UPDATE_VOLUME_ADD:
				final byte[] param = new byte[1];
	            param[0] = 1;
				mBluetoothControl.tryToSendControlCmd(
						(short) 129,param);
				break;
			case MSG_UPDATE_VOLUME_MINUS:
				final byte[] cparam = new byte[1];
				 cparam[0] = 1;
				mBluetoothControl.tryToSendControlCmd(
						(short) 130,cparam);				
				break;
			// Sends parameter 1 when the last known state is 0 and 0 when it is 1; any other state
			// sends nothing.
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
	public void updatePlayingInfo(Object  obj) {
		// The button obeys UPDATE_BTN, but suspensionState and switchMode are refreshed on every
		// call, and the pop window is refreshed only once it exists.
		super.updatePlayingInfo(obj);
		byte status = mBluetoothControl.getDevicePlayStatus();
		currentPlayState = mBluetoothControl.getCurrentPlayState();
		if(Constants.UPDATE_BTN){
			updatePlayPauseButton(status);
		}	
		if(udiskPopWindow != null){
			udiskPopWindow.setUdiskPopWindow(mContext, mBluetoothControl);
			udiskPopWindow.updateUI();
		}
		suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
		switchMode = mBluetoothControl.getDevicePlayMode();
	}
	
	

	@Override
	public void updatePlayPauseButton(byte status) {
		switch(status){
		case 0: // playing
			udiskBtnStartStop.setBackgroundResource(R.drawable.pause_drawable);
			udiskBtnStartStop.setEnabled(true);
			// 音乐播放的图标应该是动态旋转的CD圆圈
			if (!isRunning) {
				circleImageView.startRotation();
				isRunning = true;
			}
			break;
		case 1: // paused
			udiskBtnStartStop.setBackgroundResource(R.drawable.play_drawable);
			udiskBtnStartStop.setEnabled(true);
			// 音乐播放的图标应该是静止的CD圆圈
			if (isRunning) {
				circleImageView.stopRotation();
				isRunning = false;
			}
			break;
		case 6:
			udiskBtnStartStop.setBackgroundResource(R.drawable.pause_drawable);
			udiskBtnStartStop.setEnabled(true);
			break;
		default:
			break;
		}
	}
	
	public void initComponents(){
		bottomState = (RelativeLayout) convertView.findViewById(R.id.bottom_state);
		// bottomState gets this listener, but its id has no case in onClick, so its clicks reach
		// the default branch.
		bottomState.setOnClickListener(this);
		udiskMoreIcon = (ImageView) convertView.findViewById(R.id.udisk_more_icon);
		udiskMoreIcon.setOnClickListener(this);
		udiskBtnStartStop = (Button) convertView.findViewById(R.id.udisk_btnStartStop);
		udiskBtnStartStop.setOnClickListener(this);
		Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
		mTopbar.setLeftVisible(false);
		mTopbar.setTitle(R.string.usb_disk);
		mTopbar.setRightVisible(false);
		circleImageView = (CircleImageView) convertView.findViewById(R.id.circleImageView);
	}
	
		
	
	/**
	 * Creates the pop window on first use and reuses it afterwards; it is shown at the bottom
	 * centre of the given view only if it isn't already on screen.
	 */
	public void showPopFormBottom(View view) {
	
		if (udiskPopWindow == null) {
			udiskPopWindow = new UdiskPopWindow(mContext, mBluetoothControl);
			udiskPopWindow.setUdiskPopWindow(mContext, mBluetoothControl);
		}
		int[] location = new int[2];

		view.getLocationOnScreen(location);

		udiskPopWindow.getWidth();
		udiskPopWindow.getHeight();
		view.getLocationOnScreen(location);
		if (udiskPopWindow != null && !udiskPopWindow.isShowing()) {
			udiskPopWindow.showAtLocation(view, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.udisk_btnStartStop:
			// Keeps updatePlayingInfo from redrawing the button until the next onResume; repeated
			// taps within DELAY_TIME cancel each other so only one command goes out.
			Constants.UPDATE_BTN = false;
	
			mHandler.removeMessages(PLAY_PAUSE);
			mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);
			break;
		case R.id.udisk_more_icon:
			showPopFormBottom(getActivity().findViewById(R.id.main_view));
			break;
		default:
			break;

		}
	}

	
	
	@Override
	public void onDestroyView() {
		// Dismissed before the view is torn down so the pop window does not outlive it.
		if(udiskPopWindow != null && udiskPopWindow.isShowing()){
			udiskPopWindow.dismiss();
		}
			
		super.onDestroyView();
	}

}
