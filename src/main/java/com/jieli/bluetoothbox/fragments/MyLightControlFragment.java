/*
 * Runs a light-control screen for a connected device: a master switch, a white-light toggle, a
 * colour-effect toggle with an effect spinner and four speed buttons, a brightness bar and a
 * colour wheel. User actions build small tagged frames and hand them to BluetoothControl; each
 * frame is an LMOD mode field plus one or three one-byte values, wrapped with a flag, a CRC16 and
 * a length. Device light reports arrive as messages on mMsgHandler or through updateCheckBox and
 * are parsed into the lightX fields. From there they flow through updateCurrentStatus,
 * setOnReceiveUI, updateUI and updateBgBtnUI, which redraw the controls. Views exist only after
 * onActivityCreated and the handler is registered only in onResume. Several UI updates call
 * setChecked, which re-enters the toggle listeners and can send frames back to the device.
 */
package com.jieli.bluetoothbox.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.lib.ColorPickerView;
import com.jieli.bluetoothbox.lib.LightProtocal;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.lib.UtilLight;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The class implements View.OnClickListener only for the four speed buttons; onClick tells them
 * apart by view id.
 */
@SuppressLint("NewApi")
public class MyLightControlFragment extends BaseContainerFragment implements View.OnClickListener{
	private final String TAG = getClass().getSimpleName();
	/**
	 * True while the master switch is off. tb_listener refuses every change while it is true, so
	 * it starts true; only the master-on paths and updateBgBtnUI's fallback branch clear it.
	 */
	private boolean allLightFlag = true;
	/**
	 * Starts true and is only read, as one of the three conditions in staticColorLight.
	 */
	private boolean musicLightFlag = true;
	/**
	 * True while the colour-effect toggle is off; both static colour helpers resend the wheel
	 * colour only while it is true.
	 */
	private boolean colorsLightFlag = true;
	/**
	 * Set once white light has been sent. After that, staticColorLight checks the white toggle
	 * instead of resending the colour, and staticBrightOffColorLight is allowed to resend the
	 * colour.
	 */
	private boolean brightLightFlag ;
	private boolean tagSwitcherALLlight = false;
	/**
	 * Value string that getCurrentStatus sends through UtilLight.lightCmd.
	 */
	private String DEFAULT_VALUE="0000000000000000";
	private MyApplication mApplication;
	private View convertView;
	private Context mContext;
	private Spinner spLightColorMode;
	private ToggleButton allLightControl;
	private ToggleButton brightlightControl;
	private ToggleButton lightColorModeControl;
	private SeekBar  lightNess;
	private Topbar mTopbar;
	private String mUUid;
	/**
	 * True while the master switch is on, as its listeners set it; both static colour helpers
	 * require it.
	 */
	private boolean colorsQuarenFlag;
	private TextView showSetting;
	private ColorPickerView colorSet;
	private ImageButton  ib_colors_button;
	/**
	 * Last wheel colour as an ARGB int. saved() reloads it from the color key, and only the two xy
	 * listeners write that key.
	 */
	private int colors;
	/**
	 * m_X, m_Y and m_x are the wheel coordinates handed to ColorPickerView and persisted under mX,
	 * mY and mx.
	 */
	private float m_X;
	private float m_Y;
	private float m_x;
	/**
	 * Loaded by saved() only; btControl starts the bar at 100 instead, and device reports set it
	 * later.
	 */
	private int mProcess;
	/**
	 * Brightness as a hex string, for example 100 stored as "64". setOnReceiveUI writes the
	 * preference directly, and the seek-bar listener writes this field back.
	 */
	private String pro;
	private int musicPosition;
	/**
	 * Spinner index of the chosen effect. sendLightsFlashing adds 1 to it, and the speed buttons
	 * and the colour-mode toggle resend it.
	 */
	private int lightPosition;
	/**
	 * colorCicleLight, myAllLight, myWhiLight and colorLight are read by updateColorCircleLight,
	 * updateAllLight, updateWhiLight and updateColorLight to choose their on or off layout.
	 */
	private boolean colorCicleLight;
	private boolean myAllLight;
	private boolean myWhiLight;
	private boolean colorLight;
	/**
	 * Cached by updatePlayingInfo. Together with modeNum it chooses the second argument of every
	 * send call, and both stay 0 until that method runs.
	 */
	private int suspensionState;
	private int switchMode;
	private int modeNum;
	/**
	 * Mode from the last device report or local action. sendAllLightCmd reuses it when the master
	 * switch goes on, so its value at that moment decides the mode sent.
	 */
	private int lightMode;
	private int lightWhi;
	private int lightBri;
	private int lightLeff;
	private int lightRed;
	private int lightGreen;
	private int lightBlue;
	/**
	 * Speed code 1 to 4, from the device or a speed button; sendLightsFlashing maps it into bits 7
	 * and 6 of the effect byte.
	 */
	private short flickerLevel;
	/**
	 * myRed, myGreen and myBlue are the channels of colors. turnToRGB fills them as a side effect
	 * just before each colour frame is sent.
	 */
	private int myRed;
	private int myGreen;
	private int myBlue;
	private ArrayAdapter<CharSequence> adapter_display;
	private int  entriesResId;

	/**
	 * Opaque single-channel colours that rgbColorShow derives from a reported colour.
	 */
	private int red;
	private int green;
	private int blue;
	/**
	 * Last list from getLightData. Element 0 is the mode, and the meaning of the remaining
	 * elements depends on it.
	 */
	private List<Integer> lightData = new ArrayList<Integer>();
	/**
	 * Stays true; it is only copied into broadcast extras.
	 */
	private boolean suspensionLight = true;
	private Button quick;
	private Button slow;
	private Button slower;
	private Button music;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Caches the device's light state, play mode and mode count on every playing-info update. The
	 * state is masked to its low 8 bits so the 0xff test in the send methods compares a value in
	 * 0..255; a byte of -1, for instance, becomes 255.
	 */
	@Override
	public void updatePlayingInfo(Object obj) {
		super.updatePlayingInfo(obj);
		suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
		switchMode = mBluetoothControl.getDevicePlayMode();
		modeNum = mBluetoothControl.getModeCount();
	}
	
	/**
	 * Pulls the current light data and redraws the whole screen from it. Mode 1 gives white at
	 * index 1 and brightness at 2; mode 2 gives red, green and blue at 1..3 and brightness at 4;
	 * mode 3 gives the effect at 1 and brightness at 2; any other mode gives only brightness at 1.
	 * Each branch expects the list to hold that many entries. Fields a mode doesn't carry keep
	 * their last values, and a null or empty list skips parsing but still redraws from the cached
	 * fields.
	 */
	public void updateCheckBox(Context context,
			BluetoothControl mBluetoothControl) {
		lightData = mBluetoothControl.getLightData();
		if (lightData != null && lightData.size() > 0) {
			Log.e(TAG, "lightData:" + lightData.toString());
			lightMode = lightData.get(0);
			Log.e(TAG, "lightMode:" + lightMode);
			// Mode 0 carries nothing after the mode, so only the mode is kept.
			if (lightMode == 0) {
				lightMode = lightData.get(0);
			} else if (lightMode == 1) {
				Log.e(TAG,
						"lightWhi:" + String.valueOf(lightData.get(1)+"---lightBri:"+String.valueOf(lightData.get(2))));
				lightMode = lightData.get(0);
				lightWhi = lightData.get(1);
				lightBri = lightData.get(2);
			} else if (lightMode == 2) {
				lightMode = lightData.get(0);
				lightRed = lightData.get(1);
				lightGreen = lightData.get(2);
				lightBlue = lightData.get(3);
				lightBri = lightData.get(4);
			} else if (lightMode == 3) {
				lightMode = lightData.get(0);
				lightLeff = lightData.get(1);
				lightBri = lightData.get(2);
			} else {
				lightBri = lightData.get(1);
			}
		}
		// The flicker level is read even when the list is empty, so the speed buttons still follow
		// the device.
		flickerLevel = mBluetoothControl.getFlickerLevel();
		updateCurrentStatus(lightMode, lightBri, lightLeff, lightWhi,
				lightRed, lightGreen, lightBlue,flickerLevel);
	}
	/**
	 * Draws the master switch state. On: the master drawable is on, the white drawable is on only
	 * when lightMode is 1, and the four speed buttons are disabled. Off: all three toggles are
	 * drawn off and the spinner is disabled, while the speed buttons keep whatever enabled state
	 * they had.
	 */
	private void updateAllLight() {
		if (myAllLight == true) {
			allLightControl.setButtonDrawable(R.drawable.large_bt_on);
			if (lightMode == 1) {
				brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
			}
			
			quick.setEnabled(false);
			slow.setEnabled(false);
			slower.setEnabled(false);
			music.setEnabled(false);
		} else if (myAllLight == false) {
			allLightControl.setButtonDrawable(R.drawable.large_bt_off);
			brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
			spLightColorMode.setEnabled(false);
		}
	}

