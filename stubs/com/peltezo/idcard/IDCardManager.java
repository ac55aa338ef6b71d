package com.peltezo.idcard;

import android.content.Context;
import android.os.Handler;

public class IDCardManager {
    public IDCardManager(Context context, Handler handler) {
    }

    public void setConfig(String name, Object[] config) {
    }

    public void start() {
    }

    public void stop() {
    }
}
