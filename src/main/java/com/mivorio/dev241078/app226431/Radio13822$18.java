/*
 * Removes dialog 3 and shows a long toast with the track_data_unavailable string on the Radio13822
 * instance.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13822$18 implements Runnable {
    final /* synthetic */ Radio13822 this$0;

    Radio13822$18(Radio13822 radio13822) {
        this.this$0 = radio13822;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.track_data_unavailable, Toast.LENGTH_LONG).show();
    }
}
