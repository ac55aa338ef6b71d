package com.peltezo.aisfbb.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * What the print screens share: a job goes to the network printer at the extra "printer" over raw TCP
 * port 9100, on a thread; with the extra "preview" "true" the document is shown first with Print and Cancel.
 */
public abstract class NetworkPrintActivity extends Activity {

    boolean isPreview() {
        return "true".equals(getIntent().getStringExtra("preview"));
    }

    void preview(View document, final byte[] job) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(document);
        new AlertDialog.Builder(this).setView(scroll).setCancelable(false)
                .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        send(job);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /** One connection per job: write the bytes, close; then the screen closes. */
    void send(final byte[] job) {
        final String printer = getIntent().getStringExtra("printer");
        new Thread(new Runnable() {
            public void run() {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(printer, 9100), 10000);
                    OutputStream out = socket.getOutputStream();
                    out.write(job);
                    out.flush();
                    close(null);
                } catch (IOException e) {
                    close("Cannot reach the printer " + printer + ": " + e.getMessage());
                }
            }
        }).start();
    }

    /** Tells the user what went wrong, if anything, and closes the screen. */
    void close(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (message != null) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }
}
