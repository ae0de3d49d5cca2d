/*
 * Marks one URL as downloaded in a named cache file's map and saves that map. If AudioCacheService
 * has the map registered, that map is used, so the map in memory sees the change too. Otherwise
 * the map is read from the app file, or starts empty when there is no file. After a successful
 * write the broadcast carries KEY, PATH, the AUTOPLAY flag and any autoplay PendingIntent so a
 * receiver can start playback. Any IOException gives ERROR with only KEY.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a download made for a cache file other than the current one: that file's map (the
 * registered one, else read from the file, else new) gets KEY downloaded at PATH and is written
 * back, then SAVED or ERROR is broadcast. Started with startForegroundService, like the saver.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground requirement as the saver; sharing its notification and id keeps one
        // notification for both services.
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Any other action is ignored and nothing is broadcast.
        if (!"com.brameto.laguslamterbaikoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String file = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.KEY");
        String path = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.PATH");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.KEY", key);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            // A map built here is not registered, so it is used for this one write only.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Only FileNotFoundException is caught here. Any other read error goes to the
                // outer catch, and nothing is written.
                try (InputStream in = new BufferedInputStream(openFileInput(file))) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // No file yet: the new map is written as the first one.
                }
            }
            // Each setter goes through item, so the record is created if it is missing. As the
            // newest entry it can push out the eldest record and delete that record's file.
            map.setFilePath(key, path);
            map.setAvailable(key, true);
            // The status is set last, so a status listener fires only after the path and
            // availability are in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE))) {
                map.write(out);
            }
            broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.SAVED");
            broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.PATH", path);
            broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException e) {
            broadcastIntent.setAction("com.brameto.laguslamterbaikoffline.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
