package com.altevo.irani.zamani;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its id, title, timestamp, description, label, category and tracks. It is read from and
 * written to the app's private files through a {@link Store}, and built from string arrays through an
 * {@link Expander}.
 */
final class Playlist {

    final String id;
    final String title;
    final long timestamp;
    final String description;
    final String label;
    final String category;
    /** Unmodifiable. */
    final List<Track> tracks;

    /**
     * Builds the playlist from a loaded store.
     *
     * @param context the caller's context; the store already holds everything the playlist needs
     */
    Playlist(final Store store, final Context context) {
        this(store.id, store.title, store.timestamp, store.description, store.label, store.category,
                store.tracks);
    }

    private Playlist(final String id, final String title, final long timestamp,
            final String description, final String label, final String category,
            final List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.timestamp = timestamp;
        this.description = description;
        this.label = label;
        this.category = category;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /** One track: where it streams from, its title, description and track type. */
    static final class Track {
        final String url;
        final String title;
        final String description;
        final String trackType;

        Track(final String url, final String title, final String description,
                final String trackType) {
            this.url = url;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Reads a playlist from, or writes it to, the app's private file. The manager sets {@link #state}
     * to CANCELLED from the main thread to stop a load in progress.
     */
    static final class Store {

        enum State {
            LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
        }

        /** Files start with this, so a file of another format or version fails to load. */
        private static final int FORMAT_VERSION = 1;

        volatile State state;
        /** The playlist's own timestamp, not the file's. */
        long timestamp;
        private String id;
        private String title;
        private String description;
        private String label;
        private String category;
        private final List<Track> tracks = new ArrayList<>();

        /** A store to load a playlist into. */
        Store() {
            state = State.LOADING;
        }

        /** A store holding the playlist to save. */
        Store(final Playlist playlist) {
            state = State.SAVING;
            timestamp = playlist.timestamp;
            id = playlist.id;
            title = playlist.title;
            description = playlist.description;
            label = playlist.label;
            category = playlist.category;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file of that name. Returns early, leaving the state CANCELLED,
         * when cancelled meanwhile; otherwise ends LOADED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file can't be read as a playlist (state ERROR)
         */
        void load(final Context context, final String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != FORMAT_VERSION) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                timestamp = in.readLong();
                id = readString(in);
                title = readString(in);
                description = readString(in);
                label = readString(in);
                category = readString(in);
                final int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad track count " + count + " in " + filename);
                }
                tracks.clear();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new Track(readString(in), readString(in), readString(in),
                            readString(in)));
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = State.ERROR;
                }
                throw e;
            }
            if (!isCancelled()) {
                state = State.LOADED;
            }
        }

        /** Writes everything {@link #load} reads back; the caller flushes and closes the stream. */
        void write(final DataOutputStream out) throws IOException {
            out.writeInt(FORMAT_VERSION);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, title);
            writeString(out, description);
            writeString(out, label);
            writeString(out, category);
            out.writeInt(tracks.size());
            for (final Track track : tracks) {
                writeString(out, track.url);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.trackType);
            }
        }

        // A flag before each string tells null apart from "".
        private static void writeString(final DataOutputStream out, final String s)
                throws IOException {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds a playlist from parallel string arrays of track urls, titles, descriptions and track
     * types. The manager cancels it from the main thread.
     */
    static final class Expander {

        enum State {
            STARTED, EXPANDING, BUILT, CANCELLED
        }

        volatile State state = State.STARTED;
        long timestamp;
        String description;
        String label;
        String category;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        Expander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per url; an entry missing from a shorter array is null. Stops adding when
         * cancelled.
         */
        Expander addTracks(final String[] urls, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            if (!moveTo(State.EXPANDING) || (urls == null)) {
                return this;
            }
            for (int i = 0; (i < urls.length) && !isCancelled(); i++) {
                tracks.add(new Track(urls[i], at(titles, i), at(descriptions, i),
                        at(trackTypes, i)));
            }
            return this;
        }

        /** @return the playlist, or null when cancelled */
        Playlist build() {
            if (!moveTo(State.BUILT)) {
                return null;
            }
            return new Playlist(id, title, timestamp, description, label, category, tracks);
        }

        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Once cancelled, the expander stays cancelled.
        private synchronized boolean moveTo(final State next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(final String[] values, final int i) {
            return ((values != null) && (i < values.length)) ? values[i] : null;
        }
    }
}
