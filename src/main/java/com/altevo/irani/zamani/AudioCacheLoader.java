/*
 * Loads a cache file into a new map on a worker thread, registers it with AudioCacheService under
 * the file name, then broadcasts the outcome locally. The outcome names the broadcast action, and
 * FILENAME and MERGE_AND_DELETE are echoed so the receiver can tell which request this answers.
 */
package com.altevo.irani.zamani;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap, registers it under that
 * name and reports LOADED, FILE_NOT_FOUND or ERROR, passing MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.altevo.irani.zamani.extra.FILENAME");
        boolean mergeAndDelete =
                intent.getBooleanExtra("com.altevo.irani.zamani.extra.MERGE_AND_DELETE", false);
        String result = "ERROR";
        if ((fileName != null) && (fileName.length() > 0)) {
            try {
                // registerMap runs only after load returns, so a failed read registers nothing.
                AudioCacheService.registerMap(fileName, AudioCacheMap.load(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // A missing file, for example, sends the action ending in ".broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent("com.altevo.irani.zamani.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.altevo.irani.zamani.extra.FILENAME", fileName);
        reply.putExtra("com.altevo.irani.zamani.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
