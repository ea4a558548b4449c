package com.altevo.irani.zamani;

/**
 * Receives the track info of a stream on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo trackInfo);
}
