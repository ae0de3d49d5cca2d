/*
 * Saves a registered cache map. onStartCommand puts the service in the foreground with the shared
 * notification. The worker thread then looks up the map under the FILENAME extra, streams it with
 * AudioCacheMap.write into the private app file of that name, and broadcasts the result together
 * with the filename. A missing map or any write failure gives ERROR.
 */
package com.brameto.laguslamterbaikoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that app file and
 * broadcasts SAVED or ERROR. It is started with startForegroundService, so it enters the
 * foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, like AudioCacheService's own.
     */
    static Notification foregroundNotification(Context context) {
        // Uses the audio_cache channel. With setOnlyAlertOnce and the fixed notification id,
        // repeated starts update one notification without alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a startForegroundService start, startForeground must be called soon, before the
        // queued intent is handled. Calling it here covers every start, including ones queued
        // behind a slow write.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the action unless write finishes without throwing.
        String action = "com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // openFileOutput with MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                map.write(out);
                action = "com.brameto.laguslamterbaikoffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ignored) {
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brameto.laguslamterbaikoffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
