/*
 * Turns GlobarClass.base64Str into PDF bytes, then either sends them straight to the printer or
 * first renders every page into a scrolling column inside the Print/Cancel dialog. load is the
 * step that obtains the bytes, and subclasses replace it. printPdf takes the bytes from any source
 * and picks preview or send.
 */
package com.peltezo.aisfbb.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peltezo.aisfbb.GlobarClass;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Prints the PDF that the page gave in base64 (GlobarClass.base64Str); its preview shows the pages. */
public class PrintPDFActivity extends NetworkPrintActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    /**
     * Runs on the main thread and calls printPdf at once. An override must end by calling printPdf
     * on the main thread, since printPdf builds views.
     */
    void load() {
        printPdf(Base64.decode(GlobarClass.base64Str, Base64.DEFAULT));
    }

    void printPdf(byte[] pdf) {
        if (isPreview()) {
            // The same bytes are rendered for the preview and later sent, so the preview and the
            // print match.
            preview(pages(pdf), pdf);
        } else {
            send(pdf);
        }
    }

    /** The PDF's pages drawn by PdfRenderer, one under another. */
    View pages(byte[] pdf) {
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        try {
            // PdfRenderer needs a seekable file descriptor rather than bytes, so the PDF is first
            // written to a fixed cache file that each preview overwrites.
            File file = new File(getCacheDir(), "preview.pdf");
            FileOutputStream out = new FileOutputStream(file);
            out.write(pdf);
            out.close();
            PdfRenderer renderer = new PdfRenderer(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Pages are drawn at twice their size in points for a sharper image. For example,
                // a 595 x 842 A4 page gives a 1190 x 1684 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth() * 2, page.getHeight() * 2,
                        Bitmap.Config.ARGB_8888);
                // PdfRenderer leaves unpainted areas transparent, so the bitmap is filled white
                // first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
            renderer.close();
        } catch (IOException e) {
            // After a failure the pages rendered so far, possibly none, are still returned and
            // previewed, and Print still sends the bytes.
            Toast.makeText(this, "Cannot show the PDF: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return pages;
    }
}
