/*
 * Closes dialog 3 and shows a long toast with the failure_get_track_info string, using the owner
 * as the toast's context.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13810$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio13810$18(Radio13810 radio1810)
    {
        owner = radio1810;
    }

    final Radio13810 owner;
}
