/*
 * Android service that keeps a map from audio URLs to their cached download state for one named
 * cache file at a time, and relays every change as a local broadcast. startDownload enters the
 * foreground, counts one active item and sends the URL to FileDownloader; FileDownloaderReceiver
 * updates the map from that service's broadcasts and calls finishPending, which leaves the
 * foreground and saves the map once the count reaches zero. Maps are saved, loaded and merged
 * through AudioCacheSaver and AudioCacheLoader, with savingFile and loadingFile guarding against
 * duplicate requests. The static cacheMaps registry, keyed by cache file name, is how maps are
 * handed between this service and those helpers. A finished download tagged with a cache file
 * other than currentFile goes to AudioCacheUpdater so that file's stored map can record it.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives status listeners through CacheEventSource and exposes the map operations below as
 * public methods to callers holding the binder.
 */
public class AudioCacheService  extends Service implements CacheEventSource {
    /**
     * Assigned in onCreate; every notify method and receiver sends through it, so none of them may
     * run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Name of the cache file whose save is in flight; "" means none. It blocks a second save of
     * the same file and filters saver broadcasts about other files.
     */
    private String savingFile;
    /**
     * Name of the cache file whose load is in flight; "" means none. Loads started by mergeCache
     * do not set it.
     */
    private String loadingFile;

    private StatusListener externalStatusListener;

    /**
     * Cache file that cacheMap belongs to; "" until the first setCurrentCache. Download intents
     * carry it so their broadcasts can be matched back to this map.
     */
    private String currentFile = "";
    /**
     * A non-empty value is loaded as soon as the running save ends, then cleared; loadCache also
     * clears it when it loads the same file.
     */
    private String queuedFile = "";

    /**
     * needsSave compares the two times: a change at 1000 ms after a save at 900 ms means the map
     * must be written again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Number of startDownload calls still holding the foreground notification; each must be
     * balanced by one finishPending, which clamps it at 0.
     */
    private int activeItems;

    /**
     * URLs whose download was started or reported and still owe a finishPending; created lazily
     * and reset to null when it empties.
     */
    private Set<String> pendingUrls;

    /**
     * Static so it outlives any one service instance; created lazily as a ConcurrentHashMap by
     * putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Given to every map this service adopts; a successful delete becomes a DELETED broadcast, a
     * failed one an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean deleted) {
            if (deleted) notifyDeleted(url, path);
            else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                notifyErrorMessage(url, errorMessage);
            }
        }
    };

    /**
     * Field initializers run in textual order, so statusListener, declared further down, is still
     * null here; onCreate attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Capacity passed to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Counts the item before entering the foreground, so each call here needs one matching
     * finishPending or the notification never leaves.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeItems;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Marks the map as changed since the last save; the status listener calls it on every status
     * change.
     */
    private void touchChangeTime() {
        lastChangeTime = System.currentTimeMillis();
    }


