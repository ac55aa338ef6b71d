package com.peltezo.aisfbb.util;

import android.content.Context;

public class DownloadFile {
    public DownloadFile(String url, String options, Context context) {
    }

    public void execute() {
    }
}
