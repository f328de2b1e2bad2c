/*
 * A Runnable that closes the owner's dialog 3 and shows a long toast reporting that track info
 * could not be fetched.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13827$18 implements Runnable {

    Radio13827$18(Radio13827 paramRadio) {
        owner = paramRadio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio13827 owner;
}
