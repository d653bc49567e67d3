package com.jieli.bluetoothcontrol;

/**
 * A parsed command block (CBW): "JLBT", tag, data length, flags, the command block CB, then data.
 */
public class BTCBW {
    public int BTCBW_tag;
    /** Data bytes after the 31-byte header. */
    public int BTCBW_DataCBLength;
    public CB BTCBW_CB = new CB();
    /** The data after the header, null when there is none. */
    public byte[] data;
    /** The whole buffer parsed. */
    public byte[] mCBWOrignPacket;

    public static class CB {
        public byte OP;
        public byte Mode_num;
        public byte Mode_command;
    }
}
