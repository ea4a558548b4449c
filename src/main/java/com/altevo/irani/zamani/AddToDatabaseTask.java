package com.altevo.irani.zamani;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

/**
 * Adds one song (its id and stream URL) to the app's SQLite database off the main thread. It
 * reports the song as pending when it starts and hands the result to its Listener on the main
 * thread.
 */
class AddToDatabaseTask extends AsyncTask<Void, Void, AddToDatabaseResult> {

    /**
     * Told about the song's status and the result of adding it.
     */
    interface Listener {

        void onResult(AddToDatabaseResult result);

        /** status -1: the song is pending. */
        void onStatus(String songId, int status);
    }

    static final String DATABASE_NAME = "zamani.db";

    static final String TABLE = "songs";

    private final Context context;

    private final AudioItem item;

    private final Listener listener;

    AddToDatabaseTask(final Context context, final AudioItem item, final Listener listener) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onStatus(item.songId, -1);
    }

    @Override
    protected AddToDatabaseResult doInBackground(final Void... params) {
        if (item.songId == null || item.songId.isEmpty()) {
            return AddToDatabaseResult.FAILED;
        }
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                    + " (song_id TEXT PRIMARY KEY NOT NULL, stream_url TEXT)");
            ContentValues values = new ContentValues();
            values.put("song_id", item.songId);
            values.put("stream_url", item.streamUrl);
            db.insertOrThrow(TABLE, null, values);
            return AddToDatabaseResult.ADDED;
        } catch (SQLiteConstraintException e) {
            // the song id is the key: it is in the table already
            return AddToDatabaseResult.ALREADY_ADDED;
        } catch (SQLException e) {
            return AddToDatabaseResult.FAILED;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    protected void onPostExecute(final AddToDatabaseResult result) {
        listener.onResult(result);
    }
}
