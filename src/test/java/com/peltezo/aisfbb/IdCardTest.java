/*
 * Tests reading a Thai ID card through USB readers of two kinds, one opened as soon as it is
 * plugged in and one opened only after the permission broadcast. A card counts as inserted while
 * idcard.properties exists in the files directory and as removed once it is deleted; the readers
 * notice on the main looper, so lastCall advances it by a second. The page learns of each event
 * through a "javascript:" callback, and sendIccCommand answers queries by command number.
 */
package com.peltezo.aisfbb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Thai ID cards read through a USB reader of each kind: the card in the reader is the stand-ins' card file. */
@RunWith(RobolectricTestRunner.class)
public class IdCardTest {
    /**
     * Properties the card file holds: dates as yyyyMMdd, and photo naming a file in the files
     * directory.
     */
    private static final String CARD = "photo=face.jpg\nnationalID=1101700203451\nthaiTitleName=นาย\n"
            + "thaiFirstName=สมชาย\nthaiMiddleName=\nthaiLastName=ใจดี\nenglishTitleName=Mr.\nenglishFirstName=Somchai\n"
            + "englishMiddleName=\nenglishLastName=Jaidee\nbirthDate=19850315\nsex=1\naddress=99/9\nmoo=4\ntrok=-\n"
            + "soi=5\nthanon=Rama 4\ntumbol=Silom\namphur=Bang Rak\nprovince=Bangkok\nissuePlace=Sathon\n"
            + "issueDate=20200101\nexpireDate=20281231\nchipID=A1B2\nrequestNo=1017-08-01\nlaserID=JT0-12\n";
    /**
     * Command 4 joins the fields with '#' and rewrites each date as dd-MM-yyyy, for example
     * 19850315 as 15-03-1985; empty middle names leave empty fields, as in "##".
     */
    private static final String PROFILE = "0000#000000#1101700203451#นาย#สมชาย##ใจดี#Mr.#Somchai##Jaidee#15-03-1985#1"
            + "#99/9#4#-#5#Rama 4#Silom#Bang Rak#Bangkok#Sathon#01-01-2020#31-12-2028#A1B2#1017-08-01#JT0-12";

    /**
     * JUnit makes a new instance for each test, so every test gets a freshly started activity.
     */
    private final Page page = new Page();
    private final ShadowUsbManager usb = shadowOf((UsbManager) page.activity.getSystemService(Context.USB_SERVICE));

    @Test
    public void ascAndCcidReadersReadTheCard() throws Exception {
        // With no reader plugged in, command 0 answers "Absent", and commands 4 and 5 give empty
        // strings.
        assertEquals("Absent", page.activity.sendIccCommand(0, 0, ""));
        assertEquals("", page.activity.sendIccCommand(0, 4, ""));   // no card read yet
        assertEquals("", page.activity.sendIccCommand(0, 5, ""));
        // Added with its permission already granted, this reader opens at once and reports that it
        // is plugged in.
        UsbDevice device = plug(1839, 45312);
        assertEquals("Presented", page.activity.sendIccCommand(0, 0, ""));
        assertEquals("javascript:onReaderPluggedCallback('Reader Plugged')", lastCall());
        readsTheCard();
        cardFile().delete();
        assertEquals("javascript:onCardRemovedCallback('Card removed')", lastCall());
        // Removing the card also clears the photo that command 5 returns.
        assertEquals("", page.activity.sendIccCommand(0, 5, ""));   // not the photo of the card taken out
        usb.removeUsbDevice(device);
        assertEquals("javascript:onReaderUnpluggedCallback('Unplugged')", lastCall());

        device = plug(1423, 38208);
        assertEquals("Presented", page.activity.sendIccCommand(0, 0, ""));
        // This reader only opens once the permission broadcast grants it, and only then says
        // "Reader open success".
        page.activity.sendBroadcast(new Intent("com.android.example.USB_PERMISSION")   // the user allows it
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("javascript:onReaderPluggedCallback('Reader open success')", lastCall());
        String read = readsTheCard();
        page.activity.sendIccCommand(0, 7, "");
        cardFile().delete();
        // After command 7, removing the card sends the page no new call, so the last call is still
        // the read.
        assertEquals(read, lastCall());
    }

    /** Puts the card in the reader; returns what the page got. */
    private String readsTheCard() throws Exception {
        // The photo is written before the card file, so it is already there when a reader sees the
        // card.
        Files.write(new File(page.activity.getFilesDir(), "face.jpg").toPath(), "jpeg".getBytes(UTF_8));
        Files.write(cardFile().toPath(), CARD.getBytes(UTF_8));
        String url = lastCall();
        // The read reaches the page as a JSON object, with the birth date in dd-MM-yyyy.
        assertTrue(url, url.contains("onReadCompleteCallback('{") && url.contains("\"Birthdate\":\"15-03-1985\""));
        assertEquals("Presented", page.activity.sendIccCommand(0, 2, ""));
        assertEquals(PROFILE, page.activity.sendIccCommand(0, 4, ""));
        assertEquals("anBlZw==", page.activity.sendIccCommand(0, 5, ""));
        return url;
    }

    private File cardFile() {
        return new File(page.activity.getFilesDir(), "idcard.properties");
    }

    private UsbDevice plug(int vendorId, int productId) {
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 11, 0, 0, "maker",
                "reader", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // The true argument grants permission for this device in the shadow UsbManager.
        usb.addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The page's last call, once the readers had a second to look at the card file. */
    private String lastCall() {
        // Advancing the paused main looper by one second lets the readers run their pending checks
        // of the card file.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return page.lastUrl();
    }
}
