package com.peltezo.aisfbb;

import android.app.Activity;

public class SettingActivity extends Activity {
}
