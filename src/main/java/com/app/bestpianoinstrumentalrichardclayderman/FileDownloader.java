/*
 * Handles one queued intent at a time on the IntentService worker thread. A download connects,
 * accepts only an HTTP 200 whose content type is not listed as unacceptable, and streams the body
 * into the target file with one PROGRESS broadcast per chunk. It then ends with DOWNLOADED,
 * CANCELLED or ERROR. A cancel is recorded at once in onStartCommand and is cleared when its own
 * intent reaches the worker, and fail deletes the target file before sending ERROR.
 */
package com.app.bestpianoinstrumentalrichardclayderman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH, one request at a time. Each broadcast,
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, carries the request's extras. A CANCEL
 * for a key stops its running or queued download.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.app.bestpianoinstrumentalrichardclayderman.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /**
     * Holds the keys (source URLs) that have a pending cancel. The set is synchronized because
     * onStartCommand adds to it on the main thread while the worker thread reads from and removes
     * from it.
     */
    private final Set<String> cancelledKeys = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The key is recorded before the intent is queued. A download that is already running
            // sees it in its read loop, and downloads of the same key queued ahead of this cancel
            // stop as well.
            cancelledKeys.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has run by now.
            cancelledKeys.remove(from);
            return;
        }
        File to = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // Only 200 goes on. For example, a 404 fails with a message like "HTTP 404 Not Found",
            // and the target file is deleted.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(intent, "HTTP " + code + " " + connection.getResponseMessage(), to);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before the lookup, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg". The match is case-sensitive.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                fail(intent, "Unacceptable content type " + type, to);
                return;
            }
            // This is -1 when the server sends no length, and TOTAL_BYTES then carries that -1.
            long total = connection.getContentLengthLong();
            long read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The check comes before the write, so the chunk read when the cancel is seen
                    // is dropped.
                    if (cancelledKeys.contains(from)) break;
                    out.write(buffer, 0, n);
                    read += n;
                    // PROGRESS_BYTES is the running total. With full 16384-byte reads, a
                    // 40000-byte body reports 16384, then 32768, then 40000.
                    broadcast("PROGRESS", new Intent(intent).putExtra(PREFIX + "extra.PROGRESS_BYTES", read)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // This check runs again after both streams are closed. A cancel that arrives after the
            // last chunk therefore still deletes the finished file and reports CANCELLED.
            if (cancelledKeys.contains(from)) {
                to.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            fail(intent, e.toString(), to);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void fail(Intent request, String message, File to) {
        to.delete();
        broadcast("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so a receiver can match the event to its download by
        // URI and path.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
