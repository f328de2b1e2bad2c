/*
 * Removes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53372$18 implements Runnable {
    
	final Radio53372 outer;
    
	Radio53372$18(Radio53372 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }
}
