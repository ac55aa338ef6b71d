package com.peltezo.aisfbb.camera;

import android.app.Activity;

public class cameraPassPortActivity extends Activity {
}
