package com.altevo.irani.zamani;

import android.os.Environment;

/**
 * External storage checks.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    /** Returns true when external storage is mounted (readable and writable). */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
