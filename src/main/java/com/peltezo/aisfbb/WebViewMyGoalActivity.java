package com.peltezo.aisfbb;

import android.app.Activity;

public class WebViewMyGoalActivity extends Activity {
}
