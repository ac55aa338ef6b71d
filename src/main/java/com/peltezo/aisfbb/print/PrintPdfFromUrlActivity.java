/*
 * Replaces load with a download on a worker thread. The response body is buffered whole in memory,
 * then handed to the main thread, where printPdf previews or sends it. Any IO failure shows a
 * toast and closes the screen through close.
 */
package com.peltezo.aisfbb.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Downloads the PDF at the extra "url", then prints it as PrintPDFActivity does. */
public class PrintPdfFromUrlActivity extends PrintPDFActivity {

    @Override
    void load() {
        final String url = getIntent().getStringExtra("url");
        new Thread(new Runnable() {
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KB chunks until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        pdf.write(buffer, 0, n);
                    }
                    in.close();
                    final byte[] job = pdf.toByteArray();
                    // printPdf builds views and dialogs, so it is posted back to the main thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            printPdf(job);
                        }
                    });
                } catch (IOException e) {
                    // close posts to the main thread itself, so it can be called from this worker.
                    close("Cannot download " + url + ": " + e.getMessage());
                }
            }
        }).start();
    }
}
