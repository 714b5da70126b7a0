/*
 * Holds the state of one cached URI as plain mutable fields; AudioCacheMap changes them under its
 * lock and hands out copies made with copy().
 */
package com.mivorio.dev844351.app984305;

/**
 * One audio URI's entry in an AudioCacheMap. The map hands out copies, so a client's item never
 * changes under it.
 */
public final class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * Name of the file in the cache folder; an empty string means none was chosen yet.
     */
    public String fileName = "";
    /**
     * Saved by writeTo together with fileName; status and progress are not.
     */
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A field-by-field copy; a field added to this class must also be added here, or copies lose
     * it.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
