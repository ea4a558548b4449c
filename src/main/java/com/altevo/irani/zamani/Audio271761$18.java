package com.altevo.irani.zamani;

final class Audio271761$18 implements Runnable {

    final Audio271761 this$0;

    final AudioItem val$item;

    Audio271761$18(final Audio271761 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Same start sequence as the metadata path, but with no track info: every name field is empty.
     * The song id and URL are set before the transfer starts.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.cancelNoDownloadLinkFoundDialogHandler();
        this.this$0.startAnimatingDownloadImageView();
        this.this$0.songID = this.val$item.songId;
        this.this$0.trackName = "";
        this.this$0.albumName = "";
        this.this$0.artistName = "";
        this.this$0.trackInfoGenre = "";
        this.this$0.streamURL = this.val$item.streamUrl;
        this.this$0
                .startTransferToMP3Directory();
        this.this$0.transferingToMP3Directory = true;
        this.this$0.showDialog(2);
    }
}
