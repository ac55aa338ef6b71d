package com.peltezo.aisfbb.camera;

import android.app.Activity;

public class cameraAlienActivity extends Activity {
}
