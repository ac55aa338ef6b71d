package com.peltezo.aisfbb.print;

import android.app.Activity;

public class PrintPdfFromUrlActivity extends Activity {
}
