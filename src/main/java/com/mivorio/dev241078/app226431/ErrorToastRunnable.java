/*
 * Closes dialog 3 on the Radio53370 object, then shows the failure_get_track_info message as a
 * long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Radio53370 radio;
	
	ErrorToastRunnable(Radio53370 station) {
		radio = station;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);  // getting track info dialog
		Toast customToast = Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG);
		customToast.show();
	}

}
