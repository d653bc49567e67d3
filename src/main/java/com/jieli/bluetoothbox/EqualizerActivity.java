/*
 * Runs the ten-band equalizer screen for a connected speaker: a grid of six presets and ten gain
 * sliders, kept in step with the device through the application's shared BluetoothControl. On
 * resume it points the control's messages at mMsgHandler, builds the views, sends a framed query
 * and starts a 500 ms poll. Replies arrive as messages 12354 and 12355, which update the
 * highlighted preset and move the sliders. User actions go the other way: picking a preset,
 * toggling the switch, releasing a slider, resetting or leaving can send command 136, with the
 * first payload byte picking the operation. The static Constants.UPDATE_CHECKBOX flag, set by the
 * switch, decides whether presets are shown and sent or the sliders are held flat, and preset
 * index 0 to 5 is the shared key for grid order, device bit and band-list position.
 */
package com.jieli.bluetoothbox;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.adapter.EqualizerGridviewAdapter;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.EqualizerTopbar;
import com.jieli.bluetoothbox.lib.MarqueeTextView;
import com.jieli.bluetoothbox.utils.ConfirmDialog;
import com.jieli.bluetoothcontrol.BluetoothControl;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the listener for all ten sliders at once; onStopTrackingTouch tells them apart
 * by view id.
 */
public class EqualizerActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener{
    private static final String TAG = "EqualizerActivity";

    /**
     * Sliders show gain plus this offset, so a device gain of -12 sits at progress 0, a gain of 0
     * at 12 and +5 at 17; setEQ subtracts it again before sending.
     */
    private static final int GAIN_OFFSET	= 12;
    private static final String EQ_SETTING = "bar_eq_style_band";

    private Context mContext;
    private MyApplication mApplication;

    /**Set once the disconnect notice has been shown.*/
    private boolean user_exit = false;

    /**
     * Shared control taken from MyApplication; every command sent and every device reading used on
     * this screen passes through it.
     */
    private BluetoothControl mBluetoothControl;

    private ImageView mLeftIcon;
    private MarqueeTextView mRightTextView;
    private EqualizerGridviewAdapter mAdapter;
    /**
     * Grid labels and icons, filled by prepareList in preset order 0 to 5 and handed to the
     * adapter.
     */
    private ArrayList<String> presetNames;
    private ArrayList<Integer> presetIcons;
    /**
     * Per-preset band gains read from the control, indexed by preset number; each entry is read at
     * positions 0 to 9, one per slider, so it must hold at least ten bytes.
     */
    private List<byte[]> eqSeekbarValueList;

    private byte[] rock;
    private byte[] country;
    private byte[] populoar;
    private byte[] classical;
    private byte[] jazz;
    private byte[] custom;

    /**
     * Preset index 0 to 5 decoded from the device's bitmask by getEQNum; it drives the adapter
     * highlight, the slider fill and the preset bit in setEQ.
     */
    private int currentEQ;
    /**
     * Preset the user last picked in the grid, seeded from currentEQ on each resume; the switch
     * and resetEQ send this one, turned into a bit by setEQNum.
     */
    private int currentChooseStyle;
    /**
     * Grid position of the latest click; selects which preset's values load into the sliders.
     */
    private int clickPostion;

    private GridView gridView;
    private SeekBar eq_band_1;
    private SeekBar eq_band_2;
    private SeekBar eq_band_3;
    private SeekBar eq_band_4;
    private SeekBar eq_band_5;
    private SeekBar eq_band_6;
    private SeekBar eq_band_7;
    private SeekBar eq_band_8;
    private SeekBar eq_band_9;
    private SeekBar eq_band_10;
    private LinearLayout eqSettings;
    private LinearLayout eqProgress;
    private ToggleButton eqSwitch;
    
    /**
     * Value of the "mode" intent extra, read on each resume and mapped to a device mode number in
     * sendEqualizerRequest.
     */
    private int mode;

