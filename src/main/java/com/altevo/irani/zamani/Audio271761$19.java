package com.altevo.irani.zamani;

import android.widget.Toast;

final class Audio271761$19 implements Runnable {

    final Audio271761 this$0;

    Audio271761$19(final Audio271761 this$0) {
        this.this$0 = this$0;
    }

    /**
     * Track info lookup failed: dismiss dialog 3 and tell the user.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
