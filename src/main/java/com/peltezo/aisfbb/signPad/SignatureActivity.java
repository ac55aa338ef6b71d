package com.peltezo.aisfbb.signPad;

import android.app.Activity;

public class SignatureActivity extends Activity {
}
