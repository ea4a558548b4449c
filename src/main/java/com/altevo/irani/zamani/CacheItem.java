package com.altevo.irani.zamani;

/**
 * One entry of an AudioCacheMap: the item's key (its source uri), the path of its file, whether
 * the file is kept in the cache, its download state and progress.
 */
public class CacheItem {

    /** Download states of an item. */
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String key;
    String path = "";
    boolean keep;
    ItemState state = ItemState.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** An item with no key, no file and state READY. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    CacheItem copy() {
        CacheItem item = new CacheItem(key);
        item.path = path;
        item.keep = keep;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
