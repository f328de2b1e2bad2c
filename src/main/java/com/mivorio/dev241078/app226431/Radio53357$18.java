/*
 * Runnable that closes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53357$18 implements Runnable {
    final Radio53357 this$0;

    Radio53357$18(Radio53357 radio53357) {
        this.this$0 = radio53357;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }


}
