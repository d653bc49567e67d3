/*
 * Pluggable native-library loading; DataProcess falls back to System.loadLibrary when given null.
 */
package com.jieli.bluetoothcontrol.data;

interface JlLibLoader {

    void loadLibrary(String filename) throws UnsatisfiedLinkError, SecurityException;

}
