/*
 * Without the camera permission, which a fresh Robolectric activity lacks, CheckCameraPermission
 * is false and Init returns null and adds no fragment; granting the permission on the application
 * then turns the check true.
 */
package com.fenvozo.camerareader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraPermissionTest {

    @Test
    public void permissionGatesCheckAndInit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        assertFalse(CameraFragmentInterface.CheckCameraPermission());
        assertNull(CameraFragmentInterface.Init("0", 640, 480, null));
        // Idling the looper first makes sure no fragment work was queued and left pending.
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("CameraFragment"));

        shadowOf((Application) activity.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CameraFragmentInterface.CheckCameraPermission());
    }
}
