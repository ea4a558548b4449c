package com.altevo.irani.zamani;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download (KEY at PATH) as downloaded and kept in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current file, and writes that file.
 * Reports SAVED (with KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (with KEY).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.altevo.irani.zamani.extra.";
    private static final int NOTIFICATION_ID = 0x5a7e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires this soon after startForegroundService, before the queued work runs.
        AudioCacheSaver.enterForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        boolean saved = false;
        if ("com.altevo.irani.zamani.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && isSet(fileName) && isSet(key) && isSet(path)) {
            try {
                // the registered map, else the file as stored, else a new map
                AudioCacheMap map = AudioCacheService.getMap(fileName);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setPath(key, path);
                map.setKeep(key, true);
                map.setItemState(key, CacheItem.ItemState.DOWNLOADED);
                map.save(this, fileName);
                saved = true;
            } catch (IOException | IllegalArgumentException e) {
                saved = false;
            }
        }
        Intent reply = new Intent("com.altevo.irani.zamani.AudioCacheUpdater.broadcast."
                + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        if (saved) {
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT",
                        intent.<Parcelable>getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private static boolean isSet(String value) {
        return (value != null) && (value.length() > 0);
    }

    @Override
    public void onDestroy() {
        // IntentService stops only after its last queued intent, so the work is done here.
        stopForeground(true);
        super.onDestroy();
    }
}
