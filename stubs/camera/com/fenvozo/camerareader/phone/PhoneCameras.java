// Stands in for the device's cameras: installs cameras on Robolectric's camera services for both
// camera APIs, and delivers YUV_420_888 frames to the surfaces that a Camera2 session streams to.
package com.fenvozo.camerareader.phone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class PhoneCameras {

    /** One posted planar frame (pixel stride 1): the bytes and row strides of its Y, U and V planes. */
    static final class Frame {
        final byte[][] planes;
        final int[] rowStrides;

        Frame(int width, byte[] y, byte[] u, byte[] v) {
            planes = new byte[][] {y, u, v};
            rowStrides = new int[] {width, width / 2, width / 2};
        }
    }

    /** Frames posted to an ImageReader and not yet acquired from it, oldest first. */
    static final Queue<Frame> postedFrames = new ConcurrentLinkedQueue<>();
    /** The surfaces of the running repeating request; empty while no session streams. */
    static final List<Surface> streamTargets = new ArrayList<>();

    private PhoneCameras() {
    }

    /**
     * A Camera2 camera with one AE range up to 30 fps and a YUV_420_888 output of each size; the
     * returned characteristics can be changed before the camera is listed or opened.
     */
    public static CameraCharacteristics installCamera2(String id, int lensFacing, int sensorOrientation, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes)
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(manager).addCamera(id, characteristics);
        return characteristics;
    }

    /** A Camera1 camera whose supported preview sizes are the given ones. */
    public static void installCamera1(int id, int facing, int orientation, Size... sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Robolectric keeps the parameters of a camera's first open for its later opens.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).initSupportedPreviewSizes();
        for (Size size : sizes)
            shadowOf(parameters).addSupportedPreviewSize(size.getWidth(), size.getHeight());
        camera.release();
    }

    /**
     * Posts a planar frame (U and V at half the width) to each surface that the running session
     * fills, waiting up to a second for a session to start; returns how many surfaces it reached.
     */
    public static int deliverFrame(int width, byte[] y, byte[] u, byte[] v) throws InterruptedException {
        List<Surface> targets;
        synchronized (streamTargets) {
            long end = System.currentTimeMillis() + 1000;
            while (streamTargets.isEmpty() && System.currentTimeMillis() < end)
                streamTargets.wait(end - System.currentTimeMillis());
            targets = new ArrayList<>(streamTargets);
        }
        for (Surface surface : targets) {
            postedFrames.add(new Frame(width, y, u, v));
            // Posting the canvas only signals the reader; the image bytes come from postedFrames,
            // not from what was drawn.
            Canvas canvas = surface.lockCanvas(null);
            surface.unlockCanvasAndPost(canvas);
        }
        return targets.size();
    }
}
