// Part of the stand-in for the device's cameras: a Camera2 session records the surfaces that its
// repeating request fills, which PhoneCameras.deliverFrame posts frames to.
package com.fenvozo.camerareader.phone;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCaptureSession extends ShadowCameraCaptureSessionImpl {

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback listener, Handler handler)
            throws CameraAccessException {
        // Unlike a device's session, this one produces no frames itself; it only records the
        // request's targets for PhoneCameras.deliverFrame and wakes its waiting callers.
        synchronized (PhoneCameras.streamTargets) {
            PhoneCameras.streamTargets.clear();
            PhoneCameras.streamTargets.addAll(request.getTargets());
            PhoneCameras.streamTargets.notifyAll();
        }
        return super.setRepeatingRequest(request, listener, handler);
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (PhoneCameras.streamTargets) {
            PhoneCameras.streamTargets.clear();
        }
        super.close();
    }
}
