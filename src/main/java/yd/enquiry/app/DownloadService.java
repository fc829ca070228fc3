/*
 * Runs each download on the IntentService worker thread. It streams the url into a file named
 * after the url's last path segment and reports the start and the finish through the caller's
 * ResultReceiver.
 */
package yd.enquiry.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the extra "url" into the external Download folder. The extra "receiver" gets code
 * 8344 with progress 0 at the start and 100 when the file is saved, "dirfile" being its path.
 */
public class DownloadService extends IntentService {
    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // The name is everything after the last '/', so a url ending in "/files/report.pdf" is
        // saved as report.pdf in the Download folder.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                url.substring(url.lastIndexOf("/") + 1));

        // Sent before any I/O, so the receiver gets progress 0 even when the download then fails.
        send(receiver, 0, file);
        try {
            // Creates the public Download folder when it does not exist yet.
            file.getParentFile().mkdirs();
            InputStream in = new URL(url).openStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in chunks of up to 8192 bytes until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On failure nothing more is sent, so the receiver never gets progress 100 for this
            // url.
            return;
        }
        send(receiver, 100, file);
    }

    private void send(ResultReceiver receiver, int progress, File file) {
        Bundle data = new Bundle();
        data.putInt("progress", progress);
        data.putString("dirfile", file.getPath());
        // Both messages use result code 8344 and differ only in the progress value.
        receiver.send(8344, data);
    }
}
