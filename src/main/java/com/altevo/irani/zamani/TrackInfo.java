package com.altevo.irani.zamani;

/**
 * The track info read from a stream's tags; a missing tag is an empty string.
 */
final class TrackInfo {

    final String title;

    final String album;

    final String artist;

    TrackInfo(final String title, final String album, final String artist) {
        this.title = title;
        this.album = album;
        this.artist = artist;
    }
}
