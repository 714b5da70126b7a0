/*
 * Writes one finished download into a saved map file on the IntentService worker thread. It
 * prefers the map registered under that file name, so a registered map is changed in memory as
 * well as on disk; otherwise it reads the file or starts an empty map. The whole request is copied
 * into the broadcast, so the receiver gets every original extra back.
 */
package com.mivorio.dev844351.app984305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: marks KEY downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the file's, else a new
 * one) and writes that file. Broadcasts SAVED or ERROR with the request's extras, KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT among them. Started in the foreground; stops when idle.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev844351.app984305.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file yields an empty map rather than an error. A map read or made here
                // is not registered, so only the file keeps the change.
                cache = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            // Only the last path component is kept, because getPath joins the file name to the
            // cache folder; for example, PATH /sdcard/AudioCache/a-1.mp3 stores a-1.mp3.
            cache.setFileName(key, new File(path).getName());
            // The file name is set before the flag, and setting the flag to true never deletes a
            // file.
            cache.setDownloaded(key, true);
            cache.writeTo(file);
        } catch (IOException e) {
            // Any read or write failure gives ERROR; changes already made to a registered map stay
            // in memory.
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
