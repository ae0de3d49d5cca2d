/*
 * Runs each queued download on the IntentService worker thread. onStartCommand marks cancels at
 * once; onHandleIntent then skips the download, fetches the file, or only reports; download
 * streams the response into the temp file and checks the cancel set on every read; result builds
 * every broadcast, so receivers can match them by FROM_URI. cancelledUrls is the only state shared
 * by the main thread and the worker.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, writing TO_PATH plus TEMP_SUFFIX
 * and renaming it when complete. It broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR. CANCEL is acted on in onStartCommand, on the main thread, so it reaches the download in
 * progress as well as those still queued.
 */
public class FileDownloader extends IntentService {
    /**
     * AudioCacheMap.createTempPath uses the same suffix.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * URLs cancelled by a CANCEL intent that is still queued. Each CANCEL leaves the set when its
     * own turn comes, so it stops only the downloads queued before it.
     */
    private final Set<String> cancelledUrls = ConcurrentHashMap.newKeySet();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand, so every broadcast sent later has a manager to
        // go through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before the intent joins the worker queue, so the URL is marked even while an
        // earlier download of it is still in its read loop.
        if (intent != null && "com.brameto.laguslamterbaikoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
            if (url != null) cancelledUrls.add(url);
        }
        // The superclass queues every intent, CANCEL included, so onHandleIntent later removes the
        // mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
        if ("com.brameto.laguslamterbaikoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (url != null) cancelledUrls.remove(url);
            return;
        }
        // Only intents with no action are downloads; any other action is dropped without a
        // broadcast.
        if (intent.getAction() != null) return;
        String toPath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH");
        // A URL cancelled before its turn is reported CANCELLED without touching the network or
        // the disk.
        if (cancelledUrls.contains(url)) {
            broadcast("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        File target = new File(toPath);
        boolean overwrite = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.OVERWRITE", false);
        // An existing target is kept unless OVERWRITE is set, and control falls through to
        // DOWNLOADED, so the receiver gets the same result as for a fresh file.
        if (!target.exists() || overwrite) {
            broadcast("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADING", intent);
            // Writing to a separate file means TO_PATH only appears once it is complete; a partial
            // file stays at the suffixed path and is deleted on cancel or error.
            File temp = new File(toPath + TEMP_SUFFIX);
            try {
                if (!download(intent, url, temp)) {
                    temp.delete();
                    broadcast("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.CANCELLED", intent);
                    return;
                }
                // renameTo returns false instead of throwing, so its failure is turned into an
                // IOException to share the error path and the temp cleanup.
                if (!temp.renameTo(target)) throw new IOException("Unable to rename " + temp + " to " + target);
            } catch (IOException e) {
                temp.delete();
                Intent errorIntent = result("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.ERROR", intent);
                // toString gives the exception class and message, e.g. "java.io.IOException: HTTP
                // 404 for " followed by the URL.
                errorIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.ERROR_MESSAGE", e.toString());
                broadcastManager.sendBroadcast(errorIntent);
                return;
            }
        }
        Intent downloadedIntent = result("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADED", intent);
        // AUTOPLAY defaults to false when it is absent; AUTOPLAY_INTENT is copied only when the
        // request carried one.
        downloadedIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloadedIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Fetches url into temp. Returns false when cancelled part way; throws for a refused or failed
     * response.
     */
    private boolean download(Intent intent, String url, File temp) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String acceptHeader = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.ACCEPT_HEADER");
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            // getResponseCode sends the request; any code outside 200 to 299, such as 304 or 404,
            // becomes an IOException, so the caller deletes the temp file and broadcasts ERROR.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + url);
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.brameto.laguslamterbaikoffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Drops parameters before comparing: "TEXT/HTML; charset=utf-8" becomes
                // "TEXT/HTML" and matches "text/html" ignoring case. If the header or the list is
                // missing, no check is made.
                String mimeType = contentType.split(";")[0].trim();
                for (String bad : unacceptable) {
                    if (bad.equalsIgnoreCase(mimeType)) throw new IOException("Unacceptable content type " + mimeType + " for " + url);
                }
            }
            // This is -1 when the server sends no length, and it goes out unchanged in
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long bytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int count;
                while ((count = in.read(buffer)) >= 0) {
                    // Returning from inside the try closes both streams, and the outer finally
                    // still disconnects.
                    if (cancelledUrls.contains(url)) return false;
                    out.write(buffer, 0, count);
                    bytes += count;
                    // One PROGRESS goes out per read, so bytes grow by at most 8192 each time; a
                    // 20000-byte body read in full chunks reports 8192, 16384, then 20000.
                    Intent progressIntent = result("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.PROGRESS", intent);
                    progressIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.PROGRESS_BYTES", bytes);
                    progressIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
            // A cancel that lands after the last read still counts, so the temp file is never
            // renamed for it.
            return !cancelledUrls.contains(url);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A broadcast with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME copied from the download intent.
     */
    private Intent result(String action, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list it to match.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI",
                intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI"));
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH",
                intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH"));
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME",
                intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME"));
        return broadcastIntent;
    }

    private void broadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(result(action, intent));
    }
}
