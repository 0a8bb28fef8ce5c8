/*
 * Receives an integer code from CameraError when camera setup fails.
 */
package com.fenvozo.camerareader;

public interface CameraErrorCallback {
    void onError(int errorCode);
}
