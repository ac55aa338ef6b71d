package com.peltezo.aisfbb.print;

import android.app.Activity;

public class PrintIPThermalActivity extends Activity {
}
