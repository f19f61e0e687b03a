package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player class, which is not served here. It holds only what this
 * project reads: the Activity that the engine runs in, set by whoever plays Unity's part.
 */
public class UnityPlayer
{
    public static Activity currentActivity;
}
