// Stand-in for Unity's player activity, which the Unity engine supplies in a real build.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
