/*
 * Runnable that removes dialog 3 from a Radio13813 and shows a long toast with the
 * failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13813$18
    implements Runnable
{

    // variable containing outer class instance
    final Radio13813 outer;

    Radio13813$18(Radio13813 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
