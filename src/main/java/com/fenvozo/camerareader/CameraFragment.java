/*
 * Drives a device camera through the legacy android.hardware.Camera API and exposes its NV21
 * preview frames as raw memory addresses. On resume it opens the camera selected by the base
 * class, allocates two frame buffers, configures parameters, installs a buffer-cycling preview
 * callback and starts the preview into a SurfaceTexture; on pause it stops and releases
 * everything. The preview callback advances curBufferIdx and sets hasNewFrame, which
 * GetCameraDetails and GetNewFrame read to describe and locate the latest frame. mState is shared
 * through the base class and gates the callback, pause, destroy and enumeration paths. A static
 * JSON camera listing is also provided.
 */
package com.fenvozo.camerareader;

import android.app.FragmentTransaction;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraFragment extends CameraFragmentBase {
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    /**
     * Static cache shared by every call to GetAvailableCameras, so enumeration results survive
     * across fragment instances.
     */
    private static CameraData camList = new CameraData();
    /**
     * Two buffers let one hold the frame being read while the other is queued for the camera.
     */
    private final int MAX_BUFFERS = 2;
    private Camera mCamera;
    private CameraGL mCameraGL;
    private int mTextureId;
    private SurfaceTexture mPreviewSurface;
    /**
     * Index of the buffer holding the most recently delivered frame; advanced only by the preview
     * callback.
     */
    private int curBufferIdx = 0;
    private CameraBuffer[] imageBuffers = new CameraBuffer[MAX_BUFFERS];
    private int mPrevBitsPerPixel = 0;

    class Resolution {
        public int Width;
        public int Height;
    }

    /**
     * Pairs the frame byte array given to the camera with its ByteBuffer wrapper.
     */
    class CameraBuffer {
        public byte[] mPreviewBuffer;
        public ByteBuffer mPreviewByteBuffer;

        public CameraBuffer(byte[] mPreviewBuffer, ByteBuffer mPreviewByteBuffer) {
            this.mPreviewBuffer = mPreviewBuffer;
            this.mPreviewByteBuffer = mPreviewByteBuffer;
        }
        @Override
        protected void finalize() throws Throwable {
        }
    }

    /**
     * Needs mPrevBitsPerPixel from OpenCamera, so it must run after a successful open.
     */
    private void AllocateBuffers() {

        for (int i = 0; i < MAX_BUFFERS; i++) {
            // Frame size in bytes, for example 640x480 at 12 bits per pixel gives 640*480*12/8 =
            // 460800.
            ByteBuffer data = ByteBuffer.allocateDirect((mPrevWidth * mPrevHeight * mPrevBitsPerPixel) / 8);
            byte[] back = data.array();
            imageBuffers[i] = new CameraBuffer(back, data);
        }
        // Resetting the index and flag means no frame is reported until the camera delivers one
        // into the new buffers.
        curBufferIdx = 0;
        hasNewFrame = false;
    }

    private void CleanAllBuffers() {
        if (imageBuffers == null)
            return;
        for (int i = 0; i < MAX_BUFFERS; i++) {
            imageBuffers[i] = null;
        }
        hasNewFrame = false;
    }

    /**
     * The camera is stopped first so that no preview callback runs against buffers that are being
     * cleared.
     */
    private void CleanAll() {
        CloseCamera();
        CleanAllBuffers();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates one GL texture and wraps it in the SurfaceTexture that later receives the
        // preview.
        mCameraGL = new CameraGL(getActivity());
        mTextureId = mCameraGL.createTextures(1)[0];
        mPreviewSurface = new SurfaceTexture(mTextureId);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The order below matters: buffers need the bits per pixel found while opening, and
            // the callback queues one of those buffers. Any exception from these steps is logged
            // here and not rethrown.
            if (!OpenCamera()) {
                mState = CameraState.Closed;
                return;
            }
            AllocateBuffers();
            SetCameraParameters();
            SetCameraCallback();
            StartCameraPreview();
        } catch (Exception e) {
            Log.e("CameraReaderAndroid", "Error while restarting camera. " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        // A disposed fragment has already released the camera, so this step is skipped.
        if (mState != CameraState.NotInitialized)
            CleanAll();
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // The state check stops Dispose from running a second time, since Dispose itself removes
        // the fragment.
        if (mState != CameraState.NotInitialized)
            Dispose();
        super.onDestroy();
    }

    /**
     * Returns false only when the id is out of range or opening throws; an unsupported size still
     * returns true with mCamera left unset.
     */
    private boolean OpenCamera() {
        Log.i("CameraReaderAndroid", "OpenCamera1  " + mCameraID + "   " + mPrevWidth + "x" + mPrevHeight);
        // The id is the decimal string produced by GetAvailableCameras; a non-numeric id throws
        // here, outside the try, and reaches the caller.
        int camId = Integer.valueOf(mCameraID);
        if (camId >= Camera.getNumberOfCameras()) {
            return false;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(camId, info);

        try {
            Camera c = Camera.open(camId);
            if (c == null) {
                return false;
            }
            Camera.Parameters p = c.getParameters();

            // The requested size must match a supported preview size exactly in both width and
            // height.
            boolean formatFound = false;
            List<Camera.Size> sizes = p.getSupportedPreviewSizes();
            for (Camera.Size s : sizes) {
                if (s.width == mPrevWidth && s.height == mPrevHeight) {
                    formatFound = true;
                    break;
                }
            }
            // If the requested size is not supported, the camera is released and mCamera stays
            // unset, but true is still returned, so SetCameraParameters reports
            // CannotOpenSelectedCamera.
            if (formatFound) {
                // Camera errors only log and mark the state Closed, which makes the preview
                // callback drop later frames.
                c.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int i, Camera camera) {
                        Log.e("CameraReaderAndroid", "onError for camera. Error is " + i + ".");
                        mState = CameraState.Closed;
                        if (i == Camera.CAMERA_ERROR_EVICTED) //error = 2
                            Log.e("CameraReaderAndroid", "Camera was evicted");
                        else if (i == Camera.CAMERA_ERROR_SERVER_DIED) //error = 100
                            Log.e("CameraReaderAndroid", "Camera server died");
                        else if (i == Camera.CAMERA_ERROR_UNKNOWN)//error = 1
                            Log.e("CameraReaderAndroid", "Unknown camera error.");
                    }
                });

                mCamera = c;
                // Bits per pixel come from the camera's current preview format, read before
                // SetCameraParameters changes the format.
                mPrevBitsPerPixel = ImageFormat.getBitsPerPixel(p.getPreviewFormat());
                mIsCameraBackFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
                mCameraOrientation = info.orientation;
                mState = CameraState.Opened;
            } else {
                c.release();
            }
        } catch (Exception e) {
            Log.e("CameraReaderAndroid", "SelectCamera(): trying to open camera #" + mCameraID + " but failed ", e);
            return false;
        }
        return true;
    }

    /**
     * Reports CannotOpenSelectedCamera through mErrorCb when OpenCamera left no camera; if reading
     * the parameters fails it only logs and returns.
     */
    private void SetCameraParameters() {

        if (mCamera == null) {
            if (mErrorCb != null)
                mErrorCb.onError(CameraError.CannotOpenSelectedCamera);
            return;
        }

        Camera.Parameters param;
        try {
            param = mCamera.getParameters();
        } catch (Exception e) {
            Log.e("CameraReaderAndroid", "mCamera.getParameters error.", e);
            return;
        }
        param.setPreviewSize(mPrevWidth, mPrevHeight);
        param.setPreviewFormat(ImageFormat.NV21);
        // Fps values are scaled by 1000, so 30000 means a fixed 30 fps; it is set only where the
        // camera supports it, since setParameters rejects any other range.
        for (int[] range : param.getSupportedPreviewFpsRange()) {
            if (range[0] == 30000 && range[1] == 30000)
                param.setPreviewFpsRange(30000, 30000);
        }
        if (param.isZoomSupported()) {
            // Zoom 0 is the widest, unzoomed setting.
            param.setZoom(0);
        }
//set recording hint
        param.setRecordingHint(true);
//set flash
        List<String> supportedFlashModes = param.getSupportedFlashModes();
        // getSupportedFlashModes returns null on cameras without a flash, hence the null check.
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        //set focus mode
        List<String> focusModes = param.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // None of the changes above reach the camera until this call.
        mCamera.setParameters(param);
    }

    /**
     * Always leaves the state Closed, even when no camera was held.
     */
    private void CloseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception ex) {
                Log.e("CameraReaderAndroid", "error releasing the camera." + ex.getMessage());
            }
            // The handle is dropped even if stopping or releasing threw, so it is never reused.
            mCamera = null;
        }
        mState = CameraState.Closed;
    }

    /**
     * Only one buffer is queued at a time; with curBufferIdx 0 it queues buffer (0+1+2)%2 = 1.
     */
    private void SetCameraCallback() throws IOException {
        int addIdx = (((curBufferIdx + 1) + MAX_BUFFERS) % MAX_BUFFERS);
        mCamera.addCallbackBuffer(imageBuffers[addIdx].mPreviewBuffer);

        mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Frames arriving after an error or close are ignored and their buffer is not
                // requeued.
                if (mState != CameraState.Opened)
                    return;
                // The buffer just filled becomes current, for example 0 to 1 after the first
                // frame.
                curBufferIdx = ((curBufferIdx + 1) % MAX_BUFFERS);
                hasNewFrame = true;
                // Requeues the other buffer, 0 when current is 1, so the current frame is not
                // overwritten until the next one arrives.
                int addIdx = (((curBufferIdx + 1) + MAX_BUFFERS) % MAX_BUFFERS);
                try {
                    camera.addCallbackBuffer(imageBuffers[addIdx].mPreviewBuffer);
                } catch (Exception ex) {
                    Log.w("CameraReaderAndroid", "" + ex.getMessage());
                }
            }

        });
    }

    private void StartCameraPreview() {
        try {
            // Preview output goes to the SurfaceTexture built in onCreate, while frame bytes
            // arrive through the callback buffers.
            mCamera.setPreviewTexture(mPreviewSurface);
            mCamera.startPreview();
        } catch (Exception ex) {
            Log.e("CameraReaderAndroid", "startCameraPreview(): error starting camera preview", ex);
        }
    }

    @Override
    public boolean GetCameraDetails(CameraImage cameraImage) {
        if (!hasNewFrame) {
            return false;
        }

        cameraImage.width = mPrevWidth;
        cameraImage.height = mPrevHeight;
        // In NV21 each interleaved VU row also spans width bytes, so all three row strides equal
        // the width.
        cameraImage.rowStrideY = mPrevWidth;
        cameraImage.rowStrideU = mPrevWidth;
        cameraImage.rowStrideV = mPrevWidth;
        cameraImage.pixelStrideY = 1;
        // U and V alternate in one plane, so each chroma sample is two bytes from the next of the
        // same kind.
        cameraImage.pixelStrideU = 2;
        cameraImage.pixelStrideV = 2;
        return true;
    }

    @Override
    public boolean GetNewFrame(CameraImage cameraImage) {
        if (!hasNewFrame) {
            return false;
        }

        // Points at the buffer last filled by the camera, not the one currently queued.
        cameraImage.pointerY = CameraUtility.getMemoryAddressOfByteArray(imageBuffers[curBufferIdx].mPreviewBuffer);
        // NV21 places the VU plane right after the Y plane; at 640x480 V starts 307200 bytes past
        // Y and U one byte later.
        cameraImage.pointerV = cameraImage.pointerY + (mPrevWidth * mPrevHeight);
        cameraImage.pointerU = cameraImage.pointerV + 1;

        return true;
    }

    /**
     * Returns the cached list as JSON, for example {"cameras":[...]}, with each entry's id being
     * its camera index as a string.
     */
    public static String GetAvailableCameras() {
        Log.i("CameraReaderAndroid","calling GetAvailableCameras");
        // While a camera is Opened, the enumeration, which opens every camera, is skipped and the
        // cache is returned unchanged.
        if (mState != CameraState.Opened) {
            int numCameras = Camera.getNumberOfCameras();
            // The list is rebuilt only when the device camera count differs from the cached count.
            if (camList.cameras == null || camList.cameras.size() != numCameras) {
                try {
                    // rebuild the list instead of appending to a stale one
                    if (camList.cameras != null)
                        camList.cameras.clear();
                    Camera.CameraInfo camInfo = new Camera.CameraInfo();
                    for (int i = 0; i < numCameras; i++) {
                        Camera.getCameraInfo(i, camInfo);
                        CameraObject camera = new CameraObject();
                        camera.id = Integer.toString(i);
                        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            camera.type = "Front";
                        } else {
                            camera.type = "Back";
                        }
                        Camera cam = null;
                        try {
                            cam = Camera.open(i);
                            Camera.Parameters param = cam.getParameters();
                            param.setPreviewFpsRange(30000, 30000);
                            List<Camera.Size> sizeList = param.getSupportedPreviewSizes();
                            for (int n = 0; n < sizeList.size(); n++) {

                                Camera.Size size = sizeList.get(n);
                                camera.formats.add(new CameraFormat(size.width, size.height));

                            }
                        } catch (RuntimeException ex) {
                            Log.e("CameraReaderAndroid", "cannot get camera " + ex.getMessage());
                            // A camera that cannot be opened is left out of the list, and the
                            // finally block still releases it; the shorter list then differs from
                            // the count, so the next call rebuilds again.
                            continue;
                        } finally {
                            try {
                                if (cam != null) cam.release();
                            } catch (Exception ex) {
                            }
                        }

                        camList.cameras.add(camera);
                    }
                } catch (Exception ex) {
                    Log.e("CameraReaderAndroid", ex.getMessage());
                }
            }

        }
        Gson gson = new Gson();
        return gson.toJson(camList);
    }

    @Override
    public void Dispose() {
        Log.i("CameraReaderAndroid","Dispose");
        if (mState == CameraState.NotInitialized) {
            return;
        }
        // dispose all resources associated with camera
        CleanAll();
        mState = CameraState.NotInitialized;
        // Removes this fragment from the Unity player's current activity.
        FragmentTransaction transaction = UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        transaction.remove(this).commit();
    }
}
