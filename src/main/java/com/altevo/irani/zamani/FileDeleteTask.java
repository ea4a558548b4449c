package com.altevo.irani.zamani;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread and reports the outcome on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether every file is gone. */
    public interface DeleteCallback {
        void onDeleted(boolean succeeded);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean succeeded = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                succeeded = false;
            }
        }
        return succeeded;
    }

    @Override
    protected void onPostExecute(Boolean succeeded) {
        if (callback != null) {
            callback.onDeleted(succeeded);
        }
    }
}
