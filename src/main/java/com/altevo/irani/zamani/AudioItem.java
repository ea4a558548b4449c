package com.altevo.irani.zamani;

/**
 * The song the Audio271761 screen shows: its id and the URL it streams from.
 */
final class AudioItem {

    final String songId;

    final String streamUrl;

    AudioItem(final String songId, final String streamUrl) {
        this.songId = songId;
        this.streamUrl = streamUrl;
    }
}
