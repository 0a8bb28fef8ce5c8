/*
 * Holds the camera list that is serialized to JSON and returned from the camera enumeration.
 */
package com.fenvozo.camerareader;

import java.util.ArrayList;

public class CameraData {
    public ArrayList<CameraObject> cameras;

    public CameraData() {
        cameras = new ArrayList<>();
    }
}
