/*
 * Drives an equalizer screen for a connected speaker: a grid and left/right arrows pick a style, a
 * toggle switches the equalizer on or off, and ten vertical seek bars show, and in style 5 edit,
 * per-band gains. Style and gain changes go out through mBluetoothControl as command 136. The
 * first payload byte of that command selects the action (0 select style, 1 set band values, 2
 * save, 3 reset), and the second byte carries the style as a single bit from setEQNum. Device
 * replies arrive as messages on mHandler, registered in onActivityCreated, which reads the style
 * bitmask and per-style gain list held by mBluetoothControl and pushes them into the bars through
 * syncEqualizerStyle and syncEqualizerValue. The static Constants.UPDATE_CHECKBOX flag mirrors the
 * toggle and gates style changes, onResume requests fresh parameters, and onPause asks the device
 * to save.
 */
package com.jieli.bluetoothbox.fragments;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jieli.bluetooth.nuoyada.R;
import com.jieli.bluetoothbox.BaseContainerFragment;
import com.jieli.bluetoothbox.MyApplication;
import com.jieli.bluetoothbox.adapter.GridEqualizerAdapter;
import com.jieli.bluetoothbox.bean.CommonInfo;
import com.jieli.bluetoothbox.lib.Constants;
import com.jieli.bluetoothbox.lib.Topbar;
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements OnClickListener only for the two arrow buttons, which onClick tells apart by view id.
 */
public class EqualizerSettingsFragment extends BaseContainerFragment implements View.OnClickListener {
    static String tag = EqualizerSettingsFragment.class.getSimpleName();
    /**
     * Seek-bar progress is gain plus this offset, so negative gains fit a progress that starts at
     * zero: progress 12 means gain 0, progress 17 means +5 and progress 7 means -5.
     */
    private static final int GAIN_OFFSET = 12;
    /**
     * 均衡器区域布局
     */
    private LinearLayout mEqualizerLayout;

