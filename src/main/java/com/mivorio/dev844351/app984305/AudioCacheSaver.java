/*
 * Persists one registered map to app-private storage on the IntentService worker thread, then
 * tells local listeners whether it worked. startForeground is called on every start command,
 * before the request is queued, so the service shows a notification while any save waits or runs.
 * The TIMESTAMP extra is not used here; it is returned so a receiver can match the broadcast to
 * its request.
 */
package com.mivorio.dev844351.app984305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with FILENAME and the request's TIMESTAMP. Started in the foreground;
 * stops when idle.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app984305.extra.FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev844351.app984305.extra.TIMESTAMP";
    private static final String BROADCAST = "com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the audio_cache channel with notification id 1; AudioCacheUpdater uses id 2, so the
        // two services keep separate notifications.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        // A name with no registered map is reported as ERROR without touching the file.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                // The result stays ERROR.
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // 0 when the request carried no timestamp.
        broadcast.putExtra(EXTRA_TIMESTAMP, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
