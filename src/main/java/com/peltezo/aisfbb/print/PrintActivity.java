package com.peltezo.aisfbb.print;

import android.os.Bundle;
import android.util.Base64;

import com.peltezo.aisfbb.GlobarClass;

import java.nio.charset.StandardCharsets;

/**
 * Prints GlobarClass.base64Str. With no "orientation" (printToNetwork) it is base64: its bytes are sent.
 * With one (printToNetworkOrientation) it is the page's html: a PJL line sets the orientation, then its text.
 */
public class PrintActivity extends NetworkPrintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String orientation = getIntent().getStringExtra("orientation");
        if (orientation.isEmpty()) {
            send(Base64.decode(GlobarClass.base64Str, Base64.DEFAULT));
        } else {
            String pjl = "\u001B%-12345X@PJL SET ORIENTATION=" + orientation.toUpperCase() + "\r\n";
            send((pjl + GlobarClass.base64Str).getBytes(StandardCharsets.UTF_8));
        }
    }
}
