/*
 * Builds a full-screen popup for the USB-disk music source whose buttons send play, pause, track
 * and volume-step commands through the shared BluetoothControl, and which closes when a touch is
 * lifted above its panel. The volume bar only displays values. It is disabled and is moved by
 * updateUI, updateVolumeStatus and the polling that timer() starts. setUdiskPopWindow should
 * follow construction, because it loads switchMode, which the track and play commands pass as
 * their second argument and which stays 0 until then.
 */
package com.jieli.bluetoothbox.popwindow;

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

import java.util.Timer;
import java.util.TimerTask;

public class UdiskPopWindow extends PopupWindow {

    public static final String TAG = "UdiskPopWindow";


    private SeekBar seekBarVolume;
    private View view;
    private ImageView previous, playStop, next, add, minus;
    private Context mContext;
    private byte playStatus;
    private ImageButton volumeLow;
    private int suspensionState;
    private boolean voiceFlag;
    private BluetoothControl mBluetoothControl;
    /**
     * Device play mode read in setUdiskPopWindow. The previous, next and play/pause commands
     * forward it unchanged.
     */
    private int switchMode;

    private Runnable runUpdate = new Runnable() {
        @Override
        public void run() {
            // Copies the device's current volume into the bar. removeCallbacks then drops any
            // further queued posts of this runnable, so a backlog of timer posts ends in a single
            // update.
            seekBarVolume.setProgress(mBluetoothControl.getDevicePlayVolume());
            mHandler.removeCallbacks(runUpdate);
        }
    };
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public void setUdiskPopWindow(Context context, BluetoothControl bluetoothControl) {
        mContext = context;
        mBluetoothControl = bluetoothControl;
        updateUI();
        suspensionState = bluetoothControl.getCurrentLightState() & 0xFF;
        Log.i(TAG, "---suspensionState:" + suspensionState);
        switchMode = bluetoothControl.getDevicePlayMode();
        Log.i(TAG, "---switchMode:" + switchMode);
    }

