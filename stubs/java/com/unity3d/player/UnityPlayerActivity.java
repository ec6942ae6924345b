// Stand-in: the game engine's player activity, the manifest's launcher. The engine is not rebuilt
// here; this plain activity lets the app start and report its lifecycle on the bus.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
