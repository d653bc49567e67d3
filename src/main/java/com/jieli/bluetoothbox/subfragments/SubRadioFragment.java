/*
 * Fragment for controlling an FM radio on a connected Bluetooth device through the inherited
 * mBluetoothControl object. A Timer fires every 200 ms and posts runUpdate on mHandler. runUpdate
 * polls the control object for play status, frequency, station list, volume and channel index,
 * then updateUI redraws the title, the tuning dial and the station list. User actions (buttons,
 * dial, list taps, confirm dialogs, seek bar, volume-key broadcasts) each build a short byte array
 * and send it with tryToSendControlCmd. Polled and user-set values share fields such as
 * currentProgress and suspensionState, gated by the Constants.UPDATE_VOLUME and UPDATE_BTN flags.
 * onActivityCreated must build the views before the timer starts, onResume installs the handler
 * and receiver, onPause removes the receiver, and onDestroyView stops the timer.
 */
package com.jieli.bluetoothbox.subfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.ScrollRadioView;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.LoadingDialog;
import com.jieli.bluetoothbox.popwindow.RadioPopWindow;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothbox.utils.SwipeListView;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import io.gresse.hugo.vumeterlibrary.VuMeterView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener only for the more icon and the ids handled in onClick; the other
 * controls use the separate onClickListener field. ScrollRadioView.OnValueChangeListener delivers
 * dial values in MHz.
 */
public class SubRadioFragment extends BaseContainerFragment implements View.OnClickListener, ScrollRadioView.OnValueChangeListener {
    public static final String TAG = "SubRadioFragment";

	private TextView currentRadio;
	/**
	 * Playing channel number from getRadioPlayingFrequencyIndex; the adapter treats it as 1-based
	 * and highlights row currentChannel - 1.
	 */
	private short currentChannel;
	/**
	 * Low byte of getCurrentLightState, refreshed by polling only while Constants.UPDATE_BTN is
	 * true. When it is 0 or 1, radio commands pass a fixed 3 as the mode argument; otherwise they
	 * pass the device's current play mode.
	 */
	private int suspensionState;

	private ImageView mPlayMute, mPlayPrev, mPlayNext, mPlayIncrease, mPlayDecrease;
	private SeekBar mVolumeSeekBar;
	private TextView mRadioTitle, mFrequencyRange;
	private ImageButton mFmSearchButton;
	
	/**
	 * Last polled play state; the PLAY_PAUSE handler case sends 9 when this is 8 and 8 when it is
	 * 9, and does nothing for other values.
	 */
	private int currentPlayState = -1;
	/**
	 * Message code for the delayed play/pause toggle, posted by the mute button and btnStartStop.
	 */
	private final int PLAY_PAUSE = 1;
	private RadioPopWindow radioPopWindow = null;
	private byte mDevicePlayStatus = -1;
	/**
	 * Debounce delay in milliseconds: pending PLAY_PAUSE or MSG_UPDATE_VOLUME messages are removed
	 * and re-posted, so a burst of taps inside 300 ms sends one command.
	 */
	private final long DELAY_TIME = 300L;
	private final int MSG_UPDATE_VOLUME = 193;
    /**
     * Upper clamp for currentProgress when the volume-up broadcast steps it.
     */
    private final int MAX_VOLUME = 30;
    private boolean isMute = false;
	private int mCurrentVolume = 0;

	/**
	 * Frequency in tenths of MHz, e.g. 1015 for 101.5 MHz; updateUI only accepts polled values
	 * from 870 to 1089 and otherwise keeps the previous one.
	 */
	private int mCurrentPlayingFrequency;

	/**
	 * Station entries keyed by "station_index", "station_frequency" (tenths of MHz) and, once
	 * marked, "station_selected" (1 or 0).
	 */
	private List<Map<String, Integer>> mStationList;
	private TextView mTextViewOfFrequency;

    /**
     * Shown while the device has not yet supplied a station list. Dismissed by updateUI once the
     * list is non-null; cancelling it triggers the activity's back press.
     */
    private LoadingDialog mLoadingDialog;

    /**
     * Shown when a search starts and dismissed when mHandler receives message 12384.
     */
    private LoadingDialog mSearchingDialog;

	private float frequency;
	/**
	 * Volume value that the volume-key broadcasts step from. Polling overwrites it with the device
	 * volume only while Constants.UPDATE_VOLUME is true.
	 */
	private int currentProgress;
	private ConfirmDialog radioDelDialog;
	private ConfirmDialog radioDelOrSaveDialog;
	private SwipeListView ls_stations;
	private StationListAdapter mStationListAdapter;
	private ImageView radioAdd;
	private ScrollRadioView mScrollRadioView;
	private ProgressDialog searchChannelProgressDialog;
	/**
	 * Created by Mytimer and cancelled and cleared in onDestroyView.
	 */
	private Timer mTimer = null;

