/*
 * Loads the native library when the class is initialized and declares two native methods, each
 * taking a byte array or ByteBuffer and returning a long.
 */
package com.fenvozo.camerareader;

import java.nio.ByteBuffer;

public class CameraUtility {

    public static final String LOG_TAG = "CameraReaderAndroid";

    static {
        // Runs once at class initialization, before either native method can be called.
        System.loadLibrary("native-lib");
    }

    public static native long getMemoryAddressOfByteArray(byte[] byteArray);
    public static native long getDirectMemoryAddressOfByteArray(ByteBuffer byteBuffer);

}
