/*
 * Builds a full-screen popup for the radio source whose buttons and volume bar turn taps into
 * control commands sent through the shared BluetoothControl, and which closes when a touch is
 * lifted above its panel. The constructor inflates the layout, wires every listener and loads the
 * bar's range and value from the device. setRadioPopWindow should follow construction: it
 * refreshes the play icon and loads suspensionState, which every channel and playback button reads
 * to choose between two command variants. changeVolume and updateVolumeStatus let outside code
 * push a device-reported volume into the bar and mute icon. voiceFlag and lastProgressVol are
 * shared by the mute button and the bar listener to track a button mute and the level to restore.
 */
package com.jieli.bluetoothbox.popwindow;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.EqualizerActivity;
import com.jieli.bluetoothcontrol.BluetoothControl;

/**
 * 收音收效果设置
 */

public class RadioPopWindow extends PopupWindow {

    private View view;
    private ImageView previous, playStop, next, frequencyAdjustmentDown, frequencyAdjustmentUp, lastPoint,
            nextPoint, radioSearch;
    private TextView equalizer;
    private SeekBar voiceSeekbar;
    private Context mContext;
    /**
     * Last volume taken from the device or the bar, held as an int so a device byte can be kept in
     * the 0 to 255 range.
     */
    private int currentProgress;
    private byte playStatus;
    private ImageButton voiceLow;
    /**
     * Unsigned light state read from the device, 0 until setRadioPopWindow runs. Values 0 and 1
     * make every channel and playback button send its command with 3 as the second argument, and
     * any other value with 2.
     */
    private int suspensionState;
    private OnUpdateStateListener onUpdateStateListener;
    /**
     * Bar progress saved when the mute button silences the device, sent again on the next press if
     * the bar is still at 0.
     */
    private byte lastProgressVol;
    /**
     * True while the mute button has set the volume to 0. It is cleared by an unmute press, by
     * releasing the bar above 0 and by updateVolumeStatus with a positive volume.
     */
    private boolean voiceFlag;
    private BluetoothControl mBluetoothControl;

    private final String TAG = this.getClass().getSimpleName();

