/*
 * Hosts child fragments and drives a playback bar whose buttons and volume seek bar live in the
 * activity's layout, not in a view of its own. onAttach caches the application's BluetoothControl,
 * so every later method depends on it having run first. onActivityCreated finds the activity's
 * buttons and wires each one to tryToSendControlCmd. onResume sets up the seek bar and pulls the
 * current state through updatePlayingInfo, which other code must also call when a device update
 * arrives. mLastVolume, getVolumeTimes and flag_explore_show_volume together decide when the seek
 * bar is redrawn from the device volume.
 */
package com.jieli.bluetoothbox;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothcontrol.BluetoothControl;

public class BaseContainerFragment extends Fragment {

    private static final String TAG ="BaseContainerFragment";

    private boolean DBG = false;


    private Button btn_vol_inc;
    private Button btn_play_prev;
    private Button btn_play_next;
    private Button btn_vol_dec;
    private Button btn_volume_silent;
    private Button btn_volume;

    /**
     * Starts at -1 and then holds the last status read from the device, stored only when the
     * play/pause button was found.
     */
    private byte mDevicePlayStatus = (byte) -1;
    /**
     * Last raw volume byte seen; it is compared as a widened signed value, and the seek bar is
     * only redrawn when the volume differs from it.
     */
    private int mLastVolume = 0;
    /**
     * Counts updatePlayingInfo calls since the last onResume; zero marks the first read of a
     * resume.
     */
    private int getVolumeTimes = 0;


    private SeekBar volume_seekBar;

    private String name;

    private LinearLayout mLayoutForVolume;
    private TextView mTextViewForVolume;
    private ImageView mImageViewForVolume;
    private Button mButtonPlayPause;

    private Toast mToastShort;
    private Toast mToastLong;
    private Handler mMsgHandler = new Handler();
    /**
     * Hides the volume overlay; showVolumeBar posts it 750 ms after the latest volume display.
     */
    private final Runnable mRunnableForVolumeBar = new Runnable() {
        @Override
        public void run() {
            mLayoutForVolume.setVisibility(View.GONE);
            mMsgHandler.removeCallbacks(mRunnableForVolumeBar);
        }
    };
    /**
     * When true, the next volume change is recorded but the seek bar redraw is skipped once, and
     * the flag is cleared.
     */
    private boolean flag_explore_show_volume = false;

    private MyApplication mApplication;
    public BluetoothControl mBluetoothControl;

    /**
     * Swaps the fragment in base_container_framelayout through the child manager.
     * executePendingTransactions runs the commit at once so the new fragment exists on return. If
     * that throws IllegalStateException, the error is only printed and the committed transaction
     * stays queued.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack){
        //获取事务
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if(addToBackStack){
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.base_container_framelayout, fragment);
        transaction.commit();
        try {
            getChildFragmentManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the child back stack had an entry; popBackStack is asynchronous, so the
     * pop completes later.
     */
    public boolean popFragment(){
        if(getChildFragmentManager().getBackStackEntryCount()>0){
            getChildFragmentManager().popBackStack();
            return true;
        }else
            return false;
    }

