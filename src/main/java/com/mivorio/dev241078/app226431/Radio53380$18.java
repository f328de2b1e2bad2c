/*
 * Removes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53380$18
implements Runnable
{

    final Radio53380 this$0;

    Radio53380$18(Radio53380 this$0)
    {
        this.this$0 = this$0;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
