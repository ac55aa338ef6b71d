package com.peltezo.aisfbb.signPad;

import android.app.Activity;

public class signatureMyChannelActivity extends Activity {
}