    /**
     * Static, so the reference is shared across instances; it is replaced each time the notice is
     * built.
     */
    public static ConfirmDialog mDisconnectNoticeDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equalizer);
        mApplication = (MyApplication) getApplication();
        mContext = mApplication.getApplicationContext();
        mBluetoothControl = mApplication.getBluetoothControl();
        // The receiver stays registered from here until onDestroy, so the disconnect notice can be
        // raised while the screen is paused as well as resumed.
        registerReceiver(mReceiver, new IntentFilter("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED"));
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; a receiver left registered would leak with the
        // destroyed activity.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * A broadcast receiver to listen to the broadcasts about the phone connection state.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // The action string must match the one in the IntentFilter from onCreate exactly, or
            // the check never passes.
            if("com.jieli.bluetoothconctrol.MSG_BT_DISCONNECTED".equals(action)) {
                // user_exit makes the notice one-shot: once it has been shown, later disconnect
                // broadcasts are ignored for the life of this instance.
                if(user_exit == false){
                    user_exit = true;
                    showDisconnectNoticeDialog(R.string.No_bluetooth_please_connect_with_the_device);
                }
            }
        }
    };

    /**
     * Builds a notice with only the OK button visible and marks it non-cancelable, so the OK
     * handler below is the way out of it.
     */
    private void showDisconnectNoticeDialog(int msg) {
        mDisconnectNoticeDialog = new ConfirmDialog(this, msg);
        if(mDisconnectNoticeDialog != null && mDisconnectNoticeDialog.isShowing()) {
            mDisconnectNoticeDialog.dismiss();
        }
        mDisconnectNoticeDialog.setNotifyVisibility(View.VISIBLE);
        mDisconnectNoticeDialog.setNotify(getString(R.string.dialog_notify));
        mDisconnectNoticeDialog.setNotifyIcon(android.R.drawable.ic_dialog_info);
        mDisconnectNoticeDialog.setDialogOkAndCancelVisibility(View.GONE);
        mDisconnectNoticeDialog.setDialogOkVisibility(View.VISIBLE);
        mDisconnectNoticeDialog.setCancelable(false);
        if(!mDisconnectNoticeDialog.isShowing()) {
            mDisconnectNoticeDialog.show();
        }
        mDisconnectNoticeDialog.setOnClickListener(new ConfirmDialog.OnDialogClickListener() {

            @Override
            public void onDialogClick(Dialog dialog, int which) {
                // On OK the screen closes with RESULT_OK, then a socket connection is attempted to
                // whichever device the control reports as audio-connected; when that is null
                // nothing is attempted.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    mDisconnectNoticeDialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
	                    BluetoothDevice autoDevice = mBluetoothControl.getAudioConnectedDevice();
	                    if(autoDevice != null){
	                    	mBluetoothControl.tryToConnectBluetoothSocket(autoDevice.getAddress());
	                    }
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // getIntExtra yields 0 when the extra is absent, which sendEqualizerRequest treats the
        // same as mode 1.
        mode = getIntent().getIntExtra("mode", 0);
        mApplication = (MyApplication) getApplication();
        mContext = mApplication.getApplicationContext();

        mBluetoothControl = mApplication.getBluetoothControl();

        // From here the control's messages land in mMsgHandler, which also forwards each one to
        // the application's current-activity handler.
        mBluetoothControl.setMsgHandler(mMsgHandler);
        // Seeds the chosen preset with the last decoded one, so the switch and reset target it
        // before the user clicks anything; on a fresh instance both are 0.
        currentChooseStyle = currentEQ;

        // init must run before the request and the timer, because their handlers touch eqSwitch,
        // mAdapter and the sliders that init creates.
        init();
        sendEqualizerRequest();
        Mytimer();
    }
    
    /**
     * The Timer thread fires every 500 ms after a first 500 ms delay, but only posts pollRunnable
     * to mMsgHandler, so the view work runs on the main thread whose looper that handler was bound
     * to at construction. Each call starts a separate Timer.
     */
    private void Mytimer() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                mMsgHandler.post(pollRunnable);
            }
        };
        timer.schedule(task, 500, 500);
    }

    /**
     * Builds a 22-byte framed query and hands it to the control. Frame: bytes 0-1 flag, 2-3 CRC16,
     * 4-5 payload length, 6-21 the 16-byte payload. Payload: the "JLID" tag at offset 0, a length
     * field at 4, and at 8 the eight-byte value made of the "EQVL" tag followed by "EQCU".
     */
    private void sendEqualizerRequest(){
    	byte[] allData = new byte[22];
    	byte[] allRealData = new byte[16];   	
    	// Tag bytes come from DataTypeChangeHelper.StringToByte and are copied to the start of the
    	// payload.
    	byte[] jlid =DataTypeChangeHelper.StringToByte("JLID");
    	System.arraycopy(jlid,0,allRealData,0,jlid.length);
    	
    	
    	// Value section: two tags side by side, copied at offsets 0 and 4 of this eight-byte
    	// array.
    	byte[] jlidValue = new byte[8];
    	byte[] eqvl = DataTypeChangeHelper.StringToByte("EQVL");
    	int myEqvlLength = DataTypeChangeHelper.byteArrayToInt(eqvl);
    	byte[] eqvlBigLength = DataTypeChangeHelper.little_intToByte(myEqvlLength, 4);
    	
    	byte[] eqcu =DataTypeChangeHelper.StringToByte("EQCU");
    	int myEqcuLength = DataTypeChangeHelper.byteArrayToInt(eqvl);
    	byte[] eqcuBigLength = DataTypeChangeHelper.little_intToByte(myEqcuLength, 4);
    	System.arraycopy(eqvl, 0, jlidValue, 0, eqvlBigLength.length);
    	System.arraycopy(eqcu, 0, jlidValue, 4, eqcuBigLength.length);
    	
    	// The value-section length, 8, is converted through int2byte, byteArrayToInt and
    	// little_intToByte into a four-byte field placed at payload offset 4.
    	byte[] jlidLength = DataTypeChangeHelper.int2byte(jlidValue.length);
    	int myJlidLength =DataTypeChangeHelper.byteArrayToInt(jlidLength);
    	byte[] jlidBigLength = DataTypeChangeHelper.little_intToByte(myJlidLength, 4);
    	
    	System.arraycopy(jlidBigLength, 0, allRealData,4, jlid.length);
    	// The value section fills payload bytes 8 to 15, which is why the payload is 16 bytes
    	// long.
    	System.arraycopy(jlidValue, 0, allRealData,8, jlidValue.length);

        // Packet: 0xFFFF flag, CRC16, payload length, then the payload
        byte[]packageFlag = new byte[2];
        packageFlag[0]= (byte) 0xFF;
        packageFlag[1]= (byte) 0xFF;
        // The 0xFF 0xFF flag passes through toInt and little_intToByte and is written at frame
        // offset 0.
        byte[] packageFLagBig =DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
    	System.arraycopy(packageFLagBig,0,allData, 0, packageFLagBig.length);
    	
    	// The CRC is taken over the finished payload, so every payload write above must come
    	// first; changing allRealData after this point would leave the stored CRC stale.
    	byte[]crc = DataTypeChangeHelper.intToByte(
    			DataTypeChangeHelper.CRC16_Check(allRealData, 2));
    	byte[]crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
    	System.arraycopy(crcBig,0,allData,2, crcBig.length);
    	
        // The length field counts only the payload, 16, converted to two bytes and written at
        // frame offset 4, just before the payload itself at 6.
        byte[] packageLengthBig =DataTypeChangeHelper.little_intToByte(allRealData.length, 2);
    	System.arraycopy(packageLengthBig,0,allData,4, packageLengthBig.length);
    	System.arraycopy(allRealData,0,allData,6, allRealData.length);

    	// Maps the intent mode to the device mode number: 1 gives 0, 2 gives 1, 3 gives 3, and any
    	// other value, including the default 0, leaves 0.
    	byte[] param = {0};
    	short modeNumber = 0;
    	if(mode == 1){
    	    modeNumber = 0;
		}else if(mode == 2){
			modeNumber = 1;
		}else if(mode == 3){
			modeNumber = 3;
		}
    	
    	// param carries a single zero byte, and the framed query goes as the last argument.
    	mBluetoothControl.tryToSendEQControlCmd((short) 1, modeNumber, 
    			(short) 1, param,allData);
    }

    /**
     * Polling path, run on the main thread every 500 ms: it re-reads the control's current preset,
     * decodes it, and either highlights it or, with the switch off, clears the highlight and
     * flattens the sliders. It repeats the handling of message 12354.
     */
    private Runnable pollRunnable = new Runnable() {

        @Override
        public void run() {
            currentEQ = mBluetoothControl.getCurrentEQ();
            // getEQNum also writes the field, so after this line currentEQ holds an index, never
            // the raw bitmask.
            currentEQ = getEQNum((byte) currentEQ);
            // Switch on: show the on-state button and highlight the decoded preset. Switch off:
            // highlight -1, which matches no preset index, and reset moves every band back to zero
            // gain.
            if(Constants.UPDATE_CHECKBOX){
                eqSwitch.setButtonDrawable(R.drawable.large_bt_on);
                if(mAdapter != null){
                    mAdapter.setCurrentEQ(currentEQ);
                    mAdapter.notifyDataSetChanged();
                }
            }else{
                mAdapter.setCurrentEQ(-1);
                mAdapter.notifyDataSetChanged();
                reset();
            }
        }
    };

    /**
     * Handles the control's messages on the main thread. Every message is first copied on to the
     * application's current-activity handler, then codes 12354 and 12355 are handled here; other
     * codes are only forwarded.
     */
    private Handler mMsgHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
    		// obtainMessage copies what, arg1, arg2 and obj into a fresh Message, because the
    		// incoming one is recycled by the looper once this method returns.
    		Handler handler = mApplication.getCurrentActivityHandler();
    		if(handler != null){
    			handler.obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj).sendToTarget();
    		}
            switch(msg.what) {

                // Same update as pollRunnable: decode the preset bitmask, then refresh the switch,
                // the highlight and, when the switch is off, the sliders.
                case 12354:
                	currentEQ = mBluetoothControl.getCurrentEQ();
                    currentEQ = getEQNum((byte) currentEQ);
                    if(Constants.UPDATE_CHECKBOX){
                        eqSwitch.setButtonDrawable(R.drawable.large_bt_on);
                        if(mAdapter != null){
                            mAdapter.setCurrentEQ(currentEQ);
                            mAdapter.notifyDataSetChanged();
                        }
                    }else{
                        mAdapter.setCurrentEQ(-1);
                        mAdapter.notifyDataSetChanged();
                        reset();
                    }

                    break;
                case 12355:
                	// Band values for all presets; the sliders move only when the list exists, and
                	// then from the entry at the decoded preset index.
                	eqSeekbarValueList = mBluetoothControl.getEqSeekbarValueList();
                	if(eqSeekbarValueList != null){
                    	currentEQ = mBluetoothControl.getCurrentEQ();
                        currentEQ = getEQNum((byte) currentEQ);
                    	// Each branch reads ten gains for its preset and adds GAIN_OFFSET, so a
                    	// stored -4 sets progress 8. The getter's index test always passes here
                    	// because the branch already matched it. If currentEQ is outside 0 to 5,
                    	// no slider moves.
                    	if(currentEQ == 0){
                    		eq_band_1.setProgress(getRock(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getRock(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getRock(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getRock(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getRock(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getRock(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getRock(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getRock(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getRock(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getRock(currentEQ)[9] + GAIN_OFFSET);
                        } else if(currentEQ == 1){
                            eq_band_1.setProgress(getCountry(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getCountry(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getCountry(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getCountry(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getCountry(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getCountry(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getCountry(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getCountry(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getCountry(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getCountry(currentEQ)[9] + GAIN_OFFSET);
                        } else if(currentEQ == 2){
                            eq_band_1.setProgress(getPopuloar(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getPopuloar(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getPopuloar(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getPopuloar(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getPopuloar(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getPopuloar(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getPopuloar(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getPopuloar(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getPopuloar(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getPopuloar(currentEQ)[9] + GAIN_OFFSET);
                        } else if(currentEQ == 3){
                            eq_band_1.setProgress(getClassical(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getClassical(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getClassical(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getClassical(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getClassical(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getClassical(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getClassical(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getClassical(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getClassical(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getClassical(currentEQ)[9] + GAIN_OFFSET);
                        } else if(currentEQ == 4){
                            eq_band_1.setProgress(getJazz(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getJazz(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getJazz(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getJazz(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getJazz(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getJazz(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getJazz(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getJazz(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getJazz(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getJazz(currentEQ)[9] + GAIN_OFFSET);
                        } else if(currentEQ == 5){
                            eq_band_1.setProgress(getCustom(currentEQ)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getCustom(currentEQ)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getCustom(currentEQ)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getCustom(currentEQ)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getCustom(currentEQ)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getCustom(currentEQ)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getCustom(currentEQ)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getCustom(currentEQ)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getCustom(currentEQ)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getCustom(currentEQ)[9] + GAIN_OFFSET);
                        }
                	}
                	break;
            }
        }
    };

    /**
     * Returns entry 0 of the band list only when asked for preset 0 and the list exists, otherwise
     * null. The five getters below repeat this for indices 1 to 5, so callers must pass the
     * matching index before indexing the result.
     */
    private byte[] getRock(int currentEQ) {
        byte[] b = null;
        if(( currentEQ == 0 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(0);
        }

        return b;
    }

    /**
     * Same pattern as getRock, for list entry 1.
     */
    private byte[] getCountry( int currentEQ ) {
    	byte[] b = null;
        if(( currentEQ == 1 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(1);
        }
        return b;
    }

    private byte[] getPopuloar( int currentEQ ) {
    	byte[] b = null;
    	if(( currentEQ == 2 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(2);
        }
        return b;
    }

    private byte[] getClassical( int currentEQ ) {
    	byte[] b = null;
    	if(( currentEQ == 3 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(3);
        }
        return b;
    }

    private byte[] getJazz( int currentEQ ){
    	byte[] b = null;
    	if(( currentEQ == 4 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(4);
        }
        return b;
    }

    /**
     * Same pattern as getRock, for list entry 5, the last index the band list is read at.
     */
    private byte[] getCustom( int currentEQ ) {
    	byte[] b = null;
    	if(( currentEQ == 5 ) && ( eqSeekbarValueList != null )){
            b =  eqSeekbarValueList.get(5);
        }
    	return b;
    }

    /**
     * Decodes a preset bitmask to an index by testing bits 0 to 5 from the lowest up, so the
     * lowest set bit wins: 0x08 gives 3 and 0x06 gives 1. If none of those bits is set, the field
     * currentEQ keeps its old value and that is returned. The result is also stored in currentEQ.
     */
    private int getEQNum(byte b){ 
    	if((b & 0x01) == 0x01){
    		currentEQ = 0;
    	}else if((b & 0x02) >> 1 == 0x01){
    		currentEQ = 1;
    	}else if((b & 0x04) >> 2 == 0x01){
    		currentEQ = 2;
    	}else if((b & 0x08) >> 3 == 0x01){
    		currentEQ = 3;
    	}else if((b & 0x10) >> 4 == 0x01){
    		currentEQ = 4;
    	}else if((b & 0x20) >> 5 == 0x01){
    		currentEQ = 5;
    	}
    	return currentEQ;
    }

    /**
     * Encodes one preset index as its bit, the reverse of getEQNum: index 3 gives 1 << 3 = 0x08
     * and index 0 gives 0x01. Only indices 0 to 7 fit the byte; index 8 shifts the bit out and the
     * cast yields 0.
     */
    private byte setEQNum( byte b ) {
    	return (byte) (1 << b);
    }

    /**
     * Puts every slider at GAIN_OFFSET, which setEQ would read as zero gain. It only moves the
     * views; nothing is sent to the device.
     */
    public void reset() {
        eq_band_1.setProgress(GAIN_OFFSET);
        eq_band_2.setProgress(GAIN_OFFSET);
        eq_band_3.setProgress(GAIN_OFFSET);
        eq_band_4.setProgress(GAIN_OFFSET);
        eq_band_5.setProgress(GAIN_OFFSET);
        eq_band_6.setProgress(GAIN_OFFSET);
        eq_band_7.setProgress(GAIN_OFFSET);
        eq_band_8.setProgress(GAIN_OFFSET);
        eq_band_9.setProgress(GAIN_OFFSET);
        eq_band_10.setProgress(GAIN_OFFSET);
    }

    /**
     * Runs on every resume: fresh preset lists, slider references and listeners, switch state,
     * grid adapter and top-bar handlers. prepareList comes first because the adapter built below
     * takes its two lists.
     */
    public void init() {
        prepareList();

        eq_band_1 = (SeekBar) findViewById(R.id.eq_band_1);
        eq_band_1.setOnSeekBarChangeListener(this);
        eq_band_2 = (SeekBar) findViewById(R.id.eq_band_2);
        eq_band_2.setOnSeekBarChangeListener(this);
        eq_band_3 = (SeekBar) findViewById(R.id.eq_band_3);
        eq_band_3.setOnSeekBarChangeListener(this);
        eq_band_4 = (SeekBar) findViewById(R.id.eq_band_4);
        eq_band_4.setOnSeekBarChangeListener(this);
        eq_band_5 = (SeekBar) findViewById(R.id.eq_band_5);
        eq_band_5.setOnSeekBarChangeListener(this);
        eq_band_6 = (SeekBar) findViewById(R.id.eq_band_6);
        eq_band_6.setOnSeekBarChangeListener(this);
        eq_band_7 = (SeekBar) findViewById(R.id.eq_band_7);
        eq_band_7.setOnSeekBarChangeListener(this);
        eq_band_8 = (SeekBar) findViewById(R.id.eq_band_8);
        eq_band_8.setOnSeekBarChangeListener(this);
        eq_band_9 = (SeekBar) findViewById(R.id.eq_band_9);
        eq_band_9.setOnSeekBarChangeListener(this);
        eq_band_10 = (SeekBar) findViewById(R.id.eq_band_10);
        eq_band_10.setOnSeekBarChangeListener(this);

        eqSettings = (LinearLayout) findViewById(R.id.eq_settings);
        eqProgress = (LinearLayout) findViewById(R.id.eq_progress);
        eqSwitch = (ToggleButton) findViewById(R.id.equalizer_switch);
        // The state is restored before the listener is attached, so this setChecked does not fire
        // onCheckedChanged and send a command.
        eqSwitch.setChecked(Constants.UPDATE_CHECKBOX);
        eqSwitch.setOnCheckedChangeListener(eq_switch_listener);
        // The adapter starts by highlighting currentEQ from the previous decode, which is 0 the
        // first time the screen opens.
        mAdapter = new EqualizerGridviewAdapter(this, presetNames, presetIcons, currentEQ);
        gridView = (GridView)findViewById(R.id.gridView1);
        gridView.setAdapter(mAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Both fields take the position; currentChooseStyle is what the switch and reset
                // send later, clickPostion picks the slider values below.
                currentChooseStyle = position;
                clickPostion = position;
                // Selection payload: byte 0 is 0 and byte 1 the preset bit, so position 2 gives
                // {0, 0x04}. It is sent only while the switch is on.
                byte[] param = { 0,setEQNum((byte) currentChooseStyle) };
                if(Constants.UPDATE_CHECKBOX){
                	mBluetoothControl.tryToSendControlCmd((short) 136, param);
                }
                // The sliders load from whatever list the control holds at this moment; with the
                // switch off they are left as they are.
                eqSeekbarValueList = mBluetoothControl.getEqSeekbarValueList();
                if(Constants.UPDATE_CHECKBOX){
                    if(eqSeekbarValueList != null){
                    	// Same per-preset fill as message 12355, keyed by the clicked position.
                    	if(clickPostion == 0){
                    		eq_band_1.setProgress(getRock(clickPostion)[0] + GAIN_OFFSET);
                    		eq_band_2.setProgress(getRock(clickPostion)[1] + GAIN_OFFSET);
                    		eq_band_3.setProgress(getRock(clickPostion)[2] + GAIN_OFFSET);
                    		eq_band_4.setProgress(getRock(clickPostion)[3] + GAIN_OFFSET);
                    		eq_band_5.setProgress(getRock(clickPostion)[4] + GAIN_OFFSET);
                    		eq_band_6.setProgress(getRock(clickPostion)[5] + GAIN_OFFSET);
                    		eq_band_7.setProgress(getRock(clickPostion)[6] + GAIN_OFFSET);
                    		eq_band_8.setProgress(getRock(clickPostion)[7] + GAIN_OFFSET);
                    		eq_band_9.setProgress(getRock(clickPostion)[8] + GAIN_OFFSET);
                    		eq_band_10.setProgress(getRock(clickPostion)[9] + GAIN_OFFSET);
                        } else if(clickPostion == 1){
                            eq_band_1.setProgress(getCountry(clickPostion)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getCountry(clickPostion)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getCountry(clickPostion)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getCountry(clickPostion)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getCountry(clickPostion)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getCountry(clickPostion)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getCountry(clickPostion)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getCountry(clickPostion)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getCountry(clickPostion)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getCountry(clickPostion)[9] + GAIN_OFFSET);
                        } else if(clickPostion == 2){
                            eq_band_1.setProgress(getPopuloar(clickPostion)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getPopuloar(clickPostion)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getPopuloar(clickPostion)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getPopuloar(clickPostion)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getPopuloar(clickPostion)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getPopuloar(clickPostion)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getPopuloar(clickPostion)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getPopuloar(clickPostion)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getPopuloar(clickPostion)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getPopuloar(clickPostion)[9] + GAIN_OFFSET);
                        } else if(clickPostion == 3){
                            eq_band_1.setProgress(getClassical(clickPostion)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getClassical(clickPostion)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getClassical(clickPostion)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getClassical(clickPostion)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getClassical(clickPostion)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getClassical(clickPostion)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getClassical(clickPostion)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getClassical(clickPostion)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getClassical(clickPostion)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getClassical(clickPostion)[9] + GAIN_OFFSET);
                        } else if(clickPostion == 4){
                            eq_band_1.setProgress(getJazz(clickPostion)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getJazz(clickPostion)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getJazz(clickPostion)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getJazz(clickPostion)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getJazz(clickPostion)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getJazz(clickPostion)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getJazz(clickPostion)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getJazz(clickPostion)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getJazz(clickPostion)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getJazz(clickPostion)[9] + GAIN_OFFSET);
                        } else if(clickPostion == 5){
                            eq_band_1.setProgress(getCustom(clickPostion)[0] + GAIN_OFFSET);
                            eq_band_2.setProgress(getCustom(clickPostion)[1] + GAIN_OFFSET);
                            eq_band_3.setProgress(getCustom(clickPostion)[2] + GAIN_OFFSET);
                            eq_band_4.setProgress(getCustom(clickPostion)[3] + GAIN_OFFSET);
                            eq_band_5.setProgress(getCustom(clickPostion)[4] + GAIN_OFFSET);
                            eq_band_6.setProgress(getCustom(clickPostion)[5] + GAIN_OFFSET);
                            eq_band_7.setProgress(getCustom(clickPostion)[6] + GAIN_OFFSET);
                            eq_band_8.setProgress(getCustom(clickPostion)[7] + GAIN_OFFSET);
                            eq_band_9.setProgress(getCustom(clickPostion)[8] + GAIN_OFFSET);
                            eq_band_10.setProgress(getCustom(clickPostion)[9] + GAIN_OFFSET);
                        }
                    }
                }

            }
        });
        // Top bar: the left arrow saves and closes the screen, and the right-hand text sends a
        // reset for the chosen preset.
        EqualizerTopbar mEqualizerTopbar = (EqualizerTopbar) findViewById(R.id.top_bar);
        mEqualizerTopbar.setLeftIcon(R.drawable.arrow_drawable);
        mEqualizerTopbar.setTitle(R.string.equalizer);
        mEqualizerTopbar.setRightText(R.string.reset);
        mLeftIcon = (ImageView) findViewById(R.id.head_left_icon);
        mLeftIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // saveEQ runs before finish, so the save command is handed to the control before
                // the activity starts closing.
                saveEQ();
                finish();
            }
        });
        mRightTextView = (MarqueeTextView) findViewById(R.id.head_right_textview);
        mRightTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetEQ();
            }
        });
    }

    /**
     * Order is the contract: position n in both lists is preset n for getEQNum, setEQNum and the
     * band list, so inserting or reordering entries shifts every mapping.
     */
    public void prepareList(){
        presetNames = new ArrayList<String>();
        presetNames.add(getResources().getString(R.string.eq_rock));
        presetNames.add(getResources().getString(R.string.eq_rural));
        presetNames.add(getResources().getString(R.string.eq_popular));
        presetNames.add(getResources().getString(R.string.eq_classical));
        presetNames.add(getResources().getString(R.string.eq_jazz));
        presetNames.add(getResources().getString(R.string.eq_customize));
        presetIcons = new ArrayList<Integer>();
        presetIcons.add(R.drawable.eq_rock_drawable);
        presetIcons.add(R.drawable.eq_rural_drawable);
        presetIcons.add(R.drawable.eq_popular_drawable);
        presetIcons.add(R.drawable.eq_classical_drawable);
        presetIcons.add(R.drawable.eq_jazz_drawable);
        presetIcons.add(R.drawable.eq_customize_drawable);
    }

    /**
     * Toggles the shared Constants.UPDATE_CHECKBOX that the poll and the messages read. Turning on
     * re-selects currentChooseStyle on the device and, 500 ms later, re-sends the query through
     * runUpdate. Turning off sends {0, 0}, a mask with no preset bit, clears the highlight and
     * flattens the sliders.
     */
    private CompoundButton.OnCheckedChangeListener eq_switch_listener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            if (cb == eqSwitch) {
                if (isChecked) {
                    Constants.UPDATE_CHECKBOX = true;
                    eqSwitch.setButtonDrawable(R.drawable.large_bt_on);
                    byte[] param = { 0,setEQNum((byte) currentChooseStyle) };
                    mBluetoothControl.tryToSendControlCmd((short) 136, param);
                    // The query is deferred 500 ms after the selection command instead of being
                    // sent together with it.
                    mMsgHandler.postDelayed(runUpdate, 500);
                } else {
                    Constants.UPDATE_CHECKBOX = false;
                    eqSwitch.setButtonDrawable(R.drawable.large_bt_off);
                    byte[] param = {0, 0};
                    mBluetoothControl.tryToSendControlCmd((short) 136, param);
                    if(mAdapter != null){
                        mAdapter.setCurrentEQ(-1);
                        reset();
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Sends the query once, then removes any other pending posts of itself, so several quick
     * toggles that queued it more than once produce a single query.
     */
    private Runnable runUpdate = new Runnable() {

        @Override
        public void run() {
            sendEqualizerRequest();
            mMsgHandler.removeCallbacks(runUpdate);
        }
    };

    /**
     * Single-byte payload {2} under command 136, sent when the screen is left by the back arrow or
     * the back key.
     */
    public void saveEQ(){
        byte[] param = { 2 };
        mBluetoothControl.tryToSendControlCmd((short) 136, param);
    }

    /**
     * Payload {3, preset bit, ten zero bytes} for currentChooseStyle, so style 4 gives {3, 0x10,
     * 0, ...}. The sliders are not changed here.
     */
    public void resetEQ(){
        byte[] param = new byte[12];
        param[0] = 3;
        param[1] = setEQNum((byte) currentChooseStyle);
        mBluetoothControl.tryToSendControlCmd((short) 136, param);
    }

    /**
     * Payload {1, bit of currentEQ, ten gains}, each gain being slider progress minus GAIN_OFFSET,
     * so progress 15 sends 3 and progress 0 sends -12. Every branch fills bytes 2 to 11 the same
     * way; when neither currentChooseStyle nor currentEQ lies in 0 to 5, those bytes stay zero.
     */
    public void setEQ(){
    	
    	byte[] param = new byte[12];
    	param[0] = 1;
        param[1] = setEQNum((byte) currentEQ);
        if(currentChooseStyle == 0 || currentEQ == 0){
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        } else if(currentChooseStyle == 1 || currentEQ == 1) {
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        } else if(currentChooseStyle == 2 || currentEQ == 2) {
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        } else if(currentChooseStyle == 3 || currentEQ == 3) {
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        } else if(currentChooseStyle == 4 || currentEQ == 4){
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        } else if(currentChooseStyle == 5 || currentEQ == 5) {
        	param[2] = (byte)(eq_band_1.getProgress() - GAIN_OFFSET);
        	param[3] = (byte)(eq_band_2.getProgress() - GAIN_OFFSET);
        	param[4] = (byte)(eq_band_3.getProgress() - GAIN_OFFSET);
        	param[5] = (byte)(eq_band_4.getProgress() - GAIN_OFFSET);
        	param[6] = (byte)(eq_band_5.getProgress() - GAIN_OFFSET);
        	param[7] = (byte)(eq_band_6.getProgress() - GAIN_OFFSET);
        	param[8] = (byte)(eq_band_7.getProgress() - GAIN_OFFSET);
        	param[9] = (byte)(eq_band_8.getProgress() - GAIN_OFFSET);
        	param[10] = (byte)(eq_band_9.getProgress() - GAIN_OFFSET);
        	param[11] = (byte)(eq_band_10.getProgress() - GAIN_OFFSET);
        }
        mBluetoothControl.tryToSendControlCmd((short) 136, param);
    }

    /**
     * Left empty, so the setProgress calls made while loading presets or resetting never send
     * anything back to the device.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Gains go out only when a finger lifts from one of the ten bands, once per drag rather than
     * on every step, and releasing any band sends all ten.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {
            case R.id.eq_band_1:
            case R.id.eq_band_2:
            case R.id.eq_band_3:
            case R.id.eq_band_4:
            case R.id.eq_band_5:
            case R.id.eq_band_6:
            case R.id.eq_band_7:
            case R.id.eq_band_8:
            case R.id.eq_band_9:
            case R.id.eq_band_10:
                setEQ();
                break;
            default:
                break;
        }
    }

    /**
     * The save is sent before super closes the activity, as the back arrow does.
     */
    @Override
    public void onBackPressed() {
        saveEQ();
        super.onBackPressed();
    }

}
