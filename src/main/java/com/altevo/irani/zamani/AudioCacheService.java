package com.altevo.irani.zamani;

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

/**
 * Service that owns the active AudioCacheMap and drives the AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater and FileDownloader services, which report back through local broadcasts.
 * activeDownloads decides how long the service stays in the foreground.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager broadcastManager;

    /**
     * The current (active) file name for the AudioCache, which
     * determines which AudioCacheMap to use for storing the cache data.
     * We use this as the key in the static cacheMaps Map.
     */
    String currentFile = "";

    /**
     * Writes currentMap under currentFile only when something changed since the last acknowledged
     * save. It is called when the last active download ends and from onDestroy. If currentFile is
     * empty, startSaving ignores the request.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaving(currentFile, currentMap);
        }
    }

    /**
     * Returns true if there has been a change in the cache that has not been saved yet.
     * @return true if the last activity happened after the last save
     */
    private boolean isChanged() {
        // compare the last activity time with the last saved time; if the activity
        // is newer, changes have been made that need to be saved.
        return lastActivityTime > lastSavedTime;
    }


    // Static registry of cache maps by name, so that a map can be looked up by its
    // name outside of this service instance.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Registers a named map with the given key so static methods can retrieve the
     * given AudioCacheMap by name
     * @param cacheMapName The key that identifies the AudioCacheMap (typically file name)
     * @param map The AudioCacheMap to store, or null to remove the entry
     */
    public static void registerMap(String cacheMapName, AudioCacheMap map) {
        // Null or empty names are ignored, so no map is ever registered under "". The registry is
        // created on the first registration.
        if ((cacheMapName != null) && (cacheMapName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                // ConcurrentHashMap rejects null values, so passing null means remove the entry.
                if (map != null) {
                    cacheMaps.put(cacheMapName, map);
                }
                else {
                    cacheMaps.remove(cacheMapName);
                }
            }
        }
    }

    /**
     * Retrieves a stored AudioCacheMap by name
     * @param cacheMapName The name of the AudioCacheMap to retrieve
     * @return The AudioCacheMap object, or null if the key is not associated with any stored object
     */
    public static AudioCacheMap getMap(String cacheMapName) {
        // Returns null for a null or empty name, for an unknown name, and before any map has been
        // registered.
        if ((cacheMapName != null) && (cacheMapName.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(cacheMapName);
            }
        }
        return null;
    }

    /**
     * Marks the given cacheFileName as not found in the shared preferences.
     * @param cacheFileName The name of the cache file to store the
     *                      not-found flag for
     */
    private static void markNotFound(Context context, String cacheFileName) {
        // Stores true under "notfound_" plus the name in the "AudioCacheService" preferences. For
        // example, "cache1" is stored as "notfound_cache1". apply() writes to disk asynchronously,
        // but isNotFound sees the value at once. Null or empty names are ignored.
        if ((cacheFileName != null) && (cacheFileName.length() > 0)) {
            SharedPreferences pref = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns true if the given file has been marked as not found.
     * @param cacheFileName The name of the cache file to check
     */
    static boolean isNotFound(Context context, String cacheFileName) {
        boolean result = false;
        // The name must not be null. An empty name always yields false.
        if (cacheFileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                result = pref.getBoolean("notfound_" + cacheFileName, false);
            }
        }
        return result;
    }

    /**
     * Reports file deletions done by the map either as DELETED or as an error message that
     * includes the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current (active) AudioCacheMap which is used by the `download` methods.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    private AudioCacheControl.StatusListener statusListener;
    /**
     * Every item state change stamps lastActivityTime, which isChanged compares with
     * lastSavedTime. Any state change therefore makes the next saveIfChanged write the cache. The
     * change is then passed on to statusListener when one is set.
     */
    private AudioCacheControl.StatusListener statusListenerImpl = new StatusListener() {
        @Override
        public void onItemStateChanged(String key, CacheItem.ItemState newState) {
            lastActivityTime = System.currentTimeMillis();

            // create the intent to broadcast
            Intent intent = new Intent();
            intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.altevo.irani.zamani.extra.STATUS", newState.name());
            intent.putExtra("com.altevo.irani.zamani.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onItemStateChanged(key, newState);
            }
        }
    };

    /**
     * The name of the file that is currently being saved to cache.  If this is
     * an empty string, then there is no save operation in progress.
     */
    private String savingFile;

    /** When the save of savingFile started; its SAVED reply makes this lastSavedTime. */
    private long savingStartTime;

    /**
     * The name of the file that is currently being loaded from cache.  If this
     * is an empty string, then there is no load operation in progress.
     */
    private String loadingFile;

    /**
     * The name of the file that is pending load and should be loaded
     * after any pending save operation is completed.  If this is an
     * empty string, then there is no pending load operation.
     */
    private String pendingLoad = "";

    /**
     * The number of active downloads.  When this count drops to zero, the service
     * leaves the foreground.
     */
    private int activeDownloads;


    /**
     * Pending downloads
     */
    private Set<String> pendingDownloads;

    /**
     * A broadcast receiver to handle notifications from the FileDownloader as to
     * the status of download operations.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String mAudioCacheFileName = intent.getStringExtra("com.altevo.irani.zamani.extra.AUDIO_CACHE_FILENAME");
            // True only when the downloader tagged the download with the current cache file. A
            // missing tag counts as not current.
            boolean isCurrentFile = (mAudioCacheFileName != null) && (mAudioCacheFileName.equals(currentFile));

            if ("com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // we only handle items of the current cache file or known to the current map
                    if (isCurrentFile || currentMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.altevo.irani.zamani.extra.TO_PATH");

                        // mark the item as downloading
                        currentMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADING);

                        // Recording the key here lets the completion handlers decrement
                        // activeDownloads for it through isPending.
                        addPendingDownload(fromUri);

                        // create the intent to broadcast
                        intent = new Intent();
                        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.altevo.irani.zamani.extra.FROM_URI", fromUri);
                        intent.putExtra("com.altevo.irani.zamani.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            if ("com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // we only handle items of the current cache file or known to the current map
                    boolean isPendingFile = ((isCurrentFile || currentMap.hasEntry(fromUri)));
                    if (isPendingFile) {

                        String toPath = intent.getStringExtra("com.altevo.irani.zamani.extra.TO_PATH");

                        currentMap.setKeep(fromUri, true);
                        currentMap.setItemState(fromUri, CacheItem.ItemState.DOWNLOADED);

                        // see if we need to auto-play this item, and if so, launch the pending intent
                        boolean autoPlay = intent.getBooleanExtra("com.altevo.irani.zamani.extra.AUTOPLAY", false);
                        // The autoplay intent fires once the file is in place. A cancelled
                        // PendingIntent is ignored.
                        if (autoPlay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.altevo.irani.zamani.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        
                        // This must be read before the key is removed from pendingDownloads just
                        // below. Reading it afterwards would make isPending false, and
                        // activeDownloads would never drop for downloads from another cache file.
                        boolean updateActiveDownloads = isCurrentFile || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // create the intent to broadcast
                        broadcastDownloaded(fromUri, toPath);

                        if (updateActiveDownloads) {
                            // update active downloads and leave the foreground if all are finished
                            activeDownloads--;
                            // Clamped at zero. When the last download ends, the cache is saved and
                            // the foreground notification is removed with stopForeground(true).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads tagged with another cache file are also written into that file by
                    // AudioCacheUpdater. This runs even when the branch above handled the uri
                    // because it is an entry of currentMap. Pending bookkeeping for these keys
                    // finishes in AudioCacheUpdaterReceiver when the updater reports back.
                    if (!isCurrentFile) {
                        // Let the AudioCacheUpdater mark the downloaded file in the cache file
                        String path = intent.getStringExtra("com.altevo.irani.zamani.extra.TO_PATH");
                        if ((mAudioCacheFileName == null) || (mAudioCacheFileName.isEmpty())
                                || (fromUri == null) || (fromUri.isEmpty())
                                || (path == null) || (path.isEmpty())) {
                            // required parameters missing
                        } else {
                            Intent updaterIntent = new Intent("com.altevo.irani.zamani.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All downloader extras are forwarded, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three extras put below come after, so they
                                // replace any same-named values copied here.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.altevo.irani.zamani.extra.AUDIO_CACHE_FILENAME",
                                    mAudioCacheFileName);
                            updaterIntent.putExtra("com.altevo.irani.zamani.extra.KEY",
                                    fromUri);
                            updaterIntent.putExtra("com.altevo.irani.zamani.extra.PATH",
                                    path);
                            // ContextCompat calls startForegroundService on API 26 and above and
                            // startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.altevo.irani.zamani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // we only handle items of the current cache file or known to the current map
                    if (isCurrentFile || currentMap.hasEntry(fromUri)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.altevo.irani.zamani.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.altevo.irani.zamani.extra.TOTAL_BYTES", 0);

                        String title = "";

                        String toPath = intent.getStringExtra("com.altevo.irani.zamani.extra.TO_PATH");
                        // The notification shows the last path segment; for example,
                        // "/files/audio/track1.mp3" becomes "track1.mp3". A backslash is used as
                        // the separator only when the path has no '/'.
                        if (toPath != null) {
                            title = toPath;
                            int index = title.lastIndexOf('/');
                            if (index < 0) {
                                index = title.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                title = title.substring(index + 1);
                            }
                        }

                        // setProgress(max, progress, false) draws a determinate bar. For example,
                        // 1000000 total bytes with 250000 received shows a quarter.
                        Notification notification = getNotificationBuilder()
                                .setContentText(title)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // This uses the same id as startForeground in download, so it updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.altevo.irani.zamani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // we only handle items of the current cache file or known to the current map
                    if (isCurrentFile || currentMap.hasEntry(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.ItemState.CANCELLED);

                        boolean updateActiveDownloads = isCurrentFile || isPending(fromUri);

                        if (updateActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // update active downloads and leave the foreground if all are finished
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

            if ("com.altevo.irani.zamani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // we only handle items of the current cache file or known to the current map
                    if (isCurrentFile || currentMap.hasEntry(fromUri)) {
                        currentMap.setItemState(fromUri, CacheItem.ItemState.ERROR);


                        // The downloader's message is sent in the FILE extra. Without a message,
                        // broadcastError sends FILE as an empty string.
                        String errorMessage = intent.getStringExtra("com.altevo.irani.zamani.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.altevo.irani.zamani.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean updateActiveDownloads = isCurrentFile || isPending(fromUri);

                        if (updateActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // update active downloads and leave the foreground if all are finished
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
    }

    /**
     * A broadcast receiver to handle notifications from the AudioCacheSaver as to
     * the status of save operations.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altevo.irani.zamani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                // Only the save this service started is acknowledged. Replies naming any other
                // file are ignored. lastSavedTime becomes the time the save started, so a state
                // change made while it ran still counts for isChanged.
                if ((filename != null) && (filename.equals(savingFile))) {
                    lastSavedTime = savingStartTime;
                    // create the intent to broadcast
                    Intent bintent = new Intent();
                    bintent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.altevo.irani.zamani.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);

                    // Clearing savingFile lets a later save of the same name through, since
                    // startSaving skips a name equal to savingFile.
                    savingFile = "";

                    // if there was a pending load operation, then start it
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.altevo.irani.zamani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    // if there was a pending load operation, then start it
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.altevo.irani.zamani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    broadcastError();

                    savingFile = "";

                    // if there was a pending load operation, then start it
                    if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
                        startLoad(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * A broadcast receiver to handle notifications from the AudioCacheLoader as to
     * the status of load operations.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altevo.irani.zamani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {

                    // In merge mode the loaded map absorbs the current map, becomes currentMap
                    // under currentFile, and the loaded file is deleted. It is then flagged not
                    // found and dropped from the registry, so getMap(filename) returns null from
                    // then on.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.altevo.irani.zamani.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {

                        boolean processed = false;

                        // Get map, merge the current cache into it and delete the loaded file
                        if ((filename != null) && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap theMap = AudioCacheService.getMap(filename);
                            if (theMap != null) {
                                if (theMap != null) {
                                    theMap.listener = mapListener;
                                    theMap.statusListener = statusListenerImpl;

                                    if ((theMap != currentMap) && (currentMap != null)) {
                                        theMap.mergeFrom(currentMap);
                                    }
                                    currentMap = theMap;
                                    // The merged map is registered under currentFile, so later
                                    // saves and getMap lookups of currentFile find it rather than
                                    // the old map.
                                    AudioCacheService.registerMap(currentFile, currentMap);
                                }

                                File pathFile = getFileStreamPath(filename);
                                String path = pathFile.getAbsolutePath();
                                if (pathFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean succeeded) {
                                            // nothing to do after the old cache file is deleted
                                        }
                                    }).execute(path);
                                }

                                processed = true;
                                markNotFound(AudioCacheService.this, filename);

                                AudioCacheService.registerMap(filename, null);
                            }
                        }

                        // LOADED is broadcast only when a merge happened. Without a registered map
                        // for the name, the reply is dropped silently.
                        if (processed) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its name is still the file being
                        // loaded or currentFile. Replies for any other file are ignored.
                        if (filename.equals(loadingFile) || filename.equals(currentFile)) {
                            setCurrentFile(filename, true);

                            // if this was the pending load, erase the pendingLoad variable
                            if (filename.equals(pendingLoad)) {
                                pendingLoad = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.altevo.irani.zamani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.altevo.irani.zamani.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.altevo.irani.zamani.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only records the not-found flag. No error is
                // broadcast, because the merge was not requested by the user-facing load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.altevo.irani.zamani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.altevo.irani.zamani.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are silent. Only the tracked plain load reports an
                // error.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.altevo.irani.zamani.extra.KEY");
                // Replies without a key cannot be matched to an item and are dropped.
                if ((key == null) || (key.length() <= 0)) {
                    // key is ineffective
                    return;
                }

                String path = intent.getStringExtra("com.altevo.irani.zamani.extra.PATH");

                boolean autoPlay = intent.getBooleanExtra("com.altevo.irani.zamani.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.altevo.irani.zamani.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {

                        }
                    }
                }

                // Only keys this service counted as pending lower activeDownloads. Other keys
                // still get a DOWNLOADED broadcast.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    // update active downloads and leave the foreground if all are finished
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.altevo.irani.zamani.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    // key is ineffective
                    return;
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // update active downloads and leave the foreground if all are finished
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.altevo.irani.zamani.extra.KEY");
                if ((key == null) || (key.length() <= 0)) {
                    // key is ineffective
                    return;
                }

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // update active downloads and leave the foreground if all are finished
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

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and above. This one is low importance, hidden on the lock
        // screen, with no badge, lights or vibration, and its id must match CHANNEL_ID used by the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // currentMap must not be AudioCacheMap.defaultMap, because listeners are attached to
        // currentMap below.
        if ((currentMap == null) || (currentMap == AudioCacheMap.defaultMap)) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListenerImpl;

        // The null checks keep each receiver from being registered twice. Each one is unregistered
        // in onDestroy.
        if (downloaderReceiver == null) {
            // create the downloader receiver
            IntentFilter filter = new IntentFilter("com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.altevo.irani.zamani.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.altevo.irani.zamani.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.altevo.irani.zamani.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.altevo.irani.zamani.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // register the downloader receiver
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // create the saver receiver
            IntentFilter filter = new IntentFilter("com.altevo.irani.zamani.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // register the saver receiver
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // create the loader receiver
            IntentFilter filter = new IntentFilter("com.altevo.irani.zamani.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.altevo.irani.zamani.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // register the loader receiver
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // create the updater receiver
            IntentFilter filter = new IntentFilter("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.altevo.irani.zamani.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // register the updater receiver
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Receivers are already unregistered here, so this instance never sees the saver's reply
        // and lastSavedTime is not updated.
        saveIfChanged();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.listener = null;
        }

        // Afterwards every accessor takes its null-map fallback.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private long lastSavedTime;
    private long lastActivityTime;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent and action must not be null. With START_NOT_STICKY the system does not restart
        // the service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM only bring the service up.
        if (action.equals("com.altevo.irani.zamani.AudioCache.action.START")) {

        } else if (action.equals("com.altevo.irani.zamani.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
            // A missing name falls back to currentFile. If both are empty, startSaving ignores the
            // request.
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFile != null) && (currentFile.length() > 0))) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.altevo.irani.zamani.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when no item state changed since the last
            // acknowledged save.
            if (!onlyIfChanged || isChanged()) {
                startSave(filename);
            }
        } else if (action.equals("com.altevo.irani.zamani.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    ((currentFile != null) && (currentFile.length() > 0))) {
                filename = currentFile;
            }
            startLoad(filename);
        } else if (action.equals("com.altevo.irani.zamani.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.altevo.irani.zamani.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.altevo.irani.zamani.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.altevo.irani.zamani.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.altevo.irani.zamani.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.altevo.irani.zamani.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.altevo.irani.zamani.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Notifications on API 26 and above must use this id, which matches the channel created in
     * onCreate.
     */
    private static final String CHANNEL_ID = "audio_cache";

    final void startSave(String fileName) {
        startSaving(fileName, currentMap);
    }

    /**
     * The saver intent carries only the name. The map is registered first so AudioCacheSaver can
     * fetch it with getMap. A request for the name already being saved is skipped.
     */
    private void startSaving(String fileName, AudioCacheMap theMap) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((theMap != null) && (!fileName.equals(savingFile))) {
                // create the intent to start the AudioCacheSaver service
                Intent ioIntent = new Intent(this, AudioCacheSaver.class);

                // register the map so it can be retrieved by name
                AudioCacheService.registerMap(fileName, theMap);

                ioIntent.putExtra("com.altevo.irani.zamani.extra.FILENAME", fileName);
                savingFile = fileName;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, ioIntent);
            }
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setItemState(key, state);
        }
    }

    /**
     * A request for the name already loading is skipped. Starting a load for the queued name
     * clears pendingLoad.
     */
    final void startLoad(String fileName) {

        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFile)) {
                Intent ioIntent =
                        new Intent(this, AudioCacheLoader.class);
                ioIntent.putExtra("com.altevo.irani.zamani.extra.FILENAME", fileName);
                loadingFile = fileName;
                startService(ioIntent);
                if (fileName.equals(pendingLoad)) {
                    pendingLoad = "";
                }
            }
        }

    }

    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.altevo.irani.zamani.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    final void setCurrentFile(String filename, boolean isInCaptureMode) {
        // Use the map registered under the given name; if there is none, create and
        // register a new map and start loading it.  When requested, the previous
        // current map is merged into the existing one.
        AudioCacheMap theMap = AudioCacheService.getMap(filename);
        if (theMap == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListenerImpl;
            AudioCacheService.registerMap(filename, currentMap);
            startLoad(filename);
        } else {
            // a map with the given name already exists in the hash map...
            // so we can use it
            theMap.listener = mapListener;
            theMap.statusListener = statusListenerImpl;

            if (isInCaptureMode) {
                if ((currentMap != null) && (theMap != currentMap)) {
                    theMap.mergeFrom(currentMap);
                }
            }

            currentMap = theMap;
        }

        // currentFile changes last. In the new-map branch startLoad is called first, but its
        // LOADED reply arrives later and is compared against the value set here.
        currentFile = filename;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.FROM_URI", fromUri);
        intent.putExtra("com.altevo.irani.zamani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.altevo.irani.zamani.extra.FROM_URI", fromUri);
        intent.putExtra("com.altevo.irani.zamani.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setKeepFlag(String key, boolean keep) {
        if (currentMap != null) {
            currentMap.setKeep(key, keep);
        }
    }

    /**
     * Enqueues a download of the item with the given key into the currentMap.
     *
     * @param key    The item key (typically the fromUri of the item)
     */
    @Override
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Downloads the item with the given key into the currentMap.
     * @param key The item key (typically the fromUri of the item)
     */
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
        boolean success = false;

        // A repeat request for a key that is still pending reports success without counting it
        // again.
        if (isPending(key)) {
            return true;
        }

        if (currentMap != null) {
            // check to ensure key is not null or empty...
            if ((key != null) && (key.length() > 0)) {

                // unless overwrite is requested, an item that is already cached
                // and whose file exists is not downloaded again
                if (!overwrite && currentMap.isCached(key)) {
                    String toPath = currentMap.getFilePath(key);

                    // A cached item counts only while its file still exists. Otherwise it is
                    // downloaded again to a new path.
                    if(new File(toPath).exists())
                    {
                        currentMap.setItemState(key, CacheItem.ItemState.READY);
                        // need to send alreadyCached Broadcast here
                        Intent intent = new Intent();
                        intent.setAction("com.altevo.irani.zamani.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.altevo.irani.zamani.extra.FROM_URI", key);
                        intent.putExtra("com.altevo.irani.zamani.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        return true;
                    }

                }

                // Without available storage the item is left unchanged and false is returned.
                if (StorageUtil.isAvailable()) {
                    currentMap.setItemState(key, CacheItem.ItemState.QUEUED);
                    // The mkdirs result is ignored; it is false when the directory already exists.
                    new File(currentMap.getDirectory()).mkdirs();
                    String toPath = currentMap.newFileName(key);
                    currentMap.setPath(key, toPath);

                    // ok...  the full download is asynchronous.  First we setup the
                    // intent to pass to the FileDownload, then we start it in the background
                    // and lastly, return success
                    Intent ioIntent =
                            new Intent(this, FileDownloader.class);
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.FROM_URI", key);
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.TO_PATH", currentMap.getFilePath(key));
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.ACCEPT_HEADER", "audio/*");
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.AUTOPLAY", autoPlay);
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.AUDIO_CACHE_FILENAME", currentFile);
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        ioIntent.putExtra("com.altevo.irani.zamani.extra.AUTOPLAY_INTENT", pendingIntent);
                    }

                    // OVERWRITE is always sent as false. The overwrite argument only decides
                    // whether the already-cached check above is skipped.
                    ioIntent.putExtra("com.altevo.irani.zamani.extra.OVERWRITE", false);

                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    ioIntent.putStringArrayListExtra("com.altevo.irani.zamani.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                    // Only a started download raises activeDownloads and holds the foreground.
                    // Completion handlers leave the foreground only when the count reaches zero.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    startService(ioIntent);
                    success = true;

                    addPendingDownload(key);
                }
            }
        }

        return success;
    }

    /**
     * Deletes the item with the given key from cache.
     * @param key The item key (typically the fromUri of the item)
     */
    @Override
    public final boolean deleteCached(String key) {
        boolean result = false;

        // get the item with the given key
        if ((currentMap != null) && (key != null) && (key.length() > 0)
                && StorageUtil.isAvailable() && currentMap.isCached(key)) {
            // True means the delete was started or the item was reset, not that the file is gone.
            // The outcome arrives later as DELETED or an error.
            result = true;
            // get the file path and delete the file (if it exists)
            final String path = currentMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {

                    final String itemKey = key;

                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

                        @Override
                        public void onDeleted(boolean succeeded) {
                            if (succeeded) {
                                currentMap.setKeep(itemKey, false);
                                currentMap.setItemState(itemKey, CacheItem.ItemState.READY);

                                broadcastDeleted(itemKey, path);
                            } else {
                                broadcastErrorMessage(itemKey,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A missing file only resets keep and state, and nothing is broadcast.
                    currentMap.setKeep(key, false);
                    currentMap.setItemState(key, CacheItem.ItemState.READY);
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // This fallback applies once onDestroy has cleared currentMap.
        return CacheItem.empty();
    }

    @Override
    public final boolean hasEntry(String key) {
        if (currentMap != null) {
            return currentMap.hasEntry(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            // pendingDownloads is null whenever nothing is pending. Every removal resets it to
            // null once it becomes empty.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is created once and shared by the foreground notification and progress
        // updates. Its text and progress persist between uses, which is why download resets the
        // content text to "".
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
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

}
