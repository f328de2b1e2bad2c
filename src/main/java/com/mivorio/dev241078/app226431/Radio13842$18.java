/*
 * Runnable that removes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13842$18
        implements Runnable
{

    final Radio13842 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio13842$18(Radio13842 radio13842)
    {
        radio = radio13842;
    }
}
