/*
 * Keeps the active map from remote audio URIs to cached local files and drives helper services
 * that download, save, load and update cache files. Commands arrive through onStartCommand or
 * bound calls. Each helper reports back by local broadcast to one of four inner receivers, which
 * update the map, the pending-download set and the active-download counter, and may send an
 * AudioCache broadcast of their own. A static registry keyed by cache-file name shares maps
 * between these steps without putting them in intents. The service stays in the foreground while
 * downloads it queued are running; when the counter falls back to zero it saves if anything
 * changed and leaves the foreground.
 */
package com.mivorio.dev844351.app984305;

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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheApi;
import unnamed.FileDeleteTask;
import unnamed.ServiceBinder;
import unnamed.StorageState;

/**
 * Implements AudioCacheApi so bound clients can call the cache methods directly; started clients
 * use action strings in onStartCommand instead.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {
    /**
     * Outside listener set through setStatusListener; it hears every status change after the
     * STATUS_CHANGE broadcast has gone out, and null means nobody is told.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Name of the cache file behind the active map; empty until setCurrentFile runs. SAVE_CACHE
     * and LOAD_CACHE fall back to it when they get no name, and downloads are tagged with it so
     * the downloader receiver can tell its own results apart.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save ends; the saver receiver starts a loader for it on any
     * save outcome, and startLoader clears it when it starts that file directly.
     */
    private String pendingFileName = "";
    /**
     * Wall-clock time in ms of the last status change or completed load; needsSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start timestamp of the last save reported as SAVED; stays 0 until the first one.
     */
    private long lastSaveTime;
    /**
     * File a saver is currently running for; startSaver refuses a second save for the same name
     * until SAVED, CANCELLED or ERROR resets this to empty.
     */
    private String savingFileName;
    /**
     * File a plain load is running for; it blocks a duplicate load of the same name and filters
     * loader broadcasts that belong to other loads.
     */
    private String loadingFileName;
    /**
     * URIs whose download is queued or running. It is created on first use and set back to null
     * once emptied, so null and empty both mean nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads queued by startDownload that have not yet ended, each of which came with
     * a startForeground call; the receivers decrement it and clamp it at zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every progress update changes the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so it outlives any one service instance. It is created by the first putCache;
     * because ConcurrentHashMap rejects null values, a null map is stored by removing the key
     * instead.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Turns the map's delete results into local broadcasts: DELETED with the URI and path on
     * success, otherwise an ERROR carrying the URI.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                return;
            }
            // The message is the could_not_delete string formatted with the local path.
            AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.could_not_delete, toPath));
        }
    };
    /**
     * The active map. It is package-visible, is replaced by switchCache and by merge loads, and is
     * null after onDestroy, which is why most public methods check it first.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    LocalBroadcastManager localBroadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Attached to every map that becomes active. Each change stamps lastChangeTime, which is what
     * marks the data unsaved, then broadcasts the file name with the status name, then informs the
     * outside listener.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev844351.app984305.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev844351.app984305.extra.FILE", fileName);

            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(fileName, status);
            }
        }
    };

    /**
     * Sets up the notification channel, hooks the active map to this service and registers the
     * four receivers. The null checks on each receiver keep a repeated call from registering it
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel has low importance, no lights,
        // vibration or badge, and is hidden on the lock screen; startForeground and the progress
        // notifications use it by id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_cache_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // The field initializer already built a map; it is replaced here only if it is missing or
        // is the shared EMPTY instance.
        if ((this.cache == null) || (this.cache == AudioCacheMap.EMPTY)) {
            this.cache = new AudioCacheMap(this.cacheListener);
        }
        // The status listener is set after construction, so every status change on this map
        // reaches cacheStatusListener from now on.
        this.cache.statusListener = this.cacheStatusListener;
        // Each filter lists exactly the actions its receiver tests, plus the DEFAULT category that
        // the broadcasts in this code add.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev844351.app984305.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev844351.app984305.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev844351.app984305.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev844351.app984305.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev844351.app984305.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcaster.registerReceiver(this.saverReceiver, saverFilter);
                // No save is in flight at start.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcaster.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcaster.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action and returns START_NOT_STICKY, so the system does not
     * recreate the service with a null intent after killing it. The intent and its action are read
     * without null checks, so callers must supply both. START only makes sure the service exists
     * and receivers are registered; SET_ITEM takes no action here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveFile gets the empty name and startSaver ignores it.
            if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless a status change came after the
            // last completed save; without the extra, it always saves.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || (needsSave())) {
                saveFile(fileName);
            }
        } else if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (this.currentFileName != null) && (this.currentFileName.length() > 0)) {
                fileName = this.currentFileName;
            }
            // This starts a loader but does not switch the current file; the LOADED receiver
            // decides what happens to the result.
            startLoader(fileName);
        } else if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false, and a missing FROM_URI makes startDownload
            // return false without doing anything.
            String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev844351.app984305.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
            // The boolean result is not used; deletion outcomes reach clients as DELETED or ERROR
            // broadcasts.
            removeFromCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the active map under the current file only when there are unsaved changes. It runs
     * when the last queued download ends and on destroy.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            startSaver(this.currentFileName, this.cache);
        }
    }

    private void saveFile(String fileName) {
        startSaver(fileName, this.cache);
    }

    /**
     * Skips an empty name, a null map and a name whose save is already in flight. The TIMESTAMP
     * sent here is read back by the SAVED receiver into lastSaveTime. Because
     * startForegroundService is used, on API 26 and later the saver has to call startForeground
     * soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0) && (cache != null) && (!fileName.equals(this.savingFileName))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries the file name, not the map, so the map is registered under that
            // name before the saver starts.
            putCache(fileName, cache);
            intent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev844351.app984305.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the start call, so a second SAVE_CACHE for the same name that arrives
            // before SAVED is dropped.
            this.savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Refuses an empty name and a file already being loaded; the outcome arrives as a loader
     * broadcast. Clearing a matching pendingFileName stops the saver receiver from starting the
     * same load a second time.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(this.loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Registers the map under fileName, or unregisters the name when the map is null; empty or
     * null names are ignored. Example: putCache("a", m) followed by putCache("a", null) leaves no
     * entry for "a".
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(fileName, cache);
                } else {
                    cacheRegistry.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration has happened, or for a name that has
     * no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName == null) || (fileName.length() <= 0) || (cacheRegistry == null)) {
            return null;
        }
        return cacheRegistry.get(fileName);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the LOADED receiver
     * then folds it into the active data and deletes the file. The name must not be null. The
     * current file is skipped, and so is any file already flagged as not found, so each file is
     * requested at most until it has been merged once or found missing.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean mustSkip = false;
            if (fileName.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (settings != null) {
                    // The flag key is the prefix plus the name; for a file "a.cache" it is
                    // "notfound_a.cache". markNotFound sets it.
                    mustSkip = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!mustSkip) {
                if (!fileName.equals(this.currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);
                    intent.putExtra("com.mivorio.dev844351.app984305.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    private void switchCache(String fileName, boolean merge) {
        // If no map is registered, a new map becomes active at once (holding the current entries
        // when merging), is registered, and is filled by a loader.
        AudioCacheMap newCache = getCache(fileName);
        if (newCache == null) {
            AudioCacheMap oldCache = this.cache;
            this.cache = new AudioCacheMap(this.cacheListener);
            this.cache.statusListener = this.cacheStatusListener;
            if ((merge) && (oldCache != null)) {
                this.cache.mergeFrom(oldCache);
            }
            putCache(fileName, this.cache);
            startLoader(fileName);
        } else {
            // A registered map takes over both listeners, so its changes are reported by this
            // service.
            newCache.cacheListener = this.cacheListener;
            newCache.statusListener = this.cacheStatusListener;
            // When merging, the current entries are copied into the registered map before it
            // becomes active; comparing the two references avoids merging a map into itself.
            if ((merge) && (this.cache != null) && (newCache != this.cache)) {
                newCache.mergeFrom(this.cache);
            }
            this.cache = newCache;
        }
        // Set in both branches, and only after the new map is in place.
        this.currentFileName = fileName;
    }

    /**
     * Makes fileName the current cache file; fileName must not be null, and an empty name is
     * ignored. The same name returns at once. When there is no current file yet, the current
     * entries are carried into the new file. Otherwise the old map is registered and saved under
     * its old name, and the switch happens without a merge. With a null map, nothing is saved and
     * the switch still happens.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                if ((this.currentFileName == null) || (this.currentFileName.length() <= 0)) {
                    // No file yet: the current entries are merged into the new one
                    switchCache(fileName, true);
                    return;
                }
                // The old map stays registered under its old name, so a later switch back finds it
                // in switchCache instead of loading it again.
                putCache(this.currentFileName, this.cache);
                saveFile(this.currentFileName);
            }
            // No merge here, so the entries of the previous file stay with that file.
            switchCache(fileName, false);
        }
    }

    private boolean needsSave() {
        // Any status change after the last completed save means unsaved data. Example: a change at
        // 1000 ms and a save at 900 ms give true; after a save at 1200 ms, false. lastSaveTime is
        // the start of the save that SAVED reports, so a change made while it ran still counts.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Creates the set on first use; adding a URI that is already present changes nothing.
     */
    private void addPending(String fromUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        if ((this.pendingDownloads == null) || (fromUri == null)) {
            return false;
        }
        return this.pendingDownloads.contains(fromUri);
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built lazily on channel "audio_cache". It is ongoing and only alerts once, so later progress
     * updates replace it without sound; each caller sets the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")

                    .setContentTitle(getString(R.string.downloading_audio))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or newly
     * queued. Returns false for no map, an empty URI or unavailable storage. Example: a URI marked
     * downloaded whose file was removed falls through to the queue path and is downloaded again.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Checked before the other checks, so asking again for a running download returns true
        // without queueing a duplicate; isPending handles a null URI.
        if (isPending(fromUri)) {
            return true;
        }
        if ((this.cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return false;
        }
        // Without overwrite, a URI whose file still exists is set READY and announced as
        // ALREADY_IN_CACHE with its path, and no download starts.
        if (!overwrite) {
            if (this.cache.isDownloaded(fromUri)) {
                String path = this.cache.getPath(fromUri);
                File handle = new File(path);
                if (handle.exists()) {
                    this.cache.setStatus(fromUri, CacheItem.Status.READY);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.TO_PATH", path);

                    this.localBroadcaster.sendBroadcast(broadcastIntent);

                    return true;
                }
            }
        }
        if (StorageState.isAvailable()) {
            // Only a queued download holds the service in the foreground.
            Notification notify = getNotificationBuilder()
                    .setContentText("").build();
            // One increment per queued download. startForeground uses the same id as the progress
            // notify calls, so progress updates change the foreground notification.
            this.activeDownloadCount += 1;
            startForeground(2131296314, notify);

            // QUEUED is one of the two states cancelDownload accepts.
            this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);

            // mkdirs returns false when the folder already exists; its result is not checked.
            File folder = new File(this.cache.getDirectory());
            folder.mkdirs();

            // The file name is assigned to the entry before getPath is read for TO_PATH.
            String name = this.cache.makeFileName(fromUri);
            this.cache.setFileName(fromUri, name);

            Intent intent = new Intent(this, FileDownloader.class);

            intent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev844351.app984305.extra.TO_PATH", this.cache.getPath(fromUri));

            intent.putExtra("com.mivorio.dev844351.app984305.extra.ACCEPT_HEADER", "audio/*");

            intent.putExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY", autoPlay);
            // Tags the download with the current cache file; FileDownloaderReceiver compares this
            // tag with currentFileName to decide whether the result belongs to the active map.
            intent.putExtra("com.mivorio.dev844351.app984305.extra.AUDIO_CACHE_FILENAME", this.currentFileName);

            intent.putExtra("com.mivorio.dev844351.app984305.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                intent.putExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the cache check above runs.
            intent.putExtra("com.mivorio.dev844351.app984305.extra.OVERWRITE", false);

            ArrayList<String> arrayList = new ArrayList<>();
            arrayList.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev844351.app984305.extra.UNACCEPTABLE_MIME_TYPES", arrayList);

            startService(intent);

            // The DOWNLOADING receiver also adds the URI, and the set ignores the duplicate.
            addPending(fromUri);

            return true;
        }
        return false;
    }

    /**
     * Only a URI in QUEUED or DOWNLOADING state is cancelled; the CANCEL action goes to
     * FileDownloader, and its CANCELLED broadcast later does the bookkeeping.
     */
    public final void cancelDownload(String fromUri) {
        if ((this.cache == null) || (fromUri == null) || (fromUri.length() <= 0)) {
            return;
        }
        CacheItem.Status status = this.cache.getStatus(fromUri);
        if ((status != CacheItem.Status.QUEUED) &&
                (status != CacheItem.Status.DOWNLOADING)) {
            return;
        }
        Intent intent = new Intent("com.mivorio.dev844351.app984305.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app984305.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev844351.app984305.extra.AUDIO_CACHE_FILENAME", this.currentFileName);

        startService(intent);
    }

    /**
     * Returns false for no map, an empty URI, unavailable storage or a URI not marked downloaded;
     * otherwise returns true before any deletion has finished. An empty path returns true with
     * nothing changed. A missing file resets the entry at once without a broadcast.
     */
    public final boolean removeFromCache(final String uri) {
        if ((this.cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }
        if (!StorageState.isAvailable()) {
            return false;
        }
        if (!this.cache.isDownloaded(uri)) {
            return false;
        }
        final String path = this.cache.getPath(uri);
        if ((path == null) || (path.length() <= 0)) {
            return true;
        }
        if (new File(path).exists()) {
            // Runs once the delete has finished: on success the entry is marked not downloaded,
            // set READY and a DELETED broadcast goes out; on failure only an ERROR broadcast with
            // the path is sent.
            FileDeleteTask asyncTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onComplete(boolean success) {
                    if (success) {
                        AudioCacheService.this.cache.setDownloaded(uri, false);
                        AudioCacheService.this.cache.setStatus(uri, CacheItem.Status.READY);

                        AudioCacheService.this.broadcastDeleted(uri, path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.could_not_delete, path));
                    }
                }
            });
            asyncTask.execute(path);
        } else {
            this.cache.setDownloaded(uri, false);
            this.cache.setStatus(uri, CacheItem.Status.READY);
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, for example after onDestroy.
     */
    public final CacheItem getItem(String uri) {
        if (this.cache != null) {
            return this.cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        if (this.cache != null) {
            return this.cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if (this.cache != null) {
            return this.cache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Pinning sets the entry's downloaded flag; with no map the call does nothing.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (this.cache != null) {
            this.cache.setDownloaded(uri, pinned);
        }
    }

    public final void setProgress(String uri, int value) {
        if (this.cache != null) {
            this.cache.setProgress(uri, value);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getPath(String uri) {
        if (this.cache != null) {
            return this.cache.getPath(uri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no broadcast can change the map during teardown. Then
     * unsaved changes are saved while the map still exists; startSaver registers it statically, so
     * the saver can still reach it. Finally the listeners are detached and the map is dropped.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.cache != null) {
            // The registry may keep this map referenced, so its listeners are cleared to stop it
            // from calling into a destroyed service.
            this.cache.statusListener = null;
            this.cache.cacheListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind
        // again.
        return true;
    }

    /**
     * All AudioCache broadcasts are local, sent through LocalBroadcastManager with the DEFAULT
     * category; this one reports a finished download with its URI and local path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app984305.extra.TO_PATH", toPath);

        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reports that a cache file finished loading or merging.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);

        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellation; only the file name tells them apart.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);

        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev844351.app984305.extra.TO_PATH", toPath);

        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FILE", "");

        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Error carrying a message plus the URI or file it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev844351.app984305.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev844351.app984305.extra.FILE", fileName);

        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Persists a per-file not-found flag that loadAndMerge checks before loading. Null or empty
     * names are ignored, and apply writes the flag in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName == null) || (fileName.length() <= 0)) {
            return;
        }
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Receives results from the updater, which records downloads made for a cache file that was
     * not current. SAVED may fire the autoplay intent and then ends the pending bookkeeping;
     * CANCELLED and ERROR only end the bookkeeping for a pending URI.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The updater reports the URI as KEY and the path as PATH, the extra names set
                // when the update request is built.
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                // A cancelled autoplay intent is ignored and the download is still
                                // reported.
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a pending URI is removed, and only then is the counter decremented; a
                    // URI that is not pending just gets the DOWNLOADED broadcast.
                    if (AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        AudioCacheService.this.activeDownloadCount -= 1;
                        // The clamp keeps extra end events from driving the counter below zero.
                        // Example: with one download left, 1 becomes 0, unsaved changes are saved
                        // and stopForeground(true) removes the notification.
                        if (AudioCacheService.this.activeDownloadCount <= 0) {
                            AudioCacheService.this.activeDownloadCount = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (AudioCacheService.this.isPending(fromUri))) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        (AudioCacheService.this.isPending(fromUri))) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Matches downloader broadcasts to the active map. A broadcast counts when its cache-file tag
     * equals the current file, or when the map already holds the URI; other broadcasts are ignored
     * except DOWNLOADED, which may be sent on to the updater.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentService = false;
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.AUDIO_CACHE_FILENAME");
            // Example: a download tagged "a" while "a" is current is counted as current; once "b"
            // is current, it only counts if the map holds its URI.
            if ((audioCacheFileName != null) && (audioCacheFileName.equals(AudioCacheService.this.currentFileName))) {
                isCurrentService = true;
            }
            if ("com.mivorio.dev844351.app984305.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isCurrentService) || (AudioCacheService.this.cache.contains(fromUri)))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.TO_PATH");

                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                    // Adds the URI to the pending set whichever caller started the download.
                    AudioCacheService.this.addPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.TO_PATH", toPath);

                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcastIntent);
                }
            }
            // A plain if rather than else-if; the action differs from DOWNLOADING, so at most one
            // of these branches runs.
            if ("com.mivorio.dev844351.app984305.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if ((isCurrentService) || (AudioCacheService.this.cache.contains(fromUri))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.TO_PATH");

                        AudioCacheService.this.cache.setDownloaded(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev844351.app984305.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // A current-file download is treated as counted; otherwise the pending set
                        // decides. Example: a URI found only by contains and not pending is
                        // updated but does not touch the counter.
                        boolean isPending;
                        if (!isCurrentService) {
                            isPending = AudioCacheService.this.isPending(fromUri);
                        } else {
                            isPending = true;
                        }
                        // The URI is removed from the pending set whether or not it was counted.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (isPending) {
                            AudioCacheService.this.activeDownloadCount -= 1;
                            if (AudioCacheService.this.activeDownloadCount <= 0) {
                                AudioCacheService.this.activeDownloadCount = 0;

                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isCurrentService) {
                        // This also runs when the URI was found in the active map above, so such a
                        // download updates both the active map and its own cache file.
                        String toPath = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.TO_PATH");

                        if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) &&
                                (fromUri != null) && (!fromUri.isEmpty()) &&
                                (toPath != null) && (!toPath.isEmpty())) {
                            // Copies every downloader extra, then sets the cache file name plus
                            // KEY and PATH, the names AudioCacheUpdaterReceiver reads back.
                            Intent updaterIntent = new Intent("com.mivorio.dev844351.app984305.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev844351.app984305.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev844351.app984305.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.mivorio.dev844351.app984305.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev844351.app984305.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isCurrentService) || (AudioCacheService.this.cache.contains(fromUri)))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.mivorio.dev844351.app984305.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev844351.app984305.extra.TOTAL_BYTES", 0);

                    String content = "";
                    String toPath = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.TO_PATH");
                    // The notification shows only the file name. Example: "/x/y/song.mp3" gives
                    // "song.mp3"; a backslash is tried only when there is no slash, and a path
                    // without either is shown whole.
                    if (toPath != null) {
                        int sepPos = toPath.lastIndexOf('/');
                        if (sepPos < 0) {
                            sepPos = toPath.lastIndexOf('\\');
                        }
                        if (sepPos >= 0) {
                            content = toPath.substring(sepPos + 1);
                        } else {
                            content = toPath;
                        }
                    }
                    // The casts to int hold values up to Integer.MAX_VALUE bytes; larger counts do
                    // not fit.
                    Notification notify = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(content)
                            .setProgress((int) total, (int) progress, false).build();

                    // Same id as startForeground, so this updates the foreground notification in
                    // place.
                    AudioCacheService.this.notificationManager.notify(2131296314, notify);
                }
            } else if ("com.mivorio.dev844351.app984305.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isCurrentService) || (AudioCacheService.this.cache.contains(fromUri)))) {
                    // The status changes even when the download was not counted; only the
                    // bookkeeping below depends on it being pending.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if ((!isCurrentService) &&
                            (!AudioCacheService.this.isPending(fromUri))) {
                        return;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev844351.app984305.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                        ((isCurrentService) || (AudioCacheService.this.cache.contains(fromUri)))) {
                    // The error broadcast carries the downloader's message and the URI when a
                    // message exists, otherwise the generic error with an empty FILE.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.FILE", fromUri);

                        AudioCacheService.this.localBroadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if ((!isCurrentService) &&
                            (!AudioCacheService.this.isPending(fromUri))) {

                        return;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fromUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloadCount -= 1;
                    if (AudioCacheService.this.activeDownloadCount <= 0) {
                        AudioCacheService.this.activeDownloadCount = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED has three cases: a merge-and-delete load, a load of the
     * current file, and a load of the file named in loadingFileName. Any other LOADED broadcast is
     * ignored.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                if ((fileName == null) || (fileName.length() <= 0)) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.MERGE_AND_DELETE", false);
                // Merge load: the map registered under the loaded name absorbs the active entries,
                // becomes active and is registered under the current file. The source file is then
                // deleted, flagged not found and unregistered. If no map is registered under that
                // name, nothing changes and no broadcast is sent.
                if (mergeAndDelete) {
                    boolean loadSuccess = false;
                    if ((fileName != null) && (fileName.length() > 0) &&
                            (!fileName.equals(AudioCacheService.this.currentFileName))) {
                        AudioCacheMap fromCache = AudioCacheService.getCache(fileName);
                        if (fromCache != null) {

                            if (fromCache != null) {
                                fromCache.cacheListener = AudioCacheService.this.cacheListener;
                                fromCache.statusListener = AudioCacheService.this.cacheStatusListener;
                                if ((fromCache != AudioCacheService.this.cache) &&
                                        (AudioCacheService.this.cache != null)) {
                                    fromCache.mergeFrom(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = fromCache;
                                AudioCacheService.putCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; deletion runs through FileDeleteTask.
                            File fromFile = AudioCacheService.this.getFileStreamPath(fileName);

                            String fromPath = fromFile.getAbsolutePath();
                            if (fromFile.exists()) {
                                FileDeleteTask asyncTask = new FileDeleteTask(new MergeLoadCallback(AudioCacheService.this, fromPath));
                                asyncTask.execute(fromPath);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                            if ((fileName != null) && (fileName.length() > 0) && (AudioCacheService.cacheRegistry != null)) {
                                AudioCacheService.cacheRegistry.remove(fileName);
                            }
                            loadSuccess = true;
                        }
                    }
                    if (loadSuccess) {
                        // Stamping a change makes needsSave report the merged map as unsaved.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                        AudioCacheService.this.broadcastLoaded(fileName);
                    }
                } else if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    AudioCacheService.this.switchCache(fileName, true);
                    if (fileName.equals(AudioCacheService.this.pendingFileName)) {
                        AudioCacheService.this.pendingFileName = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

                    AudioCacheService.this.broadcastLoaded(fileName);
                    // Cleared so the same file can be loaded again later.
                    AudioCacheService.this.loadingFileName = "";
                } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                    // A file that is not current stays registered under its name for a later
                    // switch.
                    AudioCacheService.this.broadcastLoaded(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight reports a cancellation.
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is flagged so it is never requested again; for
                // the load in flight, a generic error is sent.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev844351.app984305.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (mergeAndDelete) {
                    return;
                }
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight only. Every outcome clears savingFileName and
     * then starts any deferred load in pendingFileName, so a queued load never waits for a save
     * that has already ended.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    // Stamped with the time the save began, so changes made while it ran still
                    // count as unsaved.
                    AudioCacheService.this.lastSaveTime = intent.getLongExtra("com.mivorio.dev844351.app984305.extra.TIMESTAMP", 0);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev844351.app984305.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.mivorio.dev844351.app984305.extra.FILENAME", fileName);

                    AudioCacheService.this.localBroadcaster.sendBroadcast(broadcastIntent);
                    // Cleared before the deferred load starts, so a new save of the same file is
                    // allowed again.
                    AudioCacheService.this.savingFileName = "";

                    // A load deferred in pendingFileName starts only now, after the save has
                    // ended.
                    if ((AudioCacheService.this.pendingFileName != null) &&
                            (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";

                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev844351.app984305.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev844351.app984305.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(AudioCacheService.this.savingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";

                    if ((AudioCacheService.this.pendingFileName != null) && (AudioCacheService.this.pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }
}
