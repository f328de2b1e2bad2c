/*
 * Runnable that removes dialog 3 and shows a long toast with the failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13841$18 implements Runnable {
	Radio13841$18(final Radio13841 radio13841) {
		super();
		this.radio = radio13841;
	}

	final Radio13841 radio;

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
	}
}
