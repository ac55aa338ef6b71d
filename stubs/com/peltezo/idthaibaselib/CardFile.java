/*
 * Part of the stand-ins for the maker's USB ID-card reader libraries (IDCardManager, UsbIDReader; they drive a
 * device, not to be had here): the card in the reader is the file idcard.properties in the app's files folder,
 * keyed by the IDCardData field names (dates yyyyMMdd), its key "photo" naming a JPEG file beside it.
 * No file, no card.
 */
package com.peltezo.idthaibaselib;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.Properties;

public class CardFile {
    public static File file(Context context) {
        return new File(context.getFilesDir(), "idcard.properties");
    }

    public static IDCardData read(File file) throws Exception {
        Properties properties = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        properties.load(reader);
        reader.close();

        RandomAccessFile photo = new RandomAccessFile(new File(file.getParentFile(), properties.getProperty("photo")), "r");
        byte[] bytes = new byte[(int) photo.length()];
        photo.readFully(bytes);
        photo.close();

        IDCardData data = new IDCardData(bytes);
        for (Field field : IDCardData.class.getFields()) {
            field.set(data, properties.getProperty(field.getName()));
        }
        return data;
    }
}