    /**
     * Turns FileDownloader broadcasts into map updates. A broadcast is handled when it is tagged
     * with currentFile or when the current map already holds its URL; otherwise only the
     * DOWNLOADED branch acts, by passing the result to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean atCurrent = false;
            String audioCacheFile = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged broadcasts count as belonging to another cache
            // file.
            if (audioCacheFile != null && audioCacheFile.equals(currentFile)) atCurrent = true;
            if ("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
                // An empty or missing URL ends handling at once; the action checks are exclusive,
                // so no later branch is skipped by this return.
                if (url == null || url.length() == 0)
                    return;
                if (atCurrent || cacheMap.contains(url)) {
                    String toPath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // A download reported by the downloader becomes pending even when
                    // startDownload did not start it; the set ignores duplicates.
                    addPending(url);
                    notifyDownloading(url, toPath);
                }
            }
            if ("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;
                // Whether this completion releases one active item through finishPending.
                boolean mainItem = true;
                if (atCurrent || cacheMap.contains(url)) {
                    String toPath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH");
                    // The file is marked present before the status changes to DOWNLOADED.
                    cacheMap.setAvailable(url, true);
                    cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", false);
                    // The PendingIntent travels with the download request and comes back in this
                    // broadcast; a cancelled intent is ignored and the rest of the handling
                    // continues.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Example: a broadcast tagged with another cache file whose URL the current
                    // map also holds, but which is not pending here, sets mainItem to false so an
                    // item this instance never counted is not released.
                    if (!atCurrent && !isPending(url)) {
                        mainItem = false;
                    }
                    removePending(url);
                    notifyDownloaded(url, toPath);
                    if (mainItem) finishPending();
                }
                // Runs even when the branch above ran, so another cache file's map is updated too;
                // startUpdater returns at once when the tag is null or empty.
                if (!atCurrent) {
                    String toPath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH");
                    startUpdater(audioCacheFile, url, toPath, intent);
                }
            }
            if ("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;
                if (atCurrent || cacheMap.contains(url)) {
                    long bytes = intent.getLongExtra("com.brameto.laguslamterbaikoffline.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.brameto.laguslamterbaikoffline.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH");
                    // Only the last path segment is shown in the notification, for example
                    // "song.mp3".
                    String filename = toPath != null ? fileName(toPath) : "";
                    // Updates the shared builder in place, so later builds keep this progress bar
                    // until something resets it.
                    Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) totalBytes, (int) bytes, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;
                if (atCurrent || cacheMap.contains(url)) {
                    cacheMap.setStatus(url, CacheItem.Status.CANCELLED);
                    // A cancellation of a URL that is neither tagged with currentFile nor pending
                    // only changes the status and releases nothing.
                    if (atCurrent || isPending(url)) {
                        removePending(url);
                        finishPending();
                    }
                }
            }
            if ("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
                if (url == null || url.length() == 0)
                    return;
                if (atCurrent || cacheMap.contains(url)) {
                    cacheMap.setStatus(url, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast carries it in the FILE extra and no URL;
                    // without one, notifyError sends an empty FILE.
                    if (errorMessage!= null && errorMessage.length() > 0) {
                        // the message is sent in the FILE extra
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else notifyError();
                    // As for cancellation, the active item is released only for current-file or
                    // pending downloads; removePending tolerates a URL that is absent.
                    if (atCurrent || isPending(url)) {
                        removePending(url);
                        finishPending();
                    }
                }
            }
        }
    }

    /**
     * Each of the three values must be non-empty or nothing is started. The downloaded broadcast's
     * extras are copied first and the three explicit extras written after them, so these overwrite
     * any copied values under the same keys.
     */
    private void startUpdater(String cacheFile, String url, String path, Intent downloadedIntent) {
        if (cacheFile == null || cacheFile.isEmpty()) return;
        if (url == null || url.isEmpty()) return;
        if (path == null || path.isEmpty()) return;
        Intent updaterIntent = new Intent("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (downloadedIntent != null) {
            updaterIntent.putExtras(downloadedIntent.getExtras());
        }
        updaterIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
        updaterIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.KEY", url);
        updaterIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.PATH", path);
        // Starting as a foreground service lets this run while the app is in the background on
        // Android 8 and later.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null map removes the entry for file; an empty file name is ignored.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0) return;
        if (AudioCacheService.cacheMaps == null) AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        if (AudioCacheService.cacheMaps == null) return;
        if (cacheMap != null) AudioCacheService.cacheMaps.put(file, cacheMap);
        else AudioCacheService.cacheMaps.remove(file);
    }

