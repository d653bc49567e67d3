/*
 * Shows a grid of six lighting scenes and, on a tap, encodes the chosen scene's fixed colour and
 * blink segments into a framed byte packet sent through BluetoothControl's light command.
 * Per-channel builders return runs of six-byte segments; sendModeNData wraps each run in a
 * four-byte tag and length, wraps the scene in an LSCE block, and prefixes a flag, checksum and
 * length. Device state arrives through the "com.jieli.light" broadcast, updatePlayingInfo,
 * updateUI and message codes 12352 and 12353 on mMsgHandler. onCreateView must precede
 * onActivityCreated, which wires the adapter and click listener; onResume registers the handler
 * and receiver.
 */
package com.jieli.bluetoothbox.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.adapter.SceneGridviewAdapter;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MySceneModeFragment extends BaseContainerFragment {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Inflated in onCreateView and searched for the grid in onActivityCreated, so that callback
	 * depends on the inflate having happened first.
	 */
	private View convertView;
	/**
	 * Set in onResume from the attached activity; mMsgHandler reads it on every message to find
	 * the current activity handler, and onResume reads it for the context and BluetoothControl.
	 */
	private MyApplication mApplication;
	/**
	 * Holds the activity after onActivityCreated and the application context after onResume, which
	 * normally runs later; the receiver is registered and unregistered through whatever this holds
	 * at those two moments, and the tap and message paths pass it to setCurrentScene.
	 */
	private Context mContext;
	private GridView gridView;
	private SceneGridviewAdapter mAdapter;
	/**
	 * Scene labels and drawable ids, built together by prepareList in the same order, so index i
	 * in both describes grid cell i and scene number i + 1. Both stay null until onActivityCreated
	 * calls prepareList.
	 */
	private ArrayList<String> sceneNames;
	private ArrayList<Integer> sceneIcons;
	/**
	 * Last scene seen, but in two encodings: updatePlayingInfo and updateUI store the first light
	 * value as reported, message 12353 maps 65280..65285 to 1..6 and keeps other values raw, and
	 * message 12352 copies the 1-based clickPosition. Code reading this public field must accept
	 * both.
	 */
	public int lightMode;
	/**
	 * Starts as an empty list so every size check fails until BluetoothControl hands over a list;
	 * each refresh replaces the reference rather than adding to it, and only element 0 decides the
	 * scene.
	 */
	private List<Integer> lightData = new ArrayList<Integer>();
	/**
	 * 1-based position of the last tapped cell, 0 before any tap; message 12352 copies it into
	 * lightMode, so that message reflects the last tap rather than a device value.
	 */
	private int clickPosition;
	/**
	 * Taken from the broadcast's sceneState extra, false when absent. While true, taps only show a
	 * toast and send nothing; it is also passed to every setCurrentScene call.
	 */
	private boolean sceneState;
	/**
	 * Low eight bits of getCurrentLightState, so always 0..255, refreshed by updatePlayingInfo.
	 * Together with modeNum it picks the second command argument: a state of 0x134 masks to 0x34,
	 * not 0xff, so with modeNum 2 the argument is 1. Before the first update both fields are 0 and
	 * the argument is 2.
	 */
	private int suspensionState;
	private boolean setSceneNoSelected;
	private int switchMode; 
	/**
	 * Value of getModeCount from updatePlayingInfo; only a count of exactly 2 lets suspensionState
	 * switch commands to second argument 1.
	 */
	private int modeNum;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Receives the "com.jieli.light" broadcast registered in onResume and stores the flags even
	 * before an adapter exists. Receivers registered without a Handler are called on the main
	 * thread, so the adapter can be refreshed directly here.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Comparing from the literal side keeps a broadcast with a null action from throwing.
			if("com.jieli.light".equals(action)){
				// Missing extras read as false, so a broadcast that omits sceneState re-enables
				// taps and one that omits lightState clears the adapter's light flag.
				sceneState = intent.getBooleanExtra("sceneState", false);
				setSceneNoSelected = intent.getBooleanExtra("SceneNoSelected", false);
				Log.e(TAG, "receive light state brocastreceiver===setSceneNoSelected :" + setSceneNoSelected);
				// Null until updateUI or onActivityCreated builds one; the flags above are kept
				// regardless and apply at the next tap or report.
				if(mAdapter!=null){
					// lightState is handed straight to the adapter; this class keeps no copy of
					// it.
					mAdapter.setSceneLight(intent.getBooleanExtra("lightState", false));
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Only inflates the layout with attachToRoot false, since the fragment manager attaches the
	 * returned view itself; the grid lookup waits for onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.my_scene_mode, container, false);
		return convertView;

	}
	/**
	 * Called with playback updates; after the base class handles obj it re-reads light data,
	 * masked light state, play mode and mode count from BluetoothControl. suspensionState and
	 * modeNum feed the command choice in onResume and the send methods even when no light data is
	 * present.
	 */
	@Override
	public void updatePlayingInfo(Object obj) {
		super.updatePlayingInfo(obj);
		// Replaces the list reference on each call; a null return is tolerated by the check below.
		lightData = mBluetoothControl.getLightData();
		suspensionState =  mBluetoothControl.getCurrentLightState()&0xff;
		switchMode = mBluetoothControl.getDevicePlayMode();
		modeNum =  mBluetoothControl.getModeCount();
		// An empty or null list leaves lightMode and the grid as they were.
		if (lightData != null && lightData.size() > 0) {
			// Stored as reported; unlike message 12353 this path does not map 65280..65285 to
			// 1..6.
			lightMode = lightData.get(0);
			Log.e(TAG, "updatePlayingInfo==>lightMode:" + lightMode);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Lets an outside caller hand over a context and BluetoothControl and push the current scene
	 * into the adapter. The parameter mContext shadows the field, so the adapter gets the caller's
	 * context and the field stays unchanged; the control, however, replaces the inherited
	 * mBluetoothControl used by later sends.
	 */
	public void updateUI(Context mContext, BluetoothControl mBluetoothControl) {
		this.mBluetoothControl = mBluetoothControl;
		lightData = mBluetoothControl.getLightData();
		// If this runs before onActivityCreated, sceneNames and sceneIcons are still null and are
		// passed as they are. onActivityCreated always builds a new adapter and replaces this one.
		if (mAdapter == null) {
			mAdapter = new SceneGridviewAdapter(getActivity(), sceneNames, sceneIcons);
		}
		// Nothing is marked when the list is empty or null, though an adapter may already have
		// been created above.
		if (lightData != null && lightData.size() > 0) {
			lightMode = lightData.get(0);
			if (mAdapter != null) {
				// The raw first value goes to setCurrentScene together with the latest sceneState
				// from the broadcast.
				mAdapter.setCurrentScene(mContext, lightMode, sceneState);
				// A report replaces the last tap, so a raw mode 1..3 is not read as a scene.
				mAdapter.setSceneClick(false);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebinds to the application each time the fragment becomes visible: fetches mApplication, the
	 * application context and BluetoothControl, hides the small window, installs mMsgHandler as
	 * the activity handler, registers the broadcast receiver, then sends one control command. The
	 * receiver registration pairs with the unregister in onDestroy.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");
		// When detached, mApplication keeps its earlier value, and the following lines use that.
		if(getActivity()!=null){
			mApplication = (MyApplication) getActivity().getApplication();
		}
		// This overwrites the activity set in onActivityCreated; the receiver is registered with
		// this application context and onDestroy unregisters through the same field.
		mContext = mApplication.getApplicationContext();
		// Replaces the inherited mBluetoothControl, so every later command in this class goes to
		// the application's instance unless updateUI swaps it again.
		mBluetoothControl = mApplication.getBluetoothControl();

		MyWindowManager.hideSmallWindow(getActivity());
		// The light screen beside this grid owns BluetoothControl's handler and forwards a copy of
		// every message to the current activity handler, so the grid hears the speaker there.
		mApplication.setActivityHandler(mMsgHandler);
		// Registering with the application context keeps the receiver active while this fragment
		// is paused, until onDestroy removes it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jieli.light");
		mContext.registerReceiver(mReceiver, intentFilter);
		// One zero byte is the parameter for this command and for every light command below.
		byte[] param = new byte[1];
		param[0] = 0;
		// Same test the six send methods use. Worked case: after an update with light state 0x20
		// and mode count 2, the second argument is 1; with the starting values 0 and 0, it is 2.
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1, (short) 1, param);
		}else{
			mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 1, param);
		}
	}

	/**
	 * In the normal order onActivityCreated then onResume, mContext is the application context
	 * here, the one the receiver was registered with, so the unregister matches the registration.
	 */
	@Override
	public void onDestroy() {
		mContext.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Refreshes the grid on mMsgHandler's thread each time the timer task posts it.
	 */
	private Runnable runUpdate = new Runnable() {
		@Override
		public void run() {
			if (mAdapter != null) {
				if(sceneState){
					
				}
				mAdapter.notifyDataSetChanged();
			}
			// Drops any copies of this runnable still queued on mMsgHandler, so posts that piled
			// up while the thread was busy collapse into the refresh that just ran.
			mMsgHandler.removeCallbacks(runUpdate);
		}
	};

	/**
	 * Each call starts a new java.util.Timer whose task runs on the Timer's own thread, first
	 * after 500 ms and then every 2000 ms. The task only posts runUpdate, so the adapter refresh
	 * runs on mMsgHandler's thread instead of the Timer thread.
	 */
	public void timer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread; posting hands runUpdate to mMsgHandler's queue.
				mMsgHandler.post(runUpdate);
			}
		}, 500, 2000);
	}

	/**
	 * 模式一
	 */
	private byte[] setMode1RedStruct() {
		// Builds five six-byte segments into a 30-byte array at offsets 0, 6, 12, 18 and 24. Each
		// segment holds three two-byte values from little_intToByte, named start, end and time by
		// the locals, at segment offsets 0, 2 and 4. Mode 1 red runs (255,255,3), (0,0,1),
		// (124,124,1), (0,0,1), (160,160,1); the 30 must match the (4+30) reserved in
		// sendMode1Data.
		byte[] red = new byte[5*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		// Each two-byte value is copied in at its offset within the segment, and the finished
		// segment is then copied into the run; copy lengths come from the arrays, not from
		// constants.
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		// The first time value is the literal 3, while the later ones are written as 10/10, which
		// Java's integer division makes 1.
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(3, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);
		
		byte[] redStruct_2 = new byte[6];
		byte[] redStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_2_start_Big, 0, redStruct_2, 0, redStruct_2_start_Big.length);
		byte[] redStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_2_end_Big, 0, redStruct_2, 2, redStruct_2_end_Big.length);
		byte[] redStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_2_time_Big, 0, redStruct_2, 4, redStruct_2_time_Big.length);
		// Segment k lands at k times six bytes; the multiplier uses the first segment's length,
		// which equals every other segment's length.
		System.arraycopy(redStruct_2, 0, red, 1*redStruct_1.length, redStruct_2.length);
		
		byte[] redStruct_3 = new byte[6];
		byte[] redStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(124, 2);
		System.arraycopy(redStruct_3_start_Big, 0, redStruct_3, 0, redStruct_3_start_Big.length);
		byte[] redStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(124, 2);
		System.arraycopy(redStruct_3_end_Big, 0, redStruct_3, 2, redStruct_3_end_Big.length);
		byte[] redStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_3_time_Big, 0, redStruct_3, 4, redStruct_3_time_Big.length);
		System.arraycopy(redStruct_3, 0, red, 2 * redStruct_1.length, redStruct_3.length);
		
		byte[] redStruct_4 = new byte[6];
		byte[] redStruct_4_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_4_start_Big, 0, redStruct_4, 0, redStruct_4_start_Big.length);
		byte[] redStruct_4_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_4_end_Big, 0, redStruct_4, 2, redStruct_4_end_Big.length);
		byte[] redStruct_4_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_4_time_Big, 0, redStruct_4, 4, redStruct_4_time_Big.length);
		System.arraycopy(redStruct_4, 0, red, 3 * redStruct_1.length, redStruct_4.length);
		
		byte[] redStruct_5 = new byte[6];
		byte[] redStruct_5_start_Big = DataTypeChangeHelper.little_intToByte(160, 2);
		System.arraycopy(redStruct_5_start_Big, 0, redStruct_5, 0, redStruct_5_start_Big.length);
		byte[] redStruct_5_end_Big = DataTypeChangeHelper.little_intToByte(160, 2);
		System.arraycopy(redStruct_5_end_Big, 0, redStruct_5, 2, redStruct_5_end_Big.length);
		byte[] redStruct_5_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_5_time_Big, 0, redStruct_5, 4, redStruct_5_time_Big.length);
		System.arraycopy(redStruct_5, 0, red, 4 * redStruct_1.length, redStruct_5.length);
		
		return red;
	}
	
	/**
	 * Six segments, 36 bytes, for green in mode 1: (0,0,1), (97,97,1), (255,255,2), (252,252,1),
	 * (0,0,1), (32,32,1). sendMode1Data reserves exactly (4+36) for this run, so adding or
	 * removing a segment means changing that size and every offset after it.
	 */
	private byte[] setMode1GreenStruct() {
		byte[] green = new byte[6*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);
		
		byte[] greenStruct_2 = new byte[6];
		byte[] greenStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(97, 2);
		System.arraycopy(greenStruct_2_start_Big, 0, greenStruct_2, 0, greenStruct_2_start_Big.length);
		byte[] greenStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(97, 2);
		System.arraycopy(greenStruct_2_end_Big, 0, greenStruct_2, 2, greenStruct_2_end_Big.length);
		byte[] greenStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_2_time_Big, 0, greenStruct_2, 4, greenStruct_2_time_Big.length);
		System.arraycopy(greenStruct_2, 0, green, 1 * greenStruct_1.length, greenStruct_2.length);
		
		byte[] greenStruct_3 = new byte[6];
		byte[] greenStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_3_start_Big, 0, greenStruct_3, 0, greenStruct_3_start_Big.length);
		byte[] greenStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_3_end_Big, 0, greenStruct_3, 2, greenStruct_3_end_Big.length);
		// 20/10 evaluates to 2, the only time of 2 in this run.
		byte[] greenStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(greenStruct_3_time_Big, 0, greenStruct_3, 4, greenStruct_3_time_Big.length);
		System.arraycopy(greenStruct_3, 0, green, 2 * greenStruct_1.length, greenStruct_3.length);
		
		byte[] greenStruct_4 = new byte[6];
		byte[] greenStruct_4_start_Big = DataTypeChangeHelper.little_intToByte(252, 2);
		System.arraycopy(greenStruct_4_start_Big, 0, greenStruct_4, 0, greenStruct_4_start_Big.length);
		byte[] greenStruct_4_end_Big = DataTypeChangeHelper.little_intToByte(252, 2);
		System.arraycopy(greenStruct_4_end_Big, 0, greenStruct_4, 2, greenStruct_4_end_Big.length);
		byte[] greenStruct_4_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_4_time_Big, 0, greenStruct_4, 4, greenStruct_4_time_Big.length);
		System.arraycopy(greenStruct_4, 0, green, 3 * greenStruct_1.length, greenStruct_4.length);
		
		byte[] greenStruct_5 = new byte[6];
		byte[] greenStruct_5_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_5_start_Big, 0, greenStruct_5, 0, greenStruct_5_start_Big.length);
		byte[] greenStruct_5_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_5_end_Big, 0, greenStruct_5, 2, greenStruct_5_end_Big.length);
		byte[] greenStruct_5_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_5_time_Big, 0, greenStruct_5, 4, greenStruct_5_time_Big.length);
		System.arraycopy(greenStruct_5, 0, green, 4 * greenStruct_1.length, greenStruct_5.length);
		
		byte[] greenStruct_6 = new byte[6];
		byte[] greenStruct_6_start_Big = DataTypeChangeHelper.little_intToByte(32, 2);
		System.arraycopy(greenStruct_6_start_Big, 0, greenStruct_6, 0, greenStruct_6_start_Big.length);
		byte[] greenStruct_6_end_Big = DataTypeChangeHelper.little_intToByte(32, 2);
		System.arraycopy(greenStruct_6_end_Big, 0, greenStruct_6, 2, greenStruct_6_end_Big.length);
		byte[] greenStruct_6_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_6_time_Big, 0, greenStruct_6, 4, greenStruct_6_time_Big.length);
		System.arraycopy(greenStruct_6, 0, green, 5 * greenStruct_1.length, greenStruct_6.length);
		
		return green;
	}
	
	/**
	 * Three segments, 18 bytes, for blue in mode 1: (0,0,5), (255,255,1), (240,240,1). The array
	 * size 3*6 and the (4+18) in sendMode1Data must change together.
	 */
	private byte[] setMode1BlueStruct() {
		byte[] blue = new byte[3*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		// 50/10 is 5 under integer division; a value such as 55/10 would also give 5, since the
		// division drops any remainder.
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(50/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);
		
		byte[] blueStruct_2 = new byte[6];
		byte[] blueStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_2_start_Big, 0, blueStruct_2, 0, blueStruct_2_start_Big.length);
		byte[] blueStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_2_end_Big, 0, blueStruct_2, 2, blueStruct_2_end_Big.length);
		byte[] blueStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_2_time_Big, 0, blueStruct_2, 4, blueStruct_2_time_Big.length);
		System.arraycopy(blueStruct_2, 0, blue, 1 * blueStruct_1.length, blueStruct_2.length);
		
		byte[] blueStruct_3 = new byte[6];
		byte[] blueStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(240, 2);
		System.arraycopy(blueStruct_3_start_Big, 0, blueStruct_3, 0, blueStruct_3_start_Big.length);
		byte[] blueStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(240, 2);
		System.arraycopy(blueStruct_3_end_Big, 0, blueStruct_3, 2, blueStruct_3_end_Big.length);
		byte[] blueStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_3_time_Big, 0, blueStruct_3, 4, blueStruct_3_time_Big.length);
		System.arraycopy(blueStruct_3, 0, blue, 2 * blueStruct_1.length, blueStruct_3.length);
		
		
		return blue;
	}
	/**
	 * A single six-byte segment with values 14, 0 and 70/10 = 7 at offsets 0, 2 and 4, sent under
	 * the LBLK tag. Every mode builds its blink data as exactly one segment, matching the (4+6)
	 * each send method reserves.
	 */
	private byte[] setMode1FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(14, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(70 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}
	
	/**
	 * 模式二
	 */
	private byte[] setMode2RedStruct() {
		// Two segments, 12 bytes: (240,255,1) and (200,255,1); unlike the mode 1 runs, start and
		// end differ here. Size matches the first (4+12) in sendMode2Data.
		byte[] red = new byte[2*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(240, 2);
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);
		
		byte[] redStruct_2 = new byte[6];
		byte[] redStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(200, 2);
		System.arraycopy(redStruct_2_start_Big, 0, redStruct_2, 0, redStruct_2_start_Big.length);
		byte[] redStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_2_end_Big, 0, redStruct_2, 2, redStruct_2_end_Big.length);
		byte[] redStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_2_time_Big, 0, redStruct_2, 4, redStruct_2_time_Big.length);
		System.arraycopy(redStruct_2, 0, red, 1*redStruct_1.length, redStruct_2.length);
		
		return red;
	}
	
	/**
	 * Two segments for green in mode 2, (240,255,1) then (0,0,1); 12 bytes, matching the second
	 * (4+12) in sendMode2Data.
	 */
	private byte[] setMode2GreenStruct() {
		byte[] green = new byte[2*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(240, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);
		
		byte[] greenStruct_2 = new byte[6];
		byte[] greenStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_2_start_Big, 0, greenStruct_2, 0, greenStruct_2_start_Big.length);
		byte[] greenStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_2_end_Big, 0, greenStruct_2, 2, greenStruct_2_end_Big.length);
		byte[] greenStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_2_time_Big, 0, greenStruct_2, 4, greenStruct_2_time_Big.length);
		System.arraycopy(greenStruct_2, 0, green, 1* greenStruct_1.length, greenStruct_2.length);
		
		return green;
	}
	
	/**
	 * Blue in mode 2 repeats the green values, (240,255,1) then (0,0,1), as a separate 12-byte
	 * array for the third (4+12) slot.
	 */
	private byte[] setMode2BlueStruct() {
		byte[] blue = new byte[2*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(240, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);
		
		byte[] blueStruct_2 = new byte[6];
		byte[] blueStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_2_start_Big, 0, blueStruct_2, 0, blueStruct_2_start_Big.length);
		byte[] blueStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_2_end_Big, 0, blueStruct_2, 2, blueStruct_2_end_Big.length);
		byte[] blueStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_2_time_Big, 0, blueStruct_2, 4, blueStruct_2_time_Big.length);
		System.arraycopy(blueStruct_2, 0, blue, 1 * blueStruct_1.length, blueStruct_2.length);
		
		return blue;
	}
	
	/**
	 * One segment with values 4, 0 and 20/10 = 2, the same as the mode 5 blink segment.
	 */
	private byte[] setMode2FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(4, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(20 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}
	
	/**
	 * 模式三
	 */
	private byte[] setMode3RedStruct() {
		// One segment, (230,255,1), six bytes; mode 3 uses this same segment for red, green and
		// blue, and each copy fills one (4+6) slot in sendMode3Data.
		byte[] red = new byte[1*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(230, 2);
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);
		
		return red;
	}
	
	/**
	 * Same single (230,255,1) segment as red, built again so the green slot gets its own array.
	 */
	private byte[] setMode3GreenStruct() {
		byte[] green = new byte[1*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(230, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);
		
		return green;
	}
	
	/**
	 * Third copy of the (230,255,1) segment, for the blue slot.
	 */
	private byte[] setMode3BlueStruct() {
		byte[] blue = new byte[1*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(230, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);
		
		return blue;
	}
	
	/**
	 * One segment with values 3, 0 and 10/10 = 1.
	 */
	private byte[] setMode3FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(3, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(10 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}
	
	/**
	 * 模式四
	 */
	private byte[] setMode4RedStruct() {
		// Two segments, 12 bytes: (255,255,2) then (0,0,1), for the (4+12) red slot of
		// sendMode4Data.
		byte[] red = new byte[2*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);
		
		byte[] redStruct_2 = new byte[6];
		byte[] redStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_2_start_Big, 0, redStruct_2, 0, redStruct_2_start_Big.length);
		byte[] redStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_2_end_Big, 0, redStruct_2, 2, redStruct_2_end_Big.length);
		byte[] redStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_2_time_Big, 0, redStruct_2, 4, redStruct_2_time_Big.length);
		System.arraycopy(redStruct_2, 0, red, 1 * redStruct_1.length, redStruct_2.length);
		
		return red;
	}
	
	/**
	 * Three segments, 18 bytes: (255,255,1), (0,0,1), (255,255,1). This is the one mode 4 run with
	 * three segments, which is why sendMode4Data reserves (4+18) in the second slot.
	 */
	private byte[] setMode4GreenStruct() {
		byte[] green = new byte[3*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);
		
		byte[] greenStruct_2 = new byte[6];
		byte[] greenStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_2_start_Big, 0, greenStruct_2, 0, greenStruct_2_start_Big.length);
		byte[] greenStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_2_end_Big, 0, greenStruct_2, 2, greenStruct_2_end_Big.length);
		byte[] greenStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_2_time_Big, 0, greenStruct_2, 4, greenStruct_2_time_Big.length);
		System.arraycopy(greenStruct_2, 0, green, 1 * greenStruct_1.length, greenStruct_2.length);
		
		byte[] greenStruct_3 = new byte[6];
		byte[] greenStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_3_start_Big, 0, greenStruct_3, 0, greenStruct_3_start_Big.length);
		byte[] greenStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_3_end_Big, 0, greenStruct_3, 2, greenStruct_3_end_Big.length);
		byte[] greenStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_3_time_Big, 0, greenStruct_3, 4, greenStruct_3_time_Big.length);
		// Offset 2 * 6 = 12, using the third segment's length; all segments are six bytes, so this
		// equals the offset computed from the first segment's length elsewhere.
		System.arraycopy(greenStruct_3, 0, green, 2 * greenStruct_3.length, greenStruct_3.length);
		return green;
	}
	
	/**
	 * Two segments, 12 bytes: (255,255,1) then (0,0,2), where 20/10 gives the time 2.
	 */
	private byte[] setMode4BlueStruct() {
		byte[] blue = new byte[2*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);
		
		byte[] blueStruct_2 = new byte[6];
		byte[] blueStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_2_start_Big, 0, blueStruct_2, 0, blueStruct_2_start_Big.length);
		byte[] blueStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_2_end_Big, 0, blueStruct_2, 2, blueStruct_2_end_Big.length);
		byte[] blueStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(blueStruct_2_time_Big, 0, blueStruct_2, 4, blueStruct_2_time_Big.length);
		System.arraycopy(blueStruct_2, 0, blue, 1 * blueStruct_1.length, blueStruct_2.length);
		
		return blue;
	}
	
	/**
	 * One segment with values 9, 0 and 30/10 = 3.
	 */
	private byte[] setMode4FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(9, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(30 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}
	
	/**
	 * 模式五
	 */
	private byte[] setMode5RedStruct() {
		// One segment (255,50,2): start 255 and end 50, the only colour segment whose start
		// exceeds its end; 20/10 gives the time 2.
		byte[] red = new byte[1*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(50, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);
		
		return red;
	}
	
	/**
	 * One segment (0,0,2) for green; its six bytes fill the (4+6) green slot in sendMode5Data.
	 */
	private byte[] setMode5GreenStruct() {
		byte[] green = new byte[1*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);
		
		return green;
	}
	
	/**
	 * Same (0,0,2) segment for blue, so in mode 5 only the red run has non-zero start or end
	 * values.
	 */
	private byte[] setMode5BlueStruct() {
		byte[] blue = new byte[1*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);
		
		return blue;
	}
	
	/**
	 * One segment with values 4, 0 and 2, identical to mode 2's.
	 */
	private byte[] setMode5FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(4, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(20 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}

	/**
	 * 模式六
	 */
	private byte[] setMode6RedStruct() {
		// Three segments, 18 bytes: (0,0,1), (255,255,1), (0,0,1), matching the first (4+18) in
		// sendMode6Data.
		byte[] red = new byte[3*6];
		byte[] redStruct_1 = new byte[6];
		byte[] redStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_1_start_Big, 0, redStruct_1, 0, redStruct_1_start_Big.length);
		byte[] redStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_1_end_Big, 0, redStruct_1, 2, redStruct_1_end_Big.length);
		byte[] redStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_1_time_Big, 0, redStruct_1, 4, redStruct_1_time_Big.length);
		System.arraycopy(redStruct_1, 0, red, 0, redStruct_1.length);

		byte[] redStruct_2 = new byte[6];
		byte[] redStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_2_start_Big, 0, redStruct_2, 0, redStruct_2_start_Big.length);
		byte[] redStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(redStruct_2_end_Big, 0, redStruct_2, 2, redStruct_2_end_Big.length);
		byte[] redStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_2_time_Big, 0, redStruct_2, 4, redStruct_2_time_Big.length);
		System.arraycopy(redStruct_2, 0, red, 1 * redStruct_1.length, redStruct_2.length);

		byte[] redStruct_3 = new byte[6];
		byte[] redStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_3_start_Big, 0, redStruct_3, 0, redStruct_3_start_Big.length);
		byte[] redStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(redStruct_3_end_Big, 0, redStruct_3, 2, redStruct_3_end_Big.length);
		byte[] redStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(redStruct_3_time_Big, 0, redStruct_3, 4, redStruct_3_time_Big.length);
		// Third segment at 2 * 6 = 12, the last six bytes of the 18-byte array.
		System.arraycopy(redStruct_3, 0, red, 2 * redStruct_3.length, redStruct_3.length);
		return red;
	}

	/**
	 * Three segments, 18 bytes: (200,255,1), (255,255,1), (0,0,1), for the second (4+18) slot.
	 */
	private byte[] setMode6GreenStruct() {
		byte[] green = new byte[3*6];
		byte[] greenStruct_1 = new byte[6];
		byte[] greenStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(200, 2);
		System.arraycopy(greenStruct_1_start_Big, 0, greenStruct_1, 0, greenStruct_1_start_Big.length);
		byte[] greenStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_1_end_Big, 0, greenStruct_1, 2, greenStruct_1_end_Big.length);
		byte[] greenStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_1_time_Big, 0, greenStruct_1, 4, greenStruct_1_time_Big.length);
		System.arraycopy(greenStruct_1, 0, green, 0, greenStruct_1.length);

		byte[] greenStruct_2 = new byte[6];
		byte[] greenStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_2_start_Big, 0, greenStruct_2, 0, greenStruct_2_start_Big.length);
		byte[] greenStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(greenStruct_2_end_Big, 0, greenStruct_2, 2, greenStruct_2_end_Big.length);
		byte[] greenStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_2_time_Big, 0, greenStruct_2, 4, greenStruct_2_time_Big.length);
		System.arraycopy(greenStruct_2, 0, green, 1 * greenStruct_2.length, greenStruct_2.length);

		byte[] greenStruct_3 = new byte[6];
		byte[] greenStruct_3_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_3_start_Big, 0, greenStruct_3, 0, greenStruct_3_start_Big.length);
		byte[] greenStruct_3_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(greenStruct_3_end_Big, 0, greenStruct_3, 2, greenStruct_3_end_Big.length);
		byte[] greenStruct_3_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(greenStruct_3_time_Big, 0, greenStruct_3, 4, greenStruct_3_time_Big.length);
		System.arraycopy(greenStruct_3, 0, green, 2 * greenStruct_3.length, greenStruct_3.length);
		return green;
	}

	/**
	 * Two segments, 12 bytes: (0,0,2) then (200,255,1), for the (4+12) blue slot.
	 */
	private byte[] setMode6BlueStruct() {
		byte[] blue = new byte[2*6];
		byte[] blueStruct_1 = new byte[6];
		byte[] blueStruct_1_start_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_start_Big, 0, blueStruct_1, 0, blueStruct_1_start_Big.length);
		byte[] blueStruct_1_end_Big = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(blueStruct_1_end_Big, 0, blueStruct_1, 2, blueStruct_1_end_Big.length);
		byte[] blueStruct_1_time_Big = DataTypeChangeHelper.little_intToByte(20/10, 2);
		System.arraycopy(blueStruct_1_time_Big, 0, blueStruct_1, 4, blueStruct_1_time_Big.length);
		System.arraycopy(blueStruct_1, 0, blue, 0, blueStruct_1.length);

		byte[] blueStruct_2 = new byte[6];
		byte[] blueStruct_2_start_Big = DataTypeChangeHelper.little_intToByte(200, 2);
		System.arraycopy(blueStruct_2_start_Big, 0, blueStruct_2, 0, blueStruct_2_start_Big.length);
		byte[] blueStruct_2_end_Big = DataTypeChangeHelper.little_intToByte(255, 2);
		System.arraycopy(blueStruct_2_end_Big, 0, blueStruct_2, 2, blueStruct_2_end_Big.length);
		byte[] blueStruct_2_time_Big = DataTypeChangeHelper.little_intToByte(10/10, 2);
		System.arraycopy(blueStruct_2_time_Big, 0, blueStruct_2, 4, blueStruct_2_time_Big.length);
		System.arraycopy(blueStruct_2, 0, blue, 1 * blueStruct_1.length, blueStruct_2.length);

		return blue;
	}

	/**
	 * One segment with values 3, 0 and 30/10 = 3.
	 */
	private byte[] setMode6FlickerFrequency() {
		byte[] flickerFrequency = new byte[6 * 1];
		byte[] flickerFrequency_start = DataTypeChangeHelper.little_intToByte(3, 2);
		System.arraycopy(flickerFrequency_start, 0, flickerFrequency, 0, flickerFrequency_start.length);
		byte[] flickerFrequency_end = DataTypeChangeHelper.little_intToByte(0, 2);
		System.arraycopy(flickerFrequency_end, 0, flickerFrequency, 2, flickerFrequency_end.length);
		byte[] flickerFrequency_time = DataTypeChangeHelper.little_intToByte(30 / 10, 2);
		System.arraycopy(flickerFrequency_time, 0, flickerFrequency, 4, flickerFrequency_time.length);
		return flickerFrequency;
	}
	
	/**
	 * Runs after onCreateView, so convertView is available; it points mContext at the activity,
	 * fills the scene lists, installs a fresh adapter on the grid and attaches the tap handler.
	 * The handler reads sceneState and clickPosition at tap time, so later broadcasts affect taps
	 * without rebuilding anything.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e(TAG, "onActivityCreated");
		mContext = getActivity();
		prepareList();
		// Scene marks set on an adapter built earlier by updateUI do not carry over; the next
		// report or tap sets them on this one.
		mAdapter = new SceneGridviewAdapter(getActivity(), sceneNames, sceneIcons);
		gridView = (GridView) convertView.findViewById(R.id.gridView1);
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Worked tap: the fourth cell gives position 3, clickPosition 4, the adapter marks
			// scene 4 as clicked, and sendMode4Data(65283) builds and sends the mode 4 packet. The
			// adapter is updated before the packet is sent.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// While the broadcast's sceneState is true the tap changes nothing except showing
				// the toast; clickPosition keeps its earlier value.
				if(sceneState){
					showToastShort(R.string.PTOTMS);
				}else{
					// Adding 1 gives the same 1-based numbering message 12353 produces from
					// 65280..65285.
					clickPosition = position + 1;
					if (mAdapter != null) {
						mAdapter.setCurrentScene(mContext, clickPosition, sceneState);
						// True marks this as a user pick; updateUI and message 12353 set it back
						// to false when the device reports.
						mAdapter.setSceneClick(true);
						mAdapter.notifyDataSetChanged();
					}
					// Only positions 0..5 have a packet builder; a seventh grid entry added in
					// prepareList would be marked but send nothing. Each id passed is 65280 plus
					// the position.
					if (position == 0) {
						sendMode1Data(65280);
					} else if (position == 1) {
						sendMode2Data(65281);
					} else if (position == 2) {
						sendMode3Data(65282);
					} else if (position == 3) {
						sendMode4Data(65283);
					} else if (position == 4) {
						sendMode5Data(65284);
					} else if (position == 5) {
						sendMode6Data(65285);
					}
				}
			}
		});

	}

	/**
	 * Builds and sends the mode 1 packet in three layers. The scene block mode1 (123 bytes) holds
	 * the id byte then four tag, length and data sections, LRED, LGRR, LBLU and LBLK.
	 * allMode1RealData (131 bytes) prefixes it with the LSCE tag and its length. allMode1Data (137
	 * bytes) adds a two-byte flag, checksum and length ahead of that block. All offsets are fixed
	 * sums, so they hold only while the builders return 30, 36, 18 and 6 bytes.
	 */
	private void sendMode1Data(int position) {
		// 1+2+2+4+128 totals 137, which is the six header bytes plus the 131-byte block copied in
		// at offset 6.
		byte[] allMode1Data = new byte[1 + 2 + 2 + 4 + 128];
		// 4+4+123: the LSCE tag, its four-byte length and the 123-byte scene block.
		byte[] allMode1RealData = new byte[4 + 4 + 123];
		
		// 模式一总数据
		byte[] mode1 = new byte[1 + 4 + (4+30) + 4 + (4 + 36) + 4 + (4 + 18) + 4 + (4 + 6)];
		
		// The scene block size is 1 + 4 + (4+30) + 4 + (4+36) + 4 + (4+18) + 4 + (4+6) = 123: one
		// id byte, then for each section a four-byte tag and, in parentheses, a four-byte length
		// with its data.
		byte[] scenePosition = new byte[1];
		// The cast keeps only the low eight bits: 65280 is 0xFF00, so the byte is 0; 65285 would
		// give 5.
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode1, 0, scenePosition.length);
		
		// Tag at offset 1; the code reserves four bytes per tag, so the red length goes at 5 and
		// the red data at 9.
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode1, 1, lred.length);
		// 红灯结构的实际数据
		byte[] redValue = setMode1RedStruct();
		//动态数据长度
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		// The length passes through int2byte and byteArrayToInt before little_intToByte writes it
		// in four bytes; the value taken is redValue.length, 30 here.
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode1, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode1, 1 + 4 + 4, redValue.length);
		
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		// Offset 1 + (4+30) + 4 = 39, directly after the 30 red bytes that end at 38; the green
		// length follows at 43 and the data at 47.
		System.arraycopy(lgreen, 0, mode1, 1 + (4+30) + 4, lgreen.length);
		// 绿灯结构的实际数据
		byte[] greenValue = setMode1GreenStruct();
		//动态数据长度
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode1, 1 + (4+30) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode1, 1 + (4 + 30) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		// Offset 83 = 47 + 36; blue length at 87, data at 91.
		System.arraycopy(lblue, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36)+ 4, lblue.length);
		// 蓝灯结构的实际数据
		byte[] blueValue = setMode1BlueStruct();
		// 动态数据长度
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36)+ 4 + 4 , lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// Offset 109 = 91 + 18; the blink length goes at 113 and its six bytes at 117, ending
		// exactly at 122, the last index of the 123-byte block.
		System.arraycopy(lblk, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36)+ 4 + (4 + 18) + 4, lblk.length);
		// 闪动频率实际数据
		byte[] lblkValue = setMode1FlickerFrequency();
		// 动态数据长度
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36) + 4 + (4 + 18) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode1, 1 + (4 + 30) + 4 + (4 + 36) + 4 + (4 + 18) + 4 + 4 + 4, lblkValue.length);

		// The LSCE tag opens the inner block, followed at offset 4 by the scene block's length,
		// 123, and at offset 8 by the block itself.
		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode1RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode1.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode1RealData, 4, lsceBigLength.length);
		System.arraycopy(mode1, 0, allMode1RealData, 8, mode1.length);

		// Two 0xff bytes are turned into an int by toInt and written back as two bytes at offset 0
		// of the outer array.
		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode1Data, 0, packageFLagBig.length);

		// The checksum is computed over allMode1RealData only, so the flag, checksum and length
		// fields are not covered; it lands at offsets 2 and 3.
		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode1RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode1Data, 2, crcBig.length);

		// The length field counts the inner block, 131, not the whole 137-byte array.
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode1RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode1Data, 4, packageLengthBig.length);

		// The inner block fills offsets 6 through 136.
		System.arraycopy(allMode1RealData, 0, allMode1Data, 6, allMode1RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		// Same condition as in onResume; the light command here also carries allMode1Data, and its
		// third argument is 2 where onResume's control command uses 1.
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode1Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode1Data);
		}
	}
	
	/**
	 * Same three layers as sendMode1Data, sized for two-segment red, green and blue runs: the
	 * scene block is 1+4+16+4+16+4+16+4+10 = 75 bytes, the LSCE block 83 and the outer array 89 =
	 * 6 + 83. Tags sit at 1, 21, 41 and 61.
	 */
	private void sendMode2Data(int position) {
		byte[] allMode2Data = new byte[1 + 2 + 2 + 4 + 80];
		byte[] allMode2RealData = new byte[4 + 4 + 75];
		
		byte[] mode2 = new byte[1 + 4 + (4+12) + 4 + (4 + 12) + 4 + (4 + 12) + 4 + (4 + 6)];
		
		byte[] scenePosition = new byte[1];
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode2, 0, scenePosition.length);
		
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode2, 1, lred.length);
		byte[] redValue = setMode2RedStruct();
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode2, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode2, 1 + 4 + 4, redValue.length);
		
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		// 21 = 1 + 4 + 4 + 12, just past the 12 red bytes at offsets 9..20.
		System.arraycopy(lgreen, 0, mode2, 1 + (4+12) + 4, lgreen.length);
		byte[] greenValue = setMode2GreenStruct();
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode2, 1 + (4+12) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode2, 1 + (4 + 12) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		// 41 = 21 + 4 + 4 + 12.
		System.arraycopy(lblue, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12)+ 4, lblue.length);
		byte[] blueValue = setMode2BlueStruct();
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12)+ 4 + 4 , lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// 61 = 41 + 4 + 4 + 12; the blink length goes at 65 and the segment at 69..74, filling the
		// 75-byte block.
		System.arraycopy(lblk, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12)+ 4 + (4 + 12) + 4, lblk.length);
		byte[] lblkValue = setMode2FlickerFrequency();
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12) + 4 + (4 + 12) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode2, 1 + (4 + 12) + 4 + (4 + 12) + 4 + (4 + 12) + 4 + 4 + 4, lblkValue.length);

		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode2RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode2.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode2RealData, 4, lsceBigLength.length);
		System.arraycopy(mode2, 0, allMode2RealData, 8, mode2.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode2Data, 0, packageFLagBig.length);

		// Checksum over the 83-byte LSCE block, as in mode 1.
		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode2RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode2Data, 2, crcBig.length);

		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode2RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode2Data, 4, packageLengthBig.length);

		System.arraycopy(allMode2RealData, 0, allMode2Data, 6, allMode2RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode2Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode2Data);
		}
	}
	
	/**
	 * Layout as in sendMode1Data with one segment per run: scene block 1+4+10+4+10+4+10+4+10 = 57,
	 * LSCE block 65, outer array 71. Tags sit at 1, 15, 29 and 43.
	 */
	private void sendMode3Data(int position) {
		byte[] allMode3Data = new byte[1 + 2 + 2 + 4 + 62];
		byte[] allMode3RealData = new byte[4 + 4 + 57];
		
		byte[] mode3 = new byte[1 + 4 + (4+6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6)];
		
		byte[] scenePosition = new byte[1];
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode3, 0, scenePosition.length);
		
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode3, 1, lred.length);
		byte[] redValue = setMode3RedStruct();
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode3, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode3, 1 + 4 + 4, redValue.length);
		
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		// 15 = 1 + 4 + 4 + 6, right after the single red segment at 9..14.
		System.arraycopy(lgreen, 0, mode3, 1 + (4+6) + 4, lgreen.length);
		byte[] greenValue = setMode3GreenStruct();
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode3, 1 + (4+6) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode3, 1 + (4 + 6) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		// 29 = 15 + 4 + 4 + 6.
		System.arraycopy(lblue, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6)+ 4, lblue.length);
		byte[] blueValue = setMode3BlueStruct();
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + 4 , lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// 43 = 29 + 4 + 4 + 6; the blink segment ends at 56, the last index of the 57-byte block.
		System.arraycopy(lblk, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + (4 + 6) + 4, lblk.length);
		byte[] lblkValue = setMode3FlickerFrequency();
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode3, 1 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + 4 + 4, lblkValue.length);
		
		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode3RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode3.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode3RealData, 4, lsceBigLength.length);
		System.arraycopy(mode3, 0, allMode3RealData, 8, mode3.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode3Data, 0, packageFLagBig.length);

		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode3RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode3Data, 2, crcBig.length);

		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode3RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode3Data, 4, packageLengthBig.length);

		System.arraycopy(allMode3RealData, 0, allMode3Data, 6, allMode3RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode3Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode3Data);
		}
	}
	
	/**
	 * Scene block 81 bytes: red 12, green 18, blue 12, blink 6, giving tags at 1, 21, 47 and 67;
	 * LSCE block 89, outer array 95.
	 */
	private void sendMode4Data(int position) {
		byte[] allMode4Data = new byte[1 + 2 + 2 + 4 + 86];
		byte[] allMode4RealData = new byte[4 + 4 + 81];
		
		byte[] mode4 = new byte[1 + 4 + (4+12) + 4 + (4 + 18) + 4 + (4 + 12) + 4 + (4 + 6)];
		
		byte[] scenePosition = new byte[1];
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode4, 0, scenePosition.length);
		
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode4, 1, lred.length);
		byte[] redValue = setMode4RedStruct();
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode4, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode4, 1 + 4 + 4, redValue.length);
		
		// LGRR sits at 21, as in mode 2, because red is 12 bytes in both.
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		System.arraycopy(lgreen, 0, mode4, 1 + (4+12) + 4, lgreen.length);
		byte[] greenValue = setMode4GreenStruct();
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode4, 1 + (4+12) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode4, 1 + (4 + 12) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		// The grouping differs from the other slots but sums to 47: red ends at 20, the green tag
		// and length take 21..28 and the 18 green bytes 29..46.
		System.arraycopy(lblue, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4, lblue.length);
		byte[] blueValue = setMode4BlueStruct();
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4 + 4, lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// 67 = 47 + 4 + 4 + 12; the blink segment fills 75..80, ending the 81-byte block.
		System.arraycopy(lblk, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4 + (4 + 12) + 4, lblk.length);
		byte[] lblkValue = setMode4FlickerFrequency();
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4 + (4 + 12) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode4, 1 + (4 + 12) + 4 + (4 + 18)+ 4 + (4 + 12) + 4 + 4 + 4, lblkValue.length);
		
		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode4RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode4.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode4RealData, 4, lsceBigLength.length);
		System.arraycopy(mode4, 0, allMode4RealData, 8, mode4.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode4Data, 0, packageFLagBig.length);

		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode4RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode4Data, 2, crcBig.length);

		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode4RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode4Data, 4, packageLengthBig.length);

		System.arraycopy(allMode4RealData, 0, allMode4Data, 6, allMode4RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode4Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode4Data);
		}
	}

	/**
	 * Identical sizes and offsets to sendMode3Data (57, 65, 71; tags at 1, 15, 29, 43), filled
	 * with the mode 5 builders' data.
	 */
	private void sendMode5Data(int position) {
		byte[] allMode5Data = new byte[1 + 2 + 2 + 4 + 62];
		byte[] allMode5RealData = new byte[4 + 4 + 57];
		
		byte[] mode5 = new byte[1 + 4 + (4+6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6)];
		
		byte[] scenePosition = new byte[1];
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode5, 0, scenePosition.length);
		
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode5, 1, lred.length);
		byte[] redValue = setMode5RedStruct();
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode5, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode5, 1 + 4 + 4, redValue.length);
		
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		System.arraycopy(lgreen, 0, mode5, 1 + (4+6) + 4, lgreen.length);
		byte[] greenValue = setMode5GreenStruct();
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode5, 1 + (4+6) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode5, 1 + (4 + 6) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		System.arraycopy(lblue, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6)+ 4, lblue.length);
		byte[] blueValue = setMode5BlueStruct();
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + 4 , lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// 43 as in mode 3; the 57-byte block ends with the blink segment at 51..56.
		System.arraycopy(lblk, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6)+ 4 + (4 + 6) + 4, lblk.length);
		byte[] lblkValue = setMode5FlickerFrequency();
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode5, 1 + (4 + 6) + 4 + (4 + 6) + 4 + (4 + 6) + 4 + 4 + 4, lblkValue.length);
		
		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode5RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode5.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode5RealData, 4, lsceBigLength.length);
		System.arraycopy(mode5, 0, allMode5RealData, 8, mode5.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode5Data, 0, packageFLagBig.length);

		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode5RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode5Data, 2, crcBig.length);

		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode5RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode5Data, 4, packageLengthBig.length);

		System.arraycopy(allMode5RealData, 0, allMode5Data, 6, allMode5RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode5Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode5Data);
		}
	}

	/**
	 * Scene block 87 bytes: red 18, green 18, blue 12, blink 6, giving tags at 1, 27, 53 and 73;
	 * LSCE block 95, outer array 101 = 6 + 95.
	 */
	private void sendMode6Data(int position) {
		byte[] allMode6Data = new byte[1 + 2 + 2 + 4 + 92];
		byte[] allMode6RealData = new byte[4 + 4 + 87];
		
		byte[] mode6 = new byte[1 + 4 + (4+18) + 4 + (4 + 18) + 4 + (4 + 12) + 4 + (4 + 6)];
		
		byte[] scenePosition = new byte[1];
		scenePosition[0] = (byte) position;
		System.arraycopy(scenePosition, 0, mode6, 0, scenePosition.length);
		
		byte[] lred = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(lred, 0, mode6, 1, lred.length);
		byte[] redValue = setMode6RedStruct();
		byte[] redLength = DataTypeChangeHelper.int2byte(redValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] lredBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
		System.arraycopy(lredBigLength, 0, mode6, 1 + 4, lredBigLength.length);
		System.arraycopy(redValue, 0, mode6, 1 + 4 + 4, redValue.length);
		
		byte[] lgreen = DataTypeChangeHelper.StringToByte("LGRR");
		// 27 = 1 + 4 + 4 + 18, after the 18 red bytes at 9..26.
		System.arraycopy(lgreen, 0, mode6, 1 + (4+18) + 4, lgreen.length);
		byte[] greenValue = setMode6GreenStruct();
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] lgreenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
		System.arraycopy(lgreenBigLength, 0, mode6, 1 + (4+18) + 4 + 4, lgreenBigLength.length);
		System.arraycopy(greenValue, 0, mode6, 1 + (4 + 18) + 4 + 4 + 4, greenValue.length);
		
		byte[] lblue = DataTypeChangeHelper.StringToByte("LBLU");
		// 53 = 27 + 4 + 4 + 18.
		System.arraycopy(lblue, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18)+ 4, lblue.length);
		byte[] blueValue = setMode6BlueStruct();
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] lblueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
		System.arraycopy(lblueBigLength, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18)+ 4 + 4 , lblueBigLength.length);
		System.arraycopy(blueValue, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18)+ 4 + 4 + 4, blueValue.length);

		
		byte[] lblk = DataTypeChangeHelper.StringToByte("LBLK");
		// 73 = 53 + 4 + 4 + 12; the blink segment ends at 86, the last index of the 87-byte block.
		System.arraycopy(lblk, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18)+ 4 + (4 + 12) + 4, lblk.length);
		byte[] lblkValue = setMode6FlickerFrequency();
		byte[] lblkLength = DataTypeChangeHelper.int2byte(lblkValue.length);
		int myLblkLength = DataTypeChangeHelper.byteArrayToInt(lblkLength);
		byte[] lblkBigLength = DataTypeChangeHelper.little_intToByte(myLblkLength, 4);
		System.arraycopy(lblkBigLength, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18) + 4 + (4 + 12) + 4 + 4, lblkBigLength.length);
		System.arraycopy(lblkValue, 0, mode6, 1 + (4 + 18) + 4 + (4 + 18) + 4 + (4 + 12) + 4 + 4 + 4, lblkValue.length);
		
		byte[] lsce = DataTypeChangeHelper.StringToByte("LSCE");
		System.arraycopy(lsce, 0, allMode6RealData, 0, lsce.length);
		byte[] lsceLength = DataTypeChangeHelper.int2byte(mode6.length);
		int myLsceLength = DataTypeChangeHelper.byteArrayToInt(lsceLength);
		byte[] lsceBigLength = DataTypeChangeHelper.little_intToByte(myLsceLength, 4);
		System.arraycopy(lsceBigLength, 0, allMode6RealData, 4, lsceBigLength.length);
		System.arraycopy(mode6, 0, allMode6RealData, 8, mode6.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allMode6Data, 0, packageFLagBig.length);

		byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allMode6RealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allMode6Data, 2, crcBig.length);

		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allMode6RealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allMode6Data, 4, packageLengthBig.length);

		System.arraycopy(allMode6RealData, 0, allMode6Data, 6, allMode6RealData.length);
		
		byte[] param = new byte[1];
		param[0] = 0;
		if(suspensionState != 0xff && modeNum == 2){
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1, (short) 2, param, allMode6Data);
		}else{
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allMode6Data);
		}
	}

	/**
	 * Fills the six labels and six icons in the same order; grid cell i then shows entry i of both
	 * lists and taps as scene i + 1. It reads resources, so it needs the fragment attached, as it
	 * is during onActivityCreated.
	 */
	public void prepareList() {
		sceneNames = new ArrayList<String>();
		sceneNames.add(getResources().getString(R.string.scene_mode_1));
		sceneNames.add(getResources().getString(R.string.scene_mode_2));
		sceneNames.add(getResources().getString(R.string.scene_mode_3));
		sceneNames.add(getResources().getString(R.string.scene_mode_4));
		sceneNames.add(getResources().getString(R.string.scene_mode_5));
		sceneNames.add(getResources().getString(R.string.scene_mode_6));

		sceneIcons = new ArrayList<Integer>();
		sceneIcons.add(R.drawable.scene_mode_1);
		sceneIcons.add(R.drawable.scene_mode_2);
		sceneIcons.add(R.drawable.scene_mode_3);
		sceneIcons.add(R.drawable.scene_mode_4);
		sceneIcons.add(R.drawable.scene_mode_5);
		sceneIcons.add(R.drawable.scene_mode_6);

	}

	/**
	 * Created with the no-argument constructor, so it runs on the thread that creates the
	 * fragment. Every message is first forwarded to the current activity's handler (unless that
	 * is this handler, set in onResume) and then handled here. This relies on onResume having set
	 * mApplication.
	 */
	private Handler mMsgHandler = new Handler() {
		// Runs for each message posted to mMsgHandler after forwarding; only codes 12352 and 12353
		// change state, other codes are only forwarded.
		@Override
		public void handleMessage(Message msg) {
			Handler mHandler = mApplication.getCurrentActivityHandler();
			if (mHandler != null && mHandler != this) {
				mHandler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
			}
			
			switch (msg.what) {
			// Sets lightMode to the last tapped position, 1..6, or 0 if nothing was tapped yet,
			// and redraws.
			case 12352:
				lightMode = clickPosition;
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;
			// Reads the fresh light list from BluetoothControl and maps the first value to a
			// scene number.
			case 12353:
				// Worked report: a list starting with 65283 sets lightMode to 4; a first value
				// outside 65280..65285 is kept unchanged in lightMode.
				lightData = mBluetoothControl.getLightData();
				if (lightData != null && lightData.size() > 0) {
					Log.e(TAG, "lightMode:" + lightData.toString());
					lightMode = lightData.get(0);
					if (lightData != null&&lightData.size()>0) {
						lightMode = lightData.get(0);
						// Map the device scene ids to 1-based scene positions
						if(lightMode == 65280){
							lightMode = 1;
						}else if(lightMode == 65281){
							lightMode = 2;
						}else if(lightMode == 65282){
							lightMode = 3;
						}else if(lightMode == 65283){
							lightMode = 4;
						}else if(lightMode == 65284){
							lightMode = 5;
						}else if(lightMode == 65285){
							lightMode = 6;
						}
						// The report marks its running scene, or none, in place of the last tap.
						if (mAdapter != null) {
							// setCurrentScene gets the first list value as reported, not the
							// mapped lightMode, so the adapter sees 65283 where lightMode holds 4.
							mAdapter.setCurrentScene(mContext, lightData.get(0), sceneState);
							mAdapter.setSceneClick(false);
						}
					}

					// The redraw happens only when the list had a value; an empty report leaves
					// both lightMode and the grid unchanged.
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}

	};
}
