/*
 * Closes dialog 3 and shows the failure_get_track_info text as a long Toast (duration 1).
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53379$18
implements Runnable {
    final /* synthetic */ Radio53379 this$0;

    Radio53379$18(Radio53379 radio53379) {
        this.this$0 = radio53379;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.failure_get_track_info, (int)1).show();
    }
}
