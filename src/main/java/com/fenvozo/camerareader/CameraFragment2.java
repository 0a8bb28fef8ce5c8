/*
 * Runs a Camera2 capture into an ImageReader and hands YUV frames to callers as native plane
 * addresses. onResume starts a handler thread and calls OpenCamera; the device callback builds a
 * preview request and a session aimed at the reader, and the listener stores each captured Image
 * with a readable first plane in one of two slots. GetNewFrame flips the slot index, so the
 * consumer reads the slot just filled while the listener moves to the other one; GetCameraDetails
 * reports the strides of the slot being filled. myLock guards the slots and the index, and a
 * one-permit semaphore orders opening against CloseCamera.
 */
package com.fenvozo.camerareader;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressLint("MissingPermission")
public class CameraFragment2 extends CameraFragmentBase {
    /**
     * The reader and the size listing in GetAvailableCameras both use this format, so each listed
     * size is one the reader can capture.
     */
    private static final int CAM_FORMAT = ImageFormat.YUV_420_888;
    /**
     * A frame duration in nanoseconds divided into this gives frames per second.
     */
    private static final double NANO_SECONDS_PER_SECOND = 1000000000.0;
    private CameraDevice mCamera;
    private ImageReader mImageReader;
    private CaptureRequest.Builder mPreviewBuilder;
    private CameraCaptureSession mCaptureSession;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final Object myLock = new Object();
    /**
     * One permit: OpenCamera takes it and the device callback gives it back, and CloseCamera takes
     * it too, so a close waits for a pending open to reach its callback.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);
    private final int MAX_BUFFERS = 2;
    /**
     * The slot the listener writes next; it changes only in GetNewFrame, under myLock.
     */
    private volatile int curBufferIdx = 0;
    /**
     * Each slot keeps its Image open until the Image is replaced or cleared, which keeps that
     * Image's plane memory readable by the consumer.
     */
    private Image[] images = new Image[MAX_BUFFERS];

    private static CameraData camList = new CameraData();

    /**
     * Closes and drops every held Image and clears hasNewFrame, so no old slot is reported as a
     * frame after a close.
     */
    private void CleanAllImages() {
        if (images == null)
            return;

        for(int i = 0; i < MAX_BUFFERS; i++) {
            if (images[i] != null) {
                images[i].close();
                images[i] = null;
            }
        }

        hasNewFrame = false;
    }

    private void CleanAll() {
        // CloseCamera closes the reader first; the Images still held in the slots are closed after
        // it.
        CloseCamera();
        CleanAllImages();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Camera callbacks and the image listener run on this thread's looper, so the thread must
        // exist before OpenCamera passes mHandler along.
        mHandlerThread = new HandlerThread("CameraReaderAndroidThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // A new session starts writing at slot 0.
        curBufferIdx = 0;

        if(!OpenCamera()) {
            mState = CameraState.Closed;
        }
    }

    @Override
    public void onPause() {
        // The camera is closed while the handler thread is still running; quitSafely then lets
        // messages already queued run, and join waits for the thread to end.
        CleanAll();

        if(mHandlerThread != null)
        {
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join();
                mHandlerThread = null;
                mHandler = null;
            } catch (InterruptedException e) {
                Log.e("CameraReaderAndroid", e.getMessage());
            }
        }

        super.onPause();

    }

    @Override
    public void onDestroy() {
        // Dispose returns at once if it has already run, for example when Dispose itself removed
        // this fragment.
        Dispose();
        super.onDestroy();
    }

