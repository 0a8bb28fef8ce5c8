// Stand-in for Unity's player class, which Unity's own build supplies: only the activity that the
// plug-in adds its fragment to is kept.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
