/*
 * Plain mutable record of one cache entry's state; AudioCacheMap stores, shares and serializes
 * these objects.
 */
package com.elnorel.music.svip;

//One cached audio source: where its file is, how far it got, and whether it is kept
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    //Local file path, empty when there is none
    public String path = "";
    public CacheStatus status = CacheStatus.READY;
    //Kept items count as cached
    public boolean keep;
    /**
     * Stored and read back as given; nothing here checks its range.
     */
    public int progress2;

    //The item that callers get instead of null
    public static CacheItem empty() {
        return new CacheItem();
    }
}
