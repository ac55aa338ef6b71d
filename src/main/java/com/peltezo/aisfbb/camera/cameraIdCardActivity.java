package com.peltezo.aisfbb.camera;

import android.app.Activity;

public class cameraIdCardActivity extends Activity {
}
