package com.fenvozo.camerareader;

/**
 * A preview size of a camera entry, serialized to JSON by Gson.
 */
public class CameraFormat {
    /**
     * The field names are the JSON keys Gson writes, so renaming one changes the camera listing.
     */
    public int width;
    public int height;
    public int fps;

    /**
     * Camera1's form: its preview is fixed at 30 fps.
     */
    public CameraFormat(int width, int height) {
        this(width, height, 30);
    }

    public CameraFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }
}
