/*
 * Drives the light features of a Bluetooth speaker from one screen: a master toggle, a white-light
 * toggle, an effect toggle with an effect spinner, four speed buttons, a brightness seek bar and a
 * color picker. Each user action becomes a light frame that the send methods build and pass to
 * mBluetoothControl.tryToSendLightControlCmd. A frame is a 6-byte header (flag, checksum, payload
 * length) followed by tagged records of a 4-byte tag, a 4-byte length and the value. Device state
 * comes in through updatePlayingInfo, and setOnReceiveUI and updateUI redraw the controls from it.
 * The "colors" SharedPreferences file holds the last color, picker coordinates, brightness and
 * effect position, and saved() loads them into fields that the views and listeners then read.
 */
package com.jieli.bluetoothbox.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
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
import com.jieli.bluetoothcontrol.DataTypeChangeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for the four speed buttons, which btControl registers with
 * this fragment.
 */
public class MyLightControlSuspensionFragment extends BaseContainerFragment implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * The picker's color callbacks send a frame on every color change. The picker is sized from
     * the screen in btControl.
     */
    private ColorPickerView colorSet;
    private SeekBar lightNess;
    private ToggleButton allLightControl, brightlightControl, lightColorModeControl;

    private ImageButton ib_colors_button;

    /**
     * colors is the picker's ARGB color. mProcess is the seek bar progress and pro is that
     * progress as a hex string, both kept in preferences. musicPosition and lightPosition are
     * restored spinner positions, and lightPosition + 1 is the effect number sent.
     */
    private int colors, mProcess, musicPosition, lightPosition;
    private String pro;
    /**
     * Picker coordinates, restored into ColorPickerView and saved under the keys "mX", "mY" and
     * "mx" whenever the picker reports a move.
     */
    private float m_X, m_Y, m_x;
    private Spinner spLightColorMode;
    private TextView showSetting;
    /**
     * allLightFlag is true while the master is off, and tb_listener then refuses with a toast.
     * colorsQuarenFlag is true while the master is on. colorsLightFlag is false while the effect
     * toggle is on, and brightLightFlag is true while white light is on. staticColorLight and
     * staticBrightOffColorLight read all of these before resending a color.
     */
    private boolean allLightFlag = true, musicLightFlag = true, colorsLightFlag = true, colorsQuarenFlag,
            brightLightFlag;
    /**
     * Mode numbers, compared against the first entry of the device's light data and written as the
     * LMOD value in outgoing frames. There is no toggle for mode 2; the picker drives it.
     */
    private final int ALL_LIGHT_DEVICE = 0;
    private final int BRIGHT_LIGHT_DEVICE = 1;
    private final int RED_GREEN_BLUE_LIGHT_DEVICE = 2;
    private final int LIGHT_MODE_DEVICE = 3;
    /**
     * turnToRGB sets the my* channels before each sendColorLightsCmd. entriesResId selects the
     * spinner's string array.
     */
    private int myRed, myGreen, myBlue, entriesResId;
    private boolean tagSwitcherALLlight = false;

    /**
     * Value string that getCurrentStatus passes through UtilLight.lightCmd with control command 7.
     */
    private String DEFAULT_VALUE = "0000000000000000";
    /**
     * Replaced wholesale on each updatePlayingInfo with the list mBluetoothControl returns.
     */
    private List<Integer> lightData = new ArrayList<Integer>();

    /**
     * Speed level 1 to 4, set by onClick or read from the device. It is passed to
     * sendLightsFlashing as btnPosition, where it picks the top two bits of the effect byte.
     */
    private short flickerLevel;
    /**
     * Decoded device state. A field the current mode does not carry keeps its value from an
     * earlier report.
     */
    private int lightMode, lightWhi, lightRed, lightGreen, lightBlue, lightLeff, lightBri;
    /**
     * Set by rgbColorShow, each to an opaque color holding only one channel of the device color.
     */
    private int red, green, blue;
    private ArrayAdapter<CharSequence> adapter_display;
    private View convertView;

    /**
     * These map to flickerLevel 1 (quick), 2 (slow), 3 (slower) and 4 (music) in both onClick and
     * updateUI.
     */
    private Button quick, slow, slower, music;

    private MyApplication mApplication;
    private String mUUid;
    private Topbar mTopbar;
    private Context mContext;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Indexes into lightData by the reported mode at index 0. Mode 1 needs at least 3 entries,
     * mode 2 at least 5, mode 3 at least 3, and any other mode except 0 at least 2. Fewer entries
     * throw IndexOutOfBoundsException.
     */
    @Override
    public void updatePlayingInfo(Object obj) {
        super.updatePlayingInfo(obj);
        // The device reply is pulled from mBluetoothControl here; obj itself is only passed to the
        // superclass.
        lightData = mBluetoothControl.getLightData();
        if (lightData != null && lightData.size() > 0) {
            // The first entry picks the layout of the remaining entries. For example, [2, r, g, b,
            // bri] fills the three colour channels and the brightness.
            lightMode = lightData.get(0);
            if (lightMode == ALL_LIGHT_DEVICE) {
                lightMode = lightData.get(0);
            } else if (lightMode == BRIGHT_LIGHT_DEVICE) {
                lightMode = lightData.get(0);
                lightWhi = lightData.get(1);
                lightBri = lightData.get(2);
            } else if (lightMode == RED_GREEN_BLUE_LIGHT_DEVICE) {
                lightMode = lightData.get(0);
                lightRed = lightData.get(1);
                lightGreen = lightData.get(2);
                lightBlue = lightData.get(3);
                lightBri = lightData.get(4);
            } else if (lightMode == LIGHT_MODE_DEVICE) {
                lightMode = lightData.get(0);
                lightLeff = lightData.get(1);
                lightBri = lightData.get(2);
            } else {
                // Any other nonzero mode reports only a brightness, at index 1.
                lightBri = lightData.get(1);
            }
        }
        // The flicker level is read and the UI refreshed even when lightData is null or empty. In
        // that case the fields decoded by the last report are shown again.
        flickerLevel = mBluetoothControl.getFlickerLevel();
        // The refresh can itself send commands, because setOnReceiveUI changes toggle states whose
        // listeners transmit.
        updateCurrentStatus(lightMode, lightBri, lightLeff, lightWhi, lightRed, lightGreen, lightBlue, flickerLevel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        convertView = inflater.inflate(R.layout.my_light_suspension_control, container,false);
        return convertView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // saved() must run before btControl(), which hands colors, the picker coordinates and
        // lightPosition to the views. btControl() needs convertView, so this setup waits until
        // onCreateView has run.
        saved();
        btControl();
        initRGB();
        MyWindowManager.hideSmallWindow(getActivity());
    }

    private void getCurrentStatus() {
        // Sends control command 7 with DEFAULT_VALUE, converted by UtilLight.lightCmd, through the
        // non-light send path.
        setAllLight((short) 7, DEFAULT_VALUE);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyWindowManager.hideSmallWindow(getActivity());
        // Runs on every resume, not only the first, so the device is queried again whenever the
        // fragment returns to the front.
        byte[] param = new byte[]{0};
        mBluetoothControl.tryToSendControlCmd((short) 1, (short) 2, (short) 1, param);
        getCurrentStatus();
    }

    /**
     * btnPosition sets the top two bits of effect. 1 sets both (0xC0), 2 sets only bit 7 (0x80), 3
     * sets only bit 6 (0x40), and 4 clears both. Any other value leaves effect as passed in. For
     * example, effect 3 with position 2 gives 0x83.
     */
    public void sendLightsFlashing(int lightMode, byte effect, int btnPosition) {
        if (btnPosition == 1) {
            effect |= 0x80;
            effect |= 0x40;
        } else if (btnPosition == 2) {
            effect |= 0x80;
            effect &= ~0x40;
        } else if (btnPosition == 3) {
            effect &= ~0x80;
            effect |= 0x40;
        } else if (btnPosition == 4) {
            effect &= ~0x80;
            effect &= ~0x40;
        }
        // The mask reads effect as unsigned: (byte) 0x83 is -125, and -125 & 0xff is 131.
        int mCheck = effect & 0xff;
        // Frame of 25 bytes: the same 6-byte header as sendAllLightCmd plus a 19-byte payload. The
        // payload is LMOD at 0..9 (4 tag + 4 length + 2 value) then LEFF at 10..18 (4 tag + 4
        // length + 1 value), so 10 + 9 = 19.
        byte[] leffLightData = new byte[25];
        byte[] leffLightRealData = new byte[19];
        byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
        System.arraycopy(lmod, 0, leffLightRealData, 0, lmod.length);
        // Each record's length field is the byte count of its value array, passed through int2byte
        // and byteArrayToInt and then written as 4 little-endian bytes after the tag.
        byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
        byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
        int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
        byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(myLmodLength, 4);
        System.arraycopy(lmodBigLength, 0, leffLightRealData, 4, lmodBigLength.length);
        System.arraycopy(lmodBigvalue, 0, leffLightRealData, 8, lmodBigvalue.length);

        byte[] leff = DataTypeChangeHelper.StringToByte("LEFF");
        System.arraycopy(leff, 0, leffLightRealData, 10, leff.length);
        // Only one byte of the effect goes out, as the already masked mCheck.
        byte[] leffBigvalue = DataTypeChangeHelper.little_intToByte(mCheck, 1);
        byte[] leffLength = DataTypeChangeHelper.int2byte(leffBigvalue.length);
        int myLeffLength = DataTypeChangeHelper.byteArrayToInt(leffLength);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(myLeffLength, 4), 0, leffLightRealData, 14, 4);
        System.arraycopy(leffBigvalue, 0, leffLightRealData, 18, leffBigvalue.length);

        // 包的类型
        byte[] packageFlag = new byte[2];
        packageFlag[0] = -1;
        packageFlag[1] = -1;
        byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
        System.arraycopy(packageFLagBig, 0, leffLightData, 0, packageFLagBig.length);

        // 校验码
        byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(leffLightRealData, 2));
        byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
        System.arraycopy(crcBig, 0, leffLightData, 2, crcBig.length);

        // 长度
        byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(leffLightRealData.length, 2);
        System.arraycopy(packageLengthBig, 0, leffLightData, 4, packageLengthBig.length);

        //彩灯指令 数据buf
        System.arraycopy(leffLightRealData, 0, leffLightData, 6, leffLightRealData.length);
        byte[] param = new byte[]{0};
        // Every light frame in this class goes out with the same command triple (1, 2, 2) and the
        // one-byte zero param; only the frame bytes differ.
        mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, leffLightData);
    }

    public void sendBri(int lightMode, int brightness) {
        // Same 25-byte layout as sendLightsFlashing, with an LBRI record at 10..18 whose single
        // value byte is the brightness. The seek bar passes its progress, and the value is written
        // with little_intToByte(brightness, 1).
        byte[] lightBriData = new byte[25];
        byte[] lightBriRealData = new byte[19];
        byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
        System.arraycopy(lmod, 0, lightBriRealData, 0, lmod.length);
        byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
        byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
        int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
        byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(myLmodLength, 4);
        System.arraycopy(lmodBigLength, 0, lightBriRealData, 4, lmodBigLength.length);
        System.arraycopy(lmodBigvalue, 0, lightBriRealData, 8, lmodBigvalue.length);

        byte[] lbri = DataTypeChangeHelper.StringToByte("LBRI");
        System.arraycopy(lbri, 0, lightBriRealData, 10, lbri.length);
        // The brightness is encoded as one byte, the same way LEFF and LWHI values are.
        byte[] lbriBigvalue = DataTypeChangeHelper.little_intToByte(brightness, 1);
        byte[] lbriLength = DataTypeChangeHelper.int2byte(lbriBigvalue.length);
        int myLbriLength = DataTypeChangeHelper.byteArrayToInt(lbriLength);
        byte[] lbriBigLength = DataTypeChangeHelper.little_intToByte(myLbriLength, 4);
        System.arraycopy(lbriBigLength, 0, lightBriRealData, 14, lbriBigLength.length);
        System.arraycopy(lbriBigvalue, 0, lightBriRealData, 18, lbriBigvalue.length);

        // 包的类型
        byte[] packageFlag = new byte[2];
        packageFlag[0] = -1;
        packageFlag[1] = -1;
        byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
        System.arraycopy(packageFLagBig, 0, lightBriData, 0, packageFLagBig.length);

        // 校验码
        byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(lightBriRealData, 2));
        byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
        System.arraycopy(crcBig, 0, lightBriData, 2, crcBig.length);

        // 长度
        byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(lightBriRealData.length, 2);
        System.arraycopy(packageLengthBig, 0, lightBriData, 4, packageLengthBig.length);

        //彩灯指令 数据buf
        System.arraycopy(lightBriRealData, 0, lightBriData, 6, lightBriRealData.length);

        byte[] param = new byte[]{0};
        mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, lightBriData);
    }

    public void sendLamp(int lightMode, int lightWhi) {
        // Same 25-byte layout with an LWHI record at 10..18. Both toggle listeners call this with
        // mode 1 and a level of 255.
        byte[] lampLightData = new byte[25];
        byte[] lampLightRealData = new byte[19];
        byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
        System.arraycopy(lmod, 0, lampLightRealData, 0, lmod.length);
        byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
        byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
        int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
        byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(myLmodLength, 4);
        System.arraycopy(lmodBigLength, 0, lampLightRealData, 4, lmodBigLength.length);
        System.arraycopy(lmodBigvalue, 0, lampLightRealData, 8, lmodBigvalue.length);

        byte[] lwhi = DataTypeChangeHelper.StringToByte("LWHI");
        System.arraycopy(lwhi, 0, lampLightRealData, 10, lwhi.length);
        byte[] lwhiBigValue = DataTypeChangeHelper.little_intToByte(lightWhi, 1);
        byte[] lwhiLength = DataTypeChangeHelper.int2byte(lwhiBigValue.length);
        int myLwhiLength = DataTypeChangeHelper.byteArrayToInt(lwhiLength);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(myLwhiLength, 4), 0, lampLightRealData, 14, 4);
        System.arraycopy(lwhiBigValue, 0, lampLightRealData, 18, lwhiBigValue.length);

        // 包的类型
        byte[] packageFlag = new byte[2];
        packageFlag[0] = -1;
        packageFlag[1] = -1;
        byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);

        System.arraycopy(packageFLagBig, 0, lampLightData, 0, packageFLagBig.length);
        // The checksum again covers only the 19 payload bytes and is written after the 2 flag
        // bytes.
        byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(lampLightRealData, 2));
        byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
        System.arraycopy(crcBig, 0, lampLightData, 2, crcBig.length);
        byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(lampLightRealData.length, 2);
        System.arraycopy(packageLengthBig, 0, lampLightData, 4, packageLengthBig.length);

        //彩灯指令 数据buf
        System.arraycopy(lampLightRealData, 0, lampLightData, 6, lampLightRealData.length);
        byte[] param = new byte[]{0};
        mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, lampLightData);
    }

    public void sendColorLightsCmd(int lightMode, int red, int green, int blue) {
        // 43 bytes = 6-byte header + 37-byte payload. The payload is LMOD (10 bytes) followed by
        // three 9-byte records, LRED at 10, LGRR at 19 and LBLU at 28, so 10 + 3 × 9 = 37.
        byte[] colorLightData = new byte[43];
        byte[] colorLightRealData = new byte[37];
        byte[] colorLightLmod = DataTypeChangeHelper.StringToByte("LMOD");
        System.arraycopy(colorLightLmod, 0, colorLightRealData, 0, colorLightLmod.length);
        byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
        byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
        int myLmodLength = DataTypeChangeHelper.byteArrayToInt(lmodLength);
        byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(myLmodLength, 4);
        System.arraycopy(lmodBigLength, 0, colorLightRealData, 4, lmodBigLength.length);
        System.arraycopy(lmodBigvalue, 0, colorLightRealData, 8, lmodBigvalue.length);

        // Each channel is sent as one byte. The picker path supplies values from Color.red,
        // Color.green and Color.blue, which lie in 0..255.
        byte[] colorLightRed = DataTypeChangeHelper.StringToByte("LRED");
        System.arraycopy(colorLightRed, 0, colorLightRealData, 10, colorLightRed.length);
        byte[] redBigValue = DataTypeChangeHelper.little_intToByte(red, 1);
        byte[] redLength = DataTypeChangeHelper.int2byte(redBigValue.length);
        int myRedLength = DataTypeChangeHelper.byteArrayToInt(redLength);
        byte[] redBigLength = DataTypeChangeHelper.little_intToByte(myRedLength, 4);
        System.arraycopy(redBigLength, 0, colorLightRealData, 14, redBigLength.length);
        System.arraycopy(redBigValue, 0, colorLightRealData, 18, redBigValue.length);

        // Green
        byte[] colorLightGree = DataTypeChangeHelper.StringToByte("LGRR");
        // The tag is written exactly as spelled here; the receiving side matches these four bytes.
        System.arraycopy(colorLightGree, 0, colorLightRealData, 19, colorLightGree.length);
        byte[] greenBigValue = DataTypeChangeHelper.little_intToByte(green, 1);
        byte[] greenLength = DataTypeChangeHelper.int2byte(greenBigValue.length);
        int myGreenLength = DataTypeChangeHelper.byteArrayToInt(greenLength);
        byte[] greenBigLength = DataTypeChangeHelper.little_intToByte(myGreenLength, 4);
        System.arraycopy(greenBigLength, 0, colorLightRealData, 23, greenBigLength.length);
        System.arraycopy(greenBigValue, 0, colorLightRealData, 27, greenBigValue.length);

        // Blue
        byte[] colorLightBlue = DataTypeChangeHelper.StringToByte("LBLU");
        System.arraycopy(colorLightBlue, 0, colorLightRealData, 28, colorLightBlue.length);
        byte[] blueBigValue = DataTypeChangeHelper.little_intToByte(blue, 1);
        byte[] blueLength = DataTypeChangeHelper.int2byte(blueBigValue.length);
        int myBlueLength = DataTypeChangeHelper.byteArrayToInt(blueLength);
        byte[] blueBigLength = DataTypeChangeHelper.little_intToByte(myBlueLength, 4);
        System.arraycopy(blueBigLength, 0, colorLightRealData, 32, blueBigLength.length);
        System.arraycopy(blueBigValue, 0, colorLightRealData, 36, blueBigValue.length);

        // 包的类型
        byte[] packageFlag = new byte[2];
        packageFlag[0] = -1;
        packageFlag[1] = -1;
        byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);

        System.arraycopy(packageFLagBig, 0, colorLightData, 0, packageFLagBig.length);
        byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(colorLightRealData, 2));
        byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
        System.arraycopy(crcBig, 0, colorLightData, 2, crcBig.length);
        // 37 is written here, so the length field tells the receiver where the blue record ends.
        byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(colorLightRealData.length, 2);
        System.arraycopy(packageLengthBig, 0, colorLightData, 4, packageLengthBig.length);

        //彩灯指令 数据buf
        System.arraycopy(colorLightRealData, 0, colorLightData, 6, colorLightRealData.length);
        byte[] param = new byte[]{0};
        mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, colorLightData);
    }

    /**
     * Builds a full frame: 2 flag bytes, 2 checksum bytes and 2 length bytes, then the payload
     * from offset 6. The payload is one record: the 4-byte tag "LMOD", a 4-byte length, then a
     * 2-byte value (lightMode). That makes 4 + 4 + 2 = 10 payload bytes and 6 + 10 = 16 frame
     * bytes. The offsets assume little_intToByte(v, n) yields n bytes.
     */
    public void sendAllLightCmd(int lightMode) {
        byte[] allLightData = new byte[16];
        byte[] allLightRealData = new byte[10];
        // LMOD长度 4个字节
        byte[] lmod = DataTypeChangeHelper.StringToByte("LMOD");
        System.arraycopy(lmod, 0, allLightRealData, 0, lmod.length);
        byte[] lmodBigvalue = DataTypeChangeHelper.little_intToByte(lightMode, 2);
        byte[] lmodLength = DataTypeChangeHelper.int2byte(lmodBigvalue.length);
        byte[] lmodBigLength = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.byteArrayToInt(lmodLength), 4);
        System.arraycopy(lmodBigLength, 0, allLightRealData, 4, lmodBigLength.length);
        System.arraycopy(lmodBigvalue, 0, allLightRealData, 8, lmodBigvalue.length);

        // 包的类型
        byte[] packageFlag = new byte[2];
        packageFlag[0] = -1;
        packageFlag[1] = -1;
        byte[] packageFLagBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(packageFlag), 2);
        System.arraycopy(packageFLagBig, 0, allLightData, 0, packageFLagBig.length);

        // 校验码
        byte[] crc = DataTypeChangeHelper.intToByte(DataTypeChangeHelper.CRC16_Check(allLightRealData, 2));
        byte[] crcBig = DataTypeChangeHelper.little_intToByte(DataTypeChangeHelper.toInt(crc), 2);
        System.arraycopy(crcBig, 0, allLightData, 2, crcBig.length);

        // 接下来的数据的长度
        byte[] packageLengthBig = DataTypeChangeHelper.little_intToByte(allLightRealData.length, 2);
        System.arraycopy(packageLengthBig, 0, allLightData, 4, packageLengthBig.length);

        //彩灯指令 数据buf
        System.arraycopy(allLightRealData, 0, allLightData, 6, allLightRealData.length);
        byte[] param = new byte[]{0};
        mBluetoothControl.tryToSendLightControlCmd((short) 1, (short) 2, (short) 2, param, allLightData);
    }

    private void updateCurrentStatus(int lightMode,
                                     int lightBri,
                                     int lightLeff,
                                     int lightWhi,
                                     int lightRed,
                                     int lightGreen,
                                     int lightBlue,
                                     short fickerLevel) {
        // The ints are repacked into a LightProtocal, and its byte fields drive the UI below.
        LightProtocal mLightProtocal = LightProtocal.createBTLightBufProtocal(lightMode, lightBri, lightLeff, lightWhi, lightRed, lightGreen, lightBlue, fickerLevel);
        // Argument order differs from this method's own: the effect comes before brightness, and
        // lightWhi lands in setOnReceiveUI's alpha parameter.
        setOnReceiveUI(mLightProtocal.lightMode, mLightProtocal.lightLeff, mLightProtocal.lightBri,
                mLightProtocal.lightWhi, mLightProtocal.lightRed, mLightProtocal.lightGreen, mLightProtocal
                        .lightBlue, mLightProtocal.flickerLevel);
    }

    /**
     * For any mode other than 0, the first updateUI(ALL_LIGHT_DEVICE, true, ...) turns the master toggle on.
     * setChecked runs all_tb_listener only when the state really changes, and then it sends
     * sendAllLightCmd(1). So showing device state can send a command back to the device.
     */
    private void setOnReceiveUI(byte lightMode, byte lightModesPos, byte lightBright, byte alpha, byte red, byte green,
                                byte blue, short levelMode) {
        // Resets all toggle drawables and disables the spinner before updateUI applies the new
        // state, once, so the master's state stays shown beside the mode's.
        lightOffUI();
        if (lightMode == ALL_LIGHT_DEVICE) {
            updateUI(lightMode, false, alpha, red, green, blue, lightModesPos, levelMode);
        } else if (lightMode != ALL_LIGHT_DEVICE) {
            updateUI(ALL_LIGHT_DEVICE, true, alpha, red, green, blue, lightModesPos, levelMode);
            updateUI(lightMode, true, alpha, red, green, blue, lightModesPos, levelMode);
        }

        // The byte is read unsigned, so a value of 0x80 or more stays positive: 0xC8 is 200,
        // stored as "c8".
        int lightBrightInt = byteToInt(lightBright);
        lightNess.setProgress(lightBrightInt);
        showSetting.setText(lightBrightInt + "%");

        // The fragment may no longer be attached when a device report arrives. In that case only
        // the preferences write is skipped; the seek bar and label above are still updated.
        if (null != getActivity()) {
            SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
            String lightBrightStr = Integer.toHexString(lightBrightInt);
            // The brightness is stored without zero padding, unlike the seek bar path: 5 becomes
            // "5" here and "05" there. Both parse to 5 in base 16.
            setting.edit().putString("pro", lightBrightStr).commit();
        }
    }

    /**
     * Sends brightness while the bar is dragged, but throttled. The counter reaches 7 on every
     * seventh change, is reset, and only that change sends a frame. onStopTrackingTouch then sends
     * the final position, so the last value always goes out.
     */
    private SeekBar.OnSeekBarChangeListener sb_listener = new SeekBar.OnSeekBarChangeListener() {
        // Counter local to this listener instance; it persists across drags, so the first send of
        // a new drag can come sooner than the seventh change.
        int i = 0;

        @Override
        public void onProgressChanged(SeekBar sb, int process, boolean fromUser) {
            i++;
            mProcess = process;
            if (i > 6) {
                i = 0;
                String pro_16 = Integer.toHexString(mProcess);
                // Pads to two hex digits and parses back with radix 16, so the sent value equals
                // the progress: 10 becomes "a", then "0a", then 10. Above 255 neither branch runs,
                // and the previous pro is sent.
                if (process < 16) {
                    pro = "0" + pro_16;
                } else if (process >= 16 && process <= 255) {
                    pro = pro_16;
                }
                // Uses the mode last decoded from the device, not a fixed mode, as the LMOD value.
                sendBri(lightMode, Integer.valueOf(pro, 16));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar sb) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            // Same padding as onProgressChanged, computed from mProcess, which holds the last
            // progress reported.
            String pro_16 = Integer.toHexString(mProcess);
            if (mProcess < 16) {
                pro = "0" + pro_16;
            } else if (mProcess >= 16 && mProcess <= 255) {
                pro = pro_16;
            }
            sendBri(lightMode, Integer.valueOf(pro, 16));
            int i = (int) (mProcess / 2.55);
            SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
            // Saves the raw progress and its hex string together so saved() can restore both.
            setting.edit().putInt("process", sb.getProgress())
                    .putString("pro", pro)
                    .commit();
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    private void saved() {
        SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
        // Defaults when nothing is stored yet: color -65536, progress 100 with its hex form "64",
        // coordinates 0 and spinner positions 0.
        colors = setting.getInt("color", -65536);
        mProcess = setting.getInt("process", 100);
        pro = setting.getString("pro", "64");
        m_X = setting.getFloat("mX", 0.0f);
        m_Y = setting.getFloat("mY", 0.0f);
        m_x = setting.getFloat("mx", 0.0f);
        musicPosition = setting.getInt("musicPosition", 0);
        lightPosition = setting.getInt("lightPosition", 0);
    }

    /**
     * Looks up the views, wires every listener and sizes the picker. It is called once from
     * onActivityCreated after saved().
     */
    private void btControl() {
        int height, width;
        WindowManager manager = getActivity().getWindow().getWindowManager();
        int screenHeight = manager.getDefaultDisplay().getHeight();
        int screenWidth = manager.getDefaultDisplay().getWidth();
        // A 640x960 screen gets a picker 45% of the screen height; every other size gets 59%.
        // Width is always 75%. For 1080x1920 that is 1920 × 0.59 = 1132 high (truncated) and 810
        // wide.
        if (screenWidth == 640 && screenHeight == 960) {
            height = (int) (manager.getDefaultDisplay().getHeight() * 0.45f);
        } else {
            height = (int) (manager.getDefaultDisplay().getHeight() * 0.59f);
        }
        width = (int) (manager.getDefaultDisplay().getWidth() * 0.75f);
        colorSet = (ColorPickerView) convertView.findViewById(R.id.ib_colorLight);
        ib_colors_button = (ImageButton) convertView.findViewById(R.id.tv_button);
        allLightControl = (ToggleButton) convertView.findViewById(R.id.tb_allLight);
        brightlightControl = (ToggleButton) convertView.findViewById(R.id.tb_Light);
        lightColorModeControl = (ToggleButton) convertView.findViewById(R.id.tb_light_color_mode);
        spLightColorMode = (Spinner) convertView.findViewById(R.id.sp_light_color_mode);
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
        // The saved color and coordinates are applied so the picker reopens where the user left
        // it.
        colorSet.setmInitialColor(colors);
        colorSet.init(getActivity(), height, width, screenHeight, screenWidth);
        colorSet.setBackgroundColor(Color.TRANSPARENT);
        colorSet.setm_X(m_X);
        colorSet.setm_Y(m_Y);
        colorSet.setm_x(m_x);
        // Every color change is sent immediately as a mode-2 frame, with no throttling; the color
        // is only persisted by the coordinate callback below.
        colorSet.setmListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                colors = color;
                turnToRGB(colors);
                sendColorLightsCmd(RED_GREEN_BLUE_LIGHT_DEVICE, myRed, myGreen, myBlue);
            }
        });
        // The color and the three coordinates are saved together, so a restart restores a matching
        // pair.
        colorSet.setXyListener(new ColorPickerView.OnXyChangedListener() {
            @Override
            public void xyChanged(float mX, float mY, float mx) {
                m_X = mX;
                m_Y = mY;
                m_x = mx;
                SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
                setting.edit().putInt("color", colors)
                        .putFloat("mX", m_X)
                        .putFloat("mY", m_Y)
                        .putFloat("mx", m_x)
                        .commit();
            }
        });
        // The spinner starts at the saved effect index and gets its item listener inside
        // initUISpinner.
        initUISpinner(spLightColorMode, lightPosition);
        lightNess = (SeekBar) convertView.findViewById(R.id.sb_lightness);
        // Shows 100% until a device report replaces it in setOnReceiveUI.
        lightNess.setProgress(100);
        lightNess.setOnSeekBarChangeListener(sb_listener);
        showSetting = (TextView) convertView.findViewById(R.id.tv_show_setting);
        showSetting.setText("100%");
        // Everything is drawn as off until the first device report arrives.
        lightOffUI();
    }

    /**
     * Attaches the effect list and a listener that sends a flashing frame for each selection. Only
     * spLightColorMode selects a string array; any other spinner reuses whatever entriesResId
     * already holds.
     */
    private void initUISpinner(Spinner s, int position) {
        if (s == spLightColorMode) {
            entriesResId = R.array.lights;
        }

        adapter_display = ArrayAdapter.createFromResource(getActivity(), entriesResId, R.layout.my_spinner);
        adapter_display.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        s.setAdapter(adapter_display);
        // The second argument only turns off the selection animation. The listener is attached
        // after this call.
        s.setSelection(position, false);
        s.setPromptId(R.string.mode_sele);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int which, long id) {
                if (s == spLightColorMode) {
                    // The effect number is the index + 1, combined with the current speed. For
                    // example, index 0 at speed 2 gives effect 1 with bit 7 set, 0x81.
                    sendLightsFlashing(LIGHT_MODE_DEVICE, (byte) (which + 1), flickerLevel);
                    lightPosition = which;
                    SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
                    setting.edit().putInt("lightPosition", which).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only moves the selection; the adapter is left unchanged.
     */
    private void updateUISpinner(Spinner s, int position) {
        if (s == spLightColorMode) {
            entriesResId = R.array.lights;
        }
        s.setSelection(position, false);
    }

    /**
     * Resets drawables and disables the spinner, but leaves each toggle's checked state as it was.
     */
    private void lightOffUI() {
        allLightControl.setButtonDrawable(R.drawable.large_bt_off);
        brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
        lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
        spLightColorMode.setEnabled(false);
        colorSet.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Swaps the on/off drawable of the toggle for mode cb. Mode 2 has no toggle, so nothing
     * changes for it.
     */
    private void updateBgBtnUI(int cb, boolean isChecked) {
        if (isChecked) {
            if (cb == ALL_LIGHT_DEVICE) {
                allLightControl.setButtonDrawable(R.drawable.large_bt_on);
            } else if (cb == BRIGHT_LIGHT_DEVICE) {
                brightlightControl.setButtonDrawable(R.drawable.large_bt_on);
            } else if (cb == RED_GREEN_BLUE_LIGHT_DEVICE) {
            } else if (cb == LIGHT_MODE_DEVICE) {
                lightColorModeControl.setButtonDrawable(R.drawable.small_bt_on);
            }
        } else if (!isChecked) {
            if (cb == ALL_LIGHT_DEVICE) {
                allLightControl.setButtonDrawable(R.drawable.large_bt_off);
            } else if (cb == BRIGHT_LIGHT_DEVICE) {
                brightlightControl.setButtonDrawable(R.drawable.large_bt_off);
            } else if (cb == RED_GREEN_BLUE_LIGHT_DEVICE) {
            } else if (cb == LIGHT_MODE_DEVICE) {
                lightColorModeControl.setButtonDrawable(R.drawable.small_bt_off);
            }
        }
    }

    /**
     * Applies one mode's state to the controls. levelMode 1 to 4 highlights one speed button; any
     * other value leaves the buttons as they are. Calling setChecked here runs a toggle's listener
     * whenever the state really changes, so this method can send frames.
     */
    private void updateUI(int cb, boolean isChecked, byte alpha, byte red, byte green, byte blue, byte lightModesPos,
                          short levelMode) {
        switch(levelMode){
            case 1:
                quick.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.default_ficker);
                slow.setBackgroundResource(R.drawable.default_ficker);
                slower.setBackgroundResource(R.drawable.default_ficker);
                break;
            case 2:
                slow.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.default_ficker);
                quick.setBackgroundResource(R.drawable.default_ficker);
                slower.setBackgroundResource(R.drawable.default_ficker);
                break;
            case 3:
                slower.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.default_ficker);
                quick.setBackgroundResource(R.drawable.default_ficker);
                slow.setBackgroundResource(R.drawable.default_ficker);
                break;
            case 4:
                music.setBackgroundResource(R.drawable.selected);
                quick.setBackgroundResource(R.drawable.default_ficker);
                slow.setBackgroundResource(R.drawable.default_ficker);
                slower.setBackgroundResource(R.drawable.default_ficker);
                break;
        }
        // Drawables are set first; the checked-state changes below may then fire listeners.
        updateBgBtnUI(cb, isChecked);
        if (isChecked) {
            if (cb == ALL_LIGHT_DEVICE) {
                // The master on state hides ib_colors_button, whose only action is the toast.
                allLightControl.setChecked(true);
                ib_colors_button.setVisibility(View.GONE);
            } else if (cb == BRIGHT_LIGHT_DEVICE) {
                // White and effect modes exclude each other, so entering mode 1 unchecks the
                // effect toggle.
                lightColorModeControl.setChecked(false);
                colorSet.setBackgroundColor(Color.TRANSPARENT);
            } else if (cb == RED_GREEN_BLUE_LIGHT_DEVICE) {
                // The reported channels are packed into one int and split again into the red,
                // green and blue fields.
                int showSetColors = calcuColors(alpha, red, green, blue);
                rgbColorShow(showSetColors);
            } else if (cb == LIGHT_MODE_DEVICE) {
                // Entering effect mode unchecks white light and enables the spinner. The spinner
                // index is then taken from the low six bits of the reported effect, minus 1.
                brightlightControl.setChecked(false);
                spLightColorMode.setEnabled(true);
                // The effect goes out as index + 1 with the speed in bits 7..6 (sendLightsFlashing).
                updateUISpinner(spLightColorMode, (lightModesPos & 0x3F) - 1);
            }
        } else {
            // Reached only from setOnReceiveUI with mode 0. Unchecking a toggle that was on runs
            // tb_listener, which shows a toast if allLightFlag is already true and otherwise sends
            // that toggle's off action.
            if (cb == ALL_LIGHT_DEVICE) {
                lightColorModeControl.setChecked(false);
                brightlightControl.setChecked(false);
                ib_colors_button.setVisibility(View.VISIBLE);
            } else if (cb == BRIGHT_LIGHT_DEVICE) {
            } else if (cb == RED_GREEN_BLUE_LIGHT_DEVICE) {
            } else if (cb == LIGHT_MODE_DEVICE) {
                spLightColorMode.setEnabled(false);
            }
        }
    }

    /**
     * Resends the stored color once the effect toggle is switched off. This requires the master on
     * and the effect off. If white light is active, it re-checks the white toggle instead, and
     * that change fires tb_listener, which sends a white frame.
     */
    private void staticColorLight() {
        if (colorsQuarenFlag) {
            if (musicLightFlag) {
                if (colorsLightFlag) {
                    if (!brightLightFlag) {
                        turnToRGB(colors);
                        // myRed, myGreen and myBlue come from turnToRGB, so the call above must
                        // come first.
                        sendColorLightsCmd(RED_GREEN_BLUE_LIGHT_DEVICE, myRed, myGreen, myBlue);
                        Log.e("tag", "=================>light circle!");
                    } else {
                        brightlightControl.setChecked(true);
                        Log.e("tag", "=================>light circle whiter!");
                    }
                }
            }
        }
    }

    /**
     * Sends the stored picker color when white light is switched off, if the master is on and no
     * effect is active. It reads brightLightFlag before tb_listener clears it.
     */
    private void staticBrightOffColorLight() {
        if (colorsQuarenFlag) {
            if (musicLightFlag) {
                if (colorsLightFlag) {
                    if (brightLightFlag) {
                        turnToRGB(colors);
                        sendColorLightsCmd(RED_GREEN_BLUE_LIGHT_DEVICE, myRed, myGreen, myBlue);
                    }
                }
            }
        }
    }

    /**
     * Reads the byte unsigned: (byte) -56 gives 200.
     */
    private int byteToInt(byte value) {
        return value & 0x000000FF;
    }

    /**
     * The alpha argument is not used; red fills both of the top two bytes. For example, red 0x12,
     * green 0x34 and blue 0x56 give 0x12123456.
     */
    private int calcuColors(byte alpha, byte red, byte green, byte blue) {
        return (byteToInt(red) << 24 | byteToInt(red) << 16 | byteToInt(green) << 8 | byteToInt(blue));
    }

    /**
     * Color.rgb makes each result opaque. From 0x12123456, red becomes 0xFF120000.
     */
    private void rgbColorShow(int colorsRGB) {
        red = Color.rgb(Color.red(colorsRGB), 0, 0);
        green = Color.rgb(0, Color.green(colorsRGB), 0);
        blue = Color.rgb(0, 0, Color.blue(colorsRGB));
    }

    private void initRGB() {
    }

    /**
     * Its main effect is setting myRed, myGreen and myBlue. The returned string is AARRGGBB in
     * lowercase hex, each channel padded to two digits: 0xFF0A0B0C gives "ff0a0b0c".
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
     * Sends through tryToSendControlCmd, not the light path, after UtilLight.lightCmd turns the
     * string into the command bytes.
     */
    private void setAllLight(short color_cmd, String valueCmd) {
        Log.e(TAG, "value Cmd string = " + valueCmd);
        mBluetoothControl.tryToSendControlCmd(color_cmd, UtilLight.lightCmd(valueCmd));
    }

    private void setAllLight(short color_cmd, byte[] switchStateBuf) {
        mBluetoothControl.tryToSendControlCmd(color_cmd, switchStateBuf);
    }

    /**
     * Registered on allLightControl in btControl. Unlike tb_listener, it acts even while the
     * master is off, since this toggle is what turns the master on.
     */
    private CompoundButton.OnCheckedChangeListener all_tb_listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            // Reloads preferences first, so lightPosition and colors reflect the latest saved
            // values before any frame is built.
            saved();
            if (cb == allLightControl) {
                // Master on clears allLightFlag so the other toggles start acting, sets
                // colorsQuarenFlag so colour restore can run, and sends a one-record frame with
                // value 1.
                if (isChecked) {
                    allLightFlag = false;
                    colorsQuarenFlag = true;
                    allLightFlag = false;
                    colorsQuarenFlag = true;
                    sendAllLightCmd(1);
                    tagSwitcherALLlight = true;
                } else {
                    // Master off restores the refusal state and sends value 0.
                    allLightFlag = true;
                    colorsQuarenFlag = false;
                    sendAllLightCmd(0);
                    Log.e("tag", "=================>all off!");
                }
            } else if (cb == brightlightControl) {
                // White on sends an LWHI of 255 under mode 1. White off hands over to the colour
                // restore.
                if (isChecked) {
                    brightLightFlag = true;
                    sendLamp(BRIGHT_LIGHT_DEVICE, 255);
                    Log.e("tag", "=================>whiter!");
                } else {
                    staticBrightOffColorLight();
                }
            } else if (cb == lightColorModeControl) {
                // Effect on sends the saved effect at the current speed. Effect off clears the
                // effect state and restores the static colour.
                if (isChecked) {
                    colorsLightFlag = false;
                    sendLightsFlashing(LIGHT_MODE_DEVICE, (byte) (lightPosition + 1), flickerLevel);
                    Log.e("tag", "=================>light mode!");
                } else {
                    colorsLightFlag = true;
                    staticColorLight();
                }
            }
        }
    };

    /**
     * Registered on the white and effect toggles. The toggle has already changed state when this
     * runs, so while the master is off it stays changed even though only a toast is shown.
     */
    private CompoundButton.OnCheckedChangeListener tb_listener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
            // allLightFlag starts true, so these toggles do nothing until the master has been
            // switched on.
            if (allLightFlag) {
                showToastShort(R.string.PTOTMS);
            } else {
                saved();
                if (cb == allLightControl) {
                    if (isChecked) {
                        allLightFlag = false;
                        colorsQuarenFlag = true;
                        allLightFlag = false;
                        colorsQuarenFlag = true;
                        sendAllLightCmd(1);
                        tagSwitcherALLlight = true;
                    } else {
                        allLightFlag = true;
                        colorsQuarenFlag = false;
                        sendAllLightCmd(0);
                        Log.e("tag", "=================>all off!");
                    }
                } else if (cb == brightlightControl) {
                    // White on sends an LWHI of 255 under mode 1. The flag is set before the send
                    // so staticColorLight sees white as active.
                    if (isChecked) {
                        brightLightFlag = true;
                        sendLamp(BRIGHT_LIGHT_DEVICE, 255);
                        Log.e("tag", "=================>whiter!");
                    } else {
                        staticBrightOffColorLight();
                        brightLightFlag = false;
                    }
                } else if (cb == lightColorModeControl) {
                    // Effect on sends the saved effect at the current speed. Effect off marks the
                    // effect inactive and lets staticColorLight resend colour or white.
                    if (isChecked) {
                        colorsLightFlag = false;
                        sendLightsFlashing(LIGHT_MODE_DEVICE, (byte) (lightPosition + 1), flickerLevel);
                        Log.e("tag", "=================>light mode!");
                    } else {
                        colorsLightFlag = true;
                        staticColorLight();
                    }
                }
            }
        }
    };

    /**
     * On touch down, clears the white and effect toggles, which fires their listeners. On release
     * with the master on, reapplies the saved colour and coordinates to the picker and installs
     * colour and coordinate listeners like those in btControl.
     */
    View.OnTouchListener color_set_listener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true below consumes the down event, which is what lets the matching
            // ACTION_UP reach this listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                colorSet.setBackgroundColor(Color.TRANSPARENT);
                lightColorModeControl.setChecked(false);
                brightlightControl.setChecked(false);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // With the master off, only a toast is shown and the picker keeps its current
                // listeners.
                if (allLightFlag) {
                    showToastShort(R.string.PTOTMS);
                } else {
                    colorSet.setBackgroundColor(Color.TRANSPARENT);
                    colorSet.setmInitialColor(colors);
                    colorSet.setm_X(m_X);
                    colorSet.setm_Y(m_Y);
                    colorSet.setm_x(m_x);
                    colorSet.setmListener(new ColorPickerView.OnColorChangedListener() {
                        @Override
                        public void colorChanged(int color) {
                            colors = color;
                            turnToRGB(colors);
                            myRed = Color.red(colors);
                            myGreen = Color.green(colors);
                            myBlue = Color.blue(colors);
                            sendColorLightsCmd(RED_GREEN_BLUE_LIGHT_DEVICE, myRed, myGreen, myBlue);
                        }
                    });
                    colorSet.setXyListener(new ColorPickerView.OnXyChangedListener() {
                        @Override
                        public void xyChanged(float mX, float mY, float mx) {
                            m_X = mX;
                            m_Y = mY;
                            m_x = mx;
                            SharedPreferences setting = getActivity().getSharedPreferences("colors", 0);
                            setting.edit().putInt("color", colors).putFloat("mX", m_X).putFloat("mY", m_Y).putFloat
                                    ("mx", m_x).commit();
                        }
                    });
                }
            }
            // Claims every event so the gesture stays with this listener.
            return true;
        }
    };

    /**
     * Only shows a toast. updateUI shows this button when the master is off and hides it when the
     * master is on.
     */
    private View.OnClickListener color_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showToastShort(R.string.PTOTMS);
        }
    };

    /**
     * flickerLevel set here goes out as btnPosition, the top two bits of the effect byte, with the
     * current effect, as the light tab's speed buttons send it.
     */
    @Override
    public void onClick(View v) {
        // Each case records the speed and highlights the pressed button with the drawable set used
        // here, which differs from the one updateUI uses.
        switch(v.getId()){
            case R.id.quick:
                flickerLevel = 1;
                quick.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.music);
                slow.setBackgroundResource(R.drawable.slow);
                slower.setBackgroundResource(R.drawable.slower);
                break;
            case R.id.slow:
                flickerLevel = 2;
                slow.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.music);
                quick.setBackgroundResource(R.drawable.quick);
                slower.setBackgroundResource(R.drawable.slower);
                break;

            case R.id.slower:
                flickerLevel = 3;
                slower.setBackgroundResource(R.drawable.selected);
                music.setBackgroundResource(R.drawable.music);
                quick.setBackgroundResource(R.drawable.quick);
                slow.setBackgroundResource(R.drawable.slow);
                break;
            case R.id.music:
                flickerLevel = 4;
                music.setBackgroundResource(R.drawable.selected);
                quick.setBackgroundResource(R.drawable.quick);
                slow.setBackgroundResource(R.drawable.slow);
                slower.setBackgroundResource(R.drawable.slower);
                break;
        }
        // Every click sends the current effect at the new speed. For example, lightPosition 2 with
        // slower gives effect 3 with only bit 6 set, 0x43.
        sendLightsFlashing(LIGHT_MODE_DEVICE, (byte) (lightPosition + 1), flickerLevel);
    }

}
