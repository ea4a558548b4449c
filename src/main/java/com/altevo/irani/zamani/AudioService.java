package com.altevo.irani.zamani;

/**
 * The player's side, as far as the app holds it: Audio271761_PlaylistManager hands it each playlist
 * it loads or expands, and it keeps the last one as the playlist it plays.
 */
final class AudioService {

    /** The playlist being played; written on the manager's worker thread. */
    static volatile Playlist playlist = null;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
