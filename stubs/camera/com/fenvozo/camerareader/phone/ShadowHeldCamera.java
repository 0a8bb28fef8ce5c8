// Part of the stand-in for the device's cameras: as on a phone, a Camera1 camera can be opened
// again only after it has been released.
package com.fenvozo.camerareader.phone;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Camera.class)
public class ShadowHeldCamera extends ShadowCamera {
    private static final Set<Integer> heldIds = ConcurrentHashMap.newKeySet();
    private int heldId;

    @Implementation
    protected static Camera open(int cameraId) {
        if (!heldIds.add(cameraId))
            throw new RuntimeException("Fail to connect to camera service");
        Camera camera = ShadowCamera.open(cameraId);
        ((ShadowHeldCamera) Shadow.extract(camera)).heldId = cameraId;
        return camera;
    }

    @Implementation
    @Override
    protected void release() {
        if (!isReleased())
            heldIds.remove(heldId);
        super.release();
    }
}
