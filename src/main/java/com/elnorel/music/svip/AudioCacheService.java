/*
 * Keeps an in-memory map from audio URIs to cached files and hands the slow work to other
 * services. AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio, and AudioCacheUpdater records a download in a cache file that is not the current
 * one. Their local broadcasts reach four inner receivers registered in onCreate, which update
 * state and send this service's own AudioCache broadcasts. A static registry of AudioCacheMap
 * instances, keyed by cache file name, lets those services reach maps in memory. savingFileName,
 * loadingFileName and pendingFileName keep a save and a load of one name from overlapping, and
 * activeDownloads with downloadingFiles decide when unsaved changes are written and the foreground
 * notification is dropped.
 */
package com.elnorel.music.svip;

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

//Background service that handles audio caching tasks
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Shared by the whole process and keyed by cache file name. It stays null until the first
     * registerMap call with a non-empty name, so getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Adds or replaces the map under filename, or removes the entry when map is null. A null or
     * empty name is ignored, so registering under an empty currentFileName does nothing and no
     * entry is keyed by "".
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        }
        else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Plain lookup that returns null for a null or empty name, before any registration, or when
     * nothing is registered under that name. setCurrentFile relies on this null to decide whether
     * a fresh map must be created and loaded.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Writes the flag "notfound_" plus the file name to this service's private preferences, named
     * after the class, and commits it asynchronously with apply. isNotFound reads the same key, so
     * the prefix has to match in both methods.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        final SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        final SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns the flag written by markNotFound, or false when it is unset or the name is empty.
     * filename.length() is read before any lookup, so callers must pass a non-null name.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) return false;
        final SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
        if (pref == null) {
            return false;
        }
        return pref.getBoolean("notfound_" + filename, false);
    }

    /**
     * Turns deletion results reported by AudioCacheMap into broadcasts: success sends DELETED with
     * the key and path, and failure sends ERROR with a localized message naming the path. Every
     * map this service adopts is given this listener.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        public void onDeleted(String key, String path, boolean success) {
           if (success) {
               broadcastDeleted(key, path);
           }
           else {
               broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
           }
        }
    };

    /**
     * The map in use. It is replaced in setCurrentFile and after a merge-and-delete load, and set
     * to null in onDestroy, so the public accessors below check for null. This initializer
     * attaches no status listener; onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Runs on each item status change. It stamps lastUpdateTime so isUnsaved turns true, sends
     * STATUS_CHANGE with the status name and item key, then copies the event to the external
     * listener if one is set. It relies on broadcastManager, which onCreate assigns.
     */
    private CacheServiceApi.StatusListener cacheStatusListener = new CacheServiceApi.StatusListener() {
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            //Broadcast the change
            Intent statusIntent;
            statusIntent = new Intent();
            statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.elnorel.music.svip.extra.STATUS", status.name());
            statusIntent.putExtra("com.elnorel.music.svip.extra.FILE", filename);
            broadcastManager.sendBroadcast(statusIntent);

            //Send a copy to any other listeners
            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes. Each setStatusListener call replaces it rather
     * than adding to it, and passing null turns forwarding off.
     */
    private StatusListener statusListener;

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    //Filename of the cache we are currently saving
    private String savingFileName;
    //Filename of the cache we are currently loading
    private String loadingFileName;
    //Filename of the cache we've requested but not yet loaded
    private String pendingFileName = "";
    //Filename of the current cache for this service
    String currentFileName = "";
    // counts the number of active downloads
    private int activeDownloads;
    // cache items that are being downloaded
    private Set<String> downloadingFiles;

    /**
     * Assigned in onCreate. Progress updates post through it under the same id that
     * startForeground uses, so the foreground notification changes in place.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes only the
     * text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    //Flags that cache has unsaved changes
    private long lastUpdateTime;
    /**
     * Time at which the saver last confirmed SAVED for the name being saved, compared with
     * lastUpdateTime by isUnsaved. Both start at 0, so nothing counts as unsaved until the first
     * status change, load or merge stamps lastUpdateTime.
     */
    private long lastSaveTime;

    //Saves the cache if it has unsaved changes
    private void saveIfChanged() {
        if (isUnsaved()) {
            // Saves under currentFileName. When that is still empty, startSaver returns without
            // doing anything.
            startSaver(currentFileName, cacheMap);
        }
    }

    //Starts saving a cache in the AudioCacheSaver service
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null) return;
        // Only one save per name runs at a time. savingFileName is cleared when the saver reports
        // SAVED, CANCELLED or ERROR for this name, and in onCreate and onDestroy. A repeat request
        // in the meantime is dropped, not queued.
        if (filename.equals(savingFileName)) {
            //Already saving this filename
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        //Register the map so it can be accessed from the AudioCacheSaver service
        registerMap(filename, map);

        intent.putExtra("com.elnorel.music.svip.extra.FILENAME", filename);
        // Set before the saver starts so AudioCacheSaverReceiver can match the reply; replies
        // carrying any other name are ignored there.
        savingFileName = filename;
        // ContextCompat uses startForegroundService on API 26 and later and startService below
        // that.
        ContextCompat.startForegroundService(this, intent);
        return;
    }

    //Starts loading a cache in the AudioCacheLoader service
    void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        // The same name is not loaded twice at once; loadingFileName is cleared by the loader
        // receiver when the load ends.
        if (filename.equals(loadingFileName)) {
            //Already loading this filename
            return;
        }
        // A file that is being saved is loaded once the save ends
        if (filename.equals(savingFileName)) {
            // Only one name is saved at a time, so the pending name set here always equals
            // savingFileName. A second request while the save runs just writes the same value
            // again.
            pendingFileName = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.elnorel.music.svip.extra.FILENAME", filename);
        // Set before the loader starts. It is cleared on LOADED for the current file, on
        // CANCELLED, on ERROR, on FILE_NOT_FOUND without the merge flag, and in onCreate and
        // onDestroy.
        loadingFileName = filename;
        AudioCacheService.this.startService(intent);
        // Clears the marker when this call is the deferred load itself, which happens when the
        // saver receiver runs the pending name.
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    private boolean isUnsaved() {
        // Example: a status change at 5000 ms and a SAVED reply at 4000 ms make 5000 > 4000, so
        // the map counts as unsaved and saveIfChanged starts the saver. A later SAVED at 6000 ms
        // makes it saved again.
        return lastUpdateTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses the "audio_cache" channel that onCreate creates on API 26 and later. The
            // notification is ongoing and alerts only once, so repeated progress updates stay
            // silent.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addDownloading(String filename) {
        if (downloadingFiles == null) {
            // Created on first use and set back to null by the receivers whenever it empties.
            downloadingFiles = new ArraySet<>();
        }
        // A key already in the set is kept once. activeDownloads counts starts instead, so the two
        // can differ and each decrement is floored at 0.
        downloadingFiles.add(filename);
    }

    /**
     * Called from the downloader receiver and the updater receiver once a download is recorded.
     */
    void broadcastDownloaded(String fromURL, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music.svip.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music.svip.extra.FROM_URI", fromURL);
        intent.putExtra("com.elnorel.music.svip.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from mapListener and from the deleteCache callback on success.
     */
    void broadcastDeleted(String fromURL, String toFile) {
        Intent intent = new Intent();
        intent.setAction("com.elnorel.music.svip.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elnorel.music.svip.extra.FROM_URI", fromURL);
        intent.putExtra("com.elnorel.music.svip.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. The saver, loader and downloader
     * receivers use it when they have no error text.
     */
    void broadcastError() {

        //Broadcast an error
        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnorel.music.svip.extra.FILE", "");
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sends ERROR with both the item key and a message. mapListener and deleteCache use it for
     * failed deletions.
     */
    void broadcastErrorMessage(String filename, String error) {

        //Broadcast an error
        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.ERROR");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnorel.music.svip.extra.ERROR_MESSAGE", error);
        statusIntent.putExtra("com.elnorel.music.svip.extra.FILE", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Sent after the current file loads or another file is merged into it.
     */
    void broadcastLoaded(String filename) {

        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.LOADED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnorel.music.svip.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The saver and loader receivers share this, so listeners see the same CANCELLED action
     * whether a save or a load was cancelled.
     */
    void broadcastCancelled(String filename) {

        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.CANCELLED");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.elnorel.music.svip.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    //Changes the current filename, and loads the cache for it
    void setCurrentFile(String filename, boolean newuser) {

        // When no map is registered under filename, a new empty map becomes current, is
        // registered, and a load starts. The loader's LOADED reply then calls this again with
        // newuser true, which finds the registered map. When a map is registered, it takes this
        // service's listeners and becomes current. The outgoing map is replaced without a merge on
        // the first path and is passed to map.merge on the second only when newuser is set.
        AudioCacheMap map;
        map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheStatusListener;
            registerMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.listener = mapListener;
            map.statusListener = cacheStatusListener;
            // newuser is true only from the loader's LOADED branch; the START action passes false,
            // so a plain switch does not merge.
            if (newuser && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after the load has started. The loader receiver compares replies against this
        // value to recognise the current file.
        currentFileName = filename;
    }

    boolean isDownloading(String filename) {
        // Null-safe membership test; a null downloadingFiles means no key is tracked.
        return downloadingFiles != null && filename != null && downloadingFiles.contains(filename);
    }

    /**
     * Returns true when the download is already tracked, the file is already cached on disk, or a
     * new download has started. It returns false with no map, an empty URI, or storage that is not
     * ready. An accepted new download raises activeDownloads by one and holds the service in the
     * foreground until a matching DOWNLOADED, CANCELLED or ERROR reply brings the count back to 0.
     */
    public boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        //Check if the download is already in progress
        if (isDownloading(fromURI)) {
            // Returning here keeps activeDownloads from being raised again for a key that is
            // already tracked.
            return true;
        }

        if (cacheMap == null || fromURI == null || fromURI.length() <= 0) {
            return false;
        }
        // A cached entry whose file no longer exists skips this block and is downloaded again.
        // overwrite true always downloads again.
        if (!overwrite && cacheMap.isFileCached(fromURI)) {
            String file = cacheMap.getFilePath(fromURI);
            File f = new File(file);
            if (f.exists()) {
                // Setting READY fires cacheStatusListener, which also marks the map unsaved.
                cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.READY);
                //Already cached
                Intent alreadyInCacheIntent = new Intent();
                alreadyInCacheIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.ALREADY_IN_CACHE");
                alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
                alreadyInCacheIntent.putExtra("com.elnorel.music.svip.extra.FROM_URI", fromURI);
                alreadyInCacheIntent.putExtra("com.elnorel.music.svip.extra.TO_PATH", file);
                broadcastManager.sendBroadcast(alreadyInCacheIntent);
                return true;
            }
        }

        // Checked after the cache hit, so an existing cached file is still reported when storage
        // cannot be written.
        if (!ConnectionGuard.isStorageReady()) {
            //Storage is not ready for writing
            return false;
        }

        // QUEUED goes through cacheStatusListener as a STATUS_CHANGE broadcast.
        cacheMap.setItemStatus(fromURI, CacheItem.CacheStatus.QUEUED);
        File audioDir = new File(cacheMap.getCacheDir());
        // The mkdirs result is not checked; a directory that already exists is fine here.
        audioDir.mkdirs();
        String filePath = cacheMap.generateFilename(fromURI);
        // The generated path is stored in the map first and then read back into the TO_PATH extra.
        cacheMap.setFilePath(fromURI, filePath);
        //Start downloading the file
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.elnorel.music.svip.extra.FROM_URI", fromURI);
        intent.putExtra("com.elnorel.music.svip.extra.TO_PATH", cacheMap.getFilePath(fromURI));
        intent.putExtra("com.elnorel.music.svip.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.elnorel.music.svip.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that was current at start. If the current file
        // changes before completion, FileDownloaderReceiver sees a non-current reply and hands the
        // result to AudioCacheUpdater.
        intent.putExtra("com.elnorel.music.svip.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // Records the start time in the request.
        intent.putExtra("com.elnorel.music.svip.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.elnorel.music.svip.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        intent.putExtra("com.elnorel.music.svip.extra.OVERWRITE", false);
        // ignore text/html
        ArrayList<String> black_list = new ArrayList<>();
        black_list.add("text/html");
        intent.putStringArrayListExtra("com.elnorel.music.svip.extra.UNACCEPTABLE_MIME_TYPES", black_list);

        // Counted before startForeground so the count covers this download by the time the
        // downloader can reply.
        activeDownloads++;
        Notification notification = getNotificationBuilder().setContentText("")
                .build();
        // Each start reuses one notification id, so repeated calls replace one notification; its
        // text is reset to "" until progress arrives.
        startForeground(R.id.audio_download_notification, notification);
        AudioCacheService.this.startService(intent);
        // Also added on the downloader's DOWNLOADING reply; adding twice leaves one entry.
        addDownloading(fromURI);
        return true;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts on SAVED, CANCELLED and ERROR only when the name matches savingFileName. Each
         * clears savingFileName and runs any deferred load. Only SAVED moves lastSaveTime, so
         * after a cancel or error the map stays unsaved and the next saveIfChanged tries again.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnorel.music.svip.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Stamped when the reply arrives, so any status change stamped before this moment,
                // including ones made while the saver ran, no longer counts as unsaved.
                lastSaveTime = System.currentTimeMillis();

                //Broadcast the change
                Intent statusIntent;
                statusIntent = new Intent();
                statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.elnorel.music.svip.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(statusIntent);

                // Cleared before loadCache, which would otherwise defer the pending name again
                // because it equals savingFileName.
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.elnorel.music.svip.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Sends the shared CANCELLED broadcast with the saved name, then clears the saving
                // state as SAVED does.
                broadcastCancelled(filename);

                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
            else if ("com.elnorel.music.svip.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }

                // Sends the generic ERROR broadcast, which carries no file name.
                broadcastError();

                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED covers two cases. With MERGE_AND_DELETE, another cache file is merged into the
         * current map and its file is deleted. Without the flag, the current file's loaded map is
         * adopted. Other outcomes clear loadingFileName only when the name matches the load in
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elnorel.music.svip.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // A merge-and-delete load is keyed by the other file's name, not by
                // loadingFileName.
                boolean delete = intent.getBooleanExtra("com.elnorel.music.svip.extra.MERGE_AND_DELETE", false);
                if (delete) {
                    //Merge this cache file in and then delete it
                    boolean success = false;
                    // A merge is done only for a file other than the current one; otherwise the
                    // current file would be deleted after merging into itself.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            if (map != null) {
                                map.listener = mapListener;
                                map.statusListener = cacheStatusListener;
                                // The loaded map's merge is called with the current map. The
                                // loaded map then becomes current and is registered under
                                // currentFileName, replacing the previous entry there.
                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFileName, cacheMap);
                            }
                            //Now delete the file
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                    public void onDeleteResult(boolean success) {
                                    }
                                });
                                fileDeleter.execute(path);
                            }
                            // Flags the merged file so isNotFound reports it as gone.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                // Drops the registry entry for the merged file, since its contents
                                // now live under currentFileName.
                                cacheMaps.remove(filename);
                            }
                            success = true;
                        }
                    }
                    // When no map was registered under the name, nothing changes and no broadcast
                    // is sent.
                    if (success) {
                        // Stamping the update time makes the merged result unsaved, so the next
                        // saveIfChanged writes it under the current file.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(currentFileName)) {
                    // With newuser true, the registered loaded map is adopted and the interim
                    // map's entries are passed to its merge.
                    setCurrentFile(filename, true);
                    if (filename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // Stamped so the adopted map counts as unsaved and is written back on the next
                    // saveIfChanged.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    loadingFileName = "";
                }
            } else if ("com.elnorel.music.svip.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                // Only a cancel of the load in progress is reported.
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastCancelled(filename);

                loadingFileName = "";
            } else if ("com.elnorel.music.svip.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                // With the merge flag, a missing file is only flagged through markNotFound; no
                // broadcast is sent and loadingFileName is left as it is.
                boolean delete = intent.getBooleanExtra("com.elnorel.music.svip.extra.MERGE_AND_DELETE", false);
                if (delete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // Without the flag, only the load in progress is reported, as a generic ERROR.
                    if (filename == null || !filename.equals(loadingFileName)) {
                        return;
                    }

                    broadcastError();

                    loadingFileName = "";
                }

            } else if ("com.elnorel.music.svip.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.elnorel.music.svip.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads and from loads other than the current one are
                // dropped without a broadcast.
                if (delete || filename == null || !filename.equals(loadingFileName)) {
                    return;
                }

                broadcastError();

                loadingFileName = "";
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.elnorel.music.svip.extra.AUDIO_CACHE_FILENAME");
            // current is true when the download was started for the cache file in use. Other
            // replies are handled here only when the current map also holds the key, and completed
            // downloads for other files are also passed on to AudioCacheUpdater.
            boolean current = (filename != null) && (filename.equals(currentFileName));

            if ("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                // Progress and state of downloads belonging to neither the current file nor the
                // current map are ignored.
                if (!current && !cacheMap.containsKey(key)) {
                    return;
                }

                String file = intent.getStringExtra("com.elnorel.music.svip.extra.TO_PATH");

                cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                // Adds the key without raising activeDownloads. A download first tracked here is
                // still counted down at completion, and the floor at 0 absorbs the difference.
                addDownloading(key);

                //Broadcast the downloading
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.elnorel.music.svip.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.elnorel.music.svip.extra.TO_PATH", file);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            else if ("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (current || cacheMap.containsKey(key)) {
                    String file = intent.getStringExtra("com.elnorel.music.svip.extra.TO_PATH");
                    // Keep is set before the status change, so the DOWNLOADED status event already
                    // sees the item kept.
                    cacheMap.setKeep(key, true);
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.elnorel.music.svip.extra.AUTOPLAY", false);
                    if (autoplay) {
                        // The sender's PendingIntent is fired once; a cancelled intent is ignored
                        // and the rest of the handling goes on.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnorel.music.svip.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // decrement the download count for current or tracked downloads
                    boolean really_decrement = current || isDownloading(key);

                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            // Setting it to null when empty lets isDownloading answer with no
                            // lookup; addDownloading creates a new set on the next start.
                            downloadingFiles = null;
                        }
                    }

                    //Broadcast the download
                    broadcastDownloaded(key, file);

                    if (really_decrement) {
                        // Example: two downloads raise the count to 2. The first DOWNLOADED leaves
                        // 1 and nothing else happens; the second reaches 0, which saves unsaved
                        // changes and removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // the download belongs to another cache file: let the updater record it there
                if (!current) {
                    // A reply for another file whose key also exists in the current map runs both
                    // the block above and this one.
                    String file = intent.getStringExtra("com.elnorel.music.svip.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && file != null && !file.isEmpty()) {
                        Intent autoUpdate = new Intent("com.elnorel.music.svip.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies all downloader extras, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the updater-specific ones are set.
                            autoUpdate.putExtras(intent.getExtras());
                        }
                        autoUpdate.putExtra("com.elnorel.music.svip.extra.AUDIO_CACHE_FILENAME", filename);
                        autoUpdate.putExtra("com.elnorel.music.svip.extra.KEY", key);
                        autoUpdate.putExtra("com.elnorel.music.svip.extra.PATH", file);
                        // The updater's SAVED, CANCELLED or ERROR reply comes back to
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, autoUpdate);
                    }
                }
            }
            else if ("com.elnorel.music.svip.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (!current && !cacheMap.containsKey(key)) {
                    return;
                }

                // Both counts default to 0 when the extras are absent.
                long progressBytes = intent.getLongExtra("com.elnorel.music.svip.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.elnorel.music.svip.extra.TOTAL_BYTES", 0);

                String file = intent.getStringExtra("com.elnorel.music.svip.extra.TO_PATH");

                if (file == null) {
                    file = "";
                }
                else {
                    //Extract just the file name
                    int pos;
                    // Keeps only the name after the last separator, so "/a/b/song.mp3" becomes
                    // "song.mp3". A backslash is looked for only when the path has no '/'.
                    pos = file.lastIndexOf('/');
                    if (pos < 0) {
                        pos = file.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        file = file.substring(pos + 1);
                    }
                }

                Notification notification = getNotificationBuilder().setContentText(file)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so the foreground notification shows the
                // progress.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.elnorel.music.svip.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (current || cacheMap.containsKey(key)) {
                    // CANCELLED goes through cacheStatusListener and marks the map unsaved.
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.CANCELLED);
                    // decrement the download count for current or tracked downloads
                    if (current || isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.elnorel.music.svip.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (current || cacheMap.containsKey(key)) {
                    // The item is marked ERROR first; then ERROR is broadcast, carrying the
                    // downloader's text when one is supplied.
                    cacheMap.setItemStatus(key, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.elnorel.music.svip.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        //Broadcast the error message
                        Intent statusIntent;
                        statusIntent = new Intent();
                        statusIntent.setAction("com.elnorel.music.svip.AudioCache.broadcast.ERROR");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra("com.elnorel.music.svip.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(statusIntent);
                    }
                    else {
                        //Broadcast the error
                        broadcastError();
                    }

                    // The count goes down only for current or tracked downloads, so each
                    // completion reduces activeDownloads by one at most.
                    if (current || isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    }
                }
            }
        }
    }

    //Receives results from the AudioCacheUpdater service
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // For SAVED, autoplay runs first, then DOWNLOADED is broadcast whether or not the key
            // is tracked.
            if ("com.elnorel.music.svip.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                String file = intent.getStringExtra("com.elnorel.music.svip.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.elnorel.music.svip.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.elnorel.music.svip.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }

                // The count goes down here only if the key is still tracked. When the downloader
                // receiver already handled the key through the current map, it removed it, so no
                // second decrement happens.
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }

                    //Broadcast the download
                    broadcastDownloaded(key, file);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, file);
                }
            }
            else if ("com.elnorel.music.svip.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only undo tracking for tracked keys; they
                // send no broadcast of their own.
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.elnorel.music.svip.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elnorel.music.svip.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    return;
                }
                if (isDownloading(key)) {
                    if (downloadingFiles != null) {
                        downloadingFiles.remove(key);
                        if (downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate; every broadcast this service sends or receives is local to the app
     * process.
     */
    LocalBroadcastManager broadcastManager = null;

    /**
     * Each receiver is null until onCreate registers it and is set to null again when onDestroy
     * unregisters it.
     */
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this service instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since every receiver registration below and every broadcast goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // need to create NotificationChannel on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id must match the "audio_cache" channel used by getNotificationBuilder. Low
            // importance, no lights, no vibration and secret lock-screen visibility keep the
            // download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            //Don't show an icon badge
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        //Make sure the cache map is not the empty placeholder
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // The field initializer attaches no status listener, so it is attached here.
        cacheMap.statusListener = cacheStatusListener;

        //Create the receiver for getting broadcasts from the downloader
        if (downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elnorel.music.svip.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elnorel.music.svip.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elnorel.music.svip.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elnorel.music.svip.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        //Create the receiver for getting broadcasts from the saver
        if (saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elnorel.music.svip.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elnorel.music.svip.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elnorel.music.svip.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // The service starts with no save in progress, so startSaver is not blocked by an
                // earlier name.
                savingFileName = "";
            }
        }

        //Create the receiver for getting broadcasts from the loader
        if (loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elnorel.music.svip.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elnorel.music.svip.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elnorel.music.svip.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elnorel.music.svip.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // The service starts with no load in progress, so loadCache is not blocked by an
                // earlier name.
                loadingFileName = "";
            }
        }

        //Create the receiver for getting broadcast responses from the updater
        if (updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.elnorel.music.svip.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elnorel.music.svip.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elnorel.music.svip.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can reach this instance after cacheMap is
        // set to null below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is set to null, because startSaver returns on a null map. It
        // also registers the map, so the saver can still reach it.
        saveIfChanged();

        if (cacheMap != null) {
            // Detaches the listeners, so a map still held in the registry no longer calls back
            // into this stopped service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; unknown actions and SET_ITEM do nothing.
        String action = intent.getAction();

        if (action.equals("com.elnorel.music.svip.AudioCache.action.START")) {
            String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
            if (filename != null && filename.length() > 0) {
                // Switches files with newuser false, so no merge happens on this path.
                setCurrentFile(filename, false);
            }
        }
        else if (action.equals("com.elnorel.music.svip.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
            // An empty or missing name falls back to the current file when one is set.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elnorel.music.svip.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only when isUnsaved is true; without it, the
            // save runs every time.
            if (!onlyIfChanged || isUnsaved()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.elnorel.music.svip.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.elnorel.music.svip.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Still returns without loading when both the extra and currentFileName are empty.
            loadCache(filename);
        }
        else if (action.equals("com.elnorel.music.svip.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.elnorel.music.svip.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be absent, and startDownload accepts null for it.
            startDownload(intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elnorel.music.svip.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elnorel.music.svip.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elnorel.music.svip.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.elnorel.music.svip.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.elnorel.music.svip.extra.FROM_URI"));
        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks for onRebind on later binds.
        return true;
    }

    //Queues a download of the given url
    public boolean queueDownload(String url) {
        // Downloads without overwrite or autoplay.
        return startDownload(url, false, false, null);
    }

    //Delete an item from the cache
    public boolean deleteCache(String url) {
        // Returns true once a deletion has started, when the file was already missing, or when the
        // stored path is empty. The deletion's own result arrives later through the callback. It
        // returns false with no map, an empty URL, storage that is not ready, or an entry that is
        // not cached.
        if (cacheMap == null) return false;
        if (url == null || url.length() <= 0) return false;

        //The cache can be deleted if the storage is ready
        if (!ConnectionGuard.isStorageReady()) {
            return false;
        }

        if (!cacheMap.isFileCached(url)) {
            return false;
        }
        final String path = cacheMap.getFilePath(url);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        if (success) {
                            // On success the item is released and reset to READY, then DELETED is
                            // broadcast with the URL and path.
                            cacheMap.setKeep(url, false);
                            cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
                            broadcastDeleted(url, path);
                        }
                        else {
                            //If the delete fails, broadcast an error
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleter.execute(path);
            }
            else {
                // A file already missing from disk gets the same reset with no broadcast.
                cacheMap.setKeep(url, false);
                cacheMap.setItemStatus(url, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    public CacheItem getItem(String key) {
        // When cacheMap is null after onDestroy, the accessors below return fixed values: an empty
        // item, false or "".
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    public boolean isFileCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isFileCached(key);
        }
        return false;
    }

    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            // Goes through the map, so the status listener broadcasts the change and marks the map
            // unsaved.
            cacheMap.setItemStatus(key, status);
        }
    }

    public void setKeep(String key, final boolean keep) {
        if (cacheMap != null) {
            cacheMap.setKeep(key, keep);
        }
    }

    public void setProgress2(final String key, final int progress2) {
        if (cacheMap != null) {
            // Passes the value through to the map unchanged.
            cacheMap.setProgress2(key, progress2);
        }
    }

    //Save the cache map to a file
    void saveCache(String filename) {
        // Saves without checking for changes; startSaver still skips empty names and a name
        // already being saved.
        startSaver(filename, cacheMap);
    }
}
