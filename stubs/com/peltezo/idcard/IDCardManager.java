/*
 * Stand-in for the maker's CCID USB ID-card reader library (it drives a device, not to be had here).
 * start() opens the reader handed to setConfig through Android's UsbManager, then looks now and then for the
 * card file (see idthaibaselib.CardFile) and tells the handler: what 9000, arg1 9901 (bundle "msg"),
 * 9902 (arg2 progress), 9903 (bundle "Document" map and "Photo" bytes), 9904 (bundle "msg" error).
 */
package com.peltezo.idcard;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peltezo.idthaibaselib.CardFile;
import com.peltezo.idthaibaselib.IDCardData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;

public class IDCardManager {
    private final Context context;
    private final Handler handler;
    private final Handler poller = new Handler(Looper.getMainLooper());
    private UsbDevice device;
    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private boolean present = false;

    private final Runnable poll = new Runnable() {
        public void run() {
            File file = CardFile.file(context);
            if (file.exists() != present) {
                present = !present;
                tell(9901, 0, present ? "Card inserted" : "Card removed");
                if (present) {
                    read(file);
                }
            }
            poller.postDelayed(this, 500);
        }
    };

    public IDCardManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setConfig(String name, Object[] config) {
        device = (UsbDevice) config[0];
        usbManager = (UsbManager) config[1];
    }

    public void start() {
        connection = usbManager.openDevice(device);
        if (connection == null) {
            tell(9901, 0, "Unable to open reader");
            return;
        }
        tell(9901, 0, "Reader open success");
        poller.post(poll);
    }

    public void stop() {
        poller.removeCallbacks(poll);
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    private void read(File file) {
        tell(9902, 0, null);
        HashMap<String, String> document = new HashMap<String, String>();
        IDCardData data;
        try {
            data = CardFile.read(file);
            // the Document keys are the IDCardData field names with a capital, but for these two
            for (Field field : IDCardData.class.getFields()) {
                String name = field.getName();
                String key = name.equals("nationalID") ? "DocID" : name.equals("birthDate") ? "Birthdate"
                        : Character.toUpperCase(name.charAt(0)) + name.substring(1);
                document.put(key, (String) field.get(data));
            }
        } catch (Exception e) {
            tell(9904, 0, "Unable to read card");
            return;
        }
        tell(9902, 100, null);

        Bundle bundle = new Bundle();
        bundle.putSerializable("Document", document);
        bundle.putByteArray("Photo", data.getPhoto());
        send(9903, 0, bundle);
    }

    private void tell(int arg1, int arg2, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        send(arg1, arg2, bundle);
    }

    private void send(int arg1, int arg2, Bundle bundle) {
        Message message = handler.obtainMessage(9000, arg1, arg2);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
