/*
 * Removes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13823$18 implements Runnable {
    final Radio13823 radio;

    Radio13823$18(Radio13823 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
