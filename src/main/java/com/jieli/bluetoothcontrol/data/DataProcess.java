/*
 * Computes 16-bit CRCs through a native library. Each constructor loads the library once per
 * process, under a class-wide lock, and then runs native init. After that, getCRC16 hands the
 * whole array to native code.
 */
package com.jieli.bluetoothcontrol.data;

public class DataProcess {
    static final JlLibLoader sLocalLibLoader = new JlLibLoader() {
        @Override
        public void loadLibrary(String filename) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(filename);
        }
    };

    private volatile static boolean mIsLibLoaded = false;

    static void loadLibrariesOnce(final JlLibLoader libLoader) {
        synchronized (DataProcess.class) {
            if (!mIsLibLoaded) {
                final JlLibLoader realLoader = libLoader == null ? sLocalLibLoader : libLoader;
                realLoader.loadLibrary("jl_data_pro");
                // The flag is set only after loading succeeds, so a failed load throws and a later
                // call tries again.
                mIsLibLoaded = true;
            }
        }
    }

    public DataProcess(){
        loadLibrariesOnce(sLocalLibLoader);
        _init();
    }

    public short getCRC16(byte[] data){
        // The length comes from the array itself, so the whole buffer is checksummed.
        return _get_crc16(data,data.length);
    }

    private native boolean _init();

    private native short _get_crc16(byte[] data, int len);
}