	private byte lastProgressVol;
	private View convertView;
	private Context mContext;
	private MyApplication myApplication;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Sets the activity-level top bar's title and back icon each time the view is created.
        Topbar topbar = (Topbar) getActivity().findViewById(R.id.top_bar);
        topbar.setTitle(R.string.nia_fm_radio);
        topbar.setLeftIcon(R.mipmap.ic_left_arrow);
		convertView = inflater.inflate(R.layout.radio_fragment, container,false);
		return convertView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "---onActivityCreated---");
		myApplication = (MyApplication) getActivity().getApplication();
		mContext = getActivity();
		initUI();
		initUIAndListener();
		initStationList();
		showStationList();
		Mytimer();

		// Restores the last saved radio volume onto the seek bar. The bar's onProgressChanged is
		// empty, so this sends nothing to the device; a later syncUIState or updatePlayState
		// replaces it with the device's volume.
		mVolumeSeekBar.setProgress(ConfigManager.getInstance(getContext()).getRadioVoume());
	}

	/**
	 * Called from mHandler on message 12374 with the device play status. Status 8 (play, per the
	 * comment below) pulls the device volume and maximum into the seek bar, saves the volume, and
	 * shows the speaker icon. Status 9 shows the mute icon and sets the bar to 0 without saving
	 * anything. Any other status leaves the UI unchanged.
	 */
	public void updatePlayState(byte status) {
		switch (status) {
		case 8: {
			// 这里是播放
			int volume = mBluetoothControl.getDevicePlayVolume();
			int maxVolume = mBluetoothControl.getDevicePlayMaxVolume();
			// A non-positive maximum keeps the bar's previous max; a negative volume leaves
			// progress and the saved volume untouched.
			if (maxVolume > 0) {
				mVolumeSeekBar.setMax(maxVolume);
			}
			if (volume >= 0) {
				mCurrentVolume = volume;
				ConfigManager.getInstance(getContext()).saveRadioVolume(volume);

				mVolumeSeekBar.setProgress(volume);
			}

			mPlayMute.setImageResource(R.mipmap.ic_fm_speaker);
		}
			break;
		case 9: {
			mPlayMute.setImageResource(R.mipmap.ic_mute_speaker);
			mVolumeSeekBar.setProgress(0);
		}
			break;
		}
	}

	/**
	 * Same volume sync as status 8 in updatePlayState, but without changing the mute icon; used
	 * for handler messages 12307, 12376 and 12341.
	 */
	private void syncUIState() {
		int volume = mBluetoothControl.getDevicePlayVolume();
		int maxVolume = mBluetoothControl.getDevicePlayMaxVolume();
		if (maxVolume > 0) {
			mVolumeSeekBar.setMax(maxVolume);
		}
		if (volume >= 0) {
			mCurrentVolume = volume;
            ConfigManager.getInstance(getContext()).saveRadioVolume(volume);
				mVolumeSeekBar.setProgress(volume);
		}
	}

	private void initUI() {
		ls_stations = (SwipeListView) convertView
				.findViewById(R.id.ls_stations);
		// The same width later sizes the delete button of every row through StationListAdapter's
		// rightWidth.
		ls_stations.setRightViewWidth(240);// 右侧按钮的宽度

		mPlayMute = (ImageView) convertView.findViewById(R.id.radio_speaker);
        mPlayMute.setOnClickListener(onClickListener);
		mPlayNext = (ImageView) convertView.findViewById(R.id.radio_next);
		mPlayPrev = (ImageView) convertView.findViewById(R.id.radio_prev);
		mPlayNext.setOnClickListener(onClickListener);
		mPlayPrev.setOnClickListener(onClickListener);
		mPlayIncrease = (ImageView) convertView
				.findViewById(R.id.radio_increase);
		mPlayDecrease = (ImageView) convertView
				.findViewById(R.id.radio_decrease);
        mPlayDecrease.setOnClickListener(onClickListener);
        mPlayIncrease.setOnClickListener(onClickListener);

		mVolumeSeekBar = (SeekBar) convertView.findViewById(R.id.radio_volume);
		mVolumeSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

		mRadioTitle = (TextView) convertView.findViewById(R.id.radio_title);

		mFrequencyRange = (TextView) convertView.findViewById(R.id.fm_range);
		// Fixed range label matching the 87.5–108 MHz band.
		mFrequencyRange.setText("87.5-108MHZ");

		mFmSearchButton = (ImageButton) convertView.findViewById(R.id.fm_search);
        mFmSearchButton.setOnClickListener(onClickListener);

		radioAdd = (ImageView) convertView.findViewById(R.id.my_radio_add);
        radioAdd.setOnClickListener(onClickListener);

		// The more icon goes to the fragment's own onClick, which opens the bottom RadioPopWindow.
		convertView.findViewById(R.id.more_icon).setOnClickListener(this);
		mScrollRadioView = (ScrollRadioView) convertView.findViewById(R.id.scroll_radio);
		mScrollRadioView.setOnValueChangeListener(this);
	}

	@Override
	public void onPause() {
        super.onPause();
		if (mReceiver!=null) {// 注销广播
			if(getActivity() != null) {
				getActivity().unregisterReceiver(mReceiver);
			}
		}
	}

	@Override
	public void onResume() {
        super.onResume();
        Log.i(TAG, "---onResume---");
		Constants.UPDATE_VOLUME = true;
        MyWindowManager.showSmallWindow(mContext); // 开启小悬浮窗口
		registerBoradcastReceiver(); // 注册广播接收器
		Constants.UPDATE_BTN = true;
		mBluetoothControl.setMsgHandler(mHandler);
	}

	/**
	 * Listens for the two volume key actions handled in mReceiver; when there is no activity,
	 * nothing is registered.
	 */
	public void registerBoradcastReceiver() {
        Log.i(TAG, "getActivity():" + getActivity());
        if(getActivity() != null) {
            IntentFilter myIntentFilter = new IntentFilter();
            myIntentFilter.addAction("com.jieli.bluetooth.action_volume_up");
            myIntentFilter.addAction("com.jieli.bluetooth.action_volume_down");
            Log.i(TAG, "mReceiver");
            getActivity().registerReceiver(mReceiver, myIntentFilter);
        }
	}

	@Override
	public void onDestroyView() {
		// These are dismissed before super so that no window or dialog outlives the fragment's
		// view. The timer is cancelled and its queued runUpdate posts removed.
		if (radioPopWindow != null && radioPopWindow.isShowing()) {
			radioPopWindow.dismiss();
		}

		if (radioDelDialog != null && radioDelDialog.isShowing()) {
			radioDelDialog.dismiss();
		}

		if (radioDelOrSaveDialog != null && radioDelOrSaveDialog.isShowing()) {
			radioDelOrSaveDialog.dismiss();
		}

		if (searchChannelProgressDialog != null
				&& searchChannelProgressDialog.isShowing()) {
			searchChannelProgressDialog.dismiss();
		}

		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Cancelling the timer first stops new posts; removing runUpdate afterwards drops any
		// already queued, so updateUI cannot run against a destroyed view.
		mHandler.removeCallbacks(runUpdate);

		if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
			mSearchingDialog.dismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onChange(ScrollRadioView view, int position, float value) {
		view.getId();
	}

	@Override
	public void onActionUp(float value) {
		// Converts MHz to tenths of MHz. DecimalFormat "##0" rounds to the nearest integer, so a
		// float product such as 986.99994 from 98.7 becomes 987 rather than being truncated to
		// 986.
		float frequency = value * 10;
		Log.e("Nike", "onActionUp==>frequency:"+ Integer.valueOf(new DecimalFormat("##0").format(frequency)));
		// Radio sub-command 7 followed by the two bytes of the frequency; e.g. 987 (0x03DB) gives
		// {7, 0xDB, 0x03}.
		byte[] param = new byte[] {
				7,
				DataTypeChangeHelper.little_intToByte(Integer.valueOf(new DecimalFormat("##0").format(frequency)),  2)[0], // 电台频率*10，低字节在前
				DataTypeChangeHelper.little_intToByte(Integer.valueOf(new DecimalFormat("##0").format(frequency)),  2)[1] }; // 电台频率*10，高字节在后

		if (suspensionState == 0
				|| suspensionState == 1) {
			mBluetoothControl.tryToSendControlCmd(
					(short) 1,
					(short) 3,
					(short) 3, param);
		} else {
			mBluetoothControl.tryToSendControlCmd(
					(short) 1,
					(short) mBluetoothControl.getDevicePlayMode(),
					(short) 3, param);
		}
	}

	@Override
	public void onFling(float value) {
		float frequency = value * 10;
		Log.e("Nike", "onFling==>frequency:"+ Integer.valueOf(new DecimalFormat("##0").format(frequency)));
		byte[] param = new byte[] {
				7,
				DataTypeChangeHelper.little_intToByte(Integer.valueOf(new DecimalFormat("##0").format(frequency)),  2)[0], // 电台频率*10，低字节在前
				DataTypeChangeHelper.little_intToByte(Integer.valueOf(new DecimalFormat("##0").format(frequency)),  2)[1] }; // 电台频率*10，高字节在后
		if (suspensionState == 0
				|| suspensionState == 1) {
			mBluetoothControl.tryToSendControlCmd(
					(short) 1,
					(short) 3,
					(short) 3, param);
		} else {
			mBluetoothControl.tryToSendControlCmd(
					(short) 1,
					(short) mBluetoothControl.getDevicePlayMode(),
					(short) 3, param);
		}
	}

	/**
	 * 获取电台频率显示字符串(带单位)
	 *
	 * @param frequency
	 *            电台频率*10
	 * @return 整数部分 小数点 1位小数 " MHz"
	 */
	private static String getShownFrequency(int frequency) {
		return (frequency / 10) + "." + (frequency % 10) + " MHz";
	}

	/**
	 * Same as getShownFrequency without the unit; updateUI parses this string back into a float
	 * for ConfigManager, e.g. 1015 becomes 101.5f.
	 */
	private static String getShownFrequencyNoMHz(int frequency) {
		return (frequency / 10) + "." + (frequency % 10);
	}

	@Override
	public void updatePlayingInfo(Object obj) {
		super.updatePlayingInfo(obj);
		mBluetoothControl.getDevicePlayStatus();
		updateUI();
		currentPlayState = mBluetoothControl.getCurrentPlayState(); // 获取FM信息
		if (Constants.UPDATE_VOLUME) {
			currentProgress = mBluetoothControl.getDevicePlayVolume();// 获取设备音量
		}

		if (Constants.UPDATE_BTN) {// 更新button状态
			// Masked with 0xFF so the byte is read unsigned, 0–255.
			suspensionState = mBluetoothControl.getCurrentLightState() & 0xFF;// suspensionState
																				// 设备播放音乐的状态
		}
        // Forwarded to the adapter, which does not redraw by itself; the new highlight appears on
        // the next redraw that refresh or notifyDataSetChanged requests.
        currentChannel = mBluetoothControl.getRadioPlayingFrequencyIndex();
        if(mStationListAdapter != null) {
            mStationListAdapter.setCurrentChannel(currentChannel);
        }

			if (radioPopWindow != null) {
				radioPopWindow.setRadioPopWindow(mContext, mBluetoothControl);
				radioPopWindow.updateUI();
				radioPopWindow.setUpdateStateListener(new RadioPopWindow.OnUpdateStateListener() {
					@Override
					public void set() {
						Log.e(TAG, "--------setUpdateStateListener--------");
					}
				});
			}
	}

	/**
	 * 定时刷新播放状态
	 */
	private void Mytimer() {
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.postDelayed(runUpdate, 200);
			}
		}, 200, 200);
	}

	/**
	 * Redraws from polled device state. Play status 5 shows the search progress dialog and any
	 * other status cancels it. The frequency is range-checked, saved and shown in the title and on
	 * the dial. The station list is reloaded into the adapter.
	 */
	private void updateUI() {
		if (mBluetoothControl.getDevicePlayStatus() == 5) {
			showSearchChannelProgressDialog();
		} else {
			if (searchChannelProgressDialog != null
					&& searchChannelProgressDialog.isShowing()) {
				searchChannelProgressDialog.cancel();
			}
		}

		short frequency = mBluetoothControl.getRadioPlayingFrequency(); // 获取当前频率
		// Out-of-range readings, including 0 before the device reports, keep the previous
		// mCurrentPlayingFrequency, so the title never jumps to a bogus value.
		if (frequency >= 870 && frequency < 1090) {
			mCurrentPlayingFrequency = frequency;
		}

		// Replaces any clone made in initStationList with the list the control object returns, on
		// every poll.
		mStationList = mBluetoothControl.getRadioStationInfoList();// 获取当前频道表
		if (mStationList != null && mLoadingDialog != null && mLoadingDialog.isAdded()) {
			mLoadingDialog.dismiss();
		}

		// Saves the frequency in MHz, e.g. 1015 is saved as 101.5f via the string "101.5".
		ConfigManager.getInstance(mContext).saveCurrentFrequency(Float.valueOf(getShownFrequencyNoMHz(mCurrentPlayingFrequency)));
		mRadioTitle.setText(getShownFrequency(mCurrentPlayingFrequency));
		// The dial is only moved once a real frequency is known; 0 would put it below the 87.5 MHz
		// band.
		if (mCurrentPlayingFrequency != 0) {
			mScrollRadioView.setValue(mCurrentPlayingFrequency / 10f);
		}
		if (Float.valueOf(getShownFrequencyNoMHz(mCurrentPlayingFrequency)) != 0) {
		}

		// Both branches refresh the adapter, so an empty or null list clears the rows; only a
		// non-empty list marks the playing station.
		if (mStationList != null && mStationList.size() > 0) {
			mStationListAdapter.refresh(mStationList);
			setStationSelected(mCurrentPlayingFrequency);
		} else {
			mStationListAdapter.refresh(mStationList);
		}
	}

	/**
	 * Creates a fresh dialog only when none is showing, so repeated polls while status stays 5 do
	 * not stack dialogs.
	 */
	private void showSearchChannelProgressDialog() {
		if (searchChannelProgressDialog == null
				|| !searchChannelProgressDialog.isShowing()) {
			searchChannelProgressDialog = new ProgressDialog(getActivity());
			searchChannelProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			searchChannelProgressDialog.setTitle(R.string.mProgressDialog_title);
			searchChannelProgressDialog.setMessage(getResources().getString(
					R.string.mProgressDialog_msg));
			searchChannelProgressDialog.setIndeterminate(false);
			// Not cancelable, so the dialog closes only when polling sees a status other than 5.
			// Back instead sends command 17997 and consumes the key, for key-down only.
			searchChannelProgressDialog.setCancelable(false);
			searchChannelProgressDialog
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode,
								KeyEvent event) {
							boolean ret = false;
							if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN) {// 按下返回键
								mBluetoothControl
										.tryToSendControlCmd((short) 17997);
								ret = true;
							}
							return ret;
						}
					});
			searchChannelProgressDialog.show();
		}
	}

	/**
	 * Configures a top bar inside the fragment's layout with the right icon hidden and a no-op
	 * right click. A long press on the frequency text opens the save prompt for the playing
	 * frequency.
	 */
	public void initUIAndListener() {
		Topbar mTopbar = (Topbar) convertView.findViewById(R.id.top_bar);
		mTopbar.setLeftVisible(false);
		mTopbar.setTitle(R.string.radio);
		mTopbar.setRightIcon(R.drawable.radio_add);
		mTopbar.setRightVisible(false);
		mTopbar.setOnRightClickListener(new Topbar.OnRightClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mTextViewOfFrequency = (TextView) convertView.findViewById(R.id.tv_radio_frequency);
		currentRadio = (TextView) convertView.findViewById(R.id.current_radio);
		mTextViewOfFrequency.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showRadioSaveOrDelDialog(mCurrentPlayingFrequency);
				return true;
			}
		});
	}

	/**
	 * 初始化电台列表以及电台列表项的适配
	 */
	private void initStationList() {
		mStationList = mBluetoothControl.getRadioStationInfoList();// 获取当前频率表
		if (mStationList != null) {
			// ArrayList.clone is shallow: the list object is new, but its maps are the same ones
			// the control object holds, so station_selected flags written later are seen by both.
			// The cast requires the returned list to be an ArrayList.
			mStationList = (List<Map<String, Integer>>) ((ArrayList<Map<String, Integer>>) mStationList)
					.clone();
		} else {
            // With no activity, the method returns before creating the adapter, leaving
            // mStationListAdapter as it was.
            if(getActivity() == null) {
                Log.e("SubRadioFragment", "getActivity() is null");
                return;
            }
			if (mLoadingDialog == null) {
				mLoadingDialog = new LoadingDialog();
			}
            if(getActivity() != null) {
                mLoadingDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                mLoadingDialog.setOnDialogListener(new LoadingDialog.OnDialogListener() {
                    @Override
                    public void onCancel() {
						// Cancelling the loading wait leaves the screen via the activity's back
						// handling.
						getActivity().onBackPressed();
                    }
                });
            }
		}
		// Looked up through the activity rather than convertView, replacing the reference set in
		// initUI.
		ls_stations = (SwipeListView) getActivity().findViewById(R.id.ls_stations);
		mStationListAdapter = new StationListAdapter(getActivity(), mStationList,
				R.layout.listview_item_radio_stations, new String[] {
						"station_index", "station_frequency" },
				new int[] { R.id.tv_radio_station_index,
						R.id.tv_radio_station_frequency }, ls_stations
						.getRightViewWidth(),
				new StationListAdapter.IOnItemRightClickListener() {

					@Override
					public void onRightClick(View v, int position) {
						// Resolves the tapped row's frequency from the adapter's current list,
						// which updateUI keeps replacing, then asks to delete that station.
						checkToDeleteStation(mStationListAdapter.getList()
								.get(position).get("station_frequency"));
					}
				},currentChannel);

		if (mStationListAdapter != null && ls_stations != null) {
			ls_stations.setAdapter(mStationListAdapter);
			ls_stations.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					if (Float.valueOf(getShownFrequencyNoMHz(mCurrentPlayingFrequency)) != 0) {
					}
					// Tapping a row plays that station by its device index, looked up from the
					// row's frequency.
					tryToPlayStation(mStationListAdapter.getList().get(position).get("station_frequency"));
				}
			});

			ls_stations.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	/**
	 * Marks only the entry equal to mCurrentPlayingFrequency as selected; it does nothing until a
	 * non-zero frequency and a non-empty list are both known.
	 */
	private void showStationList() {
		if (mStationList != null && mStationList.size() > 0) {
			if (mCurrentPlayingFrequency != 0 && mStationList != null
					&& mStationList.size() > 0) {
				for (int i = 0; i < mStationList.size(); i++) {
					Map<String, Integer> map = mStationList.get(i);
					if (mCurrentPlayingFrequency == map
							.get("station_frequency")) {
						map.put("station_selected", 1);
					} else {
						map.put("station_selected", 0);
					}
				}
			}

			mStationListAdapter.refresh(mStationList);
		}
	}

	/**
	 * Linear search by frequency returning the device-side station_index, not the list position;
	 * e.g. a list of [{index 1, 875}, {index 2, 1015}] with frequency 1015 returns 2.
	 */
	private int getStationIndex(int frequency) {
		if (mStationList != null) {
			for (int i = 0; i < mStationList.size(); i++) {
				Map<String, Integer> map = mStationList.get(i);
				if (frequency == map.get("station_frequency")) {
					return map.get("station_index");
				}
			}
		}

		// 返回-1时表示列表中还未有电台记录
		return -1;
	}

	/**
	 * Builds a save or delete prompt for the given frequency. An already stored frequency only
	 * produces a "station exists" toast; otherwise a confirm dialog offers to save it.
	 */
	private void showRadioSaveOrDelDialog(final int frequency) {
		final int index = getStationIndex(frequency);
		final String info;
		if (index == -1) {
			info = getResources().getString(R.string.save_the_radio)
					+ " "
					+ getShownFrequency(mCurrentPlayingFrequency)
					+ " ?";
		} else {
			info = getResources().getString(R.string.delete_the_radio)
					+ " ("
					+ getResources().getString(R.string.radio_fq)
					+ "  "
					+ index
					+ "  "
					+ getShownFrequency(mCurrentPlayingFrequency)
					+ ") ?";
		}

		Log.w("SubRadioFragment", "index=" + index);
		if (index != -1) {
			// The prompt text built above is only used when index is -1, so this branch ignores
			// info.
			showToastLong(R.string.nia_station_has_existed);
		} else {
			radioDelOrSaveDialog = new ConfirmDialog(getActivity());
			if (radioDelOrSaveDialog != null && radioDelOrSaveDialog.isShowing()) {
				radioDelOrSaveDialog.dismiss();
			}

			radioDelOrSaveDialog.setNotifyVisibility(View.VISIBLE);
			radioDelOrSaveDialog.setNotify(index == -1 ? getString(R.string.builder_save_radio) : getString(R.string.dialog_notify_radio_title));
			radioDelOrSaveDialog.setMessage(info);
			radioDelOrSaveDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
			radioDelOrSaveDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
			radioDelOrSaveDialog.setLeft(R.string.dialog_notify_btn_no);
			radioDelOrSaveDialog.setRight(R.string.dialog_notify_btn_yes);
			if (!radioDelOrSaveDialog.isShowing()) {
				radioDelOrSaveDialog.show();
			}
			radioDelOrSaveDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
				@Override
				public void onDialogClick(Dialog dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
								// Save is radio sub-command 4 with the frequency bytes, e.g. 1015
								// (0x03F7) gives {4, 0xF7, 0x03}. The suspensionState test picks
								// the mode argument in the same way as every other radio command.
								byte[] param;
								if (index == -1) {
										param = new byte[] {
                            4,
                            DataTypeChangeHelper.little_intToByte(frequency, 2)[0],
                            DataTypeChangeHelper.little_intToByte(frequency, 2)[1]
                    };
										if (suspensionState != 0 && suspensionState != 1) {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) mBluetoothControl.getDevicePlayMode(),
												(short) 3, param);
								} else {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) 3,
												(short) 3, param);
								}
								} else {
										param = new byte[] {
                            5,
                            DataTypeChangeHelper.little_intToByte(index, 2)[0],
                            DataTypeChangeHelper.little_intToByte(index, 2)[1]
                    };
										if (suspensionState != 0 && suspensionState != 1) {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) mBluetoothControl.getDevicePlayMode(),
												(short) 3, param);
								} else {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) 3,
												(short) 3, param);
								}
										initStationList();
								}
						} else if (which == DialogInterface.BUTTON_NEGATIVE){
								// Passing 0 clears station_selected on every entry whose frequency
								// is not 0.
								setStationSelected(0);
						}
				}
			});
		}
	}

	/**
	 * Confirms deleting the station at the given device index. Yes sends sub-command 5 with the
	 * index bytes and rebuilds the adapter through initStationList; No clears the selection.
	 */
	private void showRadioDelDialog(final int frequency, final int index) {
		radioDelDialog = new ConfirmDialog(getActivity());
		if (radioDelDialog != null && radioDelDialog.isShowing()) {
			radioDelDialog.dismiss();
		}

		radioDelDialog.setNotifyVisibility(View.VISIBLE);
		radioDelDialog.setNotify(getString(R.string.dialog_notify_radio_title));
		radioDelDialog.setMessage((getResources().getString(R.string.delete_the_radio))
                + getShownFrequency(frequency) + " ?");
		radioDelDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
		radioDelDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
		radioDelDialog.setLeft(R.string.dialog_notify_btn_no);
		radioDelDialog.setRight(R.string.dialog_notify_btn_yes);
		if (!radioDelDialog.isShowing()) {
			radioDelDialog.show();
		}
		radioDelDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
			@Override
			public void onDialogClick(Dialog dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							byte[] param = new byte[] {
								5,
								DataTypeChangeHelper.little_intToByte(index, 2)[0],
								DataTypeChangeHelper.little_intToByte(index, 2)[1] };

								if (suspensionState != 0
										&& suspensionState != 1) {
								mBluetoothControl.tryToSendControlCmd(
										(short) 1,
										(short) mBluetoothControl.getDevicePlayMode(),
										(short) 3, param);
						} else {
								mBluetoothControl.tryToSendControlCmd(
										(short) 1,
										(short) 3,
										(short) 3, param);
						}

								// initStationList replaces mStationListAdapter and the list's
								// adapter with new objects built from the control object's current
								// list.
								initStationList();
					} else if (which == DialogInterface.BUTTON_NEGATIVE){
								setStationSelected(0);
							}
					}
				});
		}

	/**
	 * Highlights the row first, so the user sees which station the delete prompt refers to.
	 */
	private void checkToDeleteStation(final int frequency) {
		final int index = getStationIndex(frequency);
		setStationSelected(frequency);
		showRadioDelDialog(frequency, index);
	}

	/**
	 * AlertDialog form of the save/delete prompt. Positive sends sub-command 4 (save by frequency)
	 * when the frequency is not stored, or 5 (delete by index) otherwise; only the delete path
	 * reloads the station list. Negative and cancel do nothing.
	 */
	private void checkToSaveOrDeleteStation(final int frequency) {
		final int index = getStationIndex(frequency);
		final String info;
		if (index == -1) {
			info = getResources().getString(R.string.save_the_radio)
					+ " "
					+ getShownFrequency(mCurrentPlayingFrequency)
					+ " ?";
		} else {
			info = getResources().getString(R.string.delete_the_radio)
					+ " ("
					+ getResources().getString(R.string.radio_fq)
					+ " \ufffd\ufffd " + index
					+ "  \ufffd\ufffd" + getShownFrequency(mCurrentPlayingFrequency)
					+ ") ?";
		}

		new AlertDialog.Builder(getActivity())
				.setTitle(
						index == -1 ? R.string.builder_save_radio
								: R.string.builder_delete_radio)
				.setMessage(info)
				.setIcon(R.drawable.ic_dialog_info)
				.setPositiveButton(R.string.dialog_notify_btn_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								byte[] param;
								if (index == -1) {
									param = new byte[] {
											4,
											DataTypeChangeHelper.little_intToByte(
													frequency, 2)[0],
											DataTypeChangeHelper.little_intToByte(
													frequency, 2)[1] };// 电台频率*10，高字节在后
                                    if (suspensionState != 0
                                            && suspensionState != 1) {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) mBluetoothControl
														.getDevicePlayMode(),
												(short) 3,
												param);
									} else {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) 3,
												(short) 3,
												param);
									}
								} else {
									param = new byte[] {
											5,
											DataTypeChangeHelper
													.little_intToByte(index, 2)[0],
											DataTypeChangeHelper
													.little_intToByte(index, 2)[1] };

                                    if (suspensionState != 0
                                            && suspensionState != 1) {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) mBluetoothControl
														.getDevicePlayMode(),
												(short) 3,
												param);
									} else {
										mBluetoothControl.tryToSendControlCmd(
												(short) 1,
												(short) 3,
												(short) 3,
												param);
									}

									initStationList();
								}
							}
						})
				.setNegativeButton(R.string.dialog_notify_btn_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).create().show();
	}

	/**
	 * 设置列表选中状态
	 *
	 * @param frequency
	 *            当前播放电台频点
	 */
	private void setStationSelected(final int frequency) {
		List<Map<String, Integer>> list = mStationListAdapter.getList();
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				Map<String, Integer> map = list.get(i);
				if (frequency == map.get("station_frequency")) {
					map.put("station_selected", 1);
				} else {
					map.put("station_selected", 0);
				}
			}

			mStationListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Plays a stored station with sub-command 6 and its device index. The row is marked selected
	 * before the command goes out, without waiting for the device to confirm. The return value is
	 * logged only on the branch that uses the device's play mode.
	 */
	private void tryToPlayStation(final int frequency) {
		int index = getStationIndex(frequency);
		Log.e(TAG, "index:"+index);
		setStationSelected(frequency);

		byte[] param = new byte[] {
				6,
				DataTypeChangeHelper.little_intToByte(index, 2)[0], // 电台索引，低字节在前
				DataTypeChangeHelper.little_intToByte(index, 2)[1] };// 电台索引，高字节在后

		if (suspensionState != 0
				&& suspensionState != 1) {
			short mode = (short) mBluetoothControl.getDevicePlayMode();
			boolean ret = mBluetoothControl.tryToSendControlCmd(
					(short) 1, mode,
					(short) 3, param);
			Log.w("SubRadioFragment", "222 ret " + ret + ", mode=" + mode);
		} else {
			Log.w("SubRadioFragment", " 11");
			mBluetoothControl.tryToSendControlCmd(
					(short) 1,
					(short) 3,
					(short) 3, param);
		}
	}

    /**
     * Handles the radio controls. Previous, next, decrease and increase each send one byte (0, 1,
     * 2, 3) as sub-command 3, always using the device's play mode regardless of suspensionState.
     * Mute goes through the debounced PLAY_PAUSE message. Search shows mSearchingDialog and sends
     * command 2 with byte 0.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean state = false;

            if (v == radioAdd) {
                showRadioSaveOrDelDialog(mCurrentPlayingFrequency);
            } else if (v == mPlayPrev) {
                byte[] param = new byte[]{0};
                state = mBluetoothControl.tryToSendControlCmd(
                        (short) 1,
                        (short) mBluetoothControl.getDevicePlayMode(),
                        (short) 3, param);
                Log.w("SubRadioFragment", "on click previous channel: "
                        + mBluetoothControl.getRadioPlayingFrequency());
            } else if (v == mPlayNext) {
                byte[] param = new byte[]{1};
                state = mBluetoothControl.tryToSendControlCmd(
                        (short) 1,
                        (short) mBluetoothControl.getDevicePlayMode(),
                        (short) 3, param);
                Log.w("SubRadioFragment", "on click next channel:" + mBluetoothControl.getRadioPlayingFrequency());
            } else if (v == mPlayDecrease) {
                Log.w("SubRadioFragment", "on click decrease channel");
                byte[] param = new byte[]{2};
                state = mBluetoothControl.tryToSendControlCmd(
                        (short) 1,
                        (short) mBluetoothControl.getDevicePlayMode(),
                        (short) 3, param);

            } else if (v == mPlayIncrease) {
                Log.w("SubRadioFragment", "on click increase channel");
                byte[] param = new byte[]{3};
                state = mBluetoothControl.tryToSendControlCmd(
                        (short) 1,
                        (short) mBluetoothControl.getDevicePlayMode(),
                        (short) 3, param);

            } else if (v == mPlayMute) {
                // Removing before re-posting collapses rapid taps into one toggle, 300 ms after
                // the last tap.
                mHandler.removeMessages(PLAY_PAUSE);
                mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);

            } else if (mFmSearchButton == v) {
                if (mSearchingDialog == null) {
                    mSearchingDialog = LoadingDialog.newInstance(getString(R.string.nia_searching_fm));
                }
                // isAdded stops a second show of the same DialogFragment while a search is already
                // in progress.
                if(getActivity() != null && !mSearchingDialog.isAdded()) {
                    mSearchingDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                    mSearchingDialog.setOnDialogListener(null);
                }
                byte[] param = new byte[]{0};
                state = mBluetoothControl.tryToSendControlCmd(
                        (short) 1,
                        (short) mBluetoothControl.getDevicePlayMode(),
                        (short) 2, param);
            }
            Log.i(TAG, "on state=" + state);
        }
    };

    /**
     * Only the release of the thumb sends anything; progress changes during a drag are ignored.
     */
    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mCurrentVolume = seekBar.getProgress();
            // Stops polling from overwriting currentProgress with the device volume. onResume sets
            // the flag back to true. The volume keys step on from the dragged value.
            Constants.UPDATE_VOLUME = false;
            currentProgress = mCurrentVolume;

            Log.i(TAG, "progress mCurrentVolume =" + seekBar.getProgress() + ", mCurrentVolume=" + (mCurrentVolume & 0xff));
            ConfigManager.getInstance(getContext()).saveRadioVolume(mCurrentVolume);
            // The volume goes out as one byte under command 131; e.g. 30 becomes 0x1E. Zero or
            // less sends 0 and switches to the mute icon.
            byte[] volume = new byte[]{(byte) (mCurrentVolume & 0xff)};

            if (mCurrentVolume > 0) {
                mBluetoothControl.tryToSendControlCmd((short) 131, volume);
                mPlayMute.setImageResource(R.mipmap.ic_fm_speaker);
                isMute = false;
            } else if (mCurrentVolume <= 0) {
                byte[] minVolume = new byte[]{(byte) (0 & 0xff)};
                mBluetoothControl.tryToSendControlCmd((short) 131, minVolume);
                mPlayMute.setImageResource(R.mipmap.ic_mute_speaker);
                isMute = true;
            } else {
                Log.i(TAG, "error: mCurrentVolume=" + mCurrentVolume);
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

	/**
	 * Each volume key broadcast moves currentProgress by one within 0..MAX_VOLUME. It then
	 * re-posts a debounced MSG_UPDATE_VOLUME, updates the popup's volume display (creating the
	 * popup if needed) and shows a toast. E.g. three quick presses from 10 send a single command
	 * with 13 about 300 ms after the last press.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            Log.i(TAG, "onReceive:" + action);
			if (action.equals("com.jieli.bluetooth.action_volume_up")) {
                // Blocks polling from resetting currentProgress to the device volume between
                // presses; onResume sets it back to true.
                Constants.UPDATE_VOLUME = false;
				Log.i(TAG, "receive Constants.ACTION_VOLUME_UP--currentProgress:" + currentProgress);
				currentProgress++;
				if (currentProgress > MAX_VOLUME) {
					currentProgress = MAX_VOLUME;
				}
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				// The value attached to the message is not read by the handler, which sends the
				// currentProgress field as it is when the message runs.
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (radioPopWindow == null) {
					radioPopWindow = new RadioPopWindow(mContext, mBluetoothControl);
				}
				radioPopWindow.updateVolumeStatus(currentProgress);
				showToastShort(getString(R.string.current_volume, currentProgress));
			} else if (action.equals("com.jieli.bluetooth.action_volume_down")) {
                Constants.UPDATE_VOLUME = false;
				currentProgress--;
				if (currentProgress < 0) {
					currentProgress = 0;
				}
				mHandler.removeMessages(MSG_UPDATE_VOLUME);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						MSG_UPDATE_VOLUME, currentProgress), DELAY_TIME);
				if (radioPopWindow == null) {
					radioPopWindow = new RadioPopWindow(mContext, mBluetoothControl);
				}
				radioPopWindow.updateVolumeStatus(currentProgress);

				showToastShort(getString(R.string.current_volume, currentProgress));
			}
		}
	};

	/**
	 * One poll cycle on the handler's thread, posted by the Timer. getDevicePlayStatus's result is
	 * not kept here; updateUI reads it again. The two Constants flags decide whether volume and
	 * light state are taken from the device or left as the user set them.
	 */
	private Runnable runUpdate = new Runnable() {
		@Override
		public void run() {
			mBluetoothControl.getDevicePlayStatus();
			updateUI();
			currentPlayState = mBluetoothControl.getCurrentPlayState();
			if (Constants.UPDATE_VOLUME) {
				currentProgress = mBluetoothControl.getDevicePlayVolume();
			}

			if (Constants.UPDATE_BTN) {// 更新button状态
				suspensionState = mBluetoothControl.getCurrentLightState() & 0xFF;
			}

			currentChannel = mBluetoothControl.getRadioPlayingFrequencyIndex();
			if(mStationListAdapter != null) {
				mStationListAdapter.setCurrentChannel(currentChannel);
			}
		}
	};

    /**
     * Receives device messages set up in onResume plus this fragment's own PLAY_PAUSE and
     * MSG_UPDATE_VOLUME. The numeric cases are codes sent by the control object. Messages with
     * other codes are only passed to super.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Re-broadcasts the mode number from arg1 as a "device_mode_switch" intent through
                // the application context.
                case 12343:
                    Log.i(TAG, "----=============mode:" + msg.arg1);
                    Intent mIntent = new Intent("com.jieli.bluetooth.device_mode_switch");
                    mIntent.putExtra("device_mode", msg.arg1);
                    MyApplication.getInstance().sendBroadcast(mIntent);
                    break;

                case 12374:
                    byte status = mBluetoothControl.getDevicePlayStatus();
                    Log.i(TAG, "----status:" + status);
                    updatePlayState(status);
                    break;

                // Logged as an RFCOMM disconnect; sets the global connect flag and clears the
                // application's current device info.
                case 12309:
                    Log.i(TAG, "abc MESSAGE_RFCOMM_DISCONNECTED");
                    Constants.BLUETOOTH_CONNECT_FLAG = true;
                    MyApplication.getInstance().setCurrDeviceInfo(null);

                    break;

                case 12307:
                    syncUIState();
                    break;

                case 12321: {  //设备未准备好
                    Intent intent = new Intent("com.jieli.phone.music.device.media.no.ready");
                    mContext.sendBroadcast(intent);
                }
                break;

                case 12376:
                    syncUIState();
                    break;

                case 12341:
                    updateUI();
                    syncUIState();
                    break;

                case PLAY_PAUSE: {
                    Log.e(TAG, "mBluetoothControl.getDevicePlayStatus():" + ConfigManager.getInstance(mContext).getFmPlayState());
                    // Toggles between the two play states and stores the one being requested in
                    // ConfigManager before sending it. Until polling has set currentPlayState to 8
                    // or 9, this message sends nothing.
                    if (currentPlayState == 8) {
                        byte[] param = new byte[]{9}; // 9 固定参数
                        ConfigManager.getInstance(mContext).saveFmPlayState(param[0]);
                        mBluetoothControl.tryToSendControlCmd(
                                (short) 1,
                                (short) mBluetoothControl.getDevicePlayMode(),
                                (short) 3, param);
                    } else if (currentPlayState == 9) {
                        byte[] param = new byte[]{8}; // 8 固定参数
                        ConfigManager.getInstance(mContext).saveFmPlayState(param[0]);
                        mBluetoothControl.tryToSendControlCmd(
                                (short) 1,
                                (short) mBluetoothControl.getDevicePlayMode(),
                                (short) 3, param);
                    }
                }
                break;
                case MSG_UPDATE_VOLUME: {
                    // Sends the debounced volume from the volume keys with the same command 131
                    // that the seek bar uses.
                    byte[] volume = new byte[]{(byte) (currentProgress & 0xff)};

                    if (currentProgress > 0) {
                        mBluetoothControl.tryToSendControlCmd(
                                (short) 131, volume);
                    } else if (currentProgress <= 0) {
                        byte[] minVolume = new byte[]{(byte) (0 & 0xff)};
                        mBluetoothControl.tryToSendControlCmd(
                                (short) 131, minVolume);
                    }
                }
                break;
				// Ends the search wait started by the search button.
				case 12384: {
					if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
						mSearchingDialog.dismiss();
					}
				}break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartStop: {
                // Stops polling from overwriting suspensionState until the next onResume, then
                // queues the debounced play/pause toggle.
                Constants.UPDATE_BTN = false;
                mHandler.removeMessages(PLAY_PAUSE);
                mHandler.sendEmptyMessageDelayed(PLAY_PAUSE, DELAY_TIME);
            }
            break;
            case R.id.bottom_state:
            case R.id.more_icon:
                showPopFormBottom(getActivity().findViewById(R.id.main_view));
                break;
        }
    }

	/**
	 * 底部弹出popwindow悬浮
	 * @param parent
	 */
	public void showPopFormBottom(View parent) {
		if (radioPopWindow == null) {
			radioPopWindow = new RadioPopWindow(mContext, mBluetoothControl);
            radioPopWindow.updateUI();
		}

		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		radioPopWindow.getWidth();
		radioPopWindow.getHeight();
		parent.getLocationOnScreen(location);
		if (radioPopWindow != null && !radioPopWindow.isShowing()) {
			radioPopWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * Binds station maps to radio_item rows: each row shows the frequency text, a VU meter and a
	 * right-side delete area of mRightWidth pixels. The playing channel is drawn in red with the
	 * meter running; row taps are handled by the list, and right-area taps go to
	 * IOnItemRightClickListener.
	 */
	public static class StationListAdapter extends BaseAdapter {
		private Context context = null;// 运行上下文
		private LayoutInflater inflater = null;// 视图容器
		private List<Map<String, Integer>> list = null;
		private String[] keyString = null;
		private String itemString = null;
		private int[] idValue = null;
		/**
		 * Held through setSelectIndex and getSelectIndex; getView does not read it.
		 */
		private int index = -1;// 选择项索引
		private int mClcikPosition;
		private int mRightWidth = 0;
		private IOnItemRightClickListener mListener = null;

        /**
         * 1-based playing channel; 0 or less highlights no row.
         */
        private short mCurrentChannel;

        public void setCurrentChannel(short currentChannel) {
            this.mCurrentChannel = currentChannel;
        }

		/**
		 * 构成final ViewHolder的元素
		 */
		private final class ViewHolder {
            VuMeterView vuMeterView;
            TextView mText2;
			View item_left;
			View item_right;
			ImageView item_right_img;
		}

        /**
         * keyString and idValue get their own copies of the from and to arrays, so later changes
         * to the caller's arrays do not reach the adapter. The resource argument is not kept; rows
         * always inflate radio_item.
         */
        public StationListAdapter(Context context, List<Map<String, Integer>> list,
                                       int resource, String[] from, int[] to, int rightWidth,
                                       IOnItemRightClickListener l, short currentChannel) {
            this.context = context;
            this.list = list;
            this.mRightWidth = rightWidth;
            this.mListener = l;
            this.mCurrentChannel = currentChannel;
            keyString = new String[from.length];
            idValue = new int[to.length];
            System.arraycopy(from, 0, keyString, 0, from.length);
            System.arraycopy(to, 0, idValue, 0, to.length);
            inflater = LayoutInflater.from(context);
        }

		/**
		 * Formats tenths of MHz with two decimals by scaling to hundredths, e.g. 1015 → 10150 →
		 * "FM 101.50 MHz". 0 or less gives an empty string, and getView then leaves the row's
		 * existing text unchanged.
		 */
		private static String getShownFrequency(int frequency) {
			String text = "";
			if (frequency > 0) {
				frequency *= 10;
				text = String.format(Locale.US, "FM %d.%02d MHz",
						frequency / 100, frequency % 100);
			}
			return text;
		}

		/**
		 * 获取数据源
		 *
		 * @return
		 */
		public List<Map<String, Integer>> getList() {
			return list;
		}

		/**
		 * 刷新界面
		 *
		 * @param newlist
		 *            刷新新的数据
		 */
		public void refresh(List<Map<String, Integer>> newlist) {
			this.list = newlist;
			notifyDataSetChanged();
		}

		/**
		 * 设置选择项
		 *
		 * @param selected
		 */
		public void setSelectIndex(int selected) {
			this.index = selected;
		}

		public int getSelectIndex() {
			return this.index;
		}

		@Override
		public int getCount() {
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list != null ? list.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to item clicks carries no information.
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			 final int thisPosition = position;
			// A new holder is filled on every call and not stored on the view, so each row does
			// all its findViewById lookups every time even when convertView is reused.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.radio_item, null);
			}

            holder.vuMeterView = (VuMeterView) convertView.findViewById(R.id.vumeter);
            holder.mText2 = (TextView) convertView.findViewById(R.id.text2);

            holder.item_left = convertView.findViewById(R.id.item_left);
            holder.item_right = convertView.findViewById(R.id.item_right);
            holder.item_right_img = (ImageView) convertView
                    .findViewById(R.id.item_right_img);

            // The left part fills the row, and the right part gets the fixed swipe width, so the
            // delete area sits past the row's visible edge until the row is swiped.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_left.setLayoutParams(lp1);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                    mRightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            holder.item_right.setLayoutParams(lp2);

            // Captures this row's position, so a click reports the row as it was when last bound.
            holder.item_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onRightClick(v, thisPosition);
                }
            });

			Map<String, Integer> radios;
			radios = list.get(position);
			if (radios != null) {
                String frequency = getShownFrequency(radios.get("station_frequency"));
				if (!TextUtils.isEmpty(frequency)) {
                    holder.mText2.setText(frequency);
                }
                // Channels count from 1 and rows from 0, e.g. channel 3 highlights the row at
                // position 2.
                if(mCurrentChannel > 0 &&  mCurrentChannel - 1 == position) {
                    holder.vuMeterView.resume(true);
                    holder.vuMeterView.setVisibility(View.VISIBLE);
                    holder.mText2.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                }
                else {
                    holder.mText2.setTextColor(context.getResources().getColor(android.R.color.black));
                    holder.vuMeterView.pause();
                    holder.vuMeterView.setVisibility(View.INVISIBLE);
                }
			}
			return convertView;
		}

		/**
		 *
		 * 描述：点击右侧按钮的回调接口.
		 *
		 */
		public interface IOnItemRightClickListener {

			/**
			 * Called with the clicked right-side view and the row position it was bound to.
			 */
			abstract void onRightClick(View v, int position);
		}
	}
}