    /**
     * Uses the activity's manager, not the child manager, and always adds to the back stack.
     * commitAllowingStateLoss lets this run after state is saved, at the cost of that change not
     * surviving a restore. A null fragment or a detached fragment makes it a no-op.
     */
    public void changeFragment(int containerId, Fragment fragment, String fragmentTag) {
        if (fragment != null && getActivity() != null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment, fragmentTag);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Same as the three-argument version, except that adding to the back stack is optional.
     */
    public void changeFragment(int containerId, Fragment fragment, String fragmentTag, boolean isAddToBackStack) {
        if (fragment != null && getActivity() != null) {

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerId, fragment, fragmentTag);
            if (isAddToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wired here rather than in onCreate because the buttons are looked up in the activity's
        // layout.
        initButtonBarListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null means this fragment contributes no view of its own.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        initSeekbar();


        // Resetting the counter lets the first read after resume be skipped when the volume is
        // still 0.
        getVolumeTimes = 0;
        // The argument is not read by updatePlayingInfo, so null is passed.
        updatePlayingInfo(null);

    }

    /**
     * Reuses one Toast and replaces its text, so rapid calls refresh a single message instead of
     * queueing several. It does nothing while detached.
     */
    public void showToastShort(String msg) {
        if (getActivity() != null) {
            if (mToastShort != null) {
                mToastShort.setText(msg);
            } else {
                mToastShort = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            }
            mToastShort.show();
        }
    }

    public void showToastShort(int msg) {
        // isAdded is checked first because getResources needs an attached fragment.
        if (this.isAdded()) {
            showToastShort(getResources().getString(msg));
        }
    }

    public void showToastLong(String msg) {
        if (getActivity() != null) {
            if (mToastLong != null) {
                mToastLong.setText(msg);
            } else {
                mToastLong = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
            }
            mToastLong.show();
        }
    }

    public void showToastLong(int msg) {
        if (this.isAdded()) {
            showToastLong(getResources().getString(msg));
        }
    }

    //必须实现才能初始化fragment
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mApplication = (MyApplication)activity.getApplication();
        // Every method that reads mBluetoothControl relies on this assignment having happened.
        mBluetoothControl = mApplication.getBluetoothControl();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    //收到msg只是收到推送，还需要调用这个方法来更改ui
    public void updatePlayingInfo(Object obj) {
        // The status is stored and shown only once initButtonBarListener has found the play/pause
        // button.
        byte status = mBluetoothControl.getDevicePlayStatus();
        if (mButtonPlayPause != null) {
            mDevicePlayStatus = status;
            updatePlayPauseButton(status);
        }

        byte curVolume = mBluetoothControl.getDevicePlayVolume();

        if (btn_volume_silent != null && btn_volume != null) {
            // Read as 0..255, like setSeekBarProgress: a volume above 127 is a negative byte.
            if ((curVolume & 0XFF) == 0) {
                btn_volume_silent.setVisibility(View.VISIBLE);
                btn_volume.setVisibility(View.GONE);
            } else {
                btn_volume_silent.setVisibility(View.GONE);
                btn_volume.setVisibility(View.VISIBLE);
            }
        }
        //取左右两边，这样保证只设置一次seekbar
        //连接成功之前 == 0
        if (curVolume != 0 || getVolumeTimes != 0) {
            // The outer test skips only a zero volume on the first call of a resume. For example,
            // after resume the device reports 12: the outer test passes, 12 differs from
            // mLastVolume 0, and the bar is set. A later call with 12 changes nothing.
            if(curVolume != mLastVolume){


                mLastVolume = curVolume;

                // The flag suppresses exactly one redraw and then clears itself.
                if(flag_explore_show_volume){
                    flag_explore_show_volume = false;
                }else {
                    setSeekBarProgress();
                }
            }

        }

        // Because the counter only grows, a zero volume is skipped only on the first call after
        // onResume.
        getVolumeTimes++;

    }


    //在外面更改可以直接调用
    public void updatePlayPauseButton(byte status) {

        // Codes 0 and 6 show the pause drawable, and 1 shows the play drawable. Any other value
        // leaves the button unchanged. The method expects mButtonPlayPause to have been found
        // already.
        switch (status) {
            case 0:
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_pause);
                mButtonPlayPause.setEnabled(true);
                break;
            case 1:
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_play);
                mButtonPlayPause.setEnabled(true);
                break;
            case 6:
                mButtonPlayPause.setBackgroundResource(R.drawable.button_playing_pause);
                mButtonPlayPause.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void hideVolumeBar() {
        if(mLayoutForVolume!=null){
            mLayoutForVolume.setVisibility(View.GONE);
        }
    }
    private void showVolumeBar() {

        // Shows the current volume and restarts the 750 ms hide timer. removeCallbacks comes
        // first, so repeated calls extend the display instead of stacking timers.
        if(mLayoutForVolume!=null){
            byte volume = mBluetoothControl.getDevicePlayVolume();
            mLayoutForVolume.setVisibility(View.VISIBLE);
            mTextViewForVolume.setText(Integer.toString(volume));

            mMsgHandler.removeCallbacks(mRunnableForVolumeBar);
            mMsgHandler.postDelayed(mRunnableForVolumeBar, 750);
        }

    }

    /**
     * Each listener is attached only if its view exists in the activity's layout. Previous, next
     * and play/pause send codes 0, 1 and 2, and the volume buttons send 22061 and 22059 without a
     * payload.
     */
    private void initButtonBarListener() {

        mApplication = (MyApplication) getActivity().getApplication();
        btn_play_prev = (Button)getActivity().findViewById(R.id.btn_playing_prev);
        if (btn_play_prev != null) {

            btn_play_prev.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    {
                        mBluetoothControl.tryToSendControlCmd((short) 0);
                    }
                }
            });
        }

