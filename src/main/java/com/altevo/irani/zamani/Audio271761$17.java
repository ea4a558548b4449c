package com.altevo.irani.zamani;

final class Audio271761$17 implements TrackInfoCallback {

    final Audio271761 this$0;

    final AudioItem val$item;

    Audio271761$17(final Audio271761 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Dialog 3 and the pending handler are cleared first. All fields are set before
     * startTransferToMP3Directory, so the transfer sees this item. Null metadata leaves the names
     * empty, not null.
     */
    @Override
    public final void onTrackInfo(final TrackInfo metadata) {
        this.this$0.removeDialog(3);
        this.this$0.cancelNoDownloadLinkFoundDialogHandler();
        this.this$0.songID = this.val$item.songId;
        if (metadata != null) {
            this.this$0.trackName = metadata.title;
            this.this$0.albumName = metadata.album;
            this.this$0.artistName = metadata.artist;
        } else {
            this.this$0.trackName = "";
            this.this$0.albumName = "";
            this.this$0.artistName = "";
        }
        this.this$0.trackInfoGenre = "";
        this.this$0.streamURL = this.val$item.streamUrl;
        this.this$0.startTransferToMP3Directory();
        this.this$0.transferingToMP3Directory = true;
        this.this$0.startAnimatingDownloadImageView();
        this.this$0.showDialog(2);
    }
}
