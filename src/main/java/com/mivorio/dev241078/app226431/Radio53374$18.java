/*
 * Removes dialog 3 and shows the failure_get_track_info string as a long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53374$18 implements Runnable {
    final Radio53374 radio;

    Radio53374$18(Radio53374 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
