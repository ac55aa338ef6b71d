/*
 * Stand-in for the maker's ACS USB ID-card reader library (it drives a device, not to be had here).
 * open() opens the ACS reader (vendor 1839, product 45312) through Android's UsbManager; startAutoDetect looks
 * now and then for the card file (see idthaibaselib.CardFile) and for the reader being unplugged.
 * Listeners are told on the main thread, after open() has returned.
 */
package com.peltezo.acs_idcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peltezo.idthaibaselib.CardFile;
import com.peltezo.idthaibaselib.IDCardData;

import java.io.File;
import java.util.ArrayList;

/**
 * Every event becomes a Message on one main-looper Handler, whose callback passes it to each
 * listener by its what code, card status as arg1 1 or 0 and errors as a code and text. The poll
 * runnable reposts itself every 500 ms, stopping without reposting once the device name leaves the
 * USB device list. close() drops pending polls and messages before releasing the connection.
 */
public class UsbIDReader implements IDReaderInterface {
    private static final int CONNECTED = 1, DISCONNECTED = 2, STATUS = 3, PROGRESS = 4, COMPLETED = 5, ERROR = 6;

    private final Context context;
    private final UsbManager usbManager;
    private final ArrayList<IDReaderListener> listeners = new ArrayList<IDReaderListener>();
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private boolean detect = false;
    private boolean read = false;
    private boolean present = false;

    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            for (IDReaderListener listener : listeners) {
                switch (msg.what) {
                    case CONNECTED:
                        listener.onUsbDeviceConnected();
                        break;
                    case DISCONNECTED:
                        listener.onUsbDeviceDisconnected();
                        break;
                    case STATUS:
                        listener.onCardStatusChanged(msg.arg1 == 1);
                        break;
                    case PROGRESS:
                        listener.onCardLoadProgress(msg.arg1);
                        break;
                    case COMPLETED:
                        listener.onCardLoadCompleted((IDCardData) msg.obj);
                        break;
                    case ERROR:
                        listener.onCardLoadError(msg.arg1, (String) msg.obj);
                        break;
                }
            }
            return true;
        }
    });

    private final Runnable poll = new Runnable() {
        public void run() {
            if (!usbManager.getDeviceList().containsKey(device.getDeviceName())) {
                handler.sendEmptyMessage(DISCONNECTED);
                return;
            }
            File file = CardFile.file(context);
            if (detect && file.exists() != present) {
                present = !present;
                handler.obtainMessage(STATUS, present ? 1 : 0, 0).sendToTarget();
                if (present && read) {
                    load(file);
                }
            }
            handler.postDelayed(this, 500);
        }
    };

    public UsbIDReader(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public void open() {
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            if (usbDevice.getVendorId() == 1839 && usbDevice.getProductId() == 45312) {
                device = usbDevice;
                connection = usbManager.openDevice(usbDevice);
            }
        }
        if (connection != null) {
            handler.sendEmptyMessage(CONNECTED);
        } else {
            handler.obtainMessage(ERROR, 1, 0, "Unable to open reader").sendToTarget();
        }
    }

    public void close() {
        handler.removeCallbacksAndMessages(null);
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public void addListener(IDReaderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IDReaderListener listener) {
        listeners.remove(listener);
    }

    public void startAutoDetect(boolean detectCard, boolean readCard) {
        detect = detectCard;
        read = readCard;
        handler.post(poll);
    }

    public void stopAutoDetect() {
        handler.removeCallbacks(poll);
    }

    private void load(File file) {
        handler.obtainMessage(PROGRESS, 0, 0).sendToTarget();
        try {
            IDCardData data = CardFile.read(file);
            handler.obtainMessage(PROGRESS, 100, 0).sendToTarget();
            handler.obtainMessage(COMPLETED, data).sendToTarget();
        } catch (Exception e) {
            handler.obtainMessage(ERROR, 2, 0, "Unable to read card").sendToTarget();
        }
    }
}
