/*
 * Shows the FM radio screen for a connected device and turns user actions into control commands
 * sent through mBluetoothControl. Station rows are kept in mRadioData as maps keyed by
 * "station_frequency", "station_index" and "station_selected". They come from the control's
 * station list at startup; if that list is null, a loading dialog stays up until updateUI finds a
 * list. Device messages reach mHandler, which refreshes volume, the playing row and the title,
 * while a Timer re-posts runUpdate every 500 ms to keep the adapter's playing row in step.
 * onActivityCreated relies on the views found in onCreateView, and onDestroyView cancels the
 * timer.
 */
package com.jieli.bluetoothbox.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.adapter.RadioAdapter;
import com.jieli.bluetoothbox.lib.CustomDivider;
import com.jieli.bluetoothbox.lib.MyWindowManager;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothbox.popwindow.LoadingDialog;
import com.jieli.bluetoothbox.utils.ConfigManager;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RadioFragment extends BaseContainerFragment {
    private static final String tag = RadioFragment.class.getSimpleName();
    private static final int MSG_FM_NEXT_STATION = 0x9000;
    private static final int MSG_FM_PREV_STATION = 0x9001;
    private static final int MSG_UPDATE_DELAY = 1000;

    /**
     * Rows shown by the adapter; the same list object is handed to RadioAdapter, so every add,
     * remove or clear here must be followed by a notify call on mAdapter.
     */
    private final List<Map<String, Integer>> mRadioData = new ArrayList<Map<String, Integer>>();

    private RecyclerView mListView;
    private TextView mRadioTitle;
    private TextView mFrequencyRange;
    private RadioAdapter mAdapter;
    private SeekBar mVolumeSeekBar;
    private ImageView mPlayMute;
    private ImageView mPlayNext;
    private ImageView mPlayPrev;
    private ImageView mPlayIncrease;
    private ImageView mPlayDecrease;
    private ImageButton mFmSearchButton;
    private int mCurrentVolume = 0;
    private int mCurrentState;
    /**
     * Tracks whether the speaker icon currently shows the muted state; flipped by the mute button
     * and by the seek bar when the user releases it.
     */
    private boolean isMute = false;
    /**
     * Volume remembered at the moment of muting, so the next unmute can restore it when the seek
     * bar sits at zero.
     */
    private byte lastProgressVol;
    private LoadingDialog mLoadingDialog;
    /**
     * Raw frequency value from the device, shown through getShownFrequency; zero or below means no
     * title has been set yet, which also blocks the title refresh in the handler.
     */
    private int mCurrentPlayingFrequency;
    /**
     * Station index as reported by the device; the adapter is always given this value minus one,
     * so index 1 highlights the first row.
     */
    private int mCurrentFrequencyIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_fragment, container, false);
        mListView = (RecyclerView) view.findViewById(R.id.ls_stations);
        mPlayMute = (ImageView) view.findViewById(R.id.radio_speaker);
        mPlayMute.setOnClickListener(onClickListener);
        mPlayNext = (ImageView) view.findViewById(R.id.radio_next);
        mPlayPrev = (ImageView) view.findViewById(R.id.radio_prev);
        mPlayNext.setOnClickListener(onClickListener);
        mPlayPrev.setOnClickListener(onClickListener);
        mPlayIncrease = (ImageView) view.findViewById(R.id.radio_increase);
        mPlayDecrease = (ImageView) view.findViewById(R.id.radio_decrease);
        mPlayDecrease.setOnClickListener(onClickListener);
        mPlayIncrease.setOnClickListener(onClickListener);
        mVolumeSeekBar = (SeekBar) view.findViewById(R.id.radio_volume);
        mVolumeSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        mRadioTitle = (TextView) view.findViewById(R.id.radio_title);
        mFrequencyRange = (TextView) view.findViewById(R.id.fm_range);
        // The range label is fixed text and is never updated from the device.
        mFrequencyRange.setText("87.5-108MHZ");

        mFmSearchButton = (ImageButton) view.findViewById(R.id.fm_search);
        mFmSearchButton.setOnClickListener(onClickListener);

        return view;
    }

    /**
     * Only left swipes are enabled and drag moves are refused, so rows can be swiped away but not
     * reordered.
     */
    private final ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The device's station index is looked up by frequency because the row position and
            // the device index can differ once rows have been removed.
            if (ItemTouchHelper.LEFT == direction) {
                // get the position of the item being swiped
                int itemPosition = viewHolder.getAdapterPosition();
                int frequency =  mRadioData.get(itemPosition).get("station_frequency");
                int stationIndex = getStationIndex(frequency);
                Log.i(tag, "position="+itemPosition + ", index="+stationIndex);
                // remove it
                if (stationIndex != -1) {
                    mRadioData.remove(itemPosition);
                    mAdapter.notifyItemRemoved(itemPosition);
                    // The payload is the operation byte followed by the station index split into
                    // two bytes by little_intToByte, e.g. index 7 fills arg[1] and arg[2] from the
                    // two bytes that call returns for 7.
                    byte[] arg = new byte[3];
                    arg[0] = (byte) 0x05;
                    arg[1] = DataTypeChangeHelper.little_intToByte(stationIndex, 2)[0];
                    arg[2] = DataTypeChangeHelper.little_intToByte(stationIndex, 2)[1];
                    mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);
                }else {
                    Log.e(tag, "Delete state failed");
                }
            }
        }
    };

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the four channel buttons store the send result here; the mute and search
            // branches leave it false, so the final log shows false for them.
            boolean state = false;
            if (v == mPlayPrev) { // previous channel
                byte[] arg = new byte[1];
                arg[0] = (byte) 0x00;
                state = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);
                Log.w(tag, "on click previous channel: "+mBluetoothControl.getRadioPlayingFrequency()+"");
            } else if (v == mPlayNext) { // next channel
                byte[] arg = new byte[1];
                arg[0] = (byte) 0x01;
                state = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);

                Log.w(tag, "on click next channel:"+mBluetoothControl.getRadioPlayingFrequency());

            } else if (v == mPlayDecrease) { // decrease frequency
                Log.w(tag, "on click decrease channel");

                byte[] arg = new byte[1];
                arg[0] = (byte) 0x02;
                state = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);
            } else if (v == mPlayIncrease) { // increase frequency
                Log.w(tag, "on click increase channel");

                byte[] arg = new byte[1];
                arg[0] = (byte) 0x03;
                state = mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);
            } else if (v == mPlayMute) { // toggle mute: set volume to zero or restore it
                Log.w(tag, "on click mute channel");
                // The seek bar's progress is used as the volume byte, so muting and unmuting move
                // the bar and the device together.
                byte[] currentVolume = new byte[1];
                currentVolume[0] = (byte)mVolumeSeekBar.getProgress();
                if (isMute) {
                    mPlayMute.setImageResource(R.mipmap.ic_fm_speaker);
                    // Example: volume 12, tap mute, so lastProgressVol becomes 12 and the bar goes
                    // to 0; tap again, the bar reads 0, so 12 is restored and sent.
                    if (currentVolume[0] == 0) {
                        currentVolume[0] = lastProgressVol;
                    }
                    mVolumeSeekBar.setProgress(currentVolume[0]);
                    mBluetoothControl.tryToSendControlCmd((short) 131, currentVolume);
                    isMute = false;
                } else {
                    byte[] mute_voume = new byte[1];
                    mute_voume[0] = 0x00;
                    mPlayMute.setImageResource(R.mipmap.ic_mute_speaker);
                    mVolumeSeekBar.setProgress(mute_voume[0]);
                    lastProgressVol = currentVolume[0];
                    mBluetoothControl.tryToSendControlCmd((short) 131, mute_voume);

                    isMute = true;
                }
            } else if (mFmSearchButton == v) {
                byte[] arg = new byte[1];
                arg[0] = (byte) 0x00;
                // The search command uses 2 as its third short, where the channel and station
                // commands use 3.
                mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 2, arg);
            }

            Log.i(tag, "on state="+state);
        }
    };


    private final SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        // Volume is only sent when the user lets go of the bar, so dragging does not flood the
        // device with commands; the value is also saved as the radio volume in ConfigManager.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mCurrentVolume = seekBar.getProgress();
            Log.i(tag, "progress mCurrentVolume =" + seekBar.getProgress() + ", mCurrentVolume="+(mCurrentVolume&0xff));
            ConfigManager.getInstance(getContext()).saveRadioVolume(mCurrentVolume);
            byte[] currentVolume = new byte[1];
            currentVolume[0] = (byte) (mCurrentVolume&0xff);
            // A positive value unmutes and sends that level; zero always sends a zero volume and
            // switches to the mute icon.
            if (mCurrentVolume > 0) {
                mBluetoothControl.tryToSendControlCmd((short) 131, currentVolume);

                mPlayMute.setImageResource(R.mipmap.ic_fm_speaker);
                isMute = false;
            } else if(mCurrentVolume <= 0){
                byte[] mute_voume = new byte[1];
                mute_voume[0] = 0x00;
                mBluetoothControl.tryToSendControlCmd((short) 131, mute_voume);
                mPlayMute.setImageResource(R.mipmap.ic_mute_speaker);
                isMute = true;
            } else {
                Log.i(tag, "error: mCurrentVolume="+mCurrentVolume);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //get topbar
        Topbar topbar = (Topbar) getActivity().findViewById(R.id.top_bar);
        topbar.setTitle(R.string.nia_fm_radio);
        topbar.setLeftIcon(R.mipmap.ic_left_arrow);

        // The handler is registered first so that device messages arriving during the rest of
        // setup already reach this fragment.
        mBluetoothControl.setMsgHandler(mHandler);
        mListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mListView.addItemDecoration(new CustomDivider(getActivity()));
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(mListView);

        //set last volume
        mVolumeSeekBar.setProgress(ConfigManager.getInstance(getContext()).getRadioVoume());
        /* init current volume*/
        if (mBluetoothControl != null ) {
            int maxVolume  = mBluetoothControl.getDevicePlayMaxVolume();
            if (maxVolume > 0) {
                mVolumeSeekBar.setMax(maxVolume);
            }
            int currentVolume = mBluetoothControl.getDevicePlayVolume();
            if (currentVolume >= 0) {
                mCurrentVolume = currentVolume;
                mCurrentVolume &= 0xFF;
            }
            Log.w(tag, "Current Volume="+currentVolume+",mCurrentVolume="+mCurrentVolume);


            Log.e(tag, "max volume="+maxVolume);
        } else {
            Log.e(tag, "lib is null");
        }

        /*from app list*/
        List<Map<String, Integer>> stationList  = mBluetoothControl.getRadioStationInfoList();
        if (stationList != null) {
            mRadioData.addAll(stationList);
         } else {
            /*from device list*/
            if (getActivity() == null) {
                Log.e(tag, "getActivity() is null");
                return;
            }
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog();
            }
            if (getActivity() != null) {
                mLoadingDialog.show(getActivity().getSupportFragmentManager(), "dialog");
                mLoadingDialog.setOnDialogListener(new LoadingDialog.OnDialogListener() {
                    @Override
                    public void onCancel() {
                        getActivity().onBackPressed();
                    }
                });
            }
        }

        //update  current frequency

        mCurrentPlayingFrequency = mBluetoothControl.getRadioPlayingFrequency();
        mCurrentFrequencyIndex = mBluetoothControl.getRadioPlayingFrequencyIndex();
        Log.w(tag, "mCurrentFrequencyIndex ="+ mCurrentFrequencyIndex+", cur fre="+mCurrentPlayingFrequency);
        // The adapter is created after mRadioData is filled, with the playing index shifted down
        // by one to match row positions.
        mAdapter = new RadioAdapter(getActivity(), mRadioData,mBluetoothControl.getRadioPlayingFrequencyIndex()-1);
        mListView.setAdapter(mAdapter);

        mRadioTitle.setText(getShownFrequency(mCurrentPlayingFrequency));

        mAdapter.setOnItemClickListener(new RadioAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap plays the station by its frequency, which tryToPlayStation turns back into
                // the device's station index.
                int frequency = mRadioData.get(position).get("station_frequency");
                tryToPlayStation(frequency);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        // Starts the periodic refresh that re-syncs the highlighted row; cancelled in
        // onDestroyView.
        Mytimer();

    }

    @Override
    public void onResume() {
        super.onResume();
        MyWindowManager.showSmallWindow(getActivity());
    }

    /**
     * Sends a play request for the given frequency's device index; if the frequency is not in
     * mRadioData, the index sent is -1 and mCurrentFrequencyIndex is set to -1.
     */
    private void tryToPlayStation(int frequency) {
        int frequencyIndex = getStationIndex(frequency);
        mCurrentFrequencyIndex = frequencyIndex;//set current play frequency index
        Log.e(tag, "frequencyIndex:"+frequencyIndex+", frequency="+frequency);
        byte[] arg = new byte[3];
        arg[0] = (byte)0x06;
        arg[1] = DataTypeChangeHelper.little_intToByte(frequencyIndex, 2)[0];
        arg[2] = DataTypeChangeHelper.little_intToByte(frequencyIndex, 2)[1];
        mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 3, arg);
    }

    /**
     * Linear search by frequency returning the stored "station_index"; when frequencies repeat,
     * the first matching row wins, and -1 means no match.
     */
    private int getStationIndex(int frequency) {
        if (mRadioData != null) {
            for (int i=0;i<mRadioData.size();i++) {
               Map<String, Integer> station =  mRadioData.get(i);
               if (frequency == station.get("station_frequency")) {
                   return station.get("station_index");
               }
           }
        } else {
            Log.e(tag, "Radio data is null");
        }

        return -1;
    }

    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 12343: {
                    Intent intent = new Intent("com.jieli.bluetooth.device_mode_switch");
                    intent.putExtra("device_mode", msg.arg1);
                    MyApplication.getInstance().sendBroadcast(intent);
                    break;
                }
                case 12307:
                     syncUIState();
                    break;

                case 12341:
                    updateUI();
                    syncUIState();
                    break;
                case 12374:
                case 12352:
                    Log.i(tag, String.format("msg what 0x%04x ", msg.what));
                    Log.i(tag, "********getRadioPlayingFrequency="+mBluetoothControl.getRadioPlayingFrequency());
                    break;
                case 12372:
                    /*update current volume*/
                    mCurrentVolume = (mBluetoothControl.getDevicePlayVolume()&0xff);
                    /*update current frequency index*/
                    int newFrequencyIndex = mBluetoothControl.getRadioPlayingFrequencyIndex();
                    // The index is only updated when both the old and the new value are positive
                    // and differ, so a non-positive starting index is never replaced here;
                    // runUpdate and updateUI still overwrite it.
                    if (mCurrentFrequencyIndex!= newFrequencyIndex && newFrequencyIndex > 0 && mCurrentFrequencyIndex > 0 ) {
                        mCurrentFrequencyIndex = newFrequencyIndex;
                        mAdapter.setPlayingIndex(mCurrentFrequencyIndex-1);
                        Log.i(tag, "***********frequency index="+mCurrentFrequencyIndex);
                    }
                    /*update current frequency title*/
                    if (mCurrentPlayingFrequency > 0 &&  mCurrentPlayingFrequency != mBluetoothControl.getRadioPlayingFrequency()) {
                        mCurrentPlayingFrequency = mBluetoothControl.getRadioPlayingFrequency();
                        mRadioTitle.setText(getShownFrequency(mCurrentPlayingFrequency));
                        mAdapter.setPlayingIndex(mCurrentFrequencyIndex-1);
                        Log.i(tag, "***********frequency="+mCurrentPlayingFrequency+", mCurrentFrequencyIndex="+mCurrentFrequencyIndex);
                    }
                    break;
                default:
                    break;

            }
            // Returning false lets the Handler fall through to its own handleMessage after this
            // callback.
            return false;
        }
    });

    @Override
    public void updatePlayingInfo(Object object) {
        super.updatePlayingInfo(object);
        Log.i(tag, " updatePlayingInfo================ ");
        updateUI();
    }

    /**
     * Reads the device's current station index and highlights it, then drops any further queued
     * copies of itself, so a backlog of timer posts runs at most once.
     */
    private Runnable runUpdate = new Runnable() {

        @Override
        public void run() {
            mCurrentFrequencyIndex = mBluetoothControl.getRadioPlayingFrequencyIndex();
            Log.i(tag, "---mCurrentFrequencyIndex:" + mCurrentFrequencyIndex);

            mAdapter.setPlayingIndex(mCurrentFrequencyIndex-1);
            mHandler.removeCallbacks(runUpdate);
        }
    };

    private Timer timer;

    /**
     * The TimerTask runs off the main thread and only posts runUpdate to mHandler with a further
     * 500 ms delay, so the first refresh comes about one second after start.
     */
    private void Mytimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                mHandler.postDelayed(runUpdate, 500);
            }
        }, 500, 500);
    }


    /**
     * Pulls volume, play state, station index, station list and frequency from the control and
     * applies them to the screen; a non-null station list fully replaces mRadioData.
     */
    private void updateUI() {
            mCurrentState = mBluetoothControl.getCurrentPlayState();
            Log.i(tag, "当前播放状态:currentPlayState="+mCurrentState);
            /*set max volume*/
            int maxVolume = mBluetoothControl.getDevicePlayMaxVolume();
            if (maxVolume > 0) {
                mVolumeSeekBar.setMax(maxVolume);
            }
            /*set current volume*/
            int volume = mBluetoothControl.getDevicePlayVolume();
            if (volume >= 0) {
                mCurrentVolume = volume;
                mCurrentVolume &= 0xFF;
            }
            Log.i(tag, "---mCurrentVolume:" + mCurrentVolume + ", volume=" + volume + ", maxVolume=" + maxVolume);

            // update  current frequency index
            mCurrentFrequencyIndex = mBluetoothControl.getRadioPlayingFrequencyIndex();
            Log.e(tag, "mCurrentFrequencyIndex="+mCurrentFrequencyIndex);

            byte status  = mBluetoothControl.getDevicePlayStatus();
            Log.i(tag, "--------updatePlayingInfo--status:" + status);
            if (status == 0x05) {
                Log.e(tag, "********************searching****************");
            }
            List<Map<String, Integer>> stationList  = mBluetoothControl.getRadioStationInfoList();
            if (stationList != null) {
                // The first non-null list also closes the loading dialog opened in
                // onActivityCreated.
                if (mLoadingDialog != null && mLoadingDialog.isAdded()) {
                    mLoadingDialog.dismiss();
                }
                Log.w(tag, "New radio:"+stationList.size()+", old radio="+mRadioData.size());
                mRadioData.clear();
                mRadioData.addAll(stationList);
                mAdapter.notifyDataSetChanged();
            } else {
                Log.w(tag, "No radio.....");
            }
            short frequency = mBluetoothControl.getRadioPlayingFrequency();
            Log.e(tag, "current frequency:"+frequency);
            // Only frequencies from 870 up to 1089 update the title and selection; e.g. 1015
            // passes and shows as "101.50 MHz", while 0 leaves everything unchanged.
            if (frequency >= 870 && frequency < 1090) {
                mCurrentPlayingFrequency = frequency;
                mAdapter.setPlayingIndex(mCurrentFrequencyIndex-1);
                mRadioTitle.setText(getShownFrequency(frequency));
                setStationSelected(frequency);
            }
    }

    /**
     * Marks with 1 every row whose frequency equals the given one and clears all others to 0, then
     * redraws the whole list.
     */
    private void setStationSelected(int selectedFrequency) {
        for (int i=0;i<mRadioData.size();i++) {
            Map<String, Integer> station = mRadioData.get(i);
            int frequency = station.get("station_frequency");
            if (selectedFrequency == frequency) {
                station.put("station_selected", 1);
            } else {
                station.put("station_selected", 0);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the device volume into the seek bar and saves it as the radio volume; a negative
     * volume leaves both untouched, while a positive maximum still resizes the bar.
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

    /**
     * The raw value is multiplied by ten and split at the hundreds, e.g. 875 gives 8750, so 87 and
     * 50, which shows as "87.50 MHz"; zero or below gives an empty string.
     */
    static String getShownFrequency(int frequency) {
        String str = "";
        if (frequency > 0) {
            int temp = frequency * 10;
            // Locale.US keeps the digits ASCII regardless of the phone's language.
            str = String.format(Locale.US, "%d.%02d MHz", temp/100, temp%100);
        }
        return str;
    }

    /**
     * The timer is cancelled here because its task keeps posting to mHandler, and runUpdate
     * touches the adapter.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (timer != null) {
            timer.cancel();
        }
        if (mLoadingDialog != null && mLoadingDialog.isAdded()) {
            mLoadingDialog.dismiss();
        }
    }
}
