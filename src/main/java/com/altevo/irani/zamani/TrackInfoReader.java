package com.altevo.irani.zamani;

import android.media.MediaMetadataRetriever;
import android.os.Handler;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album and artist of a stream on a background thread and posts the outcome to
 * the given handler: the TrackInfo to the callback, noTrackInfo when the stream has none of the
 * three tags, or failed when the stream can't be read.
 */
final class TrackInfoReader {

    private TrackInfoReader() {
    }

    static void read(final String url, final Handler handler, final TrackInfoCallback callback,
            final Runnable noTrackInfo, final Runnable failed) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(url, new HashMap<String, String>());
                String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
                String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (title.isEmpty() && album.isEmpty() && artist.isEmpty()) {
                    handler.post(noTrackInfo);
                } else {
                    TrackInfo trackInfo = new TrackInfo(title, album, artist);
                    handler.post(() -> callback.onTrackInfo(trackInfo));
                }
            } catch (RuntimeException e) {
                handler.post(failed);
            } finally {
                try {
                    retriever.release();
                } catch (IOException | RuntimeException ignored) {
                    // nothing left to free
                }
            }
        }, "TrackInfoReader").start();
    }

    private static String tag(final MediaMetadataRetriever retriever, final int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value.trim();
    }
}