    private TypedArray mTypeArray;//均衡器风格的小图标
    private String[] menuArray;//均衡器风格的文本
    private List<CommonInfo> mEqualizerStyles;//均衡器风格的图标、文本等信息
    private GridEqualizerAdapter mGridAdapter;
    private List<CommonInfo> mEqualizerData;//提供均衡器拉杆的文本、拉杆实际的值
    private String[] equalizers;
    /**
     * One holder per band bar, in band order; index i also equals the bar's view id, and setEQ
     * sends the bars in this order.
     */
    private List<ViewHolder> mViewHolders;
    private int mCurrentEqStyle;//记录当前的均衡器风格:0-5，5为私人定制
    private ImageButton leftBtn;
    private ImageButton rightBtn;
    private TextView currentStyle;
    /**
     * Toggle Button:开关按钮
     */
    private ToggleButton mToggleButton;
    /**
     * Gain arrays as last fetched from mBluetoothControl, indexed by style number; entry
     * [style][band] is a signed gain without the offset.
     */
    private List<byte[]> mEqualizerValues;
    private Runnable runUpdate = new Runnable() { //只移除自身的回调
        @Override
        public void run() {
            mHandler.removeCallbacks(runUpdate);
        }
    };
    //记录当前是否开启或关闭均衡器
    private int eqFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the bars are refreshed from the device once its
        // reply reaches mHandler rather than from local state.
        sendEqualizerRequest();
    }

    @Override
    public void onPause() {
        super.onPause();
        //每次离开均衡器这个界面时就将当前界面的均衡器参数保存起来
        saveEQ();
    }

    /**
     * 布局放到onCreateView中
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and wires views; the grid, bars and listeners are built in
        // onActivityCreated, which relies on getView() returning this view.
        View view = inflater.inflate(R.layout.equalizer_fragment, container, false);
        mEqualizerLayout = (LinearLayout) view.findViewById(R.id.equalizer_layout);
        mToggleButton = (ToggleButton) view.findViewById(R.id.toggle_button);
        leftBtn = (ImageButton) view.findViewById(R.id.left);
        leftBtn.setOnClickListener(this);
        rightBtn = (ImageButton) view.findViewById(R.id.right);
        rightBtn.setOnClickListener(this);
        currentStyle = (TextView) view.findViewById(R.id.current_style);
        return view;
    }

    /**
     * Created by Mytimer at the end of onActivityCreated and cancelled in onDestroyView, so it
     * lives only while the view exists.
     */
    private Timer timer;

    /**
     * The Timer runs on its own background thread every 200 ms, after a first 200 ms delay. It
     * reaches the UI thread only through mHandler.postDelayed, so each tick queues runUpdate 200
     * ms later. onDestroyView cancels it.
     */
    private void Mytimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.postDelayed(runUpdate, 200L);
            }
        }, 200L, 200L);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Topbar topbar = (Topbar) getActivity().findViewById(R.id.top_bar);
        topbar.setTitle(R.string.nia_eq_setting);
        topbar.setLeftIcon(R.mipmap.ic_left_arrow);
        // Registered here, before onResume sends its first request, so replies from
        // sendEqualizerRequest reach handleMessage below.
        mBluetoothControl.setMsgHandler(mHandler);


        int i;
        //-------------menu start-------------
        mEqualizerStyles = new ArrayList<CommonInfo>();
        menuArray = getResources().getStringArray(R.array.my_equalizer_texts);
        mTypeArray = getResources().obtainTypedArray(R.array.my_equalizer_icons);
        // Builds one grid entry per style label; menuArray and mTypeArray are read by the same
        // index, so the icon array needs at least as many entries as the text array.
        for (i = 0; i < menuArray.length; i++) {
            Drawable drawable = null;
            // Context.getDrawable exists only from API 21; older releases fall back to
            // Resources.getDrawable.
            if (Build.VERSION.SDK_INT >= 21) {
                drawable = MyApplication.getInstance().getDrawable(mTypeArray.getResourceId(i, 0));
            } else {
                drawable = getResources().getDrawable(mTypeArray.getResourceId(i, 0));
            }
            mEqualizerStyles.add(new CommonInfo(0, menuArray[i], drawable, false));
        }
        mGridAdapter = new GridEqualizerAdapter(getActivity(), mEqualizerStyles);
        RecyclerView grid = (RecyclerView) getView().findViewById(R.id.equalizer_grid);
        // Lays the style entries out three to a row.
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        grid.setAdapter(mGridAdapter);
        //-------------menu end-------------

        equalizers = MyApplication.getInstance().getResources().getStringArray(R.array.equalizer_values);
        mEqualizerValues = new ArrayList<byte[]>();
        // mEqualizerData holds one title and progress per band label from equalizer_values;
        // resetEqualizerValue and syncEqualizerValue index mViewHolders by its positions, so that
        // array must not have more entries than the ten bars built below.
        mEqualizerData = new ArrayList<CommonInfo>();
        for (String equalizer : equalizers) {
            // Progress GAIN_OFFSET is 0 dB, so every band starts at 0 dB.
            mEqualizerData.add(new CommonInfo(GAIN_OFFSET, equalizer));
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mViewHolders = new ArrayList<ViewHolder>();
        // Builds exactly ten bars, matching the ten gain bytes (indices 2 to 11) that setEQ packs
        // into its 12-byte payload.
        for (i = 0; i < 10; i++) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.vertical_bar_layout, null);
            view.setLayoutParams(layoutParams);
            ViewHolder holder = new ViewHolder(view);
            // The id equals the list index, which the search in onStopTrackingTouch relies on to
            // find this bar's holder.
            holder.mSeeKBar.setId(i);
            holder.mSeeKBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    Log.i(tag, "id=" + seekBar.getId() + ", progress=" + seekBar.getProgress() + ", " + (seekBar.getProgress() % GAIN_OFFSET));
                    // Linear search for the holder whose bar has this id; with ids 0 to 9 assigned
                    // above, position ends up equal to the id, and it stays -1 only for a bar not
                    // in the list.
                    int position = -1;
                    for (int i = 0; i < mViewHolders.size(); i++) {
                        if (seekBar.getId() != mViewHolders.get(i).mSeeKBar.getId()) {
                            continue;
                        } else {
                            position = i;
                            break;
                        }
                    }
                    if (position >= 0) {
                        // Example: progress 9 gives value -3, shown as "-3"; progress 15 gives 3,
                        // shown as "+3".
                        int value = seekBar.getProgress() - GAIN_OFFSET;
                        if (value > 0) {
                            mViewHolders.get(position).mValueText.setText("+" + value);
                        } else if (value == 0) {
                            mViewHolders.get(position).mValueText.setText("" + value);
                        } else {
                            mViewHolders.get(position).mValueText.setText("-" + (-value));
                        }
                    }
                    // Sends all ten bars, not just the moved one, under the current style bit.
                    setEQ();
                    //私人定制模式下保存并重新获取数据
                    if (mCurrentEqStyle == 5) {
                        // In style 5 the new gains are saved on the device, then parameters are
                        // requested again after 200 ms so the bars show what the device kept.
                        saveEQ();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //获取均衡器参数以便更新均衡器参数到seekbar
                                sendEqualizerRequest();
                            }
                        }, 200);
                    }
                }
            });
            mViewHolders.add(holder);
            mEqualizerLayout.addView(view);
        }

        //均衡器GridView的item点击事件
        mGridAdapter.setOnItemClickListener(new GridEqualizerAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                Log.i(tag, "click position=" + position);
                //只有均衡器开启时才可以选择风格
                if (Constants.UPDATE_CHECKBOX) {
                    //记录均衡器风格
                    mCurrentEqStyle = position;
                    //均衡器风格标记
                    byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                    //通知设备切换为指定均衡器风格
                    mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                    // Both sync calls read mBluetoothControl's cached state, so mCurrentEqStyle
                    // becomes the style decoded from getCurrentEQ(), and the bars take that
                    // style's stored gains.
                    syncEqualizerStyle();
                    syncEqualizerValue();
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(tag, "---------check");

                // Android calls this only when the checked state actually changes, so updateEQ
                // calling setChecked with the same state sends nothing.
                if (isChecked) {
                    //打开Toggle Button时才能开始选择相应的类型，否则不能选择
                    Constants.UPDATE_CHECKBOX = true;
                    //Toggle为打开状态时的背景设置
                    mToggleButton.setButtonDrawable(R.drawable.large_bt_on);
                    mGridAdapter.setSelectAll(true);
                    //均衡器风格标记
                    byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                    //通知设备切换为指定均衡器风格
                    mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                    // Style 5 holds user gains, so they are fetched again 200 ms after the style
                    // is re-selected.
                    if (mCurrentEqStyle == 5) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //获取均衡器参数以便更新均衡器参数到seekbar
                                sendEqualizerRequest();
                            }
                        }, 200);
                    }
                } else {
                    //均衡器关闭后，无论什么模式，seekbar均不可拉动
                    Constants.UPDATE_CHECKBOX = false;
                    //Toggle为关闭状态时的背景设置
                    mToggleButton.setButtonDrawable(R.drawable.large_bt_off);
                    mGridAdapter.setSelectAll(false);
                    //关闭均衡器后恢复默认值
                    resetEqualizerValue();

                    //关闭均衡器
                    byte[] eqMode = {0x00, 0x00};
                    // A style byte of 0x00 clears every style bit; a mask of 0 decodes to style 0
                    // in getEQNum, while updateEQ treats it as off once the device reports it.
                    mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);

                    // With the custom style active, asks the device to save its parameters as the
                    // equalizer goes off.
                    if (mCurrentEqStyle == 5) {
                        saveEQ();
                    }
                }
                // Runs after both branches: bars are enabled only while the equalizer is on,
                // though a later syncEqualizerValue disables them again for any style other than
                // 5.
                for (int i = 0; i < mViewHolders.size(); i++) {
                    mViewHolders.get(i).mSeeKBar.setEnabled(isChecked);
                }
            }
        });

        // Started last, after mHandler is registered and the bars exist.
        Mytimer();
    }

    @Override
    public void onClick(View v) {
        // The arrows step through styles 0 to 5 in a ring. Left goes 5, 4, 3, 2, 1, 0, then back
        // to 5; right goes 0, 1, 2, 3, 4, 5, then back to 0. Each step sends the new style bit and
        // then resyncs.
        switch (v.getId()) {
            case R.id.left:
                // The arrows do nothing while the equalizer is off.
                if (Constants.UPDATE_CHECKBOX) {
                    Log.i(tag, "---current style left:" + mCurrentEqStyle);
                    if (mCurrentEqStyle == 5) {
                        mCurrentEqStyle = 4;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 4) {
                        mCurrentEqStyle = 3;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 3) {
                        mCurrentEqStyle = 2;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 2) {
                        mCurrentEqStyle = 1;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 1) {
                        mCurrentEqStyle = 0;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 0) {
                        mCurrentEqStyle = 5;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    }

                    // This check sees the style after the sync calls above, which take it from
                    // mBluetoothControl, so it can differ from the value just set. In style 5 the
                    // parameters are saved and re-requested after 500 ms, and the display is
                    // synced once more right away.
                    if (mCurrentEqStyle == 5) {
                        //私人定制模式下保存并重新获取数据
                        saveEQ();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //获取均衡器参数以便更新均衡器参数到seekbar
                                sendEqualizerRequest();
                            }
                        }, 500);

                        syncEqualizerStyle();
                        syncEqualizerValue();
                    }
                }
                break;
            case R.id.right:
                if (Constants.UPDATE_CHECKBOX) {
                    Log.i(tag, "---current style right:" + mCurrentEqStyle);

                    if (mCurrentEqStyle == 5) {
                        mCurrentEqStyle = 0;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 4) {
                        mCurrentEqStyle = 5;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 3) {
                        mCurrentEqStyle = 4;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 2) {
                        mCurrentEqStyle = 3;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 1) {
                        mCurrentEqStyle = 2;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    } else if (mCurrentEqStyle == 0) {
                        mCurrentEqStyle = 1;
                        byte[] eqMode = {0x00, setEQNum((byte) mCurrentEqStyle)};
                        mBluetoothControl.tryToSendControlCmd((short) 136, eqMode);
                        syncEqualizerStyle();
                        syncEqualizerValue();
                    }

                    // Same style-5 follow-up as the left arrow: save, re-request after 500 ms,
                    // then resync.
                    if (mCurrentEqStyle == 5) {
                        //私人定制模式下保存并重新获取数据
                        saveEQ();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //获取均衡器参数以便更新均衡器参数到seekbar
                                sendEqualizerRequest();
                            }
                        }, 500);

                        syncEqualizerStyle();
                        syncEqualizerValue();
                    }

                }
                break;
            default:
                break;
        }
    }

    /**
     * 根据均衡器开关状态刷新开关按钮
     */
    private void updateEQ() {
        // eqFlag is the raw bitmask from getCurrentEQ; any nonzero mask counts as on and zero as
        // off. setChecked fires the toggle listener only on an actual change, and that listener
        // then re-sends command 136.
        Log.i(tag, "----updateEQ--closeEQ:" + eqFlag);

        //根据均衡器设定按钮状态
        if (eqFlag == 0) {//均衡器关闭
            Constants.UPDATE_CHECKBOX = false;
            mToggleButton.setChecked(false);
        } else {
            Constants.UPDATE_CHECKBOX = true;
            mToggleButton.setChecked(true);
        }
    }

    /**
     * 设置均衡器数值
     */
    public void setEQ() {
        // Payload: byte 0 is 1 (set values), byte 1 the style bit, bytes 2 to 11 the ten band
        // gains without the offset. With style 5 and a bar at progress 15, the matching byte is 3
        // and byte 1 is 0x20.
        byte[] eqValue = new byte[12];
        eqValue[0] = 1;
        eqValue[1] = setEQNum((byte) mCurrentEqStyle);
        for (int i = 2; i < eqValue.length; i++) {
            // Needs mViewHolders to hold at least ten bars; the byte cast keeps the sign, so -3
            // goes out as 0xFD.
            eqValue[i] = (byte) (mViewHolders.get(i - 2).mSeeKBar.getProgress() - GAIN_OFFSET);
            Log.i(tag, eqValue[i] + "");
        }
        mBluetoothControl.tryToSendControlCmd((short) 136, eqValue);
    }

    /**
     * 设置均衡器的模式编号
     */
    private byte setEQNum(byte num) {
        byte eqMode = 0;
        // Encodes a style as a one-hot bit: 0 gives 0x01, 3 gives 0x08, 5 gives 0x20, and getEQNum
        // reverses this. Only styles 0 to 7 fit in the byte.
        eqMode = (byte) (1 << num);
        return eqMode;
    }

    /**
     * 逐个还原seekbar的值
     */
    private void resetEqualizerValue() {
        // Resets only the local bars to progress 12 (gain 0); nothing is sent to the device here.
        for (int i = 0; i < mEqualizerData.size(); i++) {
            int progress = GAIN_OFFSET;
            mViewHolders.get(i).mSeeKBar.setProgress(progress);
        }
    }

    /**
     * 重置均衡器数值
     */
    private void resetEQ() {
        // Byte 0 is 3 and byte 1 the style bit; the ten gain bytes stay zero.
        byte[] data = new byte[12];
        data[0] = 3;
        data[1] = setEQNum((byte) mCurrentEqStyle);
        mBluetoothControl.tryToSendControlCmd((short) 136, data);
    }

    /**
     * 保存均衡器状态
     */
    public void saveEQ() {
        // A one-byte payload whose only byte is 2; it carries no style or gain values.
        byte[] data = new byte[1];
        data[0] = 2;
        mBluetoothControl.tryToSendControlCmd((short) 136, data);
    }

    /**
     * 向设备请求均衡器参数
     */
    private void sendEqualizerRequest() {
        // Builds a 22-byte packet: bytes 0-1 a 0xFF 0xFF marker, bytes 2-3 a CRC16 of the content,
        // bytes 4-5 the content length 16, and bytes 6-21 the content itself.
        byte[] data = new byte[22];
        // The content is 16 bytes: the ASCII tag JLID, a 4-byte length of 8, then the 8 bytes of
        // jlid_content.
        byte[] content = new byte[16];
        byte[] jlid_head = DataTypeChangeHelper.StringToByte("JLID");
        System.arraycopy(jlid_head, 0, content, 0, jlid_head.length);
        byte[] jlid_length;
        // Holds the two 4-byte ASCII tags EQVL and EQCU back to back.
        byte[] jlid_content = new byte[8];

        byte[] eqvl = DataTypeChangeHelper.StringToByte("EQVL");
        int eqvlLengthBig = DataTypeChangeHelper.byteArrayToInt(eqvl);
        byte[] byteDate_eqvlBig = DataTypeChangeHelper.little_intToByte(eqvlLengthBig, 4);
        byte[] eqcu = DataTypeChangeHelper.StringToByte("EQCU");
        int eqcuLengthBig = DataTypeChangeHelper.byteArrayToInt(eqvl);
        byte[] byteDate_eqcuBig = DataTypeChangeHelper.little_intToByte(eqcuLengthBig, 4);


        // Copy lengths come from the converted 4-byte arrays, while the bytes actually copied are
        // the raw tag bytes.
        System.arraycopy(eqvl, 0, jlid_content, 0, byteDate_eqvlBig.length);
        System.arraycopy(eqcu, 0, jlid_content, 4, byteDate_eqcuBig.length);
        int length = jlid_content.length;

        // The length 8 passes through int2byte, byteArrayToInt and little_intToByte before landing
        // at content bytes 4 to 7; the copy length reuses jlid_head's 4.
        jlid_length = DataTypeChangeHelper.int2byte(length);
        int length_big = DataTypeChangeHelper.byteArrayToInt(jlid_length);
        byte[] byteDate_big = DataTypeChangeHelper.little_intToByte(length_big, 4);
        System.arraycopy(byteDate_big, 0, content, 4, jlid_head.length);
        System.arraycopy(jlid_content, 0, content, 8, jlid_content.length);

        byte[] byteDate_flag = new byte[2];
        byteDate_flag[0] = (byte) 0xff;
        byteDate_flag[1] = (byte) 0xff;
        int flag_toint = DataTypeChangeHelper.toInt(byteDate_flag);
        byte[] byteDate_flag_big = DataTypeChangeHelper.little_intToByte(flag_toint, 2);
        System.arraycopy(byteDate_flag_big, 0, data, 0, byteDate_flag_big.length);

        // The checksum is taken over the 16 content bytes, and only after the content is complete.
        int crc16 = DataTypeChangeHelper.CRC16_Check(content, 2);
        byte[] crc16_toByte = DataTypeChangeHelper.intToByte(crc16);
        int crc16_int = DataTypeChangeHelper.toInt(crc16_toByte);
        byte[] crc16_inToByte = DataTypeChangeHelper.little_intToByte(crc16_int, 2);
        System.arraycopy(crc16_inToByte, 0, data, 2, crc16_inToByte.length);

        byte[] byteDate_Length = DataTypeChangeHelper.little_intToByte(content.length, 2);
        System.arraycopy(byteDate_Length, 0, data, 2 + 2, byteDate_Length.length);

        System.arraycopy(content, 0, data, 2 + 4, content.length);

        // Mode 0 is passed on every request; the log only records it.
        short deviceMode = 0;

        Log.w(tag, "Current device mode=" + deviceMode);

        mBluetoothControl.tryToSendEQControlCmd((short) 1,
                deviceMode, (short) 1, new byte[]{0x0}, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer thread so it no longer posts to mHandler once the view is gone; timer
        // was set when onActivityCreated ran.
        timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the TypedArray read in onActivityCreated; the null check covers a fragment
        // destroyed before that method ran.
        if (mTypeArray != null) {
            mTypeArray.recycle();
        }
    }

    private void syncEqualizerStyle() {
        // Decodes the device's style bitmask, for example 0x04 to style 2, which shows
        // menuArray[2]. The loop updates the label only when the decoded index has a text entry,
        // so an index past menuArray leaves the old label in place.
        int srcEQ = mBluetoothControl.getCurrentEQ();
        mCurrentEqStyle = getEQNum((byte) srcEQ);
        for (int i = 0; i < menuArray.length; i++) {
            if (mCurrentEqStyle == i) {
                Log.e(tag, "set true---" + i);
                currentStyle.setText(menuArray[i]);
            }
        }
    }

    private void syncEqualizerValue() {
        // Values come from mBluetoothControl's cache; a null or empty list returns early and
        // leaves the bars untouched.
        mEqualizerValues = mBluetoothControl.getEqSeekbarValueList();
        if (mEqualizerValues == null || mEqualizerValues.size() <= 0) {
            Log.e(tag, "Error: equalizer is null or  size <= 0");
            return;
        }
        Log.w(tag, "mCurrentEqStyle=" + mCurrentEqStyle + ", mEqualizerValues size=" + mEqualizerValues.size());

        //根据设备端的数据更新seekbar进度
        for (int i = 0; i < mEqualizerData.size(); i++) {
            // Needs a gain array for mCurrentEqStyle with at least as many entries as there are
            // bands. Example: a stored gain of -3 becomes progress 9 and shows as "-3".
            CommonInfo commonInfo = mEqualizerData.get(i);
            //由于允许负数，因此这里将实际拉杆的初始位置设为一个正数的初始位置
            commonInfo.setValue(mEqualizerValues.get(mCurrentEqStyle)[i] + GAIN_OFFSET);
            //根据当前模式判断拉杆是否可拉动
            if (mCurrentEqStyle == 5) {
                // Only style 5 is editable; preset styles show their gains locked.
                mViewHolders.get(i).mSeeKBar.setEnabled(true);
            } else {
                mViewHolders.get(i).mSeeKBar.setEnabled(false);
            }
            mViewHolders.get(i).mSeeKBar.setProgress(commonInfo.getValue());
            mViewHolders.get(i).mTitle.setText(commonInfo.getTitle());
            // Reads back the progress after setProgress, so the label shows the value the bar
            // actually accepted.
            int value = mViewHolders.get(i).mSeeKBar.getProgress() - GAIN_OFFSET;
            if (value > 0) {
                mViewHolders.get(i).mValueText.setText("+" + value);
            } else if (value == 0) {
                mViewHolders.get(i).mValueText.setText("" + value);
            } else {
                mViewHolders.get(i).mValueText.setText("-" + (-value));
            }

        }
    }

    /**
     * 将从设备端获取到的均衡器位标记转换成模式编号
     */
    private int getEQNum(byte num) {
        int eqMode = 0;
        // Picks the lowest set bit among bits 0 to 5: 0x28 decodes to 3 and 0x20 to 5, while 0, or
        // a mask with only bits 6 and 7 set, falls through to 0.
        if (((num & 0x01) == 0x01)) {
            eqMode = 0;
        } else if ((num & 0x02) >> 1 == 0x01) {
            eqMode = 1;
        } else if ((num & 0x04) >> 2 == 0x01) {
            eqMode = 2;
        } else if ((num & 0x08) >> 3 == 0x01) {
            eqMode = 3;
        } else if ((num & 0x10) >> 4 == 0x01) {
            eqMode = 4;
        } else if ((num & 0x20) >> 5 == 0x01) {
            eqMode = 5;
        }
        return eqMode;
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; mBluetoothControl delivers
     * device messages here after setMsgHandler.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Full status reply: keeps the raw mask in eqFlag, refreshes the label and bars,
                // then syncs the toggle, which may re-send the style command.
                case 12354:
                    int closeEQ = mBluetoothControl.getCurrentEQ();
                    Log.i(tag, "----srcEQ:" + closeEQ);

                    //设备返回的实时均衡器状态
                    eqFlag = closeEQ;

                    mCurrentEqStyle = getEQNum((byte) closeEQ);
                    Log.i(tag, "EQ style=" + mCurrentEqStyle + ", srcEQ=" + closeEQ);
                    syncEqualizerStyle();
                    syncEqualizerValue();

                    //根据均衡器设定按钮状态
                    updateEQ();
                    break;
                // Values-only refresh; this branch reads mEqualizerValues.size() for the log
                // before any check, so it expects a non-null list.
                case 12355:
                    int srcEQ = mBluetoothControl.getCurrentEQ();
                    mCurrentEqStyle = getEQNum((byte) srcEQ);
                    mEqualizerValues = mBluetoothControl.getEqSeekbarValueList();
                    Log.w(tag, "eq style size=" + mEqualizerValues.size() + ", EQ style=" + mCurrentEqStyle + ", eq=" + srcEQ);

                    syncEqualizerStyle();
                    syncEqualizerValue();
                    break;
                case 12343:
                    // Rebroadcasts the device mode from arg1 to the whole app under the action
                    // string shown, with the extra device_mode.
                    int deviceMode = msg.arg1;
                    Intent intent = new Intent("com.jieli.bluetooth.device_mode_switch");
                    intent.putExtra("device_mode", deviceMode);
                    MyApplication.getInstance().sendBroadcast(intent);
                    break;
                case 12309:
                    // Disconnect case: sets BLUETOOTH_CONNECT_FLAG and clears the application's
                    // current device info.
                    Log.i(tag, "abc MESSAGE_RFCOMM_DISCONNECTED");
                    Constants.BLUETOOTH_CONNECT_FLAG = true;
                    MyApplication.getInstance().setCurrDeviceInfo(null);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Caches the three views of one bar layout so the loops can reach them by band index.
     */
    static class ViewHolder {
        SeekBar mSeeKBar;
        TextView mTitle;
        TextView mValueText;

        ViewHolder(View itemView) {
            mSeeKBar = (SeekBar) itemView.findViewById(R.id.vertical_bar);
            mTitle = (TextView) itemView.findViewById(R.id.title_info);
            mValueText = (TextView) itemView.findViewById(R.id.value_text);
        }
    }
}
