package com.altevo.irani.zamani;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache items by key, and the one stored format of a cache file. Its methods are
 * synchronized because the main thread and the saver/updater worker threads share maps.
 */
public class AudioCacheMap {

    /** Told when the map deleted an item's old file. */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean succeeded);
    }

    /** A shared empty map; services replace it before attaching their listeners. */
    static final AudioCacheMap defaultMap = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    volatile MapListener listener;
    volatile AudioCacheControl.StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /** Returns a copy of the item, or an empty item when the key has no entry. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Sets the item's state, creating the item if absent, and tells statusListener of a change. */
    public void setItemState(String key, CacheItem.ItemState state) {
        boolean changed;
        synchronized (this) {
            boolean isNew = !items.containsKey(key);
            CacheItem item = itemFor(key);
            changed = isNew || (item.state != state);
            item.state = state;
        }
        // Called outside the lock, so the listener may use this map.
        AudioCacheControl.StatusListener l = statusListener;
        if (changed && (l != null)) {
            l.onItemStateChanged(key, state);
        }
    }

    public synchronized void setKeep(String key, boolean keep) {
        itemFor(key).keep = keep;
    }

    /** Sets the progress of an existing item; unknown keys are ignored. */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Gives the item a file path. An old file at another path is deleted and the outcome reported
     * to listener.
     */
    public void setPath(String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = itemFor(key);
            oldPath = item.path;
            item.path = (path != null) ? path : "";
        }
        if ((oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists()) {
            final String itemKey = key;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(boolean succeeded) {
                    MapListener l = listener;
                    if (l != null) {
                        l.onFileDeleted(itemKey, oldPath, succeeded);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** An item is cached when it is kept and has a file path. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.keep && (item.path.length() > 0);
    }

    /** Returns the item's file path, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    /** The cache folder: the app-specific folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.altevo.irani.zamani/cache/audio").getAbsolutePath();
    }

    /**
     * Returns a path in the cache folder for a new file named after the key's last path segment.
     * A name that exists on disk or is already an item's path gets a numbered variant.
     */
    public synchronized String newFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        // characters external storage file systems reject
        name = (name != null) ? name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_") : "";
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        String base = name;
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            ext = name.substring(dot);
        }
        String dir = getDirectory();
        File file = new File(dir, name);
        for (int i = 1; file.exists() || isPathInUse(file.getAbsolutePath()); i++) {
            file = new File(dir, base + "-" + i + ext);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathInUse(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    /** Takes copies of the other map's items whose keys this map lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /** Writes the items in the cache file format. */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            out.writeBoolean(item.keep);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads a map in the cache file format; the new map has no listeners. */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown audio cache format");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.keep = in.readBoolean();
            try {
                item.state = CacheItem.ItemState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown item state", e);
            }
            item.progress = in.readInt();
            // A download does not outlive the process that saved its state.
            if ((item.state == CacheItem.ItemState.QUEUED)
                    || (item.state == CacheItem.ItemState.DOWNLOADING)) {
                item.state = CacheItem.ItemState.READY;
            }
            map.items.put(item.key, item);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file of that name. The map stays locked meanwhile, so
     * two services writing the same map do not interleave.
     */
    public synchronized void save(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            write(out);
        }
    }

    /**
     * Reads the map from the app's private file of that name; FileNotFoundException when there
     * is none.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            return read(in);
        }
    }
}
