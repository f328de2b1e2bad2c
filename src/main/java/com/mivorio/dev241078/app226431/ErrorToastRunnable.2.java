/*
 * Closes dialog 3 on the activity and then shows a long toast saying that the playlist could not
 * be loaded.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ErrorToastRunnable2 implements Runnable {
    final Radio53378 radio;


    ErrorToastRunnable2(final Radio53378 radio) {
        this.radio = radio;
    }


    // Runnable methods

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.msg_error_loading_playlist, Toast.LENGTH_LONG).show();
    }
}
