/*
 * Copies the URL's content to a cache file on a new thread. On failure it shows a toast; on
 * success it opens a share chooser for the file through the app's FileProvider. Both are posted to
 * a Handler on the main looper, so they run on the main thread whichever thread called execute.
 */
package com.peltezo.aisfbb.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the file at url into the app's cache in the background, then shares it (ACTION_SEND chooser).
 */
public class DownloadFile {
    private final String url;
    private final Context context;

    /**
     * The context is held until the download ends. It gives the cache directory on the worker
     * thread and the toast and chooser on the main thread.
     */
    public DownloadFile(String url, String options, Context context) {
        this.url = url;
        this.context = context;
    }

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                String name = Uri.parse(url).getLastPathSegment();
                // The file is named after the URL's last path segment, so downloads with the same
                // name overwrite each other. A URL without a path falls back to "download".
                final File file = new File(context.getCacheDir(), name == null ? "download" : name);
                // Both streams are closed when the block ends, before the share is posted, so the
                // file is complete when it is shared.
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    main.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, "Download failed: " + url, Toast.LENGTH_LONG).show();
                        }
                    });
                    // Returns here so a failed download is never shared. A partly written file can
                    // remain in the cache.
                    return;
                }
                main.post(new Runnable() {
                    public void run() {
                        share(file);
                    }
                });
            }
        }).start();
    }

    private void share(File file) {
        Uri uri = FileProvider.getUriForFile(context, "com.peltezo.aisfbb.fileprovider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        // The MIME type comes from the FileProvider, which goes by the file's extension.
        share.setType(context.getContentResolver().getType(uri));
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser is shown every time, even when only one app can take the file.
        context.startActivity(Intent.createChooser(share, "Share"));
    }
}
