package com.altevo.irani.zamani;

/**
 * What bound clients of AudioCacheService can do with the current audio cache.
 */
public interface AudioCacheControl {

    /**
     * Told of every state change of a cache item.
     */
    interface StatusListener {
        void onItemStateChanged(String key, CacheItem.ItemState newState);
    }

    void setKeepFlag(String key, boolean keep);

    boolean enqueueDownload(String key);

    boolean deleteCached(String key);

    CacheItem getCacheItem(String key);

    boolean hasEntry(String key);

    boolean isCached(String key);

    String getFilePath(String key);
}
