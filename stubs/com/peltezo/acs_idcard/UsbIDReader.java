package com.peltezo.acs_idcard;

import android.content.Context;

public class UsbIDReader implements IDReaderInterface {
    public UsbIDReader(Context context) {
    }

    public void open() {
    }

    public void close() {
    }

    public void addListener(IDReaderListener listener) {
    }

    public void removeListener(IDReaderListener listener) {
    }

    public void startAutoDetect(boolean detectCard, boolean readCard) {
    }

    public void stopAutoDetect() {
    }
}
