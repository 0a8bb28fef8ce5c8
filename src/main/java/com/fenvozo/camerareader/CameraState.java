/*
 * Camera lifecycle stages, held in the static CameraFragmentBase.mState.
 */
package com.fenvozo.camerareader;

public enum  CameraState{
    NotInitialized,
    Closed,
    Opened,
    Initializing;
    }