        btn_play_next = (Button)getActivity().findViewById(R.id.btn_playing_next);
        if (btn_play_next != null) {
            btn_play_next.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {

                    {
                        mBluetoothControl.tryToSendControlCmd((short) 1);
                    }
                }
            });
        }

        mButtonPlayPause = (Button)getActivity().findViewById(R.id.btn_playing_playpause);
        if (mButtonPlayPause != null) {

            mButtonPlayPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    mBluetoothControl.tryToSendControlCmd((short) 2);
                }
            });
        }

        btn_vol_dec = (Button)getActivity().findViewById(R.id.btn_playing_vol_dec);
        if (btn_vol_dec != null) {

            btn_vol_dec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mBluetoothControl.tryToSendControlCmd((short) 22061);
                }
            });
        }

        btn_vol_inc = (Button)getActivity().findViewById(R.id.btn_playing_vol_inc);
        if (btn_vol_inc != null) {

            btn_vol_inc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mBluetoothControl.tryToSendControlCmd((short) 22059);
                }
            });
        }

        // updatePlayingInfo shows only one of btn_volume and btn_volume_silent, depending on
        // whether the volume is 0. Tapping the first mutes and tapping the second restores the
        // volume.
        btn_volume = (Button)getActivity().findViewById(R.id.iv_playing_vol);
        if (btn_volume != null) {
            btn_volume.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    setSilent();
                }
            });
        }

        btn_volume_silent = (Button)getActivity().findViewById(R.id.iv_playing_vol_silent);
        if (btn_volume_silent != null) {
            btn_volume_silent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    resetVolFromSilent();
                }
            });
        }


    }

    private void setSilent() {
        // The payload stays zero, the same as the seek bar sends when released at 0.
        byte []volumeBuf = new byte[4];
        mBluetoothControl.tryToSendControlCmd((short) 22061, volumeBuf);
    }

    private void resetVolFromSilent() {
        byte []volumeBuf = new byte[4];
        // The saved level is the last nonzero seek bar progress, masked to 0..255. For example, a
        // bar last at 20 saves 20, so unmuting sends 20 in the first byte.
        volumeBuf[0] = (byte)(mApplication.getVolumeForSilentReset()&0XFF);
        mBluetoothControl.tryToSendControlCmd((short) 22061, volumeBuf);
    }

    private void setSeekBarProgress() {
        // The bar is enabled only when the application allows it and the play mode name is not
        // "udisk".
        name = mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode());

        byte currentVolume = mBluetoothControl.getDevicePlayVolume();
        // The mask reads the signed byte as 0..255. For example, the byte -56 gives progress 200.
        int currentProgress = currentVolume&0XFF;

        volume_seekBar = (SeekBar)getActivity().findViewById(R.id.volume_seekBar);
        if (volume_seekBar != null) {
            if(mApplication.getVolumeSeekbar()&&!name.equals("udisk"))
            {
                volume_seekBar.setEnabled(true);
            }
            else {
                volume_seekBar.setEnabled(false);
            }

            volume_seekBar.setProgress(currentProgress);

            // Only nonzero levels are saved, so muting never overwrites the level that
            // resetVolFromSilent restores.
            if (currentProgress > 0&& mApplication!=null) {
                mApplication.setVolumeForSilentReset(currentProgress);
            }
        }
    }

    private void initSeekbar() {
        // Applies the same enable rule as setSeekBarProgress, but skips it if mApplication is
        // null. The listener is attached either way.
        volume_seekBar = (SeekBar)getActivity().findViewById(R.id.volume_seekBar);
        if (volume_seekBar != null) {
            name = mBluetoothControl.getPlayModeName(mBluetoothControl.getDevicePlayMode());
            if(mApplication!=null)
            {
                if(mApplication.getVolumeSeekbar()&&!name.equals("udisk"))
                {
                    volume_seekBar.setEnabled(true);
                }
                else {
                    volume_seekBar.setEnabled(false);
                }
            }

            volume_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The device is told only when the drag is released, because onProgressChanged
                    // does nothing. For example, releasing at 40 sends 22059 with 40 in the first
                    // byte, and releasing at 0 sends 22061.
                    int progress = seekBar.getProgress();
                    byte []volume= new byte[4];
                    volume[0] = (byte)(progress&0XFF);
                    if(progress>0) {
                        mBluetoothControl.tryToSendControlCmd((short) 22059, volume);
                    }
                    else if(progress<=0) {
                        mBluetoothControl.tryToSendControlCmd((short) 22061, volume);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

            });


        }
    }

    public void showExitNoticeDialog(String info) {

        // Builds a new dialog on every call, so each call shows its own copy.
        final ConfirmDialog dialog = new ConfirmDialog(getActivity(), info);

        //设置消息可见
        dialog.setNotifyVisibility(View.VISIBLE);
        //设置消息内容
        dialog.setNotify(getActivity().getString(R.string.dialog_notify));
        //设置消息图标
        dialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        dialog.setDialogOkAndCancelVisibility(View.VISIBLE);
        //设置左右两边按钮内容
        dialog.setLeft(R.string.dialog_notify_btn_no);
        dialog.setRight(R.string.dialog_notify_btn_yes);
        if (!dialog.isShowing()) {
            //显示窗口
            dialog.show();
        }
        //对confirmDialog设定按钮的监听
        dialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {
            public void onDialogClick(Dialog _dialog, int which) {
                // Yes dismisses the dialog and finishes the activity; no only dismisses it.
                if (which == Dialog.BUTTON_POSITIVE) {
                    _dialog.dismiss();
                    getActivity().finish();
                } else if (which == Dialog.BUTTON_NEGATIVE) {
                    _dialog.dismiss();
                }
            }
        });
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Reports every key as handled, whatever the key code.
        return true;
    }


}
