/*
 * Runs on the IntentService worker thread, one request at a time. It reads a saved map file from
 * app-private storage, hands the map to AudioCacheService.putCache under the same name, and
 * reports the outcome as a local broadcast whose action ends in the result. The MERGE_AND_DELETE
 * flag is not used here; it is passed back so the receiver can decide what to do with the loaded
 * map.
 */
package com.mivorio.dev844351.app984305;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, registers its map with AudioCacheService.putCache and
 * broadcasts LOADED; FILE_NOT_FOUND when there is no file, ERROR when it can't be read. Each
 * broadcast echoes FILENAME and MERGE_AND_DELETE. Stops when idle.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev844351.app984305.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev844351.app984305.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only when the whole file was read; a failed read leaves the
            // registry as it was.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before the broader IOException, so a missing file is told apart from one that
            // could not be read.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Defaults to false when the request carried no flag.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
