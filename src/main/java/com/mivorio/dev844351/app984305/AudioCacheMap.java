/*
 * Keeps one cache entry per audio URI, in the order the URIs were first added. Readers get copies
 * through getItem, while every setter creates the entry on first use through item(), so any setter
 * makes contains true. Status changes notify statusListener after the lock is released. Clearing
 * the downloaded flag deletes the file through FileDeleteTask and reports to cacheListener.
 * writeTo and readFrom give the map the on-disk form that the saver, loader and updater services
 * use, and mergeFrom folds another map into this one.
 */
package com.mivorio.dev844351.app984305;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.AudioCacheApi;
import unnamed.FileDeleteTask;

/**
 * Audio URIs and their cache entries. The service changes it on the main thread while the saver,
 * loader and updater read or write it on theirs, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /**
     * A shared instance created with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Told the URI and new status on every setStatus.
     */
    AudioCacheApi.StatusListener statusListener;
    /**
     * Told the outcome when the map deletes the file of an item that is no longer downloaded.
     */
    DeleteListener cacheListener;
    /**
     * LinkedHashMap keeps URIs in the order they were first added, which is the order writeTo
     * saves them and readFrom restores them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    public interface DeleteListener {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI yields a fresh empty item and, unlike item(), adds nothing to the map.
        return item != null ? item.copy() : CacheItem.empty();
    }

    /**
     * The caller must hold the lock. This looks up the live item, creates and stores an empty one
     * on a miss, and returns it uncopied so the caller can change it in place.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Reads through getItem, so it takes the lock and returns READY for an unknown URI.
     */
    public CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is called after the lock is released, so the callback never runs while
        // holding the map's lock; it runs on whichever thread called setStatus.
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    /**
     * An item that stops being downloaded loses its file: the file, if still there, is deleted
     * and the outcome told to cacheListener.
     */
    public void setDownloaded(final String uri, boolean downloaded) {
        final String path;
        synchronized (this) {
            CacheItem item = item(uri);
            boolean wasDownloaded = item.downloaded;
            item.downloaded = downloaded;
            path = getPath(uri);
            // Deletion happens only when the flag goes from true to false on an item whose file
            // name is set and whose file exists. Calling setDownloaded(uri, false) twice deletes
            // at most once, because the second call sees wasDownloaded as false.
            if (downloaded || !wasDownloaded || path.isEmpty() || !new File(path).exists()) {
                return;
            }
        }
        // The delete starts after the lock is released, so the map is not held while the file
        // system is touched. The path was fixed inside the lock and is the one reported, even if
        // the item changes in the meantime.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = cacheListener;
                if (listener != null) {
                    listener.onDeleteResult(uri, path, success);
                }
            }
        }).execute(path);
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * The cached file's path, or an empty string when the item has no file name.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.fileName.isEmpty()) {
            return "";
        }
        // The directory is resolved on every call, so the path follows the current external
        // storage location.
        return new File(getDirectory(), item.fileName).getPath();
    }

    public String getDirectory() {
        // A folder named AudioCache on external storage; this method does not create it.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A file name taken from the URI's last segment, numbered where another item or a file in
     * the cache folder already has it.
     */
    public synchronized String makeFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, underscore, dot and dash become underscores, so a
        // space turns into _. A URI with no last segment gets the name audio.
        name = (name == null || name.isEmpty()) ? "audio" : name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // Because the test is dot > 0, a name whose only dot comes first, such as .mp3, is kept
        // whole as the base with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Numbers count up from 1 until a name is free: if a.mp3 and a-1.mp3 are both taken, the
        // result is a-2.mp3.
        for (int number = 1; isTaken(uri, candidate); number++) {
            candidate = base + "-" + number + extension;
        }
        return candidate;
    }

    private boolean isTaken(String uri, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The URI's own entry is skipped, so the name it already holds never counts as taken
            // for it.
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        // A file on disk with this name blocks the name even if no item claims it.
        return new File(getDirectory(), fileName).exists();
    }

    /**
     * Copies the other map's entries into this one; an entry of the other replaces this one's.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under the other map's lock and stored under this one's. The two locks
        // are never held together, so merging two maps into each other from two threads cannot
        // deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            // A URI already present keeps its position in this map's order but takes the other
            // map's values; no listener is told.
            items.putAll(copies);
        }
    }

    /**
     * The one file format of a map: the count of items, then each item's URI, file name and
     * downloaded flag. Status and progress belong to a running download and are not kept.
     */
    public synchronized void writeTo(File file) throws IOException {
        // The file is created or truncated; the count and strings use DataOutputStream's
        // big-endian int and modified UTF-8.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                out.writeBoolean(entry.getValue().downloaded);
            }
        }
    }

    /**
     * Reads a map that writeTo wrote; throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // The map read here has no listeners. Its items are filled directly rather than through
        // setStatus, so nothing is notified, status stays READY and progress stays 0.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A count of 0 or less reads no items. A duplicate URI in the file overwrites the
            // earlier entry through item().
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
            }
        }
        return map;
    }
}
