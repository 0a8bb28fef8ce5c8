/*
 * Frame descriptor: native addresses of the Y, U and V planes set by GetNewFrame, and size, row
 * strides and pixel strides set by GetCameraDetails; every field starts at 0.
 */
package com.fenvozo.camerareader;

public class CameraImage {

    public int width;
    public int height;

    public long pointerY;
    public long pointerU;
    public long pointerV;

    public int rowStrideY;
    public int rowStrideU;
    public int rowStrideV;

    public int pixelStrideY;
    public int pixelStrideU;
    public int pixelStrideV;

    public CameraImage(){
        width = 0;
        height = 0;
        pointerY = 0;
        pointerU = 0;
        pointerV = 0;

        rowStrideY = 0;
        rowStrideU = 0;
        rowStrideV = 0;

        pixelStrideU = 0;
        pixelStrideV = 0;
        pixelStrideY = 0;
    }
}