    @SuppressWarnings("deprecation")
    public UdiskPopWindow(Context context, BluetoothControl bluetoothControl) {
        mBluetoothControl = bluetoothControl;
        mContext = context;

        view = LayoutInflater.from(context).inflate(R.layout.udisk_popwindow, null);

        setOutsideTouchable(true);
        // On one specific device model only, the panel gets a fixed top margin of 1340 pixels and
        // full width instead of its layout position.
        if(Build.MODEL.equals("Le X620")){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,1340,0,0);
            view.findViewById(R.id.pop_layout).setLayoutParams(lp);
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger lifted above the panel's top edge closes the window and cancels the
                // timer through the overridden dismiss. Every touch reaching the root view is
                // consumed.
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
        // 导入布局
        setContentView(view);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        // 获取控件
        add = (ImageView) view.findViewById(R.id.add);
        if (add != null) {
            // Volume up sends command 129 with argument 1, and minus sends 130 with 1. Neither
            // moves the bar. It catches up through the timer poll when timer() is running, or
            // through updateVolumeStatus.
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte[] cVolume = new byte[1];
                    cVolume[0] = (byte) 1;
                    mBluetoothControl.tryToSendControlCmd((short) 129, cVolume);
                }
            });
        }
        previous = (ImageView) view.findViewById(R.id.previous);
        if (previous != null) {
            previous.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous sends argument 2 and next sends 3, both with subcommand 2 and the
                    // current switchMode.
                    byte mode = 2;
                    byte[] parm = {mode};
                    Log.e(TAG,"previous song");
                    mBluetoothControl.tryToSendControlCmd((short) 1,
                            (short) switchMode, (short) 2, parm);
                }
            });
        }
        next = (ImageView) view.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte mode = 3;
                    byte[] parm = {mode};
                    Log.e(TAG,"next song");
                    mBluetoothControl.tryToSendControlCmd((short) 1,
                            (short) switchMode, (short) 2, parm);
                }
            });
        }

        //音乐播放暂停
        playStop = (ImageView) view.findViewById(R.id.play_stop);
        playStop.setOnClickListener(playStopClick);
        minus = (ImageView) view.findViewById(R.id.minus);
        if (minus != null) {
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte[] cVolume = new byte[1];
                    cVolume[0] = (byte) 1;
                    mBluetoothControl.tryToSendControlCmd((short) 130, cVolume);

                }
            });
        }
        seekBarVolume = (SeekBar) view.findViewById(R.id.seekBar_volume);
        // Disabled so the user cannot drag it. Here the volume is changed only by the plus and
        // minus buttons.
        seekBarVolume.setEnabled(false);
        // 播放器最大音量
        seekBarVolume.setMax(bluetoothControl.getDevicePlayMaxVolume());
        seekBarVolume.setProgress(bluetoothControl.getDevicePlayVolume());

        volumeLow = (ImageButton) view.findViewById(R.id.volume_low);
        // updateUI reads seekBarVolume and playStop, so it can only run after both have been
        // looked up above.
        updateUI();
    }


    // 更新音量状态
    public void updateVolumeStatus(int volume) {
        // A positive volume resets the speaker icon and clears voiceFlag. Zero or less only
        // re-enables the button. The bar always takes the given value.
        Log.i(TAG, "updateVolumeStatus:" + volume);
        if (volume > 0) {
            volumeLow.setBackgroundResource(R.drawable.voice_drawable);
            volumeLow.setEnabled(true);
            voiceFlag = false;
        } else if (volume <= 0) {
            volumeLow.setEnabled(true);
        }
        seekBarVolume.setProgress(volume);
    }

    private Timer timer;

    /**
     * Each call starts a new Timer that polls the volume every 200 ms after a 500 ms delay. It
     * cancels the timer of an earlier call, and dismiss cancels it too. The view update is posted
     * to mHandler rather than run on the timer's thread.
     */
    public void timer() {

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // 定时刷新音量
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(runUpdate);
            }
        }, 500, 200);
    }

    /**
     * Cancelling the timer here means a later show must call timer() again for polling to resume.
     */
    @Override
    public void dismiss() {
        if (timer != null) {
            timer.cancel();
        }
        super.dismiss();
    }

    public void updateUI() {
        // 获取设备音乐当前音量
        byte currentVolume = mBluetoothControl.getDevicePlayVolume();
        Log.e(TAG, "currentProgress:" + currentVolume);
        // The signed byte from the device is passed as is, with no 0xff mask as in the radio
        // popup.
        seekBarVolume.setProgress(currentVolume);
        // 更新播放暂停ui 接口
        playStatus = mBluetoothControl.getDevicePlayStatus();
        // Status 0 shows the pause image and 1 the play image, unlike the radio popup's 8 and 9.
        // Other values leave the icon unchanged.
        switch (playStatus) {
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

    //播放或者暂停
    private View.OnClickListener playStopClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the live status and flips the icon before the device answers. Status 0 sends
            // argument 1, and status 1 sends 0, both with subcommand 2 and switchMode. Any other
            // status sends nothing.
            if (mBluetoothControl.getDevicePlayStatus() == 0) {
                playStop.setImageResource(R.drawable.popupwindow_play_drawable);
                playStop.setEnabled(true);
                byte[] parm = {1};
                Log.e(TAG, "pause");
                mBluetoothControl.tryToSendControlCmd((short) 1,
                        (short) switchMode, (short) 2, parm); //u盘音乐暂停
            } else if (mBluetoothControl.getDevicePlayStatus() == 1) {
                playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
                playStop.setEnabled(true);
                byte[] parm = {0};
                Log.e(TAG, "play");
                mBluetoothControl.tryToSendControlCmd((short) 1,
                        (short) switchMode, (short) 2, parm); //u盘音乐播放
            }
        }
    };
}
