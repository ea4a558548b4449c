package com.altevo.irani.zamani;

/**
 * Listener for adding one item to the database. It hands the result back to the activity together
 * with that item.
 */
final class Audio271761$16 implements AddToDatabaseTask.Listener {

    final Audio271761 this$0;

    final AudioItem val$item;

    Audio271761$16(final Audio271761 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final AddToDatabaseResult result) {
        this.this$0.refreshButtonAfterAddTo271761DatabaseWorkDone(
                this.val$item, result);
    }

    @Override
    public final void onStatus(final String songId, final int ratio) {
        // Only statuses -3 and -1 record songId as pending; other values are ignored.
        if ((ratio == -3) || (ratio == -1)) {
            this.this$0.pendingSongId = songId;
        }
    }
}
