// Part of the stand-in for the device's cameras: an Image acquired from an ImageReader holds the
// oldest frame posted to it, and its planes are direct buffers over that frame's Y, U and V bytes.
package com.fenvozo.camerareader.phone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowFrameImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;
    private PhoneCameras.Frame frame;

    /** Called by the reader only when an image is acquired. */
    @Override
    public void setTimeStamp(long timestamp) {
        super.setTimeStamp(timestamp);
        frame = PhoneCameras.postedFrames.poll();
    }

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
        Constructor<?> newPlane = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        newPlane.setAccessible(true);
        Object planes = Array.newInstance(planeClass, frame.planes.length);
        for (int i = 0; i < frame.planes.length; i++) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(frame.planes[i].length);
            buffer.put(frame.planes[i]).rewind();
            // The pixel stride here is always 1; real devices may give U and V a pixel stride of
            // 2.
            Array.set(planes, i, newPlane.newInstance(image, frame.rowStrides[i], 1, buffer));
        }
        return planes;
    }
}
