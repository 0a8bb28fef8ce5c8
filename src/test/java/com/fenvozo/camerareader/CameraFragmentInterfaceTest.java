/*
 * Drives the plug-in's static entry points the way Unity calls them, on a Robolectric activity,
 * with cameras installed through PhoneCameras for both camera APIs. Each test installs cameras and
 * may switch to the Camera1 path with SwitchToOldPlugin. It then checks the JSON from
 * GetAvailableCameras, or opens a camera with Init and checks the static
 * CameraFragmentBase.mState, the facing, orientation, frames and error callbacks. Init and Dispose
 * are followed by idling the main looper, which is why open and dispose wrap them. The Camera2
 * path is restored after every test.
 */
package com.fenvozo.camerareader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import com.fenvozo.camerareader.phone.PhoneCameras;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import sun.misc.Unsafe;

/**
 * Calls the plug-in as Unity does. The fragments cache their camera lists for the process and
 * rebuild them only when the camera count changes, so each listing test installs its own count.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentInterfaceTest {
    private static final Size VGA = new Size(640, 480);
    private static final Size HD = new Size(1280, 720);

    private Activity activity;
    /**
     * Collects the codes passed to the error callback; JUnit builds a new instance for each test,
     * so every test starts with an empty list.
     */
    private final List<Integer> errors = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity is published through UnityPlayer.currentActivity, the only field the Unity
        // player class offers here.
        UnityPlayer.currentActivity = activity;
        // Granted up front because Init returns null without the camera permission, as
        // CameraPermissionTest shows.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void switchBack() {
        // Undoes any switch to the Camera1 path, since the setting is static and would otherwise
        // carry into the next test.
        CameraFragmentInterface.SwitchToOldPlugin(false);
    }

    private CameraFragmentInterface open(String cameraID) {
        CameraFragmentInterface cam = (CameraFragmentInterface) CameraFragmentInterface.Init(cameraID, 640, 480, errors::add);
        // Idling lets the work Init queued on the main looper run, so the state and any error are
        // settled before the caller looks.
        ShadowLooper.idleMainLooper();
        return cam;
    }

    private static void dispose(CameraFragmentInterface cam) {
        cam.Dispose();
        // Idling lets the fragment's removal finish before tests look it up by tag.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void camera2ListsEachCameraWithTypeAndFormats() {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, VGA, HD);
        PhoneCameras.installCamera2("1", CameraCharacteristics.LENS_FACING_FRONT, 270, VGA);
        CameraCharacteristics external = PhoneCameras.installCamera2("2", CameraCharacteristics.LENS_FACING_EXTERNAL, 0, HD);
        // The external camera gets AE ranges of 15000 and 30000 instead of the default 15 to 30;
        // the expected JSON still gives it 30 fps, the same as the cameras with the default range.
        shadowOf(external).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15000, 15000), new Range<>(30000, 30000)});

        // Cameras appear in the order installed, with the facing named Back, Front or External and
        // one format per installed size.
        assertEquals("{\"cameras\":["
                + "{\"id\":\"0\",\"type\":\"Back\",\"formats\":[{\"width\":640,\"height\":480,\"fps\":30},{\"width\":1280,\"height\":720,\"fps\":30}]},"
                + "{\"id\":\"1\",\"type\":\"Front\",\"formats\":[{\"width\":640,\"height\":480,\"fps\":30}]},"
                + "{\"id\":\"2\",\"type\":\"External\",\"formats\":[{\"width\":1280,\"height\":720,\"fps\":30}]}]}",
                CameraFragmentInterface.GetAvailableCameras());
    }

    @Test
    public void camera2ListsEachCameraOnceAndNoDepthCamera() {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        CameraCharacteristics depth = PhoneCameras.installCamera2("1", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        // Camera 1 advertises only the depth-output capability, so it must be left out of the
        // list.
        shadowOf(depth).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT});

        String expected = "{\"cameras\":[{\"id\":\"0\",\"type\":\"Back\",\"formats\":[{\"width\":640,\"height\":480,\"fps\":30}]}]}";
        assertEquals(expected, CameraFragmentInterface.GetAvailableCameras());
        // Asking twice must give the same single entry: a second call neither drops camera 0 nor
        // lists it again.
        assertEquals(expected, CameraFragmentInterface.GetAvailableCameras());
    }

    @Test
    public void camera1ListsPreviewSizesAt30FpsUntilSwitchedBack() {
        PhoneCameras.installCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, VGA, HD);
        PhoneCameras.installCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, VGA);
        // The Camera2 ids 5 and 6 differ from the Camera1 ids 0 and 1, so the JSON shows which API
        // each listing came from.
        PhoneCameras.installCamera2("5", CameraCharacteristics.LENS_FACING_BACK, 90, HD);
        PhoneCameras.installCamera2("6", CameraCharacteristics.LENS_FACING_FRONT, 270, HD);

        CameraFragmentInterface.SwitchToOldPlugin(true);
        // With the switch on, only Camera1 cameras are listed, each preview size at 30 fps.
        assertEquals("{\"cameras\":["
                + "{\"id\":\"0\",\"type\":\"Back\",\"formats\":[{\"width\":640,\"height\":480,\"fps\":30},{\"width\":1280,\"height\":720,\"fps\":30}]},"
                + "{\"id\":\"1\",\"type\":\"Front\",\"formats\":[{\"width\":640,\"height\":480,\"fps\":30}]}]}",
                CameraFragmentInterface.GetAvailableCameras());

        // Switching back in the same process must list the Camera2 cameras again, not the Camera1
        // list.
        CameraFragmentInterface.SwitchToOldPlugin(false);
        assertEquals("{\"cameras\":["
                + "{\"id\":\"5\",\"type\":\"Back\",\"formats\":[{\"width\":1280,\"height\":720,\"fps\":30}]},"
                + "{\"id\":\"6\",\"type\":\"Front\",\"formats\":[{\"width\":1280,\"height\":720,\"fps\":30}]}]}",
                CameraFragmentInterface.GetAvailableCameras());
    }

    @Test
    public void camera2OpensWithFacingAndOrientationFromZeroTo359OnPortraitDisplay() {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 0, VGA);
        PhoneCameras.installCamera2("1", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        PhoneCameras.installCamera2("2", CameraCharacteristics.LENS_FACING_FRONT, 270, VGA);
        String[] ids = {"0", "1", "2"};
        boolean[] backFacing = {true, true, false};
        // Expected orientations for these sensors on the portrait test display: back at 0 gives
        // 270, back at 90 gives 0, and front at 270 gives 0, all within 0 to 359.
        int[] orientations = {270, 0, 0};

        for (int i = 0; i < ids.length; i++) {
            CameraFragmentInterface cam = open(ids[i]);
            assertEquals(CameraState.Opened, CameraFragmentBase.mState);
            assertEquals(backFacing[i], cam.IsCameraBackFacing());
            assertEquals(orientations[i], cam.GetCameraOrientation());
            // Each camera is disposed before the next is opened, so only one is open at a time.
            dispose(cam);
        }
    }

    @Test
    public void camera2FramesReachTheirPointers() throws Exception {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        CameraFragmentInterface cam = open("0");
        // Before any frame is delivered there is no image and no new-frame flag.
        assertNull(cam.GetCameraImageObject());
        assertFalse(cam.GetNewFrame());

        for (int k = 1; k <= 2; k++) {
            // Y is the full 640 by 480 and U and V are each 320 by 240, the half-width,
            // half-height planes of YUV 4:2:0.
            byte[][] planes = {new byte[640 * 480], new byte[320 * 240], new byte[320 * 240]};
            // Each byte is k * 50 + p * 7 + i truncated to a byte, so the planes differ from each
            // other and between frames; for k = 2, p = 1, i = 0 the U plane starts at 107. A
            // pointer left on the previous frame's data would fail the comparison.
            for (int p = 0; p < planes.length; p++)
                for (int i = 0; i < planes[p].length; i++)
                    planes[p][i] = (byte) (k * 50 + p * 7 + i);
            // Exactly one surface must receive the frame, the single target of the session's
            // repeating request.
            assertEquals(1, PhoneCameras.deliverFrame(640, planes[0], planes[1], planes[2]));

            CameraImage image = UnityHostExample.awaitImage(cam);
            assertNotNull(image);
            assertEquals(640, image.width);
            assertEquals(480, image.height);
            // Row strides follow the posted frame, the width for Y and half of it for U and V,
            // with pixel stride 1 on all planes.
            assertEquals(640, image.rowStrideY);
            assertEquals(320, image.rowStrideU);
            assertEquals(320, image.rowStrideV);
            assertEquals(1, image.pixelStrideY);
            assertEquals(1, image.pixelStrideU);
            assertEquals(1, image.pixelStrideV);

            // GetNewFrame reports the frame once and then false until another arrives, as checked
            // after the bytes.
            assertTrue(cam.GetNewFrame());
            assertBytesAt(image.pointerY, planes[0]);
            assertBytesAt(image.pointerU, planes[1]);
            assertBytesAt(image.pointerV, planes[2]);
            assertFalse(cam.GetNewFrame());
        }
        dispose(cam);
    }

    /**
     * Compares the bytes at the raw address with the expected plane, one byte at a time.
     */
    private static void assertBytesAt(long address, byte[] expected) throws Exception {
        Unsafe unsafe = CameraUtilityTest.unsafe();
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], unsafe.getByte(address + i));
    }

    @Test
    public void camera2UnknownCameraReportsCannotStart() {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        // No camera 7 is installed, so opening it must fail.
        CameraFragmentInterface cam = open("7");

        // Exactly one CannotStartCamera code reaches the callback, and the getters then fall back
        // to no frame, not back facing and orientation 0.
        assertEquals(List.of(CameraError.CannotStartCamera), errors);
        assertFalse(cam.GetNewFrame());
        assertFalse(cam.IsCameraBackFacing());
        assertEquals(0, cam.GetCameraOrientation());
        dispose(cam);
    }

    @Test
    public void camera1OpensKnownCameraAndClosesUnknownOne() {
        PhoneCameras.installCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, VGA);
        PhoneCameras.installCamera1(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, VGA);
        CameraFragmentInterface.SwitchToOldPlugin(true);

        CameraFragmentInterface cam = open("1");
        assertEquals(CameraState.Opened, CameraFragmentBase.mState);
        assertFalse(cam.IsCameraBackFacing());
        assertEquals(270, cam.GetCameraOrientation());
        dispose(cam);

        cam = open("2");
        // Camera1 has no camera 2, so the open attempt leaves the state Closed instead of Opened.
        assertEquals(CameraState.Closed, CameraFragmentBase.mState);
        dispose(cam);
    }

    @Test
    public void camera1ReleasesACameraThatLacksTheRequestedSize() {
        PhoneCameras.installCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, HD);
        CameraFragmentInterface.SwitchToOldPlugin(true);
        // Camera 0 supports only 1280 by 720, so this 640 by 480 request cannot be served.
        dispose(open("0"));

        CameraFragmentInterface cam = (CameraFragmentInterface) CameraFragmentInterface.Init("0", 1280, 720, errors::add);
        ShadowLooper.idleMainLooper();
        // ShadowHeldCamera throws when an id is opened while still held, so reaching Opened at a
        // supported size shows the first attempt released camera 0.
        assertEquals(CameraState.Opened, CameraFragmentBase.mState);
        dispose(cam);
    }

    @Test
    public void disposeRemovesTheFragmentForEachApi() {
        PhoneCameras.installCamera2("0", CameraCharacteristics.LENS_FACING_BACK, 90, VGA);
        PhoneCameras.installCamera1(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, VGA);

        // Runs once on the Camera2 path and once on the Camera1 path, both of which have a camera
        // 0.
        for (boolean old : new boolean[] {false, true}) {
            CameraFragmentInterface.SwitchToOldPlugin(old);
            CameraFragmentInterface cam = open("0");
            assertNotNull(activity.getFragmentManager().findFragmentByTag("CameraFragment"));

            // Dispose is called twice; the second call must leave the same end state, with no
            // fragment, NotInitialized and no new frame.
            for (int call = 0; call < 2; call++) {
                dispose(cam);
                assertNull(activity.getFragmentManager().findFragmentByTag("CameraFragment"));
                assertEquals(CameraState.NotInitialized, CameraFragmentBase.mState);
                assertFalse(cam.GetNewFrame());
            }
        }
    }
}
