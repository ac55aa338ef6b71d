package com.peltezo.aisfbb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Thai ID cards read through a USB reader of each kind: the card in the reader is the stand-ins' card file. */
@RunWith(RobolectricTestRunner.class)
public class IdCardTest {
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
    private static final String[] CARD = {"nationalID", "1101700203451", "thaiTitleName", "นาย",
            "thaiFirstName", "สมชาย", "thaiMiddleName", "", "thaiLastName", "ใจดี", "englishTitleName", "Mr.",
            "englishFirstName", "Somchai", "englishMiddleName", "", "englishLastName", "Jaidee",
            "birthDate", "19850315", "sex", "1", "address", "99/9", "moo", "4", "trok", "-", "soi", "Sukhumvit 21",
            "thanon", "Sukhumvit", "tumbol", "Khlong Toei Nuea", "amphur", "Watthana", "province", "Bangkok",
            "issuePlace", "Bang Rak", "issueDate", "20200101", "expireDate", "20281231", "chipID", "A1B2",
            "requestNo", "1017-08-01", "laserID", "JT0-1234567-89"};
    private static final String PROFILE = "0000#000000#1101700203451#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#15-03-1985#1"
            + "#99/9#4#-#Sukhumvit 21#Sukhumvit#Khlong Toei Nuea#Watthana#Bangkok#Bang Rak#01-01-2020#31-12-2028"
            + "#A1B2#1017-08-01#JT0-1234567-89";

    @Test
    public void ccidReaderReadsTheCardAndCloses() throws Exception {
        Page page = new Page();
        UsbDevice device = plug(1423, 38208);
        assertEquals("Presented", page.activity.sendIccCommand(0, 0, ""));
        // the user allows the app to use the reader: the phone sends the broadcast MainActivity asked for
        PendingIntent asked = PendingIntent.getBroadcast(page.activity, 0,
                new Intent("com.android.example.USB_PERMISSION"), PendingIntent.FLAG_NO_CREATE);
        asked.send(page.activity, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals(Arrays.asList("onReaderPluggedCallback"), calls(page, 1));

        readsTheCard(page);

        assertEquals("", page.activity.sendIccCommand(0, 7, ""));
        assertEquals("Close", ShadowToast.getTextOfLatestToast());
        cardFile(page.activity).delete();
        assertEquals(new ArrayList<String>(), calls(page, 1));
    }

    @Test
    public void ascReaderReadsTheCardUntilUnplugged() throws Exception {
        Page page = new Page();
        assertEquals("Absent", page.activity.sendIccCommand(0, 0, ""));
        UsbDevice device = plug(1839, 45312);
        assertEquals("Presented", page.activity.sendIccCommand(0, 0, ""));
        assertEquals(Arrays.asList("onReaderPluggedCallback"), calls(page, 1));

        readsTheCard(page);

        cardFile(page.activity).delete();
        assertEquals(Arrays.asList("onCardRemovedCallback"), calls(page, 1));
        shadowOf((UsbManager) page.activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        assertEquals(Arrays.asList("onReaderUnpluggedCallback"), calls(page, 1));
    }

    private void readsTheCard(Page page) throws Exception {
        File dir = page.activity.getFilesDir();
        FileOutputStream photo = new FileOutputStream(new File(dir, "face.jpg"));
        photo.write(PHOTO);
        photo.close();
        StringBuilder card = new StringBuilder("photo=face.jpg\n");
        for (int i = 0; i < CARD.length; i += 2) {
            card.append(CARD[i]).append('=').append(CARD[i + 1]).append('\n');
        }
        FileOutputStream file = new FileOutputStream(cardFile(page.activity));
        file.write(card.toString().getBytes("UTF-8"));
        file.close();

        assertEquals(Arrays.asList("onCardInsertedCallback", "onProgressCallback", "onProgressCallback",
                "onReadCompleteCallback"), calls(page, 4));
        String url = page.lastUrl();
        JSONObject json = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
        assertEquals("1101700203451", json.getString("IdCardNo"));
        assertEquals("สมชาย", json.getString("ThaiFirstName"));
        assertEquals("Jaidee", json.getString("EnglishLastName"));
        assertEquals("Khlong Toei Nuea", json.getString("Tumbol"));
        assertEquals("Sukhumvit 21", json.getString("Soi"));
        assertEquals("15-03-1985", json.getString("Birthdate"));
        assertEquals("31-12-2028", json.getString("ExpireDate"));
        assertEquals(Base64.encodeToString(PHOTO, Base64.NO_WRAP), json.getString("Base64Image"));

        assertEquals("Presented", page.activity.sendIccCommand(0, 2, ""));
        assertEquals(PROFILE, page.activity.sendIccCommand(0, 4, ""));
        assertEquals(Base64.encodeToString(PHOTO, Base64.NO_WRAP), page.activity.sendIccCommand(0, 5, ""));
    }

    private static File cardFile(Context context) {
        return new File(context.getFilesDir(), "idcard.properties");
    }

    private static UsbDevice plug(int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 11, 0, 0, "maker",
                "reader", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Runs the main looper task by task (the readers look at the card file now and then) until the page has
     *  had `count` more calls, or gave up; their names. */
    private static List<String> calls(Page page, int count) {
        List<String> names = new ArrayList<String>();
        String last = shadowOf(page.webView()).getLastLoadedUrl();
        for (int i = 0; i < 100 && names.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String url = shadowOf(page.webView()).getLastLoadedUrl();
            if (!url.equals(last)) {
                names.add(url.substring("javascript:".length(), url.indexOf('(')));
                last = url;
            }
        }
        return names;
    }
}
