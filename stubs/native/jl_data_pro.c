/*
 * Stand-in for the speaker vendor's native library "jl_data_pro", which no registry serves.
 * DataProcess uses it for the device check (OP 0x92): _get_crc16 is a standard CRC-16
 * (CRC-16/XMODEM: polynomial 0x1021, initial value 0, no reflection) of the bytes given.
 * The speaker stand-in (stubs/speaker) computes its check bytes with the same CRC.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_jieli_bluetoothcontrol_data_DataProcess__1init(JNIEnv *env, jobject self) {
    (void) env;
    (void) self;
    return JNI_TRUE;
}

JNIEXPORT jshort JNICALL
Java_com_jieli_bluetoothcontrol_data_DataProcess__1get_1crc16(JNIEnv *env, jobject self,
                                                              jbyteArray data, jint len) {
    (void) self;
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    unsigned short crc = 0;
    for (jint i = 0; i < len; i++) {
        crc ^= (unsigned short) ((unsigned char) bytes[i] << 8);
        for (int bit = 0; bit < 8; bit++) {
            crc = (crc & 0x8000) ? (unsigned short) ((crc << 1) ^ 0x1021) : (unsigned short) (crc << 1);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return (jshort) crc;
}