    private Runnable runUpdate = new Runnable() {
        @Override
        public void run() {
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

    public RadioPopWindow(Context context, BluetoothControl bluetoothcontrol) {
        mContext = context;
        mBluetoothControl = bluetoothcontrol;
        view = LayoutInflater.from(context).inflate(R.layout.radio_popwindow, null);
        setOutsideTouchable(true);
        // On one specific device model only, the panel gets a fixed top margin of 1085 pixels and
        // full width instead of its layout position.
        if(Build.MODEL.equals("Le X620")){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0,1085,0,0);
            view.findViewById(R.id.pop_layout).setLayoutParams(lp);
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The panel's top edge in root-view coordinates, so a finger lifted at a smaller y
                // was above the panel. Returning true consumes every touch that reaches the root
                // view, not just the one that dismisses.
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
        // Filling the screen makes the area above the panel part of this window, so touches there
        // reach the listener above instead of passing outside.
        setContentView(view);
        // 设置弹出窗体的高
        setHeight(ViewGroup.LayoutParams.FILL_PARENT);
        // 设置弹出窗体的宽
        setWidth(ViewGroup.LayoutParams.FILL_PARENT);
        previous = (ImageView) view.findViewById(R.id.previous);
        previous.setOnClickListener(previousClick);
        playStop = (ImageView) view.findViewById(R.id.play_stop);
        playStop.setOnClickListener(playStopClick);
        next = (ImageView) view.findViewById(R.id.next);
        next.setOnClickListener(nextClick);
        frequencyAdjustmentDown = (ImageView) view.findViewById(R.id.frequency_adjustment_down);
        frequencyAdjustmentDown.setOnClickListener(frequencyAdjustmentDownSearchClick);
        frequencyAdjustmentUp = (ImageView) view.findViewById(R.id.frequency_adjustment_up);
        frequencyAdjustmentUp.setOnClickListener(frequencyAdjustmentUpSearchClick);
        lastPoint = (ImageView) view.findViewById(R.id.last_point);
        lastPoint.setOnClickListener(lastPointClick);
        nextPoint = (ImageView) view.findViewById(R.id.next_point);
        nextPoint.setOnClickListener(nextPointClick);
        radioSearch = (ImageView) view.findViewById(R.id.radio_search);
        radioSearch.setOnClickListener(radioSearchClick);
        equalizer = (TextView) view.findViewById(R.id.equalizer);
        equalizer.setOnClickListener(equalizerClick);

        voiceSeekbar = (SeekBar) view.findViewById(R.id.seekBar_volume);
        //收音的修改音量
        voiceSeekbar = (SeekBar) view.findViewById(R.id.seekBar_volume);
        voiceSeekbar.setOnSeekBarChangeListener(musicVolumBarChangeLister);

        // The bar's range comes from the device's maximum volume. The progress set here is set
        // again from the unsigned volume further down.
        voiceSeekbar.setMax(bluetoothcontrol.getDevicePlayMaxVolume());
        voiceSeekbar.setProgress(bluetoothcontrol.getDevicePlayVolume());

        voiceLow = (ImageButton) view.findViewById(R.id.volume_low);
        // Mute toggle. When voiceFlag is false it saves the progress, moves the bar to 0 and sends
        // command 131 with 0. When it is true it sends the current progress, or the saved one if
        // the bar is still at 0. Example: with the bar at 12, the first press saves 12 and sends
        // 0, and the second finds progress 0, sends 12 and puts the bar back at 12.
        voiceLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "onClick");
                byte[] cVolume = new byte[1];
                // The cast keeps the low 8 bits, so progress 200 becomes the byte -56, which
                // carries the same bits to the device.
                cVolume[0] = (byte) voiceSeekbar.getProgress();
                if (voiceFlag) {
                    voiceLow.setBackgroundResource(R.drawable.voice_drawable);
                    voiceLow.setEnabled(true);
                    if (cVolume[0] == 0) {
                        cVolume[0] = lastProgressVol;
                    }
                    voiceSeekbar.setProgress(cVolume[0]);
                    bluetoothcontrol.tryToSendControlCmd((short) 131, cVolume);
                    voiceFlag = false;
                } else {
                    byte[] minVolume = new byte[1];
                    minVolume[0] = 0;
                    voiceLow.setBackgroundResource(R.drawable.ban_voice_drawable);
                    voiceLow.setEnabled(true);
                    voiceSeekbar.setProgress(minVolume[0]);
                    lastProgressVol = cVolume[0];
                    bluetoothcontrol.tryToSendControlCmd((short) 131, minVolume);
                    voiceFlag = true;
                }

            }
        });
        if (bluetoothcontrol != null) {
            // 通过设备查询当前音量大小
            currentProgress = bluetoothcontrol.getDevicePlayVolume() & 0xff;
            voiceSeekbar.setProgress(currentProgress);
        } else {
            Log.e(TAG, "lib is null");
        }
    }

    /**
     * Callback run by the station search button before the search command is sent.
     */
    public interface OnUpdateStateListener {
        public void set();
    }

    public void setUpdateStateListener(OnUpdateStateListener listener) {
        onUpdateStateListener = listener;
    }

    /**
     * Refreshes the play icon first, then loads suspensionState. Until this is called,
     * suspensionState stays 0 and all buttons take the 3 branch.
     */
    public void setRadioPopWindow(Context context, BluetoothControl bluetoothControl) {
        mContext = context;
        mBluetoothControl = bluetoothControl;
        updateUI();
        suspensionState = bluetoothControl.getCurrentLightState() & 0xFF;
        Log.i(TAG, "---suspensionState:" + suspensionState);
    }

    // update all ui
    public void updateUI() {
        // 更新播放暂停ui
        playStatus = mBluetoothControl.getDevicePlayStatus();
        // Status 8 shows the pause image and 9 the play image. Any other status leaves the icon as
        // it was.
        switch (playStatus) {
            case 8:
                playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
                playStop.setEnabled(true);
                break;
            case 9:
                playStop.setImageResource(R.drawable.popupwindow_play_drawable);
                playStop.setEnabled(true);
                break;
            default:
                break;
        }
    }

    //更新音量
    public void changeVolume(int vol) {
        // Stores the new volume and passes it on. The bar is set here and again inside
        // updateVolumeStatus.
        currentProgress = vol;
        voiceSeekbar.setProgress(currentProgress);
        updateVolumeStatus(currentProgress);
    }

    /**
     * A positive volume restores the normal speaker icon and clears voiceFlag, so the mute
     * button's next press mutes. Zero or less leaves both the icon and voiceFlag as they were.
     * Either way the bar is moved to the given value.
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

    // 搜台点击监听
    private View.OnClickListener radioSearchClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The listener is told before the command. Search then sends subcommand 2 with the
            // argument byte 0, the same subcommand the frequency buttons use.
            if (onUpdateStateListener != null) {
                Log.e(TAG, "-------------radioSearchClick--------------");
                onUpdateStateListener.set();
            }
            byte opChannelNum = 0;
            byte[] parm = {opChannelNum};
            // Every channel and playback button repeats this test: suspensionState 0 or 1 selects
            // 3 as the second argument, and anything else selects 2.
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 2, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 2, parm);

            }

        }
    };

    /**
     * @see EqualizerActivity
     */
    // 均衡器点击监听
    private View.OnClickListener equalizerClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mContext, EqualizerActivity.class);
            // EqualizerActivity receives the integer extra "mode" set to 3. mContext is used as
            // the starting context, so it must be able to launch an activity.
            intent.putExtra("mode", 3);
            mContext.startActivity(intent);

        }
    };

    /**
     * 播放键点击监听  ,设置播放暂停
     */
    private View.OnClickListener playStopClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.e(TAG, "mBluetoothControl.getDevicePlayStatus():" + mBluetoothControl.getDevicePlayStatus());
            // Reads the live device status instead of the cached playStatus, and flips the icon
            // before the device answers. Status 8 sends argument 9, and status 9 sends 8, both
            // with subcommand 3. Any other status sends nothing.
            if (mBluetoothControl.getDevicePlayStatus() == 8) {
                playStop.setImageResource(R.drawable.popupwindow_play_drawable);
                playStop.setEnabled(true);
                byte mode = 9;
                byte[] parm = {mode};
                //收音暂停
                if (suspensionState == 0 || suspensionState == 1) {
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
                } else {
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);

                }
            } else if (mBluetoothControl.getDevicePlayStatus() == 9) {
                playStop.setImageResource(R.drawable.popupwindow_pause_drawable);
                playStop.setEnabled(true);
                byte mode = 8;
                byte[] parm = {mode};
                //收音播放
                if (suspensionState == 0 || suspensionState == 1) {
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
                } else {
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);

                }
            }
        }
    };

    // 上一个点击监听
    private View.OnClickListener previousClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Previous, next, last point and next point all send subcommand 3 with a single
            // argument byte that tells them apart: 0, 1, 2 and 3 respectively.
            byte mode = 0;
            byte[] parm = {mode};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);

            }

        }
    };

    // 下一个点击监听
    private View.OnClickListener nextClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            byte mode = 1;
            byte[] parm = {mode};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);

            }

        }
    };

    // 下一点点击监听
    private View.OnClickListener nextPointClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            byte opChannelNum = 3;
            byte[] parm = {opChannelNum};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);

            }

        }
    };

    // 频率减点击监听
    private View.OnClickListener frequencyAdjustmentDownSearchClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Frequency down sends argument 2 and frequency up sends 1, both with subcommand 2.
            byte opChannelNum = 2;
            byte[] parm = {opChannelNum};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 2, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 2, parm);
            }

        }
    };

    // 上一点点击监听
    private View.OnClickListener lastPointClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            byte opChannelNum = 2;
            byte[] parm = {opChannelNum};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 3, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, parm);
            }

        }
    };

    // 频率增点击监听
    private View.OnClickListener frequencyAdjustmentUpSearchClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            byte opChannelNum = 1;
            byte[] parm = {opChannelNum};
            if (suspensionState == 0 || suspensionState == 1) {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 3, (short) 2, parm);
            } else {
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 2, parm);
            }

        }
    };

    //音量调节监听
    private SeekBar.OnSeekBarChangeListener musicVolumBarChangeLister = new SeekBar.OnSeekBarChangeListener() {

        // The device is updated only when the finger lifts, so a drag sends one command instead of
        // one per step. Both other callbacks are left empty.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            currentProgress = seekBar.getProgress();
            byte[] cVolume = new byte[1];
            // Masking the int before the byte cast keeps the same low 8 bits, so progress 200 is
            // still sent as the byte -56.
            cVolume[0] = (byte) (currentProgress & 0xff);
            if (currentProgress > 0) {
                // 改变设备音量
                mBluetoothControl.tryToSendControlCmd((short) 131, cVolume);
                voiceLow.setBackgroundResource(R.drawable.voice_drawable);
                voiceLow.setEnabled(true);
                voiceFlag = false;
            } else if (currentProgress <= 0) {
                byte[] minVolume = new byte[1];
                minVolume[0] = 0;
                voiceLow.setEnabled(true);
                mBluetoothControl.tryToSendControlCmd((short) 131, minVolume);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

}
