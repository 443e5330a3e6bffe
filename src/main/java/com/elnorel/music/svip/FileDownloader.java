/*
 * Streams one URI to a local file on a worker thread, checking the HTTP status and the content
 * type before any byte is written. It broadcasts DOWNLOADING once the checks pass and PROGRESS
 * after every buffer written. It ends with DOWNLOADED, or with ERROR carrying ERROR_MESSAGE. On
 * failure or cancellation the partial file is deleted.
 */
package com.elnorel.music.svip;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI (http, https or file) to TO_PATH, sending ACCEPT_HEADER as the Accept
 * header. Reports DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED; each carries every
 * extra of the intent that started it.
 */
public class FileDownloader extends CacheTaskService {

    @Override
    Intent doWork(Intent intent, Task task) {
        File file = new File(intent.getStringExtra("com.elnorel.music.svip.extra.TO_PATH"));
        String error;
        try {
            URLConnection connection = new URL(intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.elnorel.music.svip.extra.ACCEPT_HEADER"));
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Reading the response code sends the request; any status of 400 or above ends
                // here, before the output file is opened, giving for example ERROR_MESSAGE "404
                // Not Found".
                if (http.getResponseCode() >= 400) {
                    return error(intent, http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.elnorel.music.svip.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters after the first semicolon are ignored, so "text/html; charset=utf-8" is
            // matched as text/html; the match is exact and case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                return error(intent, "Unacceptable MIME type " + type);
            }
            // An unknown length of -1 becomes 0, so a TOTAL_BYTES of 0 means the length is
            // unknown.
            long total = Math.max(connection.getContentLengthLong(), 0);
            broadcast(result("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADING", intent));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                // Cancellation is checked before each read, so the loop stops within one 64 KiB
                // buffer.
                for (int n; !task.isCancelled() && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = result("com.elnorel.music.svip.FileDownloader.broadcast.PROGRESS", intent);
                    // PROGRESS_BYTES is a running total: after reads of 65536 and 1000 bytes it is
                    // 66536.
                    progress.putExtra("com.elnorel.music.svip.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.elnorel.music.svip.extra.TOTAL_BYTES", total);
                    broadcast(progress);
                }
            }
            if (!task.isCancelled()) {
                return result("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADED", intent);
            }
            // Not broadcast: a cancelled task reports CANCELLED
            error = "Cancelled";
        } catch (IOException e) {
            error = e.toString();
        }
        // A partial file is removed
        file.delete();
        return error(intent, error);
    }

    private Intent error(Intent intent, String message) {
        Intent error = result("com.elnorel.music.svip.FileDownloader.broadcast.ERROR", intent);
        error.putExtra("com.elnorel.music.svip.extra.ERROR_MESSAGE", message);
        return error;
    }

    @Override
    Intent cancelled(Intent intent) {
        return result("com.elnorel.music.svip.FileDownloader.broadcast.CANCELLED", intent);
    }
}
