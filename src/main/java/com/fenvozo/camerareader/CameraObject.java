/*
 * One camera entry in the JSON list: its ID, facing label, and sizes with frame rates.
 */
package com.fenvozo.camerareader;

import java.util.ArrayList;

public class CameraObject {
    public String id;
    public String type;
    public ArrayList<CameraFormat> formats;
    public CameraObject() {
        formats = new ArrayList<CameraFormat>();
    }
}