    /**
     * Returns null when the name is empty, when the registry was never created, or when nothing is
     * registered for it.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file == null || file.length() <= 0) return null;
        return AudioCacheService.cacheMaps != null ? AudioCacheService.cacheMaps.get(file) : null;
    }

    /**
     * Records in private preferences that file has nothing left to merge, under the key
     * "notfound_" plus the name; mergeCache reads this flag and skips such files. apply writes
     * asynchronously.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <=0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        String name = "notfound_" + file;
        editor.putBoolean(name, true);
        editor.apply();
    }

    /**
     * Skips a save of the file that is already saving. The intent carries only the file name, so
     * the map is published in the registry under that name before the saver is started.
     */
    private void startSave(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) return;
        if (map == null) return;
        if (file.equals(savingFile)) return;
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(file, map);
        saveIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", file);
        savingFile = file;
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * A repeat request for the file already loading is ignored. Unlike saves, loads use a plain
     * startService.
     */
    final void loadCache(String file) {
        if (file == null || file.length() <= 0) return;
        if (file.equals(loadingFile)) return;
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", file);
        loadingFile = file;
        startService(loadIntent);
        if (file.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * If no map is registered for file, the current map (with merge=true) or else an empty map is
     * registered and loaded. It collects changes meanwhile, and the LOADED broadcast calls again
     * with merge=true. If the registry then holds a different map, these entries are absorbed into
     * it.
     */
    private void setCurrentCache(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            // With merge, the current map is kept and registered under the new name so its entries
            // survive until the loaded map absorbs them; without merge a fresh empty map replaces
            // it.
            if (!merge || cacheMap == null) cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCacheMap(file, cacheMap);
            loadCache(file);
        }
        else {
            // Listeners are moved onto the registered map so its changes reach this service and
            // its deletions are reported.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The registered map takes over the entries collected meanwhile; absorbing is skipped
            // when both are the same object.
            if (merge && cacheMap != null && map != cacheMap) map.absorb(cacheMap);
            cacheMap = map;
        }
        currentFile = file;
    }

    /**
     * Completes a MERGE_AND_DELETE load: the map loaded for another file absorbs the current map,
     * becomes the current map and is re-registered under currentFile; the other file is then
     * deleted from disk, flagged as not found and dropped from the registry. Returns false,
     * changing nothing, for the current file or when no map was registered for file.
     */
    private boolean finishMerge(String file) {
        if (file == null || file.length() <= 0) return false;
        if (file.equals(currentFile)) return false;
        AudioCacheMap map = getCacheMap(file);
        if (map == null) return false;
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (map != cacheMap && cacheMap != null) map.absorb(cacheMap);
            cacheMap = map;
            putCacheMap(currentFile, cacheMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory.
        File cacheFile = getFileStreamPath(file);
        String path = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // The delete runs in the background and its result is not used.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(boolean result) {}
            });
            deleteTask.execute(path);
        }
        markNotFound(this, file);
        if (file != null && file.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(file);
        }
        return true;
    }

    private void saveCache(String file) {
        startSave(file, cacheMap);
    }

    /**
     * Does nothing unless a change happened after the last completed save.
     */
    private void saveCurrentCache() {
        if (!needsSave()) return;
        startSave(currentFile, cacheMap);
    }

    private void touchSaveTime() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Strictly greater: a change and a save in the same millisecond count as saved.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    private void notifyDownloading(String url, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by startDownload when the file for a URL is already present, so no download starts.
     */
    private void notifyAlreadyInCache(String url, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Tells listeners that a cache file's map was loaded or merged into the current map.
     */
    void notifyLoaded(String cacheFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", cacheFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyCancelled(String cacheFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", cacheFile);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyDownloaded(String url, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void notifyDeleted(String url, String savePath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", savePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Here the FILE extra carries the item and ERROR_MESSAGE the text, unlike the downloader error
     * branch, which puts the message in FILE.
     */
    void notifyErrorMessage(String item, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILE", item);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used for failures that have no
     * text.
     */
    void notifyError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once, on the "audio_cache" channel created in onCreate, and shared by every
     * notification; content text and progress set by one caller stay on it for later builds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False when the set was never created or is currently null after emptying.
     */
    boolean isPending(String item) {
        return pendingUrls != null && item != null && pendingUrls.contains(item);
    }

    private void addPending(String item) {
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(item);
    }

    private void removePending(String item) {
        if (pendingUrls == null) return;
        pendingUrls.remove(item);
        // Dropping the empty set lets isPending short-circuit on null.
        if (pendingUrls.isEmpty()) pendingUrls = null;
    }

    /**
     * Releases one active item; at zero the current map is saved if it changed and the foreground
     * notification is removed. The clamp keeps an extra call from pushing the count below zero.
     */
    private void finishPending() {
        --activeItems;
        if (activeItems <= 0) {
            activeItems = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * Returns the part after the last separator: "/a/b/song.mp3" gives "song.mp3". A backslash is
     * looked for only when there is no forward slash; a path without either is returned unchanged.
     */
    static String fileName(String path) {
        if (path == null) return "";
        int slash1 = path.lastIndexOf('/');
        int slash = slash1 >= 0 ? slash1 : path.lastIndexOf('\\');
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Marks the map changed so the next saveCurrentCache writes it, broadcasts STATUS_CHANGE with
     * the status name and the URL in the FILE extra, then forwards the change to the external
     * listener, if any.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status) {
            touchChangeTime();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.STATUS", status.name());
            statusIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILE", url);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Acts only on outcomes for the file in savingFile. Every outcome clears savingFile, which
     * lets that file be saved again, and loads any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                // The save time is taken when the broadcast arrives, so needsSave stays false
                // until a later status change.
                touchSaveTime();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                notifyCancelled(filename);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) return;
                notifyError();
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadCache(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load is finished through finishMerge; a normal
     * load of the current file is adopted through setCurrentCache with merge; a load for any other
     * file only frees loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // notifyLoaded is sent only when a merge actually took place.
                    if (finishMerge(filename)) {
                        touchChangeTime();
                        notifyLoaded(filename);
                    }
                }
                else if (filename.equals(currentFile)) {
                    // Adopts the map now registered for the file, absorbing entries collected
                    // while it was loading.
                    setCurrentCache(filename, true);
                    if (filename.equals(queuedFile)) queuedFile = "";
                    // Treats the loaded map as changed so it is written back on the next save.
                    touchChangeTime();
                    notifyLoaded(filename);
                    loadingFile = "";
                }
                else if (filename.equals(loadingFile)) loadingFile = "";
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) return;
                notifyCancelled(filename);
                loadingFile = "";
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", false);
                // The flag stops mergeCache from requesting this file again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // Only a file this service is loading reports the error; loadingFile is then freed
                // for a new attempt.
                if (filename == null || !filename.equals(loadingFile)) return;
                notifyError();
                loadingFile = "";
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently, and the file stays eligible for another
                // mergeCache.
                if (mergeAndDelete) return;
                if (filename == null || !filename.equals(loadingFile)) return;
                notifyError();
                loadingFile = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes. Any outcome for a pending URL removes it and releases
     * its active item; SAVED also fires the autoplay intent and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.KEY");
                if (url == null || url.length() <= 0) return;
                String savePath = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                if (isPending(url)) {
                    removePending(url);
                    notifyDownloaded(url, savePath);
                    finishPending();
                }
                else {
                    // A URL that was not pending still gets the DOWNLOADED broadcast, but no
                    // active item is released.
                    notifyDownloaded(url, savePath);
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.KEY");
                if (url == null || url.length() <= 0) return;
                if (isPending(url)) {
                    removePending(url);
                    finishPending();
                }
            }
            else if ("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.KEY");
                if (url == null || url.length() <= 0) return;
                if (isPending(url)) {
                    removePending(url);
                    finishPending();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on; the low importance, hidden
        // lock-screen content and absence of badge, lights and vibration keep progress updates
        // quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel downloadNotificationChannel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            downloadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadNotificationChannel.setShowBadge(false);
            downloadNotificationChannel.enableLights(false);
            downloadNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadNotificationChannel);
        }
        // Also replaces the shared EMPTY map so statusListener is never attached to it.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attached here because statusListener was still null when the field initializer built the
        // first map.
        this.cacheMap.statusListener = statusListener;
        // Each receiver is registered at most once; the null checks make a second onCreate on the
        // same object harmless.
        if (this.downloaderReceiver == null) {
            IntentFilter fileDownloaderIntentFilter = new IntentFilter("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.DOWNLOADING");
            fileDownloaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.PROGRESS");
            fileDownloaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.CANCELLED");
            fileDownloaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.FileDownloader.broadcast.ERROR");
            fileDownloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, fileDownloaderIntentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter audioCacheSaverIntentFilter = new IntentFilter("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.SAVED");
            audioCacheSaverIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.CANCELLED");
            audioCacheSaverIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.ERROR");
            audioCacheSaverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, audioCacheSaverIntentFilter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter audioCacheLoaderIntentFilter = new IntentFilter("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.LOADED");
            audioCacheLoaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            audioCacheLoaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.CANCELLED");
            audioCacheLoaderIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.ERROR");
            audioCacheLoaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, audioCacheLoaderIntentFilter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter audioCacheUpdaterIntentFilter = new IntentFilter("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.SAVED");
            audioCacheUpdaterIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.CANCELLED");
            audioCacheUpdaterIntentFilter.addAction("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.ERROR");
            audioCacheUpdaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, audioCacheUpdaterIntentFilter);
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the framework to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound callers receive a binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond keeping the service
     * started.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        String action = startIntent.getAction();
        if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.START")) {
        }
        else if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.SAVE_CACHE")) {
            String filename = startIntent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
            // A missing or empty file name falls back to currentFile; if that is empty too,
            // startSave ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = startIntent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED makes the save depend on needsSave; otherwise the map is saved
            // unconditionally.
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.LOAD_CACHE")) {
            String filename = startIntent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        }
        else if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.DOWNLOAD")) {
            String item = startIntent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
            boolean overwrite = startIntent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.OVERWRITE", false);
            boolean autoplay = startIntent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = startIntent.getParcelableExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT");
            startDownload(item, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.brameto.laguslamterbaikoffline.AudioCache.action.DELETE")) {
            String item = startIntent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI");
            delete(item);
        }
        // The system will not recreate the service after killing it unless new start commands
        // arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first so no late broadcast reaches a half-destroyed service; the
     * map is then saved if changed and stripped of listeners, because the static registry may keep
     * holding it after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }


    /**
     * These setters do nothing once onDestroy has cleared cacheMap.
     */
    public void       setProgress(String item, int progress) {
        if (cacheMap != null) cacheMap.setProgress(item, progress);
    }
    public void       setProgress(String item, int progress, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setProgress(item, progress, status);
    }
    public void        setStatus(String item, CacheItem.Status status) {
        if (cacheMap != null) cacheMap.setStatus(item, status);
    }
    public void     setAvailable(String item, boolean available) {
        if (cacheMap != null) cacheMap.setAvailable(item, available);
    }

    // CacheEventSource

    @Override
    public void setStatusListener(StatusListener listener) {
        // A single listener is kept; a new call replaces the previous one, and null removes it.
        externalStatusListener = listener;
    }

    // AudioCacheService

    public boolean download(String url) {
        // Downloads without overwriting an existing file and without autoplay.
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present, or a
     * download was started. Example: a URL not pending and not in the cache while the network is
     * down starts nothing, finishPending releases the item counted just before, and the result is
     * false.
     */
    public boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean playLater = false;
        // A pending URL already holds an active item, so the count is not raised again.
        if (isPending(url)) {
            playLater = true;
        }
        else {
            // Every call for a URL that is not pending enters the foreground and counts one active
            // item. A call that starts no download releases it again below.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
            if (cacheMap != null && url != null && url.length() > 0) {
                boolean startDownload = true;
                // With overwrite, the cache check is skipped and the download always starts when
                // the network allows it.
                if (!overwrite) {
                    boolean inCache = cacheMap.isDownloaded(url);
                    String cachePath = "";
                    if (inCache) {
                        cachePath = cacheMap.getFilePath(url);
                        File f = new File(cachePath);
                        // An item marked downloaded whose file is missing from disk is downloaded
                        // again.
                        if (f.exists()) {
                            startDownload = false;
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                            notifyAlreadyInCache(url, cachePath);
                            playLater = true;
                        }
                    }
                }
                if (startDownload && NetworkChecker.isNetworkAvailable()) {
                    cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    // Makes sure the target directory exists before the downloader writes into it;
                    // the result is not checked.
                    cacheDir.mkdirs();
                    String tempPath = cacheMap.createTempPath(url);
                    cacheMap.setTempPath(url, tempPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TO_PATH", cacheMap.getFilePath(url));
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", autoplay);
                    // The tag lets FileDownloaderReceiver tell whether the broadcasts belong to
                    // this cache file even after currentFile has changed.
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.OVERWRITE", false);
                    // Responses typed text/html are listed as unacceptable alongside the audio
                    // Accept header.
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.brameto.laguslamterbaikoffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(downloadIntent);
                    // Marked pending only after the request is sent; the check below then leaves
                    // the active item held until the download reports back.
                    addPending(url);
                    playLater = true;
                }
            }
            // Any path that started no download gives back the active item counted above.
            if (!isPending(url)) finishPending();
        }
        return playLater;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome returns later through the
     * CANCELLED broadcast handled by FileDownloaderReceiver.
     */
    public void       cancelDownload(String url) {
        if (cacheMap == null) return;
        if (url == null || url.length() <= 0) return;
        CacheItem.Status status = cacheMap.getStatus(url);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            final Intent cancelIntent = new Intent("com.brameto.laguslamterbaikoffline.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FROM_URI", url);
            cancelIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(cancelIntent);
        }
    }

    /**
     * Returns false without a map, without a URL, or without network, and true whenever the item
     * is marked downloaded, even if its path is empty and nothing is deleted. The map is updated
     * only after the background delete succeeds.
     */
    public boolean delete(final String url) {
        if (cacheMap == null) return false;
        if (url == null || url.length() <= 0) return false;
        if (!NetworkChecker.isNetworkAvailable()) return false;
        boolean deleteStarted = false;
        if (cacheMap.isDownloaded(url)) {
            final String path = cacheMap.getFilePath(url);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setAvailable(url, false);
                                cacheMap.setStatus(url, CacheItem.Status.READY);
                                notifyDeleted(url, path);
                            }
                            else {
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                notifyErrorMessage(url, errorMessage);
                            }
                        }
                    });
                    deleteTask.execute(path);
                }
                else {
                    // A file already missing from disk is just marked unavailable, without a
                    // DELETED broadcast.
                    cacheMap.setAvailable(url, false);
                    cacheMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            deleteStarted = true;
        }
        return deleteStarted;
    }

    /**
     * Each getter falls back to an empty item, false or "" once cacheMap is null.
     */
    public CacheItem  getCacheItem(String url) {
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }
    public boolean       hasItem(String url) {
        return cacheMap != null ? cacheMap.contains(url) : false;
    }
    public boolean   isDownloaded(String url) {
        return cacheMap != null ? cacheMap.isDownloaded(url) : false;
    }
    public String     getFilePath(String url) {
        return cacheMap != null ? cacheMap.getFilePath(url) : "";
    }
    public String     getTempPath(String url) {
        return cacheMap != null ? cacheMap.getTempPath(url) : "";
    }
    public String    getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Switching to the file already current does nothing. The first file chosen takes over the
     * existing entries through merge; otherwise the old map is registered and saved under its own
     * name before a fresh map is loaded for the new file.
     */
    public void setCurrentCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) return;
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentCache(filename, true);
                    return;
                }
                AudioCacheService.putCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
            }
            // Also reached when cacheMap is null, which always starts from an empty map.
            setCurrentCache(filename, false);
        }
    }
    /**
     * Starts a MERGE_AND_DELETE load of another cache file unless it is the current file or was
     * flagged as not found; the loader's LOADED broadcast then finishes the merge through
     * finishMerge.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                String name = "notfound_" + filename;
                markedNotFound = preferences.getBoolean(name, false);
            }
            if (!markedNotFound) {
                if (!filename.equals(currentFile)) {
                    Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", filename);
                    loadIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", true);
                    startService(loadIntent);
                }
            }
        }
    }

}
