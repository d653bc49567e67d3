package com.jieli.bluetoothcontrol;

/**
 * A status block (CSW), 13 bytes: "BTST", tag (4, LE), residue (4, LE), status (1). In the
 * device's CSWs the residue holds DATA_PACKAGE_FLAG in its low two bytes, the battery in byte 10 of
 * the frame and a device error (0x20 = storage device missing) in byte 11.
 */
public class BTCSW {
    public int BTCSW_Tag;
    public int BTCSW_DataResidue;
    public byte BTCSW_status;
    /** Non-zero: the device has data to send. */
    public int DATA_PACKAGE_FLAG;

    public byte[] getBtcSwFrame() {
        byte[] buf = new byte[BTCFrameAdapter.CSW_LENGTH];
        System.arraycopy(DataTypeChangeHelper.StringToByte("BTST"), 0, buf, 0, 4);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(BTCSW_Tag, 4), 0, buf, 4, 4);
        System.arraycopy(DataTypeChangeHelper.little_intToByte(BTCSW_DataResidue, 4), 0, buf, 8, 4);
        buf[12] = BTCSW_status;
        return buf;
    }
}
