/*
 * Runs the plug-in once from start to finish as a Unity host would, printing each result instead
 * of asserting it: list cameras, open one, read three frames, dispose. The camera, size and API
 * come from system properties, so any combination can be tried against the two cameras installed
 * for each API. Frames are posted with PhoneCameras.deliverFrame and fetched by polling through
 * awaitImage, which CameraFragmentInterfaceTest also uses.
 */
package com.fenvozo.camerareader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.util.Size;

import com.fenvozo.camerareader.phone.PhoneCameras;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Plays Unity's part on Robolectric's Android, with the stand-in for the phone's cameras:
 * mvn -q test -Dtest=UnityHostExample -Dcamera=0 -Dwidth=640 -Dheight=480 -Dold=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        String camera = System.getProperty("camera", "0");
        int width = Integer.getInteger("width", 640);
        int height = Integer.getInteger("height", 480);
        // Any value but true, ignoring case, keeps the Camera2 path.
        boolean old = Boolean.parseBoolean(System.getProperty("old", "false"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        // Both APIs get the same two sizes, so the default 640 by 480 and also 1280 by 720 are
        // supported on every camera.
        Size[] sizes = {new Size(640, 480), new Size(1280, 720)};
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, sizes);
        PhoneCameras.installCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270, sizes);
        PhoneCameras.installCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, sizes);
        PhoneCameras.installCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, sizes);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        CameraFragmentInterface.SwitchToOldPlugin(old);
        System.out.println("CheckCameraPermission: " + CameraFragmentInterface.CheckCameraPermission());
        System.out.println("GetAvailableCameras: " + CameraFragmentInterface.GetAvailableCameras());

        CameraFragmentInterface cam = (CameraFragmentInterface) CameraFragmentInterface.Init(camera, width, height,
                errorCode -> System.out.println("error callback: " + errorCode));
        // Lets the work Init queued run before the getters are read.
        ShadowLooper.idleMainLooper();
        System.out.println("IsCameraBackFacing: " + cam.IsCameraBackFacing());
        System.out.println("GetCameraOrientation: " + cam.GetCameraOrientation());

        Unsafe unsafe = CameraUtilityTest.unsafe();
        for (int k = 1; k <= 3; k++) {
            byte[] y = new byte[width * height];
            // U and V are a quarter of Y each; for 640 by 480 that is 76800 bytes, 320 by 240.
            byte[] u = new byte[width * height / 4];
            byte[] v = new byte[width * height / 4];
            // The fill values k, 100 + k and 200 + k tag each plane and frame, so frame 2 prints Y
            // 2, U 102, V 202.
            Arrays.fill(y, (byte) k);
            Arrays.fill(u, (byte) (100 + k));
            Arrays.fill(v, (byte) (200 + k));
            // The returned count is not checked; if no session runs, awaitImage times out and the
            // frame is reported as missing.
            PhoneCameras.deliverFrame(width, y, u, v);

            CameraImage image = awaitImage(cam);
            if (image == null || !cam.GetNewFrame()) {
                System.out.println("frame " + k + ": no frame came");
                continue;
            }
            System.out.println("frame " + k + ": " + image.width + "x" + image.height
                    + " row strides " + image.rowStrideY + "," + image.rowStrideU + "," + image.rowStrideV
                    + " pixel strides " + image.pixelStrideY + "," + image.pixelStrideU + "," + image.pixelStrideV
                    + " Y " + firstBytes(unsafe, image.pointerY) + " U " + firstBytes(unsafe, image.pointerU)
                    + " V " + firstBytes(unsafe, image.pointerV));
        }

        cam.Dispose();
        ShadowLooper.idleMainLooper();
        System.out.println("state after Dispose: " + CameraFragmentBase.mState);
    }

    /** Polls GetCameraImageObject for up to a second, as Unity does each frame; null if none came. */
    static CameraImage awaitImage(CameraFragmentInterface cam) throws InterruptedException {
        CameraImage image = cam.GetCameraImageObject();
        // The first read happens before any sleep, so an image already waiting returns at once;
        // otherwise it retries every 10 ms until the one-second deadline.
        for (long end = System.currentTimeMillis() + 1000; image == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            image = cam.GetCameraImageObject();
        }
        return image;
    }

    /**
     * Formats the first four bytes at the address as unsigned decimals separated by spaces; the &
     * 0xff turns a byte such as -54 into 202.
     */
    private static String firstBytes(Unsafe unsafe, long address) {
        StringBuilder bytes = new StringBuilder();
        for (int i = 0; i < 4; i++)
            bytes.append(i == 0 ? "" : " ").append(unsafe.getByte(address + i) & 0xff);
        return bytes.toString();
    }
}
