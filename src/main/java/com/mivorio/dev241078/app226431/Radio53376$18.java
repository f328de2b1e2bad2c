/*
 * Removes dialog 3 from the owner and shows a long toast with the track-loading error string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53376$18 implements Runnable {
    Radio53376$18(Radio53376 radio53376) {
        this.owner = radio53376;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.error_loading_track, Toast.LENGTH_LONG).show();
    }

    private Radio53376 owner;
}
