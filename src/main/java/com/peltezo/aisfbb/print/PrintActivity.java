package com.peltezo.aisfbb.print;

import android.app.Activity;

public class PrintActivity extends Activity {
}
