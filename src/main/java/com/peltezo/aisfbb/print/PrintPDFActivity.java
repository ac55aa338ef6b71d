package com.peltezo.aisfbb.print;

import android.app.Activity;

public class PrintPDFActivity extends Activity {
}