	/**
	 * Treats white light and the colour effect as exclusive. White on draws the colour toggle off
	 * and disables the spinner and speed buttons; white off draws the colour toggle on and enables
	 * them all.
	 */
	private void updateWhiLight() {
		if (myWhiLight == true) {
			brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
			spLightColorMode.setEnabled(false);
			quick.setEnabled(false);
			slow.setEnabled(false);
			slower.setEnabled(false);
			music.setEnabled(false);		
		} else if (myWhiLight == false) {
			brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_on);
			spLightColorMode.setEnabled(true);
			quick.setEnabled(true);
			slow.setEnabled(true);
			slower.setEnabled(true);
			music.setEnabled(true);
		}
		
	}

	/**
	 * The toggles are unchecked without tb_listener, whose off branches would send white (or the
	 * colour again) right after the picked colour.
	 */
	private void updateColorCircleLight() { // LPEN
		if (colorCicleLight) {
			brightlightControl.setOnCheckedChangeListener(null);
			lightColorModeControl.setOnCheckedChangeListener(null);
			brightlightControl.setChecked(false);
			lightColorModeControl.setChecked(false);
			brightlightControl.setOnCheckedChangeListener(tb_listener);
			lightColorModeControl.setOnCheckedChangeListener(tb_listener);
			// Marks colour-effect mode as off, matching the toggle that was just unchecked.
			colorsLightFlag = true;
			brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
			spLightColorMode.setEnabled(false);
			quick.setEnabled(false);
			slow.setEnabled(false);
			slower.setEnabled(false);
			music.setEnabled(false);
		}
	}

	/**
	 * Mirror of updateWhiLight, keyed on colorLight. Colour effect on enables the spinner and
	 * speed buttons and draws white off; off disables them and draws white on.
	 */
	private void updateColorLight() {
		Log.i(TAG, "----colorLight:" + colorLight);
		if (colorLight) {
			spLightColorMode.setEnabled(true);
			quick.setEnabled(true);
			slow.setEnabled(true);
			slower.setEnabled(true);
			music.setEnabled(true);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_on);
			brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
		} else if (colorLight == false) {
			spLightColorMode.setEnabled(false);
			brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
			lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
			quick.setEnabled(false);
			slow.setEnabled(false);
			slower.setEnabled(false);
			music.setEnabled(false);
		}

	}

	/**
	 * The inflated view is kept in convertView because btControl looks up every control in it
	 * later.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		convertView = inflater.inflate(R.layout.my_light_control, container,
				false);
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext is the activity here; onResume later replaces it with the application context.
		mContext = getActivity();
		// btControl reads convertView, so onCreateView must have run first. saved() runs before
		// it, so the spinner and the wheel open at the stored effect and colour.
		saved();
		btControl();
		initRGB();
		MyWindowManager.hideSmallWindow(getActivity());
	}
	/**
	 * Sends control command 7 with DEFAULT_VALUE converted by UtilLight.lightCmd. onResume calls
	 * it only after registering mMsgHandler.
	 */
	private void getCurrentStatus() {
		setAllLight((short) 7,DEFAULT_VALUE);
	}


	@Override
	public void onResume() {
		super.onResume();
		Log.e(TAG, "MyLightControlFragment==>onResume");
		if (getActivity() != null) {
			mApplication = (MyApplication) getActivity().getApplication();
		}
		mContext = mApplication.getApplicationContext();
		mBluetoothControl = mApplication.getBluetoothControl();
		mBluetoothControl.setMsgHandler(mMsgHandler);
		MyWindowManager.hideSmallWindow(getActivity());
	// The second argument follows the rule the send methods use: 2 when the cached state is 0xff
	// or the mode count isn't 2, otherwise 1. On a first resume both fields are still 0, so
	// modeNum 0 chooses 2.
	byte[] param = { 0x00 };
	if (suspensionState == 0xff || modeNum != 2) {
		mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2,
				(short) 1, param);
	} else {
		mBluetoothControl.tryToSendControlCmd((short) 1, (short) 1,
				(short) 1, param);
	}
		getCurrentStatus();
	}
	/**
	 * Redraws the toggle drawables from lightMode alone, treating mode 0 as off and every other
	 * mode as on. It then drops any further queued copies of itself from the handler.
	 */
	private Runnable runUpdate = new Runnable() {
		public void run() {
			if (lightMode == 0) {
				updateBgBtnUI(lightMode, false);
			}else if (lightMode != 0) {
				updateBgBtnUI(lightMode, true);
			}
			mMsgHandler.removeCallbacks(runUpdate);
		}
	};
	/**
	 * Starts a new Timer whose task first fires after 500 ms and then every 2000 ms. The task only
	 * posts runUpdate to mMsgHandler, so the view work runs on the handler's thread rather than on
	 * the timer thread. Each call creates another Timer, and none is kept in a field.
	 */
	public void timer() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				mMsgHandler.post(runUpdate);
			}
		}, 500, 2000);
	}
	
	/**
	 * Reloads the persisted screen state from the private preferences file colors. Missing keys
	 * fall back to colour 0xffff0000 (opaque red as an ARGB int), brightness 100 with its hex form
	 * "64", coordinates 0 and positions 0. Every toggle listener calls it first, which replaces
	 * colors and lightPosition in memory with their stored values.
	 */
	private void saved() {
		SharedPreferences setting = getActivity().getSharedPreferences("colors",
				Context.MODE_PRIVATE);
		colors = setting.getInt("color", 0xffff0000);
		mProcess = setting.getInt("process", 100);
		pro = setting.getString("pro", "64");
		m_X = setting.getFloat("mX", 0f);
		m_Y = setting.getFloat("mY", 0f);
		m_x = setting.getFloat("mx", 0f);
		musicPosition = setting.getInt("musicPosition", 0);
		lightPosition = setting.getInt("lightPosition", 0);
	}
	/**
	 * Sends brightness only when the finger lifts, so one drag produces one frame. Progress
	 * changes during the drag send nothing and leave the label alone.
	 */
	private SeekBar.OnSeekBarChangeListener sb_listener = new SeekBar.OnSeekBarChangeListener() {
		int i = 0;

		public void onProgressChanged(SeekBar sb, int process, boolean arg2) {

		}

		public void onStartTrackingTouch(SeekBar sb) {

		}

		public void onStopTrackingTouch(SeekBar sb) {
			Log.e(TAG, "lightMode:" + lightMode);
			// The mode argument here is always 1, whatever lightMode holds.
			sendBri(1, sb.getProgress());
			// pro is written back as saved() last loaded it; it is not derived from this progress.
			SharedPreferences setting = getActivity().getSharedPreferences(
					"colors", Context.MODE_PRIVATE);
			setting.edit().putInt("process", sb.getProgress())
					.putString("pro", pro).commit();
		}

	};

	/**
	 * Sizes the colour wheel from the display, finds every control in convertView, wires the
	 * listeners and restores the stored wheel and spinner state. It then draws everything off
	 * until a device report arrives. Only the master switch gets all_tb_listener; the white and
	 * colour-mode toggles get tb_listener, which checks allLightFlag first.
	 */
	private void btControl() {
		WindowManager manager = getActivity().getWindow().getWindowManager();
		int screenHeight = manager.getDefaultDisplay().getHeight();
		int screenWidth = manager.getDefaultDisplay().getWidth();

		int height = 0;
		int width = 0;

		// A 640x960 display gives the wheel 45% of the height and any other display 59%; the width
		// is always 75%. Example: 1080x1920 gives height (int)(1920*0.59) = 1132 and width 810,
		// while 640x960 gives 432 by 480.
		if (screenWidth == 640 && screenHeight == 960) {
			height = (int) (manager.getDefaultDisplay().getHeight() * 0.45f);
		} else {
			height = (int) (manager.getDefaultDisplay().getHeight() * 0.59f);

		}
		width = (int) (manager.getDefaultDisplay().getWidth() * 0.75f);
		colorSet = (ColorPickerView) convertView.findViewById(R.id.ib_colorLight);
		ib_colors_button=(ImageButton)convertView.findViewById(R.id.tv_button);
		
		allLightControl = (ToggleButton) convertView
				.findViewById(R.id.tb_allLight);
		brightlightControl = (ToggleButton) convertView
				.findViewById(R.id.tb_Light);
		lightColorModeControl = (ToggleButton) convertView
				.findViewById(R.id.tb_light_color_mode);
		spLightColorMode=(Spinner) convertView.findViewById(R.id.sp_light_color_mode);
		quick = (Button) convertView.findViewById(R.id.quick);
		slow = (Button) convertView.findViewById(R.id.slow);
		slower = (Button) convertView.findViewById(R.id.slower);
		music = (Button) convertView.findViewById(R.id.music);
		quick.setOnClickListener(this);
		slow.setOnClickListener(this);
		slower.setOnClickListener(this);
		music.setOnClickListener(this);
		allLightControl.setOnCheckedChangeListener(all_tb_listener);
		brightlightControl.setOnCheckedChangeListener(tb_listener);
		lightColorModeControl.setOnCheckedChangeListener(tb_listener);
		ib_colors_button.setOnClickListener(color_listener);
		colorSet.setmInitialColor(colors);
		colorSet.init(getActivity(), height, width,screenHeight,screenWidth);
		colorSet.setBackgroundColor(0);
		colorSet.setm_X(m_X);
		colorSet.setm_Y(m_Y);
		colorSet.setm_x(m_x);
		// A pick switches to RGB mode locally. turnToRGB has to run first because it fills myRed,
		// myGreen and myBlue, which the frame uses. The broadcast then clears any scene selection,
		// and updateColorCircleLight unchecks the other toggles without resending.
		colorSet.setmListener(new ColorPickerView.OnColorChangedListener() {
			public void colorChanged(int color) {
				Log.e(TAG, "colorChanged");
				lightMode = 2;
				colors = color;
				turnToRGB(colors);
				sendColorLightsCmd(2, myRed, myGreen, myBlue);
				Intent intent = new Intent("com.jieli.light");
				intent.putExtra("SceneNoSelected", true);
				mContext.sendBroadcast(intent);
				colorCicleLight = true;
				updateColorCircleLight();

			}
		});
		// Persists the coordinates together with the current colour, which makes this listener a
		// writer of the color key that saved() reads.
		colorSet.setXyListener(new ColorPickerView.OnXyChangedListener() {

			@Override
			public void xyChanged(float mX, float mY, float mx) {

				m_X = mX;
				m_Y = mY;
				m_x = mx;
				SharedPreferences setting = getActivity()
						.getSharedPreferences("colors", Context.MODE_PRIVATE);
				setting.edit().putInt("color", colors).putFloat("mX", m_X)
						.putFloat("mY", m_Y).putFloat("mx", m_x).commit();
			}
		});
		initUISpinner(spLightColorMode, lightPosition); // 彩光模式位置的选择
		lightNess = (SeekBar) convertView.findViewById(R.id.sb_lightness);
		// The bar starts at 100 and the label at 100% whatever the stored value is; setOnReceiveUI
		// replaces both when a report arrives.
		lightNess.setProgress(100);
		lightNess.setOnSeekBarChangeListener(sb_listener);
		showSetting = (TextView) convertView.findViewById(R.id.tv_show_setting);
		showSetting.setText("100%");
		lightOffUI();

	}

	
	/**
	 * entriesResId is set only for spLightColorMode, the only spinner passed in. Any other spinner
	 * would reuse the last resource id.
	 */
	private void initUISpinner(Spinner s,int position){
		if(s==spLightColorMode){
			 entriesResId=R.array.lights;
		}
		adapter_display=ArrayAdapter.createFromResource(getActivity(), entriesResId, R.layout.my_spinner);
		adapter_display.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
		s.setAdapter(adapter_display);
		// The stored index is applied before the item listener is attached.
		s.setSelection(position,false);
		s.setPromptId(R.string.mode_sele);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int which,
					long arg3) {
				// Each selection sends the effect frame in mode 3 at the current speed and stores
				// the index. For example, item 2 at speed 1 sends 3 | 0xC0 = 0xC3.
				if(s==spLightColorMode){
					Log.e(TAG, "which:"+which+"---flickerLevel:"+flickerLevel);
					sendLightsFlashing(3, (byte) which,flickerLevel);
					SharedPreferences setting = getActivity()
							.getSharedPreferences("colors", Context.MODE_PRIVATE);
					// The speed buttons resend this effect.
					lightPosition = which;
					setting.edit()
							.putInt("lightPosition",  which).commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	/**
	 * Only moves the selection; the adapter stays as initUISpinner set it. A changed selection can
	 * reach the item listener, which resends the effect and stores the index.
	 */
	private void updateUISpinner(Spinner s, int position) {
		if (s == spLightColorMode) {
			entriesResId = R.array.lights;
		}
		s.setSelection(position, false);

	}
	
	/**
	 * Resets the drawables to the off look and makes the wheel background transparent (colour 0),
	 * without changing any toggle's checked state. updateUI relies on this before it draws the
	 * reported mode.
	 */
	private void lightOffUI() {
		allLightControl.setButtonDrawable(R.drawable.large_bt_off);
		brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
		lightColorModeControl
				.setButtonDrawable(R.drawable.small_bt_off);
		spLightColorMode.setEnabled(false);
		colorSet.setBackgroundColor(0);
	}

	/**
	 * Handles the master switch. On: sends LMOD set to the current lightMode with LWHI 0xff, hides
	 * the colour button and clears allLightFlag so the other toggles respond. Off: sends mode 0
	 * with 0, shows the colour button and sets allLightFlag, and the broadcast marks scenes off.
	 * btControl attaches this listener only to allLightControl, so only the first branch runs from
	 * there.
	 */
	private CompoundButton.OnCheckedChangeListener all_tb_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			saved();
			Intent intent = new Intent("com.jieli.light");
			if (cb == allLightControl) {
				if (isChecked) {
					allLightFlag = false;
					colorsQuarenFlag = true;
					allLightFlag = false;
					colorsQuarenFlag = true;
					// lightMode is whatever the last report or action left: 0 before any report, 2
					// after a wheel pick.
					sendAllLightCmd(lightMode, 0xff);
					tagSwitcherALLlight = true;
					ib_colors_button.setVisibility(View.GONE);
					myAllLight = true;
					updateAllLight();
					intent.putExtra("suspensionLightState", suspensionLight);
					intent.putExtra("lightState", myAllLight);

				} else {
					allLightFlag = true;
					colorsQuarenFlag = false;
					ib_colors_button.setVisibility(View.VISIBLE);
					sendAllLightCmd(0, 0);
					Log.e("tag", "=================>all off!");
					myAllLight = false;
					updateAllLight();
					intent.putExtra("suspensionLightState", suspensionLight);
					intent.putExtra("lightState", myAllLight);
					intent.putExtra("sceneState", true);
					intent.putExtra("SceneNoSelected", true);
				}
			} else if (cb == brightlightControl) {
				if (isChecked) {
					lightMode = 1;
					brightLightFlag = true;
					sendLamp(1, 0xff);
					intent.putExtra("SceneNoSelected", true);
					Log.e("tag", "=================>whiter!");
					myWhiLight = true;
					updateWhiLight();
				} else {
					staticBrightOffColorLight();
					myWhiLight = false;
					updateWhiLight();
				}
			} else if (cb == lightColorModeControl) {
				if (isChecked) {
					colorsLightFlag = false;
					sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
					Log.e("tag", "=================>light mode!");
					intent.putExtra("SceneNoSelected", true);
					colorLight = true;
					updateColorLight();
				} else {
					colorsLightFlag = true;
					staticColorLight();
					colorLight = false;
					updateColorLight();
				}
			}
			// The broadcast goes out on every change, even when a branch added no extras.
			mContext.sendBroadcast(intent);
		}

	};
	/**
	 * Handles the white and colour-mode toggles while the master is on. With allLightFlag true it
	 * only shows the PTOTMS toast, and by then the button has already changed its checked state.
	 */
	private CompoundButton.OnCheckedChangeListener tb_listener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
			Log.e(TAG, "allLightFlag:" + allLightFlag + "---isChecked:"
					+ isChecked);
			if (allLightFlag) {
				showToastShort(R.string.PTOTMS);
			} else {
				saved();
				Intent intent = new Intent("com.jieli.light");
				if (cb == allLightControl) {
					if (isChecked) {
						allLightFlag = false;
						colorsQuarenFlag = true;
						allLightFlag = false;
						colorsQuarenFlag = true;
						sendAllLightCmd(lightMode, 0xff);
						tagSwitcherALLlight = true;
						ib_colors_button.setVisibility(View.GONE);
						myAllLight = true;
						updateAllLight();
						intent.putExtra("suspensionLightState", suspensionLight);
						intent.putExtra("lightState", myAllLight);

					} else {
						allLightFlag = true;
						colorsQuarenFlag = false;
						ib_colors_button.setVisibility(View.VISIBLE);
						sendAllLightCmd(0, 0);
						Log.e("tag", "=================>all off!");
						myAllLight = false;
						updateAllLight();
						intent.putExtra("suspensionLightState", suspensionLight);
						intent.putExtra("lightState", myAllLight);
						intent.putExtra("sceneState", true);
						intent.putExtra("SceneNoSelected", true);
					}
				} else if (cb == brightlightControl) {
					// Unlike the master listener, this branch sets lightMode to 1 whichever way
					// the white toggle moves.
					lightMode = 1;
					if (isChecked) {
						brightLightFlag = true;
						sendLamp(1, 0xff);
						intent.putExtra("SceneNoSelected", true);
						Log.e("tag", "=================>whiter!");
						myWhiLight = true;
						updateWhiLight();
					} else {
						// Turning white off resends the wheel colour only when the master is on,
						// colour mode is off and white had been sent.
						staticBrightOffColorLight();
						myWhiLight = false;
						updateWhiLight();
					}
				} else if (cb == lightColorModeControl) {
					if (isChecked) {
						colorsLightFlag = false;
						// Uses the stored effect index and the current speed, so the device
						// resumes the last effect.
						sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
						Log.e("tag", "=================>light mode!");
						intent.putExtra("SceneNoSelected", true);
						colorLight = true;
						updateColorLight();
						spLightColorMode.setEnabled(true);
					} else {
						colorsLightFlag = true;
						// Switching the colour effect off falls back to white at 0xff in mode 1.
						sendLamp(1, 0xff);
						colorLight = false;
						updateColorLight();
						spLightColorMode.setEnabled(false);
					}
				}
				mContext.sendBroadcast(intent);
			}
		}

	};
	
	
	// LEFF 灯效模式，高两位由闪烁按钮决定
	public void sendLightsFlashing(int lightMode,byte effectIndex,int btnPosition){
		byte leffModeCheck;
		int mCheck;
		leffModeCheck=(byte) (effectIndex+1);
		if(btnPosition==1){
			leffModeCheck=(byte) (leffModeCheck|0x80);
			leffModeCheck=(byte) (leffModeCheck|0x40);
		}else if(btnPosition==2){
			leffModeCheck=(byte) (leffModeCheck|0x80);
			leffModeCheck=(byte) (leffModeCheck&~0x40);
		}else if(btnPosition==3){
			leffModeCheck=(byte) (leffModeCheck&~0x80);
			leffModeCheck=(byte) (leffModeCheck|0x40);
		}else if(btnPosition==4){
			leffModeCheck=(byte) (leffModeCheck&~0x80);
			leffModeCheck=(byte) (leffModeCheck&~0x40);
		}
		// Masking reads the byte as 0..255, so (byte)0xC3 becomes 195 instead of -61.
		mCheck=leffModeCheck&0xff;
		Log.e(TAG, "mCheck:"+mCheck);
		// Frame layout: bytes 0..1 are a flag, 2..3 the CRC16 of the payload, 4..5 the payload
		// length 19, then the payload. The payload holds two tagged fields, each a 4-byte tag, a
		// 4-byte length and the value. LMOD with a 2-byte mode fills offsets 0..9, and LEFF with a
		// 1-byte value fills 10..18.
		byte[] leffLightData = new byte[25];
		byte[] leffLightRealData = new byte[19];
		byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
		System.arraycopy(lmod, 0, leffLightRealData, 0, lmod.length);

		byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode,
				2);
		// The length field is the value's byte count, round-tripped through int2byte and
		// byteArrayToInt before little_intToByte writes it as 4 bytes.
		byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
		int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
		byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(
				myLmodLength, 4);
		// The fixed offsets assume each helper returns exactly the byte count requested. A longer
		// array would overwrite the next field or run past the buffer.
		System.arraycopy(lmodBigLength, 0, leffLightRealData, 4,
				lmodBigLength.length);

		System.arraycopy(lmodBigvalue, 0, leffLightRealData, 8,
				lmodBigvalue.length);

		byte[] leff = DataTypeChangeHelper.StringToByte("LEFF");
		System.arraycopy(leff, 0, leffLightRealData, 10, leff.length);
		byte[] leffBigvalue = DataTypeChangeHelper.little_intToByte(mCheck, 1);
		byte[] leffLength = DataTypeChangeHelper.int2byte(leffBigvalue.length);
		int myLeffLength = DataTypeChangeHelper.byteArrayToInt(leffLength);
		byte[] leffBigLength = DataTypeChangeHelper.little_intToByte(
				myLeffLength, 4);
		System.arraycopy(leffBigLength, 0, leffLightRealData, 14,
				leffBigLength.length);
		System.arraycopy(leffBigvalue, 0, leffLightRealData, 18,
				leffBigvalue.length);

		// Both flag bytes are 0xff.
		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, leffLightData, 0,
				packageFLagBig.length);
		// The CRC covers only the 19-byte payload, not the header bytes.
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(leffLightRealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, leffLightData, 2, crcBig.length);
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				leffLightRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, leffLightData, 4,
				packageLengthBig.length);
		System.arraycopy(leffLightRealData, 0, leffLightData, 6,
				leffLightRealData.length);
		// Routing is the same as in every send method: the second argument is 2 when
		// suspensionState is 0xff or modeNum isn't 2, and 1 otherwise.
		byte[] param = { 0x00 };
		if (suspensionState == 0xff || modeNum != 2) {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2,
					(short) 2, param, leffLightData);
		} else {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1,
					(short) 2, param, leffLightData);
		}
	}


	// lbri 白色或其他色调光
	public void sendBri(int lightMode, int brightness) {
		// Same 25-byte frame as sendLightsFlashing, with "LBRI" in place of "LEFF". lightMode is
		// the two-byte mode and brightness is written as a single byte, so only 0..255 has a
		// distinct encoding.
		byte[] lightBriData = new byte[25];
		byte[] lightBriRealData = new byte[19];
		byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
		System.arraycopy(lmod, 0, lightBriRealData, 0, lmod.length);

		byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
		byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
		int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
		byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(
				myLmodLength, 4);
		System.arraycopy(lmodBigLength, 0, lightBriRealData, 4,
				lmodBigLength.length);

		System.arraycopy(lmodBigvalue, 0, lightBriRealData, 8,
				lmodBigvalue.length);

		byte[] lbri = DataTypeChangeHelper.StringToByte("LBRI");
		System.arraycopy(lbri, 0, lightBriRealData, 10, lbri.length);
		byte[] lbriBigvalue = DataTypeChangeHelper.little_intToByte(brightness, 1);
		byte[] lbriLength = DataTypeChangeHelper.int2byte(lbriBigvalue.length);
		int myLbriLength = DataTypeChangeHelper.byteArrayToInt(lbriLength);
		byte[] lbriBigLength = DataTypeChangeHelper.little_intToByte(
				myLbriLength, 4);
		System.arraycopy(lbriBigLength, 0, lightBriRealData, 14,
				lbriBigLength.length);
		System.arraycopy(lbriBigvalue, 0, lightBriRealData, 18,
				lbriBigvalue.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, lightBriData, 0,
				packageFLagBig.length);
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(lightBriRealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, lightBriData, 2, crcBig.length);
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				lightBriRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, lightBriData, 4,
				packageLengthBig.length);
		System.arraycopy(lightBriRealData, 0, lightBriData, 6,
				lightBriRealData.length);
		byte[] param = { 0x00 };
		if (suspensionState == 0xff || modeNum != 2) {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2,
					(short) 2, param, lightBriData);
		} else {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1,
					(short) 2, param, lightBriData);
		}
	}

	/**
	 * Sends the same 25-byte frame with LWHI as the value tag. Every caller in this class passes
	 * mode 1 and 0xff.
	 */
	public void sendLamp(int lightMode, int lightWhi) {
		byte[] lampLightData = new byte[25];
		byte[] lampLightRealData = new byte[19];
		byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
		System.arraycopy(lmod, 0, lampLightRealData, 0, lmod.length);

		byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
		byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
		int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
		byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(
				myLmodLength, 4);
		System.arraycopy(lmodBigLength, 0, lampLightRealData, 4,
				lmodBigLength.length);

		System.arraycopy(lmodBigvalue, 0, lampLightRealData, 8,
				lmodBigvalue.length);

		byte[] lwhi = DataTypeChangeHelper.StringToByte("LWHI");
		System.arraycopy(lwhi, 0, lampLightRealData, 10, lwhi.length);
		byte[] lwhiBigValue = DataTypeChangeHelper.little_intToByte(lightWhi, 1);
		byte[] lwhiLength = DataTypeChangeHelper.int2byte(lwhiBigValue.length);
		int myLwhiLength = DataTypeChangeHelper.byteArrayToInt(lwhiLength);
		byte[] lwhiBigLength = DataTypeChangeHelper.little_intToByte(
				myLwhiLength, 4);
		System.arraycopy(lwhiBigLength, 0, lampLightRealData, 14,
				lwhiBigLength.length);
		System.arraycopy(lwhiBigValue, 0, lampLightRealData, 18,
				lwhiBigValue.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, lampLightData, 0,
				packageFLagBig.length);
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(lampLightRealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, lampLightData, 2, crcBig.length);
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				lampLightRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, lampLightData, 4,
				packageLengthBig.length);
		System.arraycopy(lampLightRealData, 0, lampLightData, 6,
				lampLightRealData.length);
		byte[] param = { 0x00 };
		if (suspensionState == 0xff || modeNum != 2) {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2,
					(short) 2, param, lampLightData);
		} else {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1,
					(short) 2, param, lampLightData);
		}
	}

	/**
	 * Sends a 43-byte frame: the 6-byte header and a 37-byte payload of four tagged fields. They
	 * are LMOD (offsets 0..9), LRED (10..18), LGRR (19..27) and LBLU (28..36), each colour one
	 * byte. Every caller passes mode 2 with channels from Color in 0..255; for example 0xff102030
	 * goes out as red 0x10, green 0x20 and blue 0x30.
	 */
	public void sendColorLightsCmd(int lightMode, int red, int green, int blue) {
		byte[] colorLightData = new byte[43];
		byte[] colorLightRealData = new byte[37];
		byte[] colorLightLmod = DataTypeChangeHelper.StringToByte("LMOD");
		System.arraycopy(colorLightLmod, 0, colorLightRealData, 0,
				colorLightLmod.length);

		byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
		byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
		int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
		byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(
				myLmodLength, 4);
		System.arraycopy(lmodBigLength, 0, colorLightRealData, 4,
				lmodBigLength.length);

		System.arraycopy(lmodBigvalue, 0, colorLightRealData, 8,
				lmodBigvalue.length);

		byte[] colorLightRed = DataTypeChangeHelper.StringToByte("LRED");
		System.arraycopy(colorLightRed, 0, colorLightRealData, 10,
				colorLightRed.length);

		byte[] redBigValue = DataTypeChangeHelper.little_intToByte(red, 1);
		byte[] redLength = DataTypeChangeHelper.int2byte(redBigValue.length);
		int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
		byte[] redBigLength = DataTypeChangeHelper.little_intToByte(
				myRedLength, 4);
		System.arraycopy(redBigLength, 0, colorLightRealData, 14,
				redBigLength.length);
		System.arraycopy(redBigValue, 0, colorLightRealData, 18,
				redBigValue.length);

		byte[] colorLightGree = DataTypeChangeHelper.StringToByte("LGRR");
		System.arraycopy(colorLightGree, 0, colorLightRealData, 19,
				colorLightGree.length);
		byte[] greenBigValue = DataTypeChangeHelper.little_intToByte(green, 1);
		byte[] greenLength = DataTypeChangeHelper.int2byte(greenBigValue.length);
		int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
		byte[] greenBigLength = DataTypeChangeHelper.little_intToByte(
				myGreenLength, 4);
		System.arraycopy(greenBigLength, 0, colorLightRealData, 23,
				greenBigLength.length);
		System.arraycopy(greenBigValue, 0, colorLightRealData, 27,
				greenBigValue.length);

		byte[] colorLightBlue = DataTypeChangeHelper.StringToByte("LBLU");
		System.arraycopy(colorLightBlue, 0, colorLightRealData, 28,
				colorLightBlue.length);
		byte[] blueBigValue = DataTypeChangeHelper.little_intToByte(blue, 1);
		byte[] blueLength = DataTypeChangeHelper.int2byte(blueBigValue.length);
		int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
		byte[] blueBigLength = DataTypeChangeHelper.little_intToByte(
				myBlueLength, 4);
		System.arraycopy(blueBigLength, 0, colorLightRealData, 32,
				blueBigLength.length);
		System.arraycopy(blueBigValue, 0, colorLightRealData, 36,
				blueBigValue.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, colorLightData, 0,
				packageFLagBig.length);
		// The CRC is computed over the 37-byte payload only.
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(colorLightRealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, colorLightData, 2, crcBig.length);
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				colorLightRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, colorLightData, 4,
				packageLengthBig.length);
		System.arraycopy(colorLightRealData, 0, colorLightData, 6,
				colorLightRealData.length);
		byte[] param = { 0x00 };
		if (suspensionState == 0xff || modeNum != 2) {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2,
					(short) 2, param, colorLightData);
		} else {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1,
					(short) 2, param, colorLightData);
		}
	}

	/**
	 * Same 25-byte frame as sendLamp: LMOD with lightMode and LWHI with whi. Callers pass
	 * (lightMode, 0xff) to switch on and (0, 0) to switch off.
	 */
	public void sendAllLightCmd(int lightMode, int whi) {
		byte[] allLightData = new byte[25];
		byte[] allLightRealData = new byte[19];
		byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
		System.arraycopy(lmod, 0, allLightRealData, 0, lmod.length);

		byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
		byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
		int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
		byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(
				myLmodLength, 4);
		System.arraycopy(lmodBigLength, 0, allLightRealData, 4,
				lmodBigLength.length);

		System.arraycopy(lmodBigvalue, 0, allLightRealData, 8,
				lmodBigvalue.length);

		byte[] lwhi = DataTypeChangeHelper.StringToByte("LWHI");
		System.arraycopy(lwhi, 0, allLightRealData, 10, lwhi.length);
		byte[] lwhiBigvalue = DataTypeChangeHelper.little_intToByte(whi, 1);
		byte[] lwhiLength = DataTypeChangeHelper.int2byte(lwhiBigvalue.length);
		int myLwhiLength = DataTypeChangeHelper.byteArrayToInt(lwhiLength);
		byte[] lwhiBigLength = DataTypeChangeHelper.little_intToByte(
				myLwhiLength, 4);
		System.arraycopy(lwhiBigLength, 0, allLightRealData, 14,
				lwhiBigLength.length);
		System.arraycopy(lwhiBigvalue, 0, allLightRealData, 18,
				lwhiBigvalue.length);

		byte[] packageFlag = new byte[2];
		packageFlag[0] = (byte) 0xff;
		packageFlag[1] = (byte) 0xff;
		byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(packageFlag), 2);
		System.arraycopy(packageFLagBig, 0, allLightData, 0,
				packageFLagBig.length);
		byte[] crc = DataTypeChangeHelper.intToByte(
				DataTypeChangeHelper.CRC16_Check(allLightRealData, 2));
		byte[] crcBig = DataTypeChangeHelper.little_intToByte(
				DataTypeChangeHelper.toInt(crc), 2);
		System.arraycopy(crcBig, 0, allLightData, 2, crcBig.length);
		byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(
				allLightRealData.length, 2);
		System.arraycopy(packageLengthBig, 0, allLightData, 4,
				packageLengthBig.length);
		System.arraycopy(allLightRealData, 0, allLightData, 6,
				allLightRealData.length);
		byte[] param = { 0x00 };
		if (suspensionState == 0xff || modeNum != 2) {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2,
					(short) 2, param, allLightData);
		} else {
			mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 1,
					(short) 2, param, allLightData);
		}
	}

	/**
	 * Packs the cached fields into a LightProtocal, whose fields are bytes as setOnReceiveUI
	 * requires, and passes them on. Note the argument order: the effect value arrives as
	 * lightModesPos and the brightness as lightBright.
	 */
	private void updateCurrentStatus(int lightMode, int lightBri,
			int lightLeff, int lightWhi, int lightRed, int lightGreen,
			int lightBlue,short fickerLevel) {
			Log.e(TAG, "updateCurrentStatus:" + lightMode);
			LightProtocal mLightProtocal = LightProtocal
					.createBTLightBufProtocal(lightMode, lightBri, lightLeff,
							lightWhi, lightRed, lightGreen, lightBlue,fickerLevel);
			setOnReceiveUI(mLightProtocal.lightMode, mLightProtocal.lightLeff,
					mLightProtocal.lightBri, mLightProtocal.lightWhi,
					mLightProtocal.lightRed, mLightProtocal.lightGreen,
					mLightProtocal.lightBlue,mLightProtocal.flickerLevel);
	}
	
	/**
	 * Mode 0 redraws as off and any other mode as on. The brightness becomes the bar progress and
	 * the percent label. While attached it is also stored as a hex string under pro; for instance
	 * 200 is stored as "c8" and 100 as "64".
	 */
	private void setOnReceiveUI(byte lightMode, byte lightModesPos,
			byte lightBright, byte lightWhi, byte lightRed, byte lightGreen,
			byte lightBlue, short fickerLevel) {
		Log.e(TAG, "setOnReceiveUI==>lightMode:" + lightMode);
		if (lightMode == 0) {
			updateUI(lightMode, false,lightWhi,lightRed,lightGreen,lightBlue,lightModesPos,fickerLevel);
		}else if (lightMode != 0) {
			updateUI(lightMode, true,lightWhi,lightRed,lightGreen,lightBlue,lightModesPos,fickerLevel);
		} 
		// lightBright is read unsigned, so 0x80..0xff come out as 128..255.
		int lightBrightInt = byteToInt(lightBright);
		lightNess.setProgress(lightBrightInt);
		showSetting.setText(lightBrightInt + "%");
		if (getActivity() != null) {
			SharedPreferences setting = getActivity().getSharedPreferences(
					"colors", Context.MODE_PRIVATE);
			final String lightBrightStr = Integer.toHexString(lightBrightInt);
			setting.edit().putString("pro", lightBrightStr).commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * A Handler built with no arguments binds to the looper of the thread that creates it. Each
	 * message is first copied to the current activity's handler when one exists; a copy is needed
	 * because this Message is still being handled. Three codes are then handled here, and the rest
	 * are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mMsgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Handler handler = mApplication.getCurrentActivityHandler();
			if (handler != null) {
				handler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj)
						.sendToTarget();
			}
			switch (msg.what) {
			// Parses as updateCheckBox does: element 0 is the mode and the remaining indices
			// depend on it, while fields a mode lacks keep their last values.
			case 12353:
				lightData = mBluetoothControl.getLightData();
				if (lightData != null && lightData.size() > 0) {
					Log.e(TAG, "lightMode:" + lightData.toString());
					lightMode = lightData.get(0);
					if (lightMode == 0) {
						lightMode = lightData.get(0);
					} else if (lightMode == 1) {
						Log.e(TAG,
								"lightMode:" + lightMode+"---lightLeff:"+String.valueOf(lightData.get(1))+"---lightBri:"+String.valueOf(lightData.get(2)));
						lightMode = lightData.get(0);
						lightWhi = lightData.get(1);
						lightBri = lightData.get(2);
					} else if (lightMode == 2) {
						lightMode = lightData.get(0);
						lightRed = lightData.get(1);
						lightGreen = lightData.get(2);
						lightBlue = lightData.get(3);
						lightBri = lightData.get(4);
					} else if (lightMode == 3) {
						lightMode = lightData.get(0);
						lightLeff = lightData.get(1);
						lightBri = lightData.get(2);
					}else {
						lightBri = lightData.get(1);
					}
				}
				flickerLevel = mBluetoothControl.getFlickerLevel();
				Log.e(TAG, "MESSAGE_DEVICE_LIGHT_DATA==>lightMode:"+lightMode);
				updateCurrentStatus(lightMode, lightBri, lightLeff, lightWhi,
						lightRed, lightGreen, lightBlue,flickerLevel);
				break;
			// This code only relays a broadcast to other components.
			case 12321:
				Intent intent = new Intent("com.jieli.phone.music.device.media.no.ready");
				mContext.sendBroadcast(intent);
				break;
			// Logged only.
			case 12352:
				Log.e(TAG, "xyz ok:" + colorsLightFlag+"---brightLightFlag:"+brightLightFlag);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Touch handler for the wheel. Down clears the background and unchecks both mode toggles,
	 * which runs tb_listener for any toggle that was on. Up, with the master on, reapplies the
	 * stored colour and coordinates and installs listeners that send the colour frame and persist
	 * the position. Unlike the listener set in btControl, this one changes neither lightMode nor
	 * the other toggles. Returning true consumes every event.
	 */
	View.OnTouchListener color_set_listener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				colorSet.setBackgroundColor(0);
				lightColorModeControl.setChecked(false);
				brightlightControl.setChecked(false);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (allLightFlag) {
					showToastShort(R.string.PTOTMS);

				} else {
					colorSet.setBackgroundColor(0);
					colorSet.setmInitialColor(colors);
					colorSet.setm_X(m_X);
					colorSet.setm_Y(m_Y);
					colorSet.setm_x(m_x);
					colorSet.setmListener(new ColorPickerView.OnColorChangedListener() {
						public void colorChanged(int color) {
							colors = color;
							turnToRGB(colors);
							myRed = Color.red(colors);
							myGreen = Color.green(colors);
							myBlue = Color.blue(colors);
							sendColorLightsCmd(2, myRed, myGreen, myBlue);
						}
					});
					colorSet.setXyListener(new ColorPickerView.OnXyChangedListener() {

						@Override
						public void xyChanged(float mX, float mY, float mx) {
							m_X = mX;
							m_Y = mY;
							m_x = mx;
							SharedPreferences setting = getActivity()
									.getSharedPreferences("colors",
											Context.MODE_PRIVATE);
							setting.edit().putInt("color", colors)
									.putFloat("mX", m_X).putFloat("mY", m_Y)
									.putFloat("mx", m_x).commit();
						}

					});

				}

			}
			return true;
		}
	};

	/**
	 * Restores the wheel colour when the colour-effect toggle goes off, but only with the master
	 * on, colour mode off and musicLightFlag true. If white had been sent before, it checks the
	 * white toggle instead, which sends white through tb_listener when the master is on.
	 */
	private void staticColorLight() {
		if (colorsQuarenFlag && musicLightFlag && colorsLightFlag == true) {
			if (brightLightFlag == false) {
				turnToRGB(colors);
				sendColorLightsCmd(2, myRed, myGreen, myBlue);
				Log.e("tag", "=================>light circle!");
			} else {
				brightlightControl.setChecked(true);
				Log.e("tag", "=================>light circle whiter!");
			}
		}
	}

	/**
	 * Sends the wheel colour in mode 2 only when the master is on, colour mode is off and white
	 * was sent earlier; otherwise nothing is sent.
	 */
	private void staticBrightOffColorLight() {//白光和彩光的开关关闭时
		Log.e(TAG, "colorsQuarenFlag:"+colorsQuarenFlag+"---colorsLightFlag:"+colorsLightFlag+"---brightLightFlag:"+brightLightFlag);
		if (colorsQuarenFlag && colorsLightFlag && brightLightFlag  == true) {
			turnToRGB(colors);
			sendColorLightsCmd(2, myRed, myGreen, myBlue);
		}
	}

	/**
	 * Reads a byte as unsigned, so (byte)0xC8, which is -56, gives 200.
	 */
	private int byteToInt(byte value) {
		return (value) & 0xFF;
	}

	/**
	 * Packs r into both of the top two bytes, followed by g and b. Example: r = 0x12, g = 0x34, b
	 * = 0x56 gives 0x12123456, so the alpha of the result equals the red value.
	 */
	private int calcuColors(byte a, byte r, byte g, byte b) {
		return (byteToInt(r) << 24) | (byteToInt(r) << 16)
				| (byteToInt(g) << 8) | byteToInt(b);
	}

	/**
	 * Splits a colour into three opaque single-channel colours. For example, 0x12123456 gives red
	 * 0xFF120000, green 0xFF003400 and blue 0xFF000056.
	 */
	private void rgbColorShow(int colorsRGB) {
		red = Color.rgb(Color.red(colorsRGB), 0, 0);
		green = Color.rgb(0, Color.green(colorsRGB), 0);
		blue = Color.rgb(0, 0, Color.blue(colorsRGB));
	}

	private void initRGB() {

	}

	/**
	 * The master-off paths show the colour button and the master-on paths hide it. A tap on it
	 * only shows the PTOTMS toast.
	 */
	private View.OnClickListener color_listener = new View.OnClickListener() {

		public void onClick(View v) {
			showToastShort(R.string.PTOTMS);
		}
	};

	/**
	 * Stores the red, green and blue channels of color in myRed, myGreen and myBlue, which every
	 * caller here relies on. It returns the colour as eight hex digits in ARGB order, each channel
	 * zero-padded to two. Example: 0xff0a0b0c fills 10, 11 and 12 and returns "ff0a0b0c". Every
	 * caller in this class discards the string.
	 */
	private String turnToRGB(int color) {

		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		myRed = Color.red(color);
		myGreen = Color.green(color);
		myBlue = Color.blue(color);
		String alpha1 = Integer.toHexString(Color.alpha(color));
		String red1 = Integer.toHexString(Color.red(color));
		String green1 = Integer.toHexString(Color.green(color));
		String blue1 = Integer.toHexString(Color.blue(color));

		if (alpha1.length() == 1) {
			alpha1 = "0" + alpha1;
		}
		if (red1.length() == 1) {
			red1 = "0" + red1;
		}
		if (green1.length() == 1) {
			green1 = "0" + green1;
		}
		if (blue1.length() == 1) {
			blue1 = "0" + blue1;
		}
		return alpha1 + red1 + green1 + blue1;
	}

	/**
	 * Sends a control command whose payload is valueCmd converted by UtilLight.lightCmd.
	 */
	private void setAllLight(short color_cmd, String valueCmd) {
		Log.e(TAG, "value Cmd string = " + valueCmd);
		mBluetoothControl.tryToSendControlCmd(color_cmd,
				UtilLight.lightCmd(valueCmd));
	}

	/**
	 * Passes the given bytes straight to tryToSendControlCmd.
	 */
	private void setAllLight(short color_cmd, byte[] switchStateBuf) {
		mBluetoothControl.tryToSendControlCmd(color_cmd, switchStateBuf);
	}
	/**
	 * Redraws the screen for a reported state. It highlights the speed button for levels 1 to 4,
	 * resets the drawables, lets updateBgBtnUI draw the mode, then sets checked states. Those
	 * setChecked calls fire the toggle listeners when the state changes, so a report can send
	 * frames back. For example, a mode-2 report while the master is off checks it, and
	 * sendAllLightCmd(2, 0xff) goes out.
	 */
	private void updateUI(int cb, boolean isChecked, byte lightWhi,
			byte lightRed, byte lightGreen, byte lightBlue, byte lightModesPos, short fickerLevel) {
		switch (fickerLevel) {
		case 1:
			// 闪烁颜色快速 1
			quick.setBackgroundResource(R.drawable.selected);
			quick.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));
			break;
		case 2:
			// 闪烁颜色慢速 2
			slow.setBackgroundResource(R.drawable.selected);
			slow.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			quick.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));
			break;
		case 3:
			// 闪烁颜色粗速 3
			slower.setBackgroundResource(R.drawable.selected);
			slower.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			quick.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			break;
		case 4:
			// 闪烁和声音同步 4
			music.setBackgroundResource(R.drawable.selected);
			music.setTextColor(mContext.getResources().getColor(R.color.white));

			quick.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));
			break;

		default:
			break;
		}
		// lightOffUI runs after the speed highlight and before updateBgBtnUI, so on-drawables left
		// from an earlier mode are cleared first.
		lightOffUI();
		Log.e(TAG, "updateUI==>cb:" + cb);
		updateBgBtnUI(cb, isChecked);
		if (isChecked) {
			if (cb == 1) {
				// In mode 1 the white toggle keeps its checked state; updateBgBtnUI only sets its
				// drawable on.
				allLightControl.setChecked(true);
				ib_colors_button.setVisibility(View.GONE);
				lightColorModeControl.setChecked(false);
				colorSet.setBackgroundColor(0);
			} else if (cb == 2) {
				allLightControl.setChecked(true);
				ib_colors_button.setVisibility(View.GONE);
				// lightWhi goes in as the first argument, and the result only feeds rgbColorShow.
				int showSetColors = calcuColors(lightWhi, lightRed,
						lightGreen, lightBlue);
				rgbColorShow(showSetColors);

			} else if (cb == 3) {
				allLightControl.setChecked(true);
				ib_colors_button.setVisibility(View.GONE);
				brightlightControl.setChecked(false);
				spLightColorMode.setEnabled(true);
				// sendLightsFlashing sends index + 1 with the speed in bits 7..6, so the reported
				// value 1 (or 0xC1) selects spinner position 0.
				updateUISpinner(spLightColorMode, (lightModesPos & 0x3F) - 1);
			}
		} else{
			// Order matters here. Unchecking the master first, when it was on, sends mode 0 with 0
			// and sets allLightFlag. The two unchecks that follow then reach tb_listener with the
			// flag set, so they only show the toast.
			if (cb == 0) {
				allLightControl.setChecked(false);
				lightColorModeControl.setChecked(false);
				brightlightControl.setChecked(false);
				ib_colors_button.setVisibility(View.VISIBLE);
			}else if (cb == 3 ) {
				spLightColorMode.setEnabled(false);
			}
		}

	}
	/**
	 * Draws the toggle drawables for a mode and broadcasts the light state. The early lightState
	 * true is always overwritten, because one of the two branches always runs and writes
	 * myAllLight, so the broadcast carries isChecked. Modes 1 to 3 have their own layouts. Any
	 * other checked mode clears allLightFlag, checks the master (which fires all_tb_listener if it
	 * was off) and resets the speed buttons.
	 */
	private void updateBgBtnUI(int cb, boolean isChecked) {
		Log.e(TAG, "updateBgBtnUI==>cb==>A:" + cb + "---isChecked:"
				+ isChecked);
		Intent intent = new Intent("com.jieli.light");
		if (cb == 1 || cb == 2 || cb == 3 || cb == 0) {
			intent.putExtra("lightState", true);
		}
		if (isChecked) {
			myAllLight = true;
			intent.putExtra("suspensionLightState", suspensionLight);
			intent.putExtra("lightState", myAllLight);
			if(cb==1){
				allLightControl.setButtonDrawable(R.drawable.large_bt_on);
				brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
			}else if(cb==2){
				brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
				allLightControl.setButtonDrawable(R.drawable.large_bt_on);
			}else if(cb==3){
				brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
				allLightControl.setButtonDrawable(R.drawable.large_bt_on);	
				lightColorModeControl.setButtonDrawable(R.drawable.small_bt_on);	
			}else {
				allLightFlag = false;
				allLightControl.setButtonDrawable(R.drawable.large_bt_on);
				allLightControl.setChecked(true);
				brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
				quick.setBackgroundResource(R.drawable.default_ficker);
				music.setBackgroundResource(R.drawable.default_ficker);
				slow.setBackgroundResource(R.drawable.default_ficker);
				slower.setBackgroundResource(R.drawable.default_ficker);
				
			}

		} else if (!isChecked) {
			myAllLight = false;
			intent.putExtra("suspensionLightState", suspensionLight);
			intent.putExtra("lightState", myAllLight);
			intent.putExtra("sceneState", true);
			// An unchecked mode 2 changes no drawable; unchecked modes outside 0..3 draw the
			// master and white off and reset the speed buttons.
			if (cb == 0) {
				allLightControl.setButtonDrawable(R.drawable.large_bt_off);
			}else if(cb==1){
				brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
			}else if(cb==2){
			}else if(cb==3){
				lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
			}else {
				allLightControl.setButtonDrawable(R.drawable.large_bt_off);
				brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
				quick.setBackgroundResource(R.drawable.default_ficker);
				music.setBackgroundResource(R.drawable.default_ficker);
				slow.setBackgroundResource(R.drawable.default_ficker);
				slower.setBackgroundResource(R.drawable.default_ficker);
			}
		}
		mContext.sendBroadcast(intent);
	}
	/**
	 * Sets only the white toggle's drawable and leaves its checked state alone.
	 */
	private void updateControlBrightUI(boolean isChecked) {
		if (isChecked) {
			brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
		} else if (!isChecked) {
			brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
		}
	}

	/**
	 * Each speed button stores its code in flickerLevel (quick 1, slow 2, slower 3, music 4),
	 * highlights itself and resends the current effect at that speed. These are the same codes
	 * updateUI reads from reports. Example: lightPosition 0 with slower sends 1 | 0x40 = 0x41.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.quick:
			flickerLevel=1;
			// 闪烁颜色快速 1
			quick.setBackgroundResource(R.drawable.selected);
			quick.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));

			
			sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
			break;
		case R.id.slow:
			flickerLevel=2;
			// 闪烁颜色慢速 2
			slow.setBackgroundResource(R.drawable.selected);
			slow.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			quick.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));
			
			sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
			break;
		case R.id.slower:
			flickerLevel=3;
			// 闪烁颜色粗速 3
			slower.setBackgroundResource(R.drawable.selected);
			slower.setTextColor(mContext.getResources().getColor(R.color.white));

			music.setBackgroundResource(R.drawable.default_ficker);
			quick.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);

			music.setTextColor(mContext.getResources().getColor(R.color.black));
			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			
			sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
			break;
		case R.id.music:
			flickerLevel=4;
			// 闪烁和声音同步 4
			music.setBackgroundResource(R.drawable.selected);
			music.setTextColor(mContext.getResources().getColor(R.color.white));

			quick.setBackgroundResource(R.drawable.default_ficker);
			slow.setBackgroundResource(R.drawable.default_ficker);
			slower.setBackgroundResource(R.drawable.default_ficker);

			quick.setTextColor(mContext.getResources().getColor(R.color.black));
			slow.setTextColor(mContext.getResources().getColor(R.color.black));
			slower.setTextColor(mContext.getResources().getColor(R.color.black));
			
			sendLightsFlashing(3, (byte) lightPosition,flickerLevel);
			break;
		default:
			break;
		}
	}
}
