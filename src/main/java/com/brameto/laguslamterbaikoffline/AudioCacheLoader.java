/*
 * Reads a saved cache map on the IntentService worker thread. Each start intent names an app file,
 * which AudioCacheMap.read parses into a new map sized by AudioCacheService.defaultCacheSize. The
 * map is registered with AudioCacheService only once it is fully parsed. The result goes out as a
 * local broadcast that repeats the filename and the merge-and-delete flag, so the receiver can
 * tell which load finished and what it asked for.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file (an app file) into a new AudioCacheMap, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", false);
        String action;
        // FileNotFoundException is a subclass of IOException, so its catch has to come first; that
        // is what lets a missing file report FILE_NOT_FOUND instead of ERROR.
        try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.read(in);
            // Registering only after read returns means a stream that fails part way never
            // replaces a map already registered under this name.
            AudioCacheService.putCacheMap(filename, map);
            action = "com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.brameto.laguslamterbaikoffline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
