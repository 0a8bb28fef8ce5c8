/*
 * Unity's entry point. Init checks permission, creates the fragment type chosen by
 * SwitchToOldPlugin, fills its setup fields and adds it to the activity, whose lifecycle then
 * opens the camera. The frame getters forward to the fragment only while the shared state is
 * Opened, and otherwise return false, null or 0. All frame data goes into one static CameraImage
 * that every instance shares.
 */
package com.fenvozo.camerareader;

import android.app.FragmentManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CameraFragmentInterface {
    /**
     * GetNewFrame fills its pointers and GetCameraImageObject fills its size and strides.
     */
    protected static CameraImage mCurrentImage = new CameraImage();
    protected CameraFragmentBase mCameraFragment;

    //region static functions

    public static boolean CheckCameraPermission()
    {
        return CameraFragmentBase.CheckCameraPermission();
    }

    //endregion

    //region internal functions

    public boolean GetNewFrame(){
        if(mCameraFragment != null && CameraFragmentBase.mState == CameraState.Opened)
            return mCameraFragment.GetNewFrame(mCurrentImage);
        return false;
    }

    /**
     * Returns null unless a new frame is waiting; otherwise it returns the same static object each
     * time, so its contents change with the next update.
     */
    public CameraImage GetCameraImageObject()
    {
        if(mCameraFragment != null && CameraFragmentBase.mState == CameraState.Opened && mCameraFragment.hasNewFrame)
        {
            mCameraFragment.GetCameraDetails(mCurrentImage);
            return mCurrentImage;
        }
        return null;
    }

    public boolean IsCameraBackFacing()
    {
        if(mCameraFragment != null && CameraFragmentBase.mState == CameraState.Opened)
            return mCameraFragment.mIsCameraBackFacing;
        return false;
    }

    public int GetCameraOrientation()
    {
        if(mCameraFragment != null && CameraFragmentBase.mState == CameraState.Opened)
            return mCameraFragment.mCameraOrientation;
        return 0;
    }


    //endregion

    //region interface functions to be called by unity

    public static Object Init(String cameraID, int previewWidth, int previewHeight, CameraErrorCallback callback){

        Log.i("CameraReaderAndroid", "INIT  " + previewWidth + "x" + previewHeight);

        // Without camera permission nothing is created and null is returned.
        if(!CameraFragmentBase.CheckCameraPermission())
            return null;

        CameraFragmentInterface cam = new CameraFragmentInterface();
        if (CameraFragmentBase.mCameraFragmentType == CameraFragmentBase.FRAGMENT_TYPE_CAMERA1)
            cam.mCameraFragment = new CameraFragment();
        else
            cam.mCameraFragment = new CameraFragment2();

        cam.mCameraFragment.mCameraID = cameraID;
        cam.mCameraFragment.mPrevWidth = previewWidth;
        cam.mCameraFragment.mPrevHeight = previewHeight;
        cam.mCameraFragment.mErrorCb = callback;

        // For CameraFragment2, Initializing lasts until onResume runs OpenCamera, which sets
        // Opened or Closed.
        CameraFragmentBase.mState = CameraState.Initializing;
        final FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        // commit only schedules the transaction, so the fragment's lifecycle, and with it the
        // camera open, runs later on the main thread.
        fm.beginTransaction().add(cam.mCameraFragment, "CameraFragment").commit();
        return cam;
    }

    public static String GetAvailableCameras() {
        if (CameraFragmentBase.mCameraFragmentType == CameraFragmentBase.FRAGMENT_TYPE_CAMERA1)
            return CameraFragment.GetAvailableCameras();
        else
            return CameraFragment2.GetAvailableCameras();
    }

    /**
     * Affects only later Init and GetAvailableCameras calls; a fragment that already exists keeps
     * its type.
     */
    public static void SwitchToOldPlugin(boolean enabled) {
        if (enabled)
            CameraFragmentBase.mCameraFragmentType = CameraFragmentBase.FRAGMENT_TYPE_CAMERA1;
        else
            CameraFragmentBase.mCameraFragmentType = CameraFragmentBase.FRAGMENT_TYPE_CAMERA2;
    }

    public void Dispose()
    {
        if(mCameraFragment != null)
            mCameraFragment.Dispose();
    }

    //endregion
}
