/*
 * Holds the per-URI cache state of one cache file in memory and moves it to and from disk. The
 * setters create an item on first use, while getItem hands back a fresh empty item for an unknown
 * key, so callers never see null. Only setItemStatus notifies the status listener.
 * generateFilename picks unused download paths and merge folds a second map in. write and read
 * share a binary layout in which each record is preceded by true and the list ends with false.
 */
package com.elnorel.music.svip;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by audio source URI. A ConcurrentHashMap, since the
 * saver writes the map on its own thread while the service changes it.
 */
public class AudioCacheMap {

    public interface MapListener {
        /**
         * success is true when the file was deleted or was already gone.
         */
        void onDeleted(String key, String path, boolean success);
    }

    //Placeholder for a map that has not been made yet
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    MapListener listener;
    /**
     * setItemStatus reads this once into a local, so its null check and its call use the same
     * listener.
     */
    CacheServiceApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    public boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = (key == null) ? null : items.get(key);
        // For an unknown key the result is a new object each time, so changing it does not touch
        // the map; for example, getFilePath on an unknown key gives the empty path.
        return (item != null) ? item : CacheItem.empty();
    }

    //Returns the item for the key, creating it when the key is new
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public void setFilePath(String key, String path) {
        item(key).path = path;
    }

    public void setKeep(String key, boolean keep) {
        item(key).keep = keep;
    }

    public void setProgress2(String key, int progress2) {
        item(key).progress2 = progress2;
    }

    //Sets the status, creating the item for a new key; a change is told to the status listener
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = items.get(key);
        // An unchanged status returns early, so the listener hears only real changes; a new key
        // always gets an item and a call, even when the status is the default READY.
        if (item != null && item.status == status) {
            return;
        }
        item(key).status = status;
        CacheServiceApi.StatusListener statusListener = this.statusListener;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isFileCached(String key) {
        return getItem(key).keep;
    }

    //Folder for downloaded audio, on the external storage
    public String getCacheDir() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * A new path in getCacheDir(), named after the URI's last path segment and numbered when
     * that name is a file already or the path of another key's entry.
     */
    public String generateFilename(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            name = "audio";
        }
        String dir = getCacheDir();
        File file = new File(dir, name);
        // Worked example: for a URI ending in song.mp3, with song.mp3 on disk and 1_song.mp3 held
        // by another key, the loop tries song.mp3 and then 1_song.mp3, and returns 2_song.mp3. The
        // key's own entry is skipped, but an existing file still counts.
        for (int i = 1; file.exists() || isPathUsed(file.getPath(), uri); i++) {
            file = new File(dir, i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds the other map's entries into this one. The other's item replaces this one's, unless
     * only this one is kept. A kept item replaced by a kept item under another path has its file
     * deleted, and the deletion is told to the listener.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem mine = items.get(key);
            // Case table: with no item here or an unkept one, theirs wins; kept here and unkept
            // there, ours stays; kept on both sides, theirs wins and our file is removed when the
            // paths differ.
            if (mine != null && mine.keep) {
                if (!theirs.keep) {
                    continue;
                }
                if (!mine.path.equals(theirs.path)) {
                    File file = new File(mine.path);
                    // A file that is already missing counts as success, as in FileDeleter.
                    boolean success = file.delete() || !file.exists();
                    if (listener != null) {
                        listener.onDeleted(key, mine.path, success);
                    }
                }
            }
            // The other map's CacheItem object itself is stored, so both maps share it afterwards.
            items.put(key, theirs);
        }
    }

    //Writes every item, field by field; the loader reads it back with read
    void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Each record is tagged true, and the closing false lets read stop without a
                // stored count.
                out.writeBoolean(true);
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                // Status is stored by its enum name, so renaming a constant makes older files fail
                // in read.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.keep);
                out.writeInt(item.progress2);
            }
            out.writeBoolean(false);
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // A file cut short ends in an EOFException from readBoolean or readUTF, which is an
            // IOException.
            while (in.readBoolean()) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.keep = in.readBoolean();
                item.progress2 = in.readInt();
                map.items.put(key, item);
            }
        }
        return map;
    }
}
