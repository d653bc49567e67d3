/*
 * Hosts a tab bar with one tab per playback mode reported by a connected Bluetooth speaker, and
 * keeps the selected tab in step with the device's mode. Messages from BluetoothControl arrive at
 * mMsgHandler, which first copies each one to the application's current activity handler and then
 * updates mode, light and track state. A broadcast receiver handles disconnect, pairing, light,
 * settings, upgrade and mode-change events. Two Timers started in onResume and cancelled in
 * onPause post runUpdate and ildeRunnable to the main thread, where the device mode is polled and
 * switchToModePassive may show a mode-change progress dialog. Tabs are built only once the mode
 * list is known, and mModeNameList keeps tab tags in tab order so that isModeExists turns a tag
 * into its tab index.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.fragments.BluetoothFragment;
import com.jieli.bluetoothbox.fragments.MusicFragment;
import com.jieli.bluetoothbox.fragments.LightControlFragment;
import com.jieli.bluetoothbox.fragments.LineinFragment;
import com.jieli.bluetoothbox.fragments.PhoneMusicFragment;
import com.jieli.bluetoothbox.fragments.RadioFragment;
import com.jieli.bluetoothbox.fragments.UdiskFragment;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.FloatWindowSmallView;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.utils.AppMainMenuLeft;
import com.jieli.bluetoothbox.utils.BufChangeHex;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothbox.utils.KeyService;
import com.jieli.bluetoothbox.utils.NatureService;
import com.jieli.bluetoothbox.utils.SlidingMenu;
import com.jieli.bluetoothbox.utils.SwipeTouch;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.PlayModeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainTaskActivity extends BaseActivity
        implements SwipeTouch.OnScreenTouchListioner {
    private static final String TAG = "MainTaskActivity";
    /**
     * Static, so once the 12312 branch sets it, the database clear is not repeated by later
     * instances of this activity in the same process; System.exit ends the process and resets it.
     */
    public static boolean isDbClean = false;

    public static final boolean DBG = true;

    /**
     * Tab tags. The same strings are stored in mModeNameList, held in mode and compared throughout
     * the class, so "usb" and "fm" are the tags for the USB disk and radio tabs.
     */
    private static final String BLUE = "blue";
    private static final String PHONE_MUSIC = "phone_music";
    private static final String DEVICE_MUSIC = "device_music";
    private static final String LINEIN = "linein";
    private static final String LIGHT = "light";
    private static final String UDISK = "usb";
    private static final String FM = "fm";
    public static final int REQUEST_CLOSE_ACTIVTY = 0x200;

    private static final int FM_UI_REQUEST = 0x100;
    private static final int AUX_UI_REQUEST = 0x101;
    public static final int FM_RESULT_OK = 0x102;
    public static final int AUX_RESULT_OK = 0x103;
    private static final int SWITCH_DELAY_TIME = 5000;
    public static int UPDATE_TIME = 500;
    /**
     * Set in onServiceConnected after the bind made in onResume completes, and null before that,
     * so every use checks it first.
     */
    private NatureService.NatureBinder natureBinder;
    private Context mContext;
    private FragmentTabHost mTabHost;
    private String modeName;
    private BluetoothControl mBluetoothControl;
    private AppMainMenuLeft appMainMenuLeft;

    private SwipeTouch mSwipeTouch;

    private MyApplication mApplication;
    private BaseContainerFragment mFragment;
    private boolean mNeedShowRetry = false;
    private BaseContainerFragment mBaseContainerFragment;

    /**
     * Starts true and becomes false in onResume. While it is true, updateDevicePlayMode only
     * stores the incoming message and leaves the tabs alone.
     */
    private boolean mIsPaused = true;
    private CharSequence mTitle;

    private Toast mToast = null;

    private byte ver;
    private int sdkVersion;

    private int versionForSDK;
    /**
     * Written by ildeRunnable about every 100 ms with the device's idle state, and -1 until the
     * first read.
     */
    private int cswState = -1;

    /**
     * Starts at -1, so the first real mode read in updateDevicePlayMode differs from lastmode and
     * selects a tab.
     */
    private byte mDevicePlayMode = -1;
    private byte mDevicePlayStatus = -1;

    /**
     * Holds the device's mode name from the last updateDevicePlayMode run. switchToModePassive
     * compares it with "linein" and "udisk", so it starts empty rather than null.
     */
    private String mDevicePlayModeName = "";

    // 当暂停时，存下必要的信息以便重新启动时更新到UI界面
    protected Message mPauseMsgObject = null;

    /**
     * Tab tag of the mode the device is taken to be in. runUpdate, the 12343 message and
     * switchToModePassive write it, and the switch methods compare a requested tag against it to
     * decide whether a switch is needed.
     */
    private String mode = new String();
    private String deviceMac;
    /**
     * Stays false until updateDevicePlayMode first selects a tab. Until then the tab-change
     * listener ignores changes, so adding tabs and that first programmatic selection send no
     * mode-switch command.
     */
    private boolean checkState = false;
    /**
     * Display modes with a copy of the last entry at index 0, so the real modes start at index 1,
     * as the tabs do after the Bluetooth tab. Null until a mode list arrives.
     */
    private List<PlayModeInfo> mPlayModeList;
    private List<PlayModeInfo> deviceModeList;
    /**
     * Mode of the switch in progress. It is non-null while a switch is pending, and is cleared
     * when the device reports that mode or reports that no media is available.
     */
    private PlayModeInfo mSwitchModeInfo;
    public static ConfirmDialog mInfoNoticeDialog;
    public static ConfirmDialog mDisconnectNoticeDialog;
    public static ConfirmDialog mBusyDialog;
    public static ConfirmDialog mExitDialog;
    /**
     * Tab tags in the order their tabs were added, so a tag's position is its tab index. Null
     * until the first tab is added.
     */
    private List<String> mModeNameList;
    private int timeout;
    private HorizontalScrollView hs;
    private LinearLayout ll;
    private TabWidget tw;
    private List<PlayModeInfo> showTabMode;
    private ProgressDialog mProgressDialog;
    private SlidingMenu slidingMenu;
    /**
     * Light state byte read from the device and masked to 0..255. A value of 0 shows the off icon
     * and 1 the on icon. Any other value hides the floating icon in runUpdate and changes how
     * switchToModePassive and runUpdate map modes.
     */
    private int suspensionState;
    /**
     * Set by the com.jieli.light broadcast. While it is true, myLightState overrides the icon that
     * suspensionState chose.
     */
    private boolean suspensionLight;
    /**
     * Last numeric device play mode. runUpdate and the 12343 message map 0 to phone music, 1 to
     * device music, 2 to light, 3 to FM, 4 to line in and 5 to USB disk, with runUpdate shifting 3
     * and 4 when suspensionState is neither 0 nor 1.
     */
    private int switchMode;
    private boolean myLightState;
    /**
     * Floating window whose image shows the light state. Clicking it opens
     * LightSuspensionActivity.
     */
    private FloatWindowSmallView smallWindow;
    /**
     * Tab index chosen by the last tab change in updateDevicePlayMode, or -1 when its tag has no
     * tab. Both switch methods treat the value 0 specially when mode is UDISK.
     */
    private int currentIndex;
    /**
     * Scratch tab index shared by switchToMode and switchToModePassive to pick an entry from
     * mPlayModeList.
     */
    private int index;
    private int pauseIndex;
    /**
     * Replaced in each onResume and cancelled in onPause. A cancelled java.util.Timer cannot
     * schedule again, so every resume creates a new one.
     */
    private Timer idleCmdTimer;
    private Timer updateTimer;
    private TimerTask idleCmdTimerTask;
    int times = 0;
    /**
     * Set by the first disconnect broadcast, so the disconnect dialog appears only once for this
     * activity instance.
     */
    private boolean user_exit = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the bound service to return a NatureService.NatureBinder, which
            // holds when the service runs in this process. notifyActivity is called on each
            // connect.
            natureBinder = (NatureService.NatureBinder) service;
            if (natureBinder != null) {
                natureBinder.notifyActivity();
            }
        }
    };

    /**
     * Runs on the main thread, posted by idleTimer, and stores the device's idle CSW state in
     * cswState.
     */
    private Runnable ildeRunnable = new Runnable() {

        @Override
        public void run() {
            cswState = mBluetoothControl.getIdleCswState();
        }
    };

    /**
     * Posted every 2 s by timer(). It reads the numeric device mode, turns it into a tab tag in
     * mode, stops NatureService playback when needed, hands the tag to switchToModePassive,
     * refreshes the play state and updates the floating light icon.
     */
    private Runnable runUpdate = new Runnable() {

        @Override
        public void run() {
            Log.e("Nike", "playMode:" + mBluetoothControl.getDevicePlayMode());
            switchMode = mBluetoothControl.getDevicePlayMode();
            // Only the first matching branch runs, and suspensionState here still holds the
            // previous poll's value. For example, switchMode 3 with suspensionState 5 gives
            // LINEIN, with suspensionState 0 gives FM, and switchMode 4 with suspensionState 5
            // gives UDISK. Values outside 0..5 leave mode unchanged.
            if (switchMode == 0) {
                mode = PHONE_MUSIC;
            } else if (switchMode == 1) {
                mode = DEVICE_MUSIC;
            } else if (switchMode == 2) {
                mode = LIGHT;

            } else if (suspensionState != 0 && suspensionState != 1 && switchMode == 2) {
                mode = FM;

            } else if (suspensionState != 0 && suspensionState != 1 && switchMode == 3) {
                mode = LINEIN;

            } else if (suspensionState != 0 && suspensionState != 1 && switchMode == 4) {
                mode = UDISK;
            } else if (switchMode == 3) {
                mode = FM;
            } else if (switchMode == 4) {
                mode = LINEIN;
            } else if (switchMode == 5) {
                mode = UDISK;
            }
            // Any tag other than phone music or Bluetooth stops NatureService playback if it is
            // playing.
            if (natureBinder != null
                    && !mode.equals(PHONE_MUSIC)
                    && !mode.equals(BLUE)) {
                if (natureBinder.isPlaying()) {
                    natureBinder.stopPlay();
                }
            }

            // switchToModePassive first rewrites mode from suspensionState and
            // mDevicePlayModeName, and shows the progress dialog only if mode then differs from
            // the tag passed here.
            switchToModePassive(mode);
            // Refreshes the play state only when the control's current mode equals the polled
            // mode. mPauseMsgObject is passed so that a message stored during a pause is replayed.
            if (mBluetoothControl.getMode() == switchMode) {
                updateDevicePlayMode(mPauseMsgObject);
            }

            // Read after the mode decision above, so the mapping in this run used the value from
            // the previous poll.
            suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
            Log.e("MainTaskActivity", "suspensionState:" + suspensionState);
            // Only the states 0 and 1 have an icon, so every other value hides the floating image.
            if (suspensionState == 0 || suspensionState == 1) {
                smallWindow.mImageView.setVisibility(View.VISIBLE);
            } else {
                smallWindow.mImageView.setVisibility(View.GONE);
            }
            if (suspensionState != -1) {
                if (suspensionState == 0) {
                    smallWindow.mImageView.setImageResource(R.drawable.light_off);
                } else if ((1 == suspensionState)) {
                    smallWindow.mImageView.setImageResource(R.drawable.light_on);
                }
            }

            Log.e("MainTaskActivity", "suspensionLight:" + suspensionLight + "----myLightState:" + myLightState);
            // The broadcast light state wins over the polled one while suspensionLight is true.
            // For example, suspensionState 0 with myLightState true still shows light_on.
            if (suspensionLight) {
                if (myLightState) {
                    smallWindow.mImageView.setImageResource(R.drawable.light_on);
                } else {
                    smallWindow.mImageView.setImageResource(R.drawable.light_off);
                }
            }
            // Drops copies of runUpdate still queued on the handler, so a backlog of timer posts
            // collapses into this single run.
            mMsgHandler.removeCallbacks(runUpdate);
        }
    };

    /**
     * Registered in onCreate for the seven actions listed there, and unregistered in onDestroy.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.jieli.change_my_mode".equals(action)){
                // This local mode is a tab tag from the extra and shadows the field. The field
                // mode is not changed here, and switchToModePassive compares the field against
                // this tag.
                String mode = intent.getStringExtra("mode");
                Log.e(TAG, "-------------------1215--mode:"+mode);
                Log.e("Nike", "playMode:" + mBluetoothControl.getDevicePlayMode());

                if (natureBinder != null
                        && !mode.equals(PHONE_MUSIC)
                        && !mode.equals(BLUE)) {
                    if (natureBinder.isPlaying()) {
                        natureBinder.stopPlay();
                    }
                }

                switchToModePassive(mode);
                // Unlike runUpdate, the play state is refreshed on every such broadcast without
                // comparing it with the control's current mode.
                updateDevicePlayMode(mPauseMsgObject);

                suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
                Log.e("MainTaskActivity", "suspensionState:" + suspensionState);
                if (suspensionState != -1) {
                    if (suspensionState == 0) {
                        smallWindow.mImageView.setImageResource(R.drawable.light_off);
                    } else if ((1 == suspensionState)) {
                        smallWindow.mImageView.setImageResource(R.drawable.light_on);
                    }
                }

                Log.e("MainTaskActivity", "suspensionLight:" + suspensionLight + "----myLightState:" + myLightState);
                if (suspensionLight) {
                    if (myLightState) {
                        smallWindow.mImageView.setImageResource(R.drawable.light_on);
                    } else {
                        smallWindow.mImageView.setImageResource(R.drawable.light_off);
                    }
                }
            }else if ("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(action)) {
                if (DBG) Log.i(TAG, "BroadcastReceiver: ACTION_RFCOMM_DISCONNECTED");
                if (DBG) Log.d(TAG, "user_exit="+user_exit);
                // Only the first disconnect shows the dialog. Its OK button ends the process, so
                // user_exit is never reset.
                if (!user_exit) {
                    user_exit = true;
                    showDisconnectNoticeDialog(R.string.No_bluetooth_please_connect_with_the_device);
                }
            } else if("com.jieli.version_success_paired".equals(action)){
                // Re-attaches the handler after pairing and asks for the mode list 500 ms later.
                // updatePlayModeList does nothing once mPlayModeList exists.
                mBluetoothControl.setMsgHandler(mMsgHandler);
                mMsgHandler.postDelayed(updatePlayModeListRunnable, 500);
            }else if("com.jieli.phone.music.device.media.no.ready".equals(action)){
                Log.e(TAG, "receive com.jieli.phone.music.device.media.no.ready");
                // Acts only while a switch is pending and its progress dialog is showing, the same
                // as the 12321 message.
                if(mSwitchModeInfo != null
                        && mProgressDialog != null
                        && mProgressDialog.isShowing()){
                    cancelProgressDialogAndDelayHandler();	//取消Progress
                    showInfoNoticeDialog(getResources().getString(R.string.No_Device_can_not_change)+" [ "+filterLanguage(mSwitchModeInfo)+" ]  .");
                    mSwitchModeInfo = null;
                }
            }else if("com.jieli.light".equals(action)){
                Log.e(TAG,"receive light state brocastreceiver:"+intent.getBooleanExtra("lightState", false));
                // Both values default to false when the extra is missing. runUpdate and the mode
                // handlers read them when drawing the floating icon.
                myLightState = intent.getBooleanExtra("lightState", false);
                suspensionLight = intent.getBooleanExtra("suspensionLightState",false);
            }else if("com.jieli.bluetooth.settings".equals(action)){
                Log.i(TAG, "receive message:"+intent.getStringExtra("deviceAddress"));
                // Stores the device address sent with the settings broadcast.
                deviceMac = intent.getStringExtra("deviceAddress");

            }else if("com.jieli.firework.upgrade.success".equals(action)){
                finish();

                // Started before the exit, so the app comes back from the welcome screen.
                Intent mIntent = new Intent(MainTaskActivity.this, WelcomeActivity.class);
                startActivity(mIntent);
                // Ends the process, so static state such as isDbClean and the notice dialogs
                // starts fresh when WelcomeActivity comes up.
                System.exit(0);
            }
        }
    };

    /**
     * Receives BluetoothControl messages once it is registered with setMsgHandler in onCreate,
     * onResume and after pairing.
     */
    private Handler mMsgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // 将消息转发给当前Activity
            Handler handler = mApplication.getCurrentActivityHandler();
            if (handler != null) // 如果当前Activity存在，则转发给当前Activity
                handler.obtainMessage(msg.what, msg.arg1, msg.arg2,
                        msg.obj).sendToTarget();

            // 消息处理
            switch (msg.what) {
                // 12306 and 12310 set the USB/SD change flag and then fall through, with no break,
                // to the handling shared with 12307, 12313 and 12320.
                case 12306:
                case 12310:
                    mApplication.setChangeUsbSdFlag(true);
                case 12307:
                case 12313:
                case 12320: {
                    BaseContainerFragment mCurrentActivityFragment = mApplication.getCurrentActivityFragment();
                    if (mCurrentActivityFragment != null) {
                        mCurrentActivityFragment.updatePlayingInfo(msg);
                    }

                    // These three control flags decide which of the ID3 and directory broadcasts
                    // below are sent.
                    boolean receivingIDv3 = mBluetoothControl
                            .getIsReceivingIDv3();
                    boolean noIDv3 = mBluetoothControl.getIsNoIDv3();
                    boolean receivingDir = mBluetoothControl
                            .getIsReceivingDirData();
                    Log.w(TAG,
                            "-BluetoothControl- receivingID3 =" + receivingIDv3);

                    Intent mIntent;
                    // Exactly one of receiving_id3_data and update_id3_data goes out here, and
                    // update_id3_data is sent again below when noIDv3 is true. For example,
                    // receivingIDv3 false and noIDv3 true sends update_id3_data twice.
                    if (receivingIDv3) {
                        mIntent = new Intent(
                                "com.jieli.bluetooth.receiving_id3_data");
                        mIntent.putExtra("receivingIDv3", receivingIDv3);
                        mIntent.putExtra("noIDv3", noIDv3);
                        sendBroadcast(mIntent);
                    } else {
                        mIntent = new Intent(
                                "com.jieli.bluetooth.update_id3_data");
                        mIntent.putExtra("receivingIDv3", receivingIDv3);
                        mIntent.putExtra("noIDv3", noIDv3);
                        sendBroadcast(mIntent);
                    }

                    if (noIDv3) {
                        mIntent = new Intent(
                                "com.jieli.bluetooth.update_id3_data");
                        mIntent.putExtra("receivingIDv3", receivingIDv3);
                        mIntent.putExtra("noIDv3", noIDv3);
                        sendBroadcast(mIntent);
                    }

                    // Either receiving_dir_data or update_playing_file_flag is sent, each carrying
                    // the same receivingDir value.
                    if (receivingDir) {
                        mIntent = new Intent(
                                "com.jieli.bluetooth.receiving_dir_data");
                        mIntent.putExtra("receivingDir", receivingDir);
                        sendBroadcast(mIntent);
                    } else {
                        mIntent = new Intent(
                                "com.jieli.bluetooth.update_playing_file_flag");
                        mIntent.putExtra("receivingDir", receivingDir);
                        sendBroadcast(mIntent);
                    }

                    break;
                }
                // Only logs. The disconnect dialog comes from the MSG_BT_DISCONNECTED broadcast
                // instead.
                case 12309: // RFCOMM断开
                    if (DBG) Log.i(TAG, "MSG: MESSAGE_RFCOMM_DISCONNECTED");

                    break;
                case 12312: {
                    Log.e("MainTaskActivity", "arg2 = " + (msg.arg2 & 0xff));
                    // Only the low byte of arg2 counts. 0x0c sets the alarm flag and 0x0d clears
                    // it, and any other value leaves the flag as it is.
                    int playerStatus = msg.arg2 & 0xff;
                    if (0xc==(msg.arg2 & 0xff)) {
                        mApplication.setAlarmOn(true);
                    }
                    if (0xd==(msg.arg2 & 0xff)) {
                        mApplication.setAlarmOn(false);
                    }
                    String name = mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode());
                    // The database clear is attempted on the first 12312 message of the process.
                    // isDbClean becomes true only if neither the broadcast nor clearDdData throws,
                    // so a failure is retried on the next message.
                    if(!isDbClean){
                        try {
                            if(name.equals("music")){
                                Intent intent = new Intent();
                                intent.setAction("com.jieli.bluetooth.database_clear");
                                sendBroadcast(intent);
                            }
                            mBluetoothControl.clearDdData();
                            isDbClean = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    // The player status goes out as netradio_status only for the listed mode
                    // names, read from the device's current mode.
                    if(name.equals("music")
                            ||name.equals("radio")
                            ||name.equals("udisk")
                            ||name.equals("light")
                            ||name.equals("linein")
                            ||name.equals("bt_case")){
                        Intent intent =new Intent("com.jieli.bluetooth.netradio_status");
                        intent.putExtra("playerStatus", playerStatus);
                        sendBroadcast(intent);
                    }
                    break;
                }
                case 12321: // 没有可用的媒体设备
                    Log.e(TAG, "1--------no media devices---mProgressDialog:"+mProgressDialog);
                    // Ignored unless a switch is pending with its progress dialog up. Otherwise it
                    // reports that the requested mode has no media, and the dialog's OK returns to
                    // the tab of mode.
                    if(mSwitchModeInfo != null
                            && mProgressDialog != null
                            && mProgressDialog.isShowing()){
                        cancelProgressDialogAndDelayHandler();	//取消Progress
                        showInfoNoticeDialog(getResources().getString(R.string.No_Device_can_not_change)+" [ "+filterLanguage(mSwitchModeInfo)+" ]  .");
                        mSwitchModeInfo = null;
                    }
                    break;
                case 12322: { // 模式列表更新
                    if(DBG) Log.e(TAG, "MODE_LIST_UPDATE");
                    // Unlike updatePlayModeList, this rebuilds mPlayModeList every time.
                    // prepareForShow inserts into the new list, and setTabHostIndicator skips tags
                    // that already have a tab.
                    List<PlayModeInfo> modeInfos = mBluetoothControl
                            .getPlayModeInfoList();
                    mPlayModeList = getDisplayModeInfo(modeInfos);
                    prepareForShow(mPlayModeList);
                    break;
                }
                case 12342:
                    // Stored only and not read by the code here.
                    timeout = msg.arg1;
                    break;
                case 12343: // 设备播放模式更新
                    // The log shows the previous switchMode, before arg1 replaces it. Values
                    // outside 0..5 leave mode unchanged, and unlike runUpdate this mapping does
                    // not consult suspensionState.
                    Log.e("Nike", "Flags.MESSAGE_UPDATE_MODE---switchMode:"+switchMode);
                    switchMode  = msg.arg1;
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
                    break;
                case 12345: // 灯光状态
                    // Same icon rule as runUpdate, except that the image is never hidden here for
                    // states other than 0 and 1.
                    suspensionState = mBluetoothControl.getCurrentLightState() & 0xff;
                    Log.e("MainTaskActivity", "suspensionState:" + suspensionState);
                    if (suspensionState != -1) {
                        if (suspensionState == 0) {
                            smallWindow.mImageView.setImageResource(R.drawable.light_off);
                        } else if ((1 == suspensionState)) {
                            smallWindow.mImageView.setImageResource(R.drawable.light_on);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only logs. A 30583 message carries a byte array that is printed as hex, and every other code
     * logs a fixed line.
     */
    private Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 30583: // 接收到数据
                    byte[] data = (byte[]) msg.obj; // 获取处理完成的数据
                    Log.i(TAG, "receive data = " + BufChangeHex.encodeHexStr(data));
                    break;
                default: // 其它
                    Log.d(TAG, "receive data = null ");
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.app_main);

        // 初始化，连接BluetoothControl
        mApplication = (MyApplication) getApplication();
        // The application context is kept in mContext so that bindService in onResume and
        // unbindService in onPause go through the same context.
        mContext = mApplication.getApplicationContext();
        mBluetoothControl = mApplication.getBluetoothControl();
        // Registered before InitView so that device messages reach this activity as soon as it is
        // created.
        mBluetoothControl.setMsgHandler(mMsgHandler);

        InitView();

        // SwipeTouch watches the tab content area and reports gestures back through the
        // OnScreenTouchListioner callbacks at the end of this class.
        mSwipeTouch = new SwipeTouch(this, R.id.realtabcontent);
        mSwipeTouch.registerListioner(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED");
        intentFilter.addAction("com.jieli.version_success_paired");
        intentFilter.addAction("com.jieli.phone.music.device.media.no.ready");
        intentFilter.addAction("com.jieli.light");
        intentFilter.addAction("com.jieli.bluetooth.settings");
        intentFilter.addAction("com.jieli.firework.upgrade.success");
        intentFilter.addAction("com.jieli.change_my_mode");
        // RECEIVER_NOT_EXPORTED, available from API 33, limits delivery to broadcasts from this
        // app. The actions handled here are sent within the app, including by this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        // Clicking the floating window starts LightSuspensionActivity for request 1000.
        // onActivityResult shows the small window again when that activity returns result 1001.
        smallWindow = (FloatWindowSmallView) MyWindowManager.createSmallWindow(getApplicationContext());
        smallWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("Nike", "onClick");
                Intent intent = new Intent(MainTaskActivity.this, LightSuspensionActivity.class);

                startActivityForResult(intent, 1000);

            }
        });
        // Built last because slidingMenu is assigned in InitView.
        appMainMenuLeft = new AppMainMenuLeft(this, slidingMenu.getMenu(), mBluetoothControl);
    }

    /**
     * Called on every onResume and paired with the unbind in onPause. BIND_AUTO_CREATE starts the
     * service if it is not already running.
     */
    private void connectToNatureService() {
        Log.e("MainTaskActivity", "connectToNatureService");
        Intent intent = new Intent(mContext, NatureService.class);
        mContext.bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    public void showMenu() {
        slidingMenu.showMenu();
    }

    public void hideMenu() {
        slidingMenu.showContent();
    }

    /**
     * Toggles between the left menu and the content. The top bar's left icon calls this.
     */
    public void displayOrHideMenu() {
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            slidingMenu.showMenu();
        }
    }

    /**
     * Each call starts a new Timer, which onPause cancels. The task posts ildeRunnable to mMsgHandler, so the idle state
     * is read on the main thread, first after 100 ms and then every 100 ms.
     */
    public void idleTimer(){
        Timer timer = idleCmdTimer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mMsgHandler.post(ildeRunnable);
            }
        }, 100, 100);
    }
    /**
     * Each call starts a new Timer, which onPause cancels. runUpdate is posted to the main thread first after 500 ms and
     * then every 2000 ms.
     */
    public void timer(){
        Timer timer = updateTimer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mMsgHandler.post(runUpdate);
            }
        }, 500, 2000);
    }

    /**
     * Maps the version byte to the SDK version string shown by the menu and to a layout type. For
     * example, 0x50 (80) becomes type 50, and any value other than 1, 2 or 0x50 becomes type 0.
     */
    private void showLayoutVersion(int ver) {
        if (ver == 1) {
            sdkVersion = R.string.CFG_SDK_VERSION_01;
            setVersionMatchLayout(1);
            Log.e(TAG, "------1------");
        } else if (ver == 2) {
            sdkVersion = R.string.CFG_SDK_VERSION_02;
            setVersionMatchLayout(2);
            Log.e(TAG, "------2------");
        } else if (ver == 0x50) {
            sdkVersion = R.string.CFG_SDK_VERSION_50;
            setVersionMatchLayout(50);
            Log.e(TAG, "------50-----");
        } else {
            sdkVersion = R.string.CFG_SDK_VERSION;
            setVersionMatchLayout(0);
            Log.e(TAG, "------0------");
        }
    }

    /**
     * Sets four MyApplication flags for each layout type. Type 0 turns off everything but the 50
     * flag, type 50 turns off only the 50 flag, and an unknown type changes nothing.
     */
    private void setVersionMatchLayout(int matchType) {
        if (matchType == 0) {
            mApplication.setMatchVersionFlag(false);
            mApplication.setMatchVersionFlag50(true);
            mApplication.setMatchVersionFlag00(false);
            mApplication.setVolumeSeekbar(false);
        } else if (matchType == 1) {
            mApplication.setMatchVersionFlag(false);
            mApplication.setMatchVersionFlag50(true);
            mApplication.setMatchVersionFlag00(true);
            mApplication.setVolumeSeekbar(true);
        } else if (matchType == 2) {
            mApplication.setMatchVersionFlag(true);
            mApplication.setMatchVersionFlag50(true);
            mApplication.setMatchVersionFlag00(true);
            mApplication.setVolumeSeekbar(true);
        } else if (matchType == 50) {
            mApplication.setMatchVersionFlag(true);
            mApplication.setMatchVersionFlag50(false);
            mApplication.setMatchVersionFlag00(true);
            mApplication.setVolumeSeekbar(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows the SDK or app version as a short toast. Returning false for any other item lets the
     * default menu handling run.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int app_version;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.sdk_version:
                Toast.makeText(this, getResources().getString(sdkVersion), Toast.LENGTH_SHORT).show();
                return true;
            case R.id.app_version:
                app_version = R.string.APP_VERSION;
                Toast.makeText(this, getResources().getString(app_version), Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Tag of the last tab selected by updateDevicePlayMode.
     */
    protected String mLastTag = PHONE_MUSIC;

    /**
     * Posted 500 ms after the pairing broadcast, so the mode list is requested once the handler is
     * attached again.
     */
    private final Runnable updatePlayModeListRunnable = new Runnable() {
        public void run() {
            updatePlayModeList();
        }
    };

    /**
     * Does nothing once mPlayModeList exists. If the control has no list yet it sends control
     * command 0x85 and builds nothing now, and the tabs appear when a 12322 message or a later
     * call finds the list.
     */
    public void updatePlayModeList() {
        Log.e(TAG, "- updatePlayModeList -");
        if(mPlayModeList == null){
            deviceModeList = mBluetoothControl.getPlayModeInfoList();
            if(deviceModeList == null){
                Log.e(TAG, "- updatePlayModeList ==null -");
                mBluetoothControl.tryToSendControlCmd((short)0x85);
            }else{
                Log.e(TAG, "- updatePlayModeList !=null -");
                mPlayModeList = getDisplayModeInfo(deviceModeList);
                prepareForShow(mPlayModeList);
            }
        }
    }

    /**
     * Copies every entry except the one named "main", keeping the order. For example, [main,
     * music, radio] gives [music, radio]. A null list gives null, and an empty list gives an empty
     * list.
     */
    private List<PlayModeInfo> getDisplayModeInfo(List<PlayModeInfo> list){
        List<PlayModeInfo> displayModes = null;
        if(list != null){
            displayModes = new ArrayList<PlayModeInfo>();
            for(int i=0; i<list.size(); i++){
                PlayModeInfo info = list.get(i);
                if(!info.mModeName.equals("main")){
                    displayModes.add(info);
                }
            }
        }
        return displayModes;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.v(TAG, "0612:"+KeyService.parseKeyCode(keyCode));
        // The intent starts with the keycode action, but it is sent only after its action is
        // replaced by a volume action below.
        Intent intent = new Intent("com.jieli.keycode");
        intent.putExtra("keycode", keyCode);
        // Back goes on to onBackPressed, which pops the tab's stack or opens the exit dialog.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);
        }

        // In phone music, keys go to the system, so the volume keys change the phone's volume. In
        // any other mode the volume keys become volume broadcasts for the device, and every
        // non-back key is consumed.
        if (mode.equals(PHONE_MUSIC)) {
            return super.onKeyDown(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                intent.setAction("com.jieli.bluetooth.action_volume_up");
                sendBroadcast(intent);
                if(DBG) Log.i(TAG, "send Constants.ACTION_VOLUME_UP");
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                intent.setAction("com.jieli.bluetooth.action_volume_down");
                sendBroadcast(intent);
                if(DBG) Log.i(TAG, "send Constants.ACTION_VOLUME_DOWN");
            }

            /* Event handled */
            return true;
        }
    }

    /**
     * Synchronized, but in this class it is called only from the main-thread handler, runnables
     * and receiver. It maps the device's mode to a tab, clears a finished switch and pushes play
     * info to the visible fragment and the current activity.
     */
    private synchronized void updateDevicePlayMode(Object obj) {
        if(DBG) Log.d(TAG, "Main updateDevicePlayMode");
        // A paused activity keeps only the latest message, and runUpdate and the change-mode
        // broadcast replay it through mPauseMsgObject after resume.
        if (mIsPaused) {
            mPauseMsgObject = (Message) obj;
        } else {
            byte lastmode = mDevicePlayMode;
            // 获取设备播放模式
            mDevicePlayMode = mBluetoothControl.getDevicePlayMode();
            mDevicePlayStatus = mBluetoothControl
                    .getDevicePlayStatus();

            // 更新播放模式对应的文字信息及对应更新Fragment界面。
            String name = mBluetoothControl.getPlayModeName(mDevicePlayMode);
            mDevicePlayModeName = name;
            Log.i(TAG, "--------lastmode:"+lastmode+"---mDevicePlayMode:"+mDevicePlayMode+"---name:"+name);
            // When the previous mode was 0 and is still 0 while modeName is not "blue", lastmode
            // becomes (byte) 0xff, which is -1. It then differs from 0, so the tab logic below
            // runs again and reselects the phone music tab.
            if(modeName != "blue" && lastmode == 0){
                if(mDevicePlayMode == 0){
                    lastmode = (byte) 0xff;
                }
            }
            // -1 means the control has no mode yet, so nothing is updated.
            if(mDevicePlayMode != -1){
                if(lastmode != mDevicePlayMode){
                    // The default tab is Bluetooth, which "phone_music" and unknown names keep.
                    // Swipe input is enabled for the Bluetooth and music tabs and turned off for
                    // light, line in, radio and USB disk.
                    String tab = BLUE;
                    mSwipeTouch.setListenerEnable(true);
                    if(name.equals("bt_case")){
                        tab = PHONE_MUSIC;
                        mSwipeTouch.setListenerEnable(true);
                    }else if(name.equals("music")){
                        tab = DEVICE_MUSIC;
                        mSwipeTouch.setListenerEnable(true);
                    }else if(name.equals("phone_music")){
                        // 保持蓝牙标签
                    }else if(name.equals("light")){
                        tab = LIGHT;
                        mSwipeTouch.setListenerEnable(false);
                    }else if(name.equals("linein")){
                        tab = LINEIN;
                        mSwipeTouch.setListenerEnable(false);
                    }else if(name.equals("radio")){
                        tab = FM;
                        mSwipeTouch.setListenerEnable(false);
                    }else if(name.equals("udisk")){
                        tab = UDISK;
                        mSwipeTouch.setListenerEnable(false);
                    }

                    currentIndex = isModeExists(tab);
                    Log.i(TAG, "------------currentIndex:"+currentIndex);
                    if (currentIndex != -1 && !mIsPaused) {
                        Log.e(TAG, "currentIndex:"+currentIndex);
                        // Tab 0 is the Bluetooth tab. Resolving to it returns at once, before the
                        // pending switch is cleared and before any fragment or activity update.
                        if(currentIndex == 0){
                            return;
                        }
                        mTabHost.setCurrentTab(currentIndex);
                        checkState = true;
                        mLastTag = tab;
                    } else if(currentIndex == -1){
                        mTabHost.setCurrentTab(0);
                    }
                    // The pending switch is finished once the device reports the requested mode,
                    // and the progress dialog then closes 3.5 s later.
                    if (mSwitchModeInfo != null
                            && mSwitchModeInfo.mMode == mDevicePlayMode) {
                        if(!mIsPaused){
                            cancelProgressDialogAndDelayHandler();	//取消Progress
                            mSwitchModeInfo = null;
                        }
                    }
                }
                // 更新Fragment中的内容
                mFragment = mApplication.getCurrentActivityFragment();
                if(DBG) Log.d(TAG,"mFragment="+mFragment);
                if (mFragment != null) {
                    // 如果Fragment存在
                    if (mFragment.isVisible()) // 如果处于显示状态，则更新信息
                        mFragment.updatePlayingInfo(obj);
                }
                // 通知当前Activity播放状态
                Handler mCurrentActivityHandler = ((MyApplication) getApplication())
                        .getCurrentActivityHandler();
                if (mCurrentActivityHandler != null) {
                    Log.v(TAG, "- in act Handler -");
                    // A bare Message with what 0, whose arg1 carries the device play status.
                    Message msg = new Message();
                    msg.arg1 = mDevicePlayStatus;
                    mCurrentActivityHandler.sendMessage(msg);
                }
            }
        }

    }

    @Override
    protected void onResume() {
        Log.e(TAG, "-onResume -");
        // The service is bound on every resume and unbound on pause. natureBinder stays null until onServiceConnected,
        // which is why every use checks it.
        connectToNatureService();
        mIsPaused = false;
        // 将Service的消息转发给此Activity
        mBluetoothControl.setMsgHandler(mMsgHandler);

        // 设置当前的Activity为mApplication中之当前Activity。
        mApplication.setCurrentActivity(this);
        // The timers start after mIsPaused is cleared, so the first runUpdate, 500 ms later, may
        // change tabs.
        timer();
        idleTimer();

        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        // The screen size and model are only logged here. setTabsWidth reads the width again when
        // it lays out the tabs.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        Log.i(TAG, "----screenWidth:"+screenWidth+"---screenHeight:"+screenHeight);
        Log.i(TAG, "--手机型号:" + android.os.Build.MODEL);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "-onPause -");
        // Set first so that a runUpdate already posted to the main thread stores its message
        // instead of changing tabs. Cancelling the Timers stops new posts but does not remove ones
        // already queued.
        mIsPaused = true;
        updateTimer.cancel();
        idleCmdTimer.cancel();
        mContext.unbindService(serviceConnection);
        super.onPause();
    }

    /**
     * The current tab's container fragment first pops its own back stack, and the exit dialog
     * appears only when nothing was popped.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "----------onBackPressed");
        boolean isPopFragment = false;
        String currentTabTag = mTabHost.getCurrentTabTag();
        if (currentTabTag.equals(BLUE)) {
            isPopFragment = getFragmentTag(BLUE);
        } else if (currentTabTag.equals(PHONE_MUSIC)) {
            isPopFragment = getFragmentTag(PHONE_MUSIC);
        } else if (currentTabTag.equals(DEVICE_MUSIC)) {
            isPopFragment = getFragmentTag(DEVICE_MUSIC);
        } else if (currentTabTag.equals(LIGHT)) {
            isPopFragment = getFragmentTag(LIGHT);
        } else if (currentTabTag.equals(FM)) {
            isPopFragment = getFragmentTag(FM);
        } else if (currentTabTag.equals(LINEIN)) {
            isPopFragment = getFragmentTag(LINEIN);
        } else if (currentTabTag.equals(UDISK)) {
            isPopFragment = getFragmentTag(UDISK);
        }

        if (!isPopFragment) {
            showExitDialog(R.string.exit_title);
        }
    }

    /**
     * FragmentTabHost adds each tab's fragment under the tab's tag, so the tag finds the container
     * fragment, and its popFragment result says whether a back step was used.
     */
    private boolean getFragmentTag(String tabTag) {
        BaseContainerFragment childFragment = (BaseContainerFragment) getSupportFragmentManager()
                .findFragmentByTag(tabTag);
        return childFragment.popFragment();
    }

    /**
     * Showing dialogs are dismissed before the activity window goes away. Then the control's
     * socket is released and the receiver registered in onCreate is removed.
     */
    @Override
    protected void onDestroy() {
        if (mInfoNoticeDialog != null && mInfoNoticeDialog.isShowing()) {
            mInfoNoticeDialog.dismiss();
        }
        if(mDisconnectNoticeDialog != null && mDisconnectNoticeDialog.isShowing())
        {
            mDisconnectNoticeDialog.dismiss();
        }
        if(mExitDialog != null && mExitDialog.isShowing()){
            mExitDialog.dismiss();
        }
        mBluetoothControl.releaseSocket();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private void setTabScroll(){
        ///////////////////(改变标签为可滑动)///////////////////
        // 获取已经实例化的Tab对应的TabWidget实例
        tw = (TabWidget) findViewById(android.R.id.tabs);
        // 先获取父容器ll，TabWidget已经add到Ll中
        ViewGroup vg = (ViewGroup) tw.getParent();
        ll = (LinearLayout) vg;

        // 声明一个HorizontalScrollView的对象，并且将TabWidget放进去。
        // 然后利用ll在linearlayout布局中添加到索引为0的位置
        hs = new HorizontalScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        hs.setLayoutParams(params);
        // The scroll view takes index 0 of the parent before the TabWidget is detached. A view
        // must be removed from its old parent before addView puts it in the scroll view, which is
        // why the removal comes first.
        ll.addView(hs, 0);
        ll.removeView(tw);
        hs.addView(tw);
        hs.setHorizontalScrollBarEnabled(false);// 隐藏滚动条
    }

    private void InitView() {
        Log.i(TAG, "----------onBackPressed");
        slidingMenu = (SlidingMenu)findViewById(R.id.app_main_sliding_menu);
        // Sliding by gesture is off, so the menu opens only through showMenu and
        // displayOrHideMenu (the top bar's left icon).
        slidingMenu.setSlidingEnabled(false);
        // The top bar's left icon opens and closes the left menu.
        Topbar topbar = (Topbar) findViewById(R.id.top_bar);
        topbar.setLeftIcon(R.drawable.app_menu_left);
        topbar.setOnLeftClickListener(new Topbar.OnLeftClickListener() {
            @Override
            public void onClick(View v) {
                displayOrHideMenu();
            }
        });
        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(),
                R.id.realtabcontent);
        // With more tabs than fit, the tab row scrolls.
        setTabScroll();
        // The Bluetooth tab is added first, so it is tab 0 and the first entry of mModeNameList.
        // All other tabs come later from showView.
        setTabHostIndicator(BLUE,
                R.string.bluetooth_connect, R.drawable.mini_bluetooth, BluetoothFragment.class);

        // A tab change, whether from a tap or from setCurrentTab, goes to switchToMode once
        // checkState is true, after the two Constants flags are set.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tag) {
                if(DBG) Log.i(TAG, "----------setOnTabChangedListener="+tag);
                if(checkState){
                    Constants.BLUETOOTH_PROGRESS_FLAG = false;
                    Constants.UPDATE_CHECKBOX = true;
                    switchToMode(tag);
                }
            }
        });
    }

    /**
     * Handles a tab the user selects. It may stop NatureService playback, and it sends a mode
     * command unless the tag already matches mode or needs no switch.
     */
    private void switchToMode(String tag) {
        Log.e(TAG, "A--tag:"+tag+"---mode:"+mode);
        // Playback keeps going only when the tag is Bluetooth, or when both the tag and mode are
        // phone music.
        if (natureBinder != null
                && (!tag.equals(PHONE_MUSIC) || !mode.equals(PHONE_MUSIC))
                && !tag.equals(BLUE)) {
            if(natureBinder.isPlaying()){
                natureBinder.stopPlay();
            }
        }
        // 查找对应的tag对应的Fragment
        modeName = tag;
        // No command is sent when the tag already equals mode, when the tag is Bluetooth, or when
        // tab 0 is current while mode is UDISK. Those cases only set BLUETOOTH_FRAGMENT_FLAG.
        if ((mode.equals(tag) || tag.equals(BLUE) || currentIndex == 0 && mode.equals(UDISK))) {
            Constants.BLUETOOTH_FRAGMENT_FLAG = true;
        } else {
            // The tab index selects the PlayModeInfo directly, which relies on mPlayModeList
            // holding the real modes from index 1 in the same order as the tabs.
            index = isModeExists(tag);
            if (mPlayModeList != null
                    && mPlayModeList.size() > index) {
                PlayModeInfo info = mPlayModeList.get(index);
                // 发送切换模式命令
                tryToEnterMode(info);
            }
        }
    }

    /**
     * Handles a mode change that the device made itself. It shows the same progress dialog as
     * tryToEnterMode but sends no command, because the device has already switched.
     */
    private void switchToModePassive(String tag) {
        Log.e(TAG, "B---tag:"+tag+"---mode:"+mode);
        // When the light state is neither 0 nor 1, mode is rewritten first. LIGHT becomes "fm",
        // and a device mode name of linein or udisk becomes "linein" or "usb". For example,
        // suspensionState 5, mode LIGHT and tag "fm" leave mode equal to the tag, so nothing is
        // shown.
        if(suspensionState != 0 && suspensionState != 1 && mode.equals(LIGHT)){
            mode ="fm";
        }
        if(suspensionState != 0 && suspensionState != 1 && mDevicePlayModeName.equals("linein")){
            mode = "linein";
        }
        if(suspensionState != 0 && suspensionState != 1 && mDevicePlayModeName.equals("udisk")){
            mode = "usb";
        }
        // The same skip rule as switchToMode. Here an index of -1 is also filtered out before the
        // list lookup.
        if (!mode.equals(tag) && !tag.equals(BLUE) && (currentIndex != 0 || !mode.equals(UDISK))) {
            if(tag!=null){
                index = isModeExists(tag);
            }
            if (index >= 0 && mPlayModeList != null
                    && mPlayModeList.size() > index) {
                PlayModeInfo info = mPlayModeList.get(index);
                // 显示切换模式进度
                tryToEnterModePassive(info);
            }
        }
    }

    /**
     * Only records the pending mode and shows the dialog. updateDevicePlayMode clears it when the
     * device reports that mode, and the 5 s timeout closes the dialog otherwise.
     */
    private void tryToEnterModePassive(PlayModeInfo info){
        if(info != null) {
            // 设置新的播放模式
            mSwitchModeInfo = info;

            // 显示ProgressDialog
            if (mProgressDialog == null) {
                // One dialog is reused while it exists. cancelProgressDialogAndDelayHandler sets
                // the field to null, so the next switch builds a new one.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setTitle(R.string.progress_mode_change);
            mProgressDialog.setMessage(getString(
                    R.string.progress_set_msg_change) + " [ " + filterLanguage(info) + " ] "
                    + getString(R.string.progress_set_msg_change_wait));
            mProgressDialog.show();

            // 5秒后重置ProgressDialog
            mMsgHandler.postDelayed(mProgressTimeoutRunnable, 5000);
        }
    }

    /**
     * Sends control command 0x84 with the mode as its parameter, sends it again 300 ms later, and
     * shows the progress dialog with a 5 s timeout.
     */
    private void tryToEnterMode(PlayModeInfo info) {
        if (info != null) {

            // 设置新的播放模式
            mSwitchModeInfo = info;
            // mMode is narrowed to a byte and then widened to a short, so values 0..127 reach the
            // command unchanged.
            byte[] param = {
                    (byte) mSwitchModeInfo.mMode,
            };
            mBluetoothControl.tryToSendControlCmd((short) 0x84, //cmd=0x84
                    (short) param[0], null);
            // The repeat reads the mode from info rather than from mSwitchModeInfo, so it still
            // sends the same mode if another switch starts within the 300 ms.
            mMsgHandler.postDelayed(new Runnable(){
                public void run(){
                    byte[] param = {
                            (byte) info.mMode,
                    };
                    mBluetoothControl.tryToSendControlCmd((short) 0x84,
                            (short) param[0], null);
                }
            }, 300);

            // 显示ProgressDialog
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setIndeterminate(false);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setTitle(R.string.progress_mode_change);
            mProgressDialog.setMessage(getString(
                    R.string.progress_set_msg_change) + " [ " + filterLanguage(info) + " ] "
                    + getString(R.string.progress_set_msg_change_wait));
            mProgressDialog.show();

            // 5秒后重置ProgressDialog
            mMsgHandler.postDelayed(mProgressTimeoutRunnable, 5000);

        }
    }

    /**
     * Maps a device mode name to a display label. "bt_case" and "phone_music" share the phone
     * music label, any other unknown name falls back to the Bluetooth connect label, and a null
     * info gives null.
     */
    private String filterLanguage(PlayModeInfo info){
        String label = null;
        if(info != null){
            int sid = R.string.bluetooth_connect;
            if(info.mModeName.equals("bt_case")){
                sid = R.string.phone_music;
            }else if(info.mModeName.equals("phone_music")){
                sid = R.string.phone_music;
            }else if(info.mModeName.equals("music")){
                sid=R.string.device_music;
            }else if(info.mModeName.equals("light")){
                sid=R.string.light;
            }else if(info.mModeName.equals("radio")){
                sid=R.string.radio;
            }else if(info.mModeName.equals("linein")){
                sid=R.string.line_in;
            }else if(info.mModeName.equals("udisk")){
                sid=R.string.usb_disk;
            }
            label = getResources().getString(sid);
        }
        return label;
    }

    // 重置ProgressDialog
    private void cancelProgressDialogAndDelayHandler() {
        // The dialog closes 3.5 s after this call, while the timeout is removed at once. For
        // example, a switch confirmed 1 s after it was requested closes its dialog at 4.5 s, and
        // one that times out at 5 s closes at 8.5 s.
        mMsgHandler.postDelayed(new Runnable() {
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    try {
                        mProgressDialog.cancel();
                    } catch (Exception ex) {
                    }
                }
                mProgressDialog = null;
            }
        }, 3500);
        // Removes the pending 5 s timeout so it cannot run cancelProgressDialogAndDelayHandler a
        // second time for the same switch.
        mMsgHandler.removeCallbacks(mProgressTimeoutRunnable);
    }

    /**
     * Builds a new ConfirmDialog on every call and shows only a single OK button. The listener is
     * attached after show.
     */
    private void showInfoNoticeDialog(String info) {
        //显示提示对话框
        mInfoNoticeDialog = new ConfirmDialog(this,info);
        if (mInfoNoticeDialog != null && mInfoNoticeDialog.isShowing()) {
            mInfoNoticeDialog.dismiss();
        }

        mInfoNoticeDialog.setCanceledOnTouchOutside(false);
        mInfoNoticeDialog.setNotifyVisibility(View.VISIBLE);
        mInfoNoticeDialog.setNotify(getString(R.string.dialog_notify));
        mInfoNoticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        mInfoNoticeDialog.setDialogOkAndCancelVisibility(View.GONE);
        mInfoNoticeDialog.setDialogOkVisibility(View.VISIBLE);
        mInfoNoticeDialog.setLeft(R.string.dialog_notify_btn_no);
        mInfoNoticeDialog.setRight(R.string.dialog_notify_btn_yes);

        if (!mInfoNoticeDialog.isShowing()) {
            mInfoNoticeDialog.show();
        }

        // OK selects the tab whose tag is mode, the mode the device was last taken to be in, and
        // then closes the dialog.
        mInfoNoticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    Log.d(TAG, "---mode:"+mode);
                    mTabHost.setCurrentTabByTag(mode);
                    mInfoNoticeDialog.dismiss();
                }
            }

        });
    }

    /**
     * Not cancelable, so the user has to press OK. That finishes the activity, tries to reconnect
     * the socket to the device with a connected audio profile, opens WelcomeActivity and ends the
     * process.
     */
    private void showDisconnectNoticeDialog(int msg){
        mDisconnectNoticeDialog = new ConfirmDialog(this, msg);
        if (mDisconnectNoticeDialog != null && mDisconnectNoticeDialog.isShowing()) {
            mDisconnectNoticeDialog.dismiss();
        }

        mDisconnectNoticeDialog.setNotifyVisibility(View.VISIBLE);
        mDisconnectNoticeDialog.setNotify(getString(R.string.dialog_notify));
        mDisconnectNoticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        mDisconnectNoticeDialog.setDialogOkAndCancelVisibility(View.GONE);
        mDisconnectNoticeDialog.setDialogOkVisibility(View.VISIBLE);
        mDisconnectNoticeDialog.setCancelable(false);

        if(!mDisconnectNoticeDialog.isShowing()){
            mDisconnectNoticeDialog.show();
        }

        mDisconnectNoticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog, int which) {
                if(which==Dialog.BUTTON_POSITIVE){
                    mDisconnectNoticeDialog.dismiss();
                    MainTaskActivity.this.finish();
                    // The reconnect and the welcome screen go before the exit, which ends the process.
                    BluetoothDevice autoDevice = mBluetoothControl.getAudioConnectedDevice();
                    if(autoDevice != null){
                        mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
                    }
                    Intent intent = new Intent(MainTaskActivity.this, WelcomeActivity.class);
                    startActivity(intent);
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Same single-button setup as the disconnect dialog, but OK only dismisses it.
     */
    private void showBusyNoticeDialog(int msg){
        mBusyDialog = new ConfirmDialog(this, msg);
        if (mBusyDialog != null && mBusyDialog.isShowing()) {
            mBusyDialog.dismiss();
        }

        mBusyDialog.setNotifyVisibility(View.VISIBLE);
        mBusyDialog.setNotify(getString(R.string.dialog_notify));
        mBusyDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        mBusyDialog.setDialogOkAndCancelVisibility(View.GONE);
        mBusyDialog.setDialogOkVisibility(View.VISIBLE);
        mBusyDialog.setCancelable(false);

        if(!mBusyDialog.isShowing()){
            mBusyDialog.show();
        }

        mBusyDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog, int which) {
                if(which==Dialog.BUTTON_POSITIVE){
                    mBusyDialog.dismiss();
                }
            }
        });
    }

    /**
     * Posted for 5 s each time a progress dialog is shown, and removed when
     * cancelProgressDialogAndDelayHandler runs.
     */
    private final Runnable mProgressTimeoutRunnable = new Runnable() {
        public void run() {
            // 切换模式命令发出后超时，取消ProgressDialog
            cancelProgressDialogAndDelayHandler();
        }
    };

    /**
     * Restarts the 5 s timeout from now, but only while the progress dialog is showing.
     */
    private void resetProgressDialogDelayHandler(){
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mMsgHandler.removeCallbacks(mProgressTimeoutRunnable);
            mMsgHandler.postDelayed(mProgressTimeoutRunnable, 5000);
        }
    }

    /**
     * Shows both buttons. Only the positive one acts: it finishes this activity, clears the
     * application's activities and ends the process.
     */
    private void showExitDialog(int title){
        mExitDialog = new ConfirmDialog(this, title);
        if (mExitDialog != null && mExitDialog.isShowing()) {
            mExitDialog.dismiss();
        }

        mExitDialog.setNotifyVisibility(View.VISIBLE);
        mExitDialog.setNotify(getString(R.string.dialog_notify));
        mExitDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        mExitDialog.setDialogOkAndCancelVisibility(View.VISIBLE);
        mExitDialog.setLeft(R.string.dialog_notify_btn_no);
        mExitDialog.setRight(R.string.dialog_notify_btn_yes);

        if (!mExitDialog.isShowing()) {
            mExitDialog.show();
        }

        // Only BUTTON_POSITIVE is handled here, so the other button has no action in this
        // listener.
        mExitDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(Dialog dialog, int which) {
                if (which == Dialog.BUTTON_POSITIVE) {
                    mExitDialog.dismiss();
                    finish();
                    mApplication.clearAllActivity();
                    System.exit(0);
                }
            }

        });
    }

    private void prepareForShow(List<PlayModeInfo> ls) {
        // 第0项占据蓝牙连接标签的位置，显示时跳过
        if (ls.size() > 0) {
            // The list passed in is changed in place. For example, [music, radio, linein] becomes
            // [linein, music, radio, linein], the tabs are blue, device_music, fm, linein, and
            // isModeExists("fm") = 2 picks radio at list index 2. An empty list adds no tabs.
            PlayModeInfo tmp = ls.get(ls.size() - 1);
            ls.add(0, tmp);
            showView(ls);
            setTabsWidth();
        }
    }

    /**
     * Starts at 1, skipping the copy at index 0. "phone_music" gets no tab, and
     * setTabHostIndicator ignores a tag that already has one.
     */
    private void showView(List<PlayModeInfo> mPlayModeLs) {
        for (int i = 1; i < mPlayModeLs.size(); i++) {
            String name = mPlayModeLs.get(i).mModeName;
            if (name.equals("bt_case")) {
                setTabHostIndicator(PHONE_MUSIC,
                        R.string.phone_music, R.drawable.mini_phone_music, PhoneMusicFragment.class);
            } else if (name.equals("phone_music")) {
                // do_nothing
            } else if (name.equals("music")) {
                setTabHostIndicator(DEVICE_MUSIC,
                        R.string.device_music, R.drawable.mini_device_music, MusicFragment.class);
            } else if (name.equals("radio")) {
                setTabHostIndicator(FM,
                        R.string.radio, R.drawable.mini_fm, RadioFragment.class);
            } else if (name.equals("linein")) {
                setTabHostIndicator(LINEIN,
                        R.string.line_in, R.drawable.mini_linein, LineinFragment.class);
            } else if (name.equals("light")) {
                setTabHostIndicator(LIGHT,
                        R.string.light, R.drawable.mini_light, LightControlFragment.class);
            } else if (name.equals("udisk")) {
                setTabHostIndicator(UDISK,
                        R.string.usb_disk, R.drawable.mini_udisk, UdiskFragment.class);
            }
        }
    }

    private void setTabsWidth(){	// set the tab's width
        // Each tab gets half the screen width with 2 tabs, a third with 3 tabs, and a quarter
        // otherwise. With 6 tabs on a 1080 px screen each tab is 270 px, 1620 px in all.
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        // With a single tab, the else branch gives it a quarter of the screen width.
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            if (mTabHost.getTabWidget().getChildCount() == 2) {
                mTabHost.getTabWidget().getChildAt(i)
                        .setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 2), LinearLayout.LayoutParams.WRAP_CONTENT));
            } else if (mTabHost.getTabWidget().getChildCount() == 3) {
                mTabHost.getTabWidget().getChildAt(i)
                        .setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 3), LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                mTabHost.getTabWidget().getChildAt(i)
                        .setLayoutParams(new LinearLayout.LayoutParams((screenWidth / 4), LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Linear search that returns the first position of the tag, which is its tab index. It returns
     * -1 when the list is null or the tag is missing, and "blue" always returns 0 once InitView
     * has run.
     */
    private int isModeExists(String name) {
        if (mModeNameList != null) {
            int i = 0;
            for (String nm : mModeNameList) {
                if (!nm.equals(name)) {
                    i++;
                } else {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Creates the list on first use. Duplicates are not checked here, because setTabHostIndicator
     * checks them before calling.
     */
    private void addMode(String modeName) {
        if (mModeNameList == null) {
            mModeNameList = new ArrayList<String>();
        }
        mModeNameList.add(modeName);
    }


    private void setTabHostIndicator(String tab, int title, int tabIcon, Class<?> fragmentClass) {
        if (-1 != isModeExists(tab)) {
            Log.i(TAG, "Mode " + tab + " is exist!");
        } else {
            // The tag is appended in the same call as addTab, so mModeNameList and the tab order
            // stay aligned.
            addMode(tab);
            mTabHost.addTab(setIndicator(this, mTabHost.newTabSpec(tab),
                    R.drawable.tab_indicator_gen, title, tabIcon), fragmentClass, null);
        }
    }

    /**
     * Inflates the tab_item layout as the tab's indicator view. The icon is set as the image's
     * background, not its source.
     */
    private TabHost.TabSpec setIndicator(Context ctx, TabHost.TabSpec spec,
                                         int bgIcon, int tab_title, int tabIcon) {

        View v = LayoutInflater.from(ctx).inflate(R.layout.tab_item, null);
        v.setBackgroundResource(bgIcon);
        TextView tv = (TextView) v.findViewById(R.id.txt_tabtxt);
        ImageView img = (ImageView) v.findViewById(R.id.img_tabtxt);
        tv.setText(tab_title);
        img.setBackgroundResource(tabIcon);
        return spec.setIndicator(v);
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent data) {
        super.onActivityResult(requestcode, resultcode, data);
        if(DBG) Log.i(TAG, "onActivityResult:"+requestcode);
        // Request 212 only resets two Constants flags. Request 1000 with result 1001 shows the
        // floating window again.
        if (requestcode == 212) {
            Constants.BLUETOOTH_CONNECT_FLAG = true;
            Constants.BLUETOOTH_PROGRESS_FLAG = false;
        } else if (requestcode == 1000 && resultcode == 1001) {
            MyWindowManager.showSmallWindow(this);
        } else if (resultcode  == android.app.Activity.RESULT_OK) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * The touch and full-swipe callbacks only log or do nothing. Only the half swipes below send
     * commands.
     */
    @Override
    public void onScreenTouch(MotionEvent e) {
    }

    @Override
    public void onSwipeRight() {
        if(DBG) Log.d(TAG, "onSwipeRight");
    }

    @Override
    public void onSwipeLeft() {
        if(DBG) Log.d(TAG, "onSwipeLeft");
    }

    @Override
    public void onSwipeTop() {
    }

    @Override
    public void onSwipeBottom() {
    }

    /**
     * Half swipes send one-byte control commands, 0x01 for right and 0x00 for left.
     * updateDevicePlayMode calls setListenerEnable(false) on the light, line-in, radio and USB
     * disk tabs.
     */
    @Override
    public void onSwipHalfRight() {
        Log.e(TAG, "onSwipHalfRight");
        mBluetoothControl.tryToSendControlCmd((short)0x01);
    }

    @Override
    public void onSwipHalfLeft() {
        Log.e(TAG, "onSwipHalfLeft");
        mBluetoothControl.tryToSendControlCmd((short)0x00);
    }

}
