/*
 * Base for the camera fragments. It holds the setup fields that CameraFragmentInterface.Init
 * fills, the new-frame flag, and the facing and orientation reported to callers, and declares the
 * frame calls. mState and mCameraFragmentType are static, so one state and one implementation
 * choice apply to every instance.
 */
package com.fenvozo.camerareader;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public abstract class CameraFragmentBase extends Fragment {

    protected static final int FRAGMENT_TYPE_CAMERA1 = 1;
    protected static final int FRAGMENT_TYPE_CAMERA2 = 2;
    protected static int mCameraFragmentType = FRAGMENT_TYPE_CAMERA2;

    protected CameraErrorCallback mErrorCb;
    protected static CameraState mState = CameraState.NotInitialized;
    protected String mCameraID = "-1";
    protected boolean hasNewFrame = false;
    protected int mPrevWidth = 0;
    protected int mPrevHeight = 0;
    protected boolean mIsCameraBackFacing;
    protected int mCameraOrientation = 0;

    public static boolean CheckCameraPermission()
    {
        // Before Android 6.0 permissions are granted at install, so no runtime check is made.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public abstract boolean GetCameraDetails(CameraImage dst);
    public abstract boolean GetNewFrame(CameraImage dst);
    public abstract void Dispose();
}
