/*
 * Runnable for a failed track-info request: it closes dialog 3 and shows the failure message as a
 * long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13839$18 implements Runnable {
    final Radio13839 radio;

    Radio13839$18(Radio13839 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