    /**
     * Infers the device's natural orientation from rotation and configuration. Rotation 0 with a
     * landscape configuration, or rotation 90 with a portrait one, means a naturally landscape
     * device; every other pair gives portrait.
     */
    private int getDeviceNativeOrientation() {
        WindowManager windowManager = (WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE);
        Configuration config = getResources().getConfiguration();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                config.orientation == Configuration.ORIENTATION_PORTRAIT) ) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * Runs on mHandler's thread. Two Images can stay held in the slots while a third is acquired,
     * which fits the reader's capacity of 3 set in onOpened.
     */
    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener(){
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            if (image == null)
                return;


            Image.Plane[] planes = image.getPlanes();
            if(planes.length > 0 && planes[0] != null && planes[0].getBuffer() != null) {
                synchronized (myLock) {
                    // Replacing a frame closes the older Image in this same slot, which returns it
                    // to the reader; the other slot, handed out by GetNewFrame, is left as it is.
                    if (images[curBufferIdx] != null) {
                        images[curBufferIdx].close();
                    }
                    images[curBufferIdx] = image;
                    hasNewFrame = true;
                }
            }
        }
    };

    private final CameraDevice.StateCallback mCameraDeviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            try {
                mCamera = camera;
                // Releasing here lets a waiting CloseCamera go on; CloseCamera then finds mCamera
                // set and closes it.
                mCameraOpenCloseLock.release();
                mPreviewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                // OpenCamera fills fps before it issues the open request, so fps is already set
                // when this callback runs.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fps[fps.length - 1]);

                mImageReader = ImageReader.newInstance(mPrevWidth, mPrevHeight, CAM_FORMAT, 3);
                mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mHandler);
                mPreviewBuilder.addTarget(mImageReader.getSurface());

                List<Surface> surfaces = new ArrayList<>();
                surfaces.add(mImageReader.getSurface());
                mCamera.createCaptureSession(surfaces, mSessionStateCallback, mHandler);
            }
            catch(Exception e)
            {
                if (mErrorCb != null)
                    mErrorCb.onError(CameraError.CannotStartCamera);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // A callback that ends a pending open releases its permit, or the next OpenCamera
            // would time out after 2.5 s; once onOpened has set mCamera, it has released it.
            if (mCamera == null)
                mCameraOpenCloseLock.release();
            camera.close();

            // The shared state becomes Closed, so the interface getters stop forwarding to this
            // fragment.
            mCamera = null;
            mState = CameraState.Closed;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            if (mCamera == null)
                mCameraOpenCloseLock.release();
            camera.close();

            mCamera = null;
            mState = CameraState.Closed;
        }
    };

    private final CameraCaptureSession.StateCallback mSessionStateCallback = new CameraCaptureSession.StateCallback(){
        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                // The device may have been closed or disconnected while the session was being
                // configured.
                if (null == mCamera) {
                    return;
                }
                mCaptureSession = session;
                // No capture listener is given; frames reach the code only through the reader's
                // listener.
                mCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), null, mHandler);
            }
            catch(Exception e)
            {
                if (mErrorCb != null)
                    mErrorCb.onError(CameraError.CannotStartCamera);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {}
    };

    private Range<Integer>[] fps;
    /**
     * Reads characteristics, waits up to 2.5 s for the permit, then issues an asynchronous open
     * whose callbacks run on mHandler. Opened is set as soon as the request is issued, before the
     * device is actually open. A SecurityException reports a permission error; any other failure
     * reports CannotStartCamera, and both return false.
     */
    protected boolean OpenCamera()
    {
        Log.i("CameraReaderAndroid", "OpenCamera2  " + mCameraID + "   " + mPrevWidth + "x" + mPrevHeight);
        hasNewFrame = false;
        try {
            CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraID);
            fps = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                if (mErrorCb != null)
                    mErrorCb.onError(CameraError.CannotStartCamera);
                return false;
            }

            try {
                manager.openCamera(mCameraID, mCameraDeviceStateCallback, mHandler);
            } catch (Exception e) {
                // No device callback follows a failed open, so its permit is released here.
                mCameraOpenCloseLock.release();
                throw e;
            }
            mIsCameraBackFacing = characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK;

            mCameraOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // On portrait-natural devices the sensor angle is shifted by 90 degrees, with the sign
            // set by lens facing. For example, back sensor 90 gives 0 and front 270 gives 0. A
            // back sensor at 0 gives 270: 360 is added first, because Java's % keeps the sign.
            if (getDeviceNativeOrientation() == Configuration.ORIENTATION_PORTRAIT) {
                if (mIsCameraBackFacing)
                    mCameraOrientation = (mCameraOrientation - 90 + 360) % 360;
                else
                    mCameraOrientation = (mCameraOrientation + 90) % 360;
            }
        }catch (SecurityException e)
        {
            if (mErrorCb != null)
                mErrorCb.onError(CameraError.CameraPermissionError);
            return false;
        }
        catch(Exception e)
        {
            if (mErrorCb != null)
                mErrorCb.onError(CameraError.CannotStartCamera);
            return false;
        }

        mState = CameraState.Opened;
        return true;
    }

    /**
     * Takes the permit, which waits for a pending open to reach its callback, then closes the
     * session, the camera and the reader in that order.
     */
    private void CloseCamera()
    {
        try{
            mCameraOpenCloseLock.acquire();

            if (null != mCaptureSession) {
                mCaptureSession.close();
                mCaptureSession = null;
            }

            if (null != mCamera) {
                mCamera.close();
                mCamera = null;
            }

            if (null != mImageReader) {
                mImageReader.close();
                mImageReader = null;
            }
        }catch (InterruptedException e) {
            Log.e("CameraReaderAndroid", e.getMessage());
        }finally {
            mCameraOpenCloseLock.release();
        }
    }

    /**
     * Returns the camera list as JSON from the static camList, rebuilding it when its size differs
     * from the number of camera IDs and skipping depth-output cameras. A failure clears the list,
     * so the JSON then holds no cameras.
     */
    public static String GetAvailableCameras()
    {
        CameraManager manager = (CameraManager)UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
        try
        {
            String[] cams = manager.getCameraIdList();
            // Skipped depth cameras keep the count below the ID count, so this check passes again
            // on later calls; the list is cleared first, so each rebuild lists every camera once.
            if (camList.cameras == null || camList.cameras.size() != cams.length) {
                camList.cameras.clear();
                for (String s : cams) {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(s);

                    boolean isDepthCamera = false;
                    for (int cap : chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)) {
                        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) {
                            isDepthCamera = true;
                            break;
                        }
                    }
                    if (isDepthCamera) {
                        // Skip depth output cameras
                        continue;
                    }

                    CameraObject camobj = new CameraObject();
                    camobj.id = s;
                    // Any facing value not matched here is labeled Back.
                    switch (chars.get(CameraCharacteristics.LENS_FACING)) {
                        case CameraCharacteristics.LENS_FACING_BACK:
                            camobj.type = "Back";
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            camobj.type = "External";
                            break;
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            camobj.type = "Front";
                            break;
                        default:
                            camobj.type = "Back";
                            break;
                    }

                    // Find maximum FPS range
                    int fpsMax = 0;
                    Range<Integer>[] ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                    for (Range<Integer> r : ranges) {
                        fpsMax = Math.max(fpsMax, r.getUpper());
                    }
                    // For example, an upper bound of 30000 becomes 30.
                    if (fpsMax > 1000) {
                        // Convert to FPS if it's in milli-FPS
                        fpsMax /= 1000;
                    }

                    // Get configuration map
                    StreamConfigurationMap streamMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

                    // Get output resolutions
                    for (Size size : streamMap.getOutputSizes(CAM_FORMAT)) {
                        // Duration stays 0 if the query fails
                        long duration = 0;
                        try {
                            duration = streamMap.getOutputMinFrameDuration(CAM_FORMAT, size);
                        } catch (Exception ignored) {
                        }

                        // When not available, fall back to the maximum FPS
                        int fps = duration == 0 ? fpsMax : (int) Math.round(NANO_SECONDS_PER_SECOND / duration);

                        CameraFormat camFormat = new CameraFormat(size.getWidth(), size.getHeight(), fps);
                        camobj.formats.add(camFormat);
                    }

                    camList.cameras.add(camobj);
                }
            }
        }
        catch (Exception e)
        {
            camList.cameras.clear();
        }

        Gson gson = new Gson();
        return gson.toJson(camList);
    }

    /**
     * Reports the size and strides of the slot at curBufferIdx, the one the listener fills; planes
     * 0, 1 and 2 are the Y, U and V planes of the YUV_420_888 image.
     */
    public boolean GetCameraDetails(CameraImage img)
    {
        if (!hasNewFrame)
            return false;

        // The listener's lock keeps the current slot's Image open while it is read.
        synchronized (myLock) {
            if (images[curBufferIdx] == null)
                return false;
            Image.Plane[] planes = images[curBufferIdx].getPlanes();
            if(planes.length == 0 || planes[0].getBuffer() == null)
                return false;

            img.width = mPrevWidth;
            img.height = mPrevHeight;
            img.rowStrideY = planes[0].getRowStride();
            img.rowStrideU = planes[1].getRowStride();
            img.rowStrideV = planes[2].getRowStride();
            img.pixelStrideY = planes[0].getPixelStride();
            img.pixelStrideU = planes[1].getPixelStride();
            img.pixelStrideV = planes[2].getPixelStride();
            return true;
        }
    }

    /**
     * Hands out the slot just written and moves the listener to the other slot, so the returned
     * Image stays open until a later call switches back and a new frame replaces it. For example,
     * with curBufferIdx 0 the call returns slot 0's pointers and sets the index to 1.
     */
    public boolean GetNewFrame(CameraImage img){

        if(!hasNewFrame)
            return false;


        int lastBufferIdx = 0;
        synchronized(myLock)
        {
            lastBufferIdx = curBufferIdx;
            curBufferIdx = (curBufferIdx  + 1) % MAX_BUFFERS;
        }

        // Cleared so that later calls return false until the listener stores a frame.
        hasNewFrame = false;
        if (images[lastBufferIdx] == null)
            return false;

        Image.Plane[] planes = images[lastBufferIdx].getPlanes();
        if(planes.length == 0)
            return false;

        ByteBuffer bufferY = planes[0].getBuffer();
        ByteBuffer bufferU = planes[1].getBuffer();
        ByteBuffer bufferV = planes[2].getBuffer();
        if(bufferY == null || bufferU == null || bufferV == null)
            return false;

        img.pointerY = CameraUtility.getDirectMemoryAddressOfByteArray(bufferY);
        img.pointerU = CameraUtility.getDirectMemoryAddressOfByteArray(bufferU);
        img.pointerV = CameraUtility.getDirectMemoryAddressOfByteArray(bufferV);

        return true;
    }

    /**
     * Closes the camera and the images, stops the handler thread, sets the shared state to
     * NotInitialized and removes this fragment. The removal brings onPause and onDestroy; the
     * Dispose call made from onDestroy then returns at the state check.
     */
    public void Dispose(){
        if(mState == CameraState.NotInitialized)
            return;

        CleanAll();

        if(mHandlerThread != null)
        {
            mHandlerThread.quitSafely();
            try {
                mHandlerThread.join();
                mHandlerThread = null;
                mHandler = null;
            } catch (InterruptedException e) {
                Log.e("CameraReaderAndroid", e.getMessage());
            }
        }

        mState = CameraState.NotInitialized;
        final FragmentManager fm = UnityPlayer.currentActivity.getFragmentManager();
        fm.beginTransaction().remove(this).commit();
    }

}
