/*
 * A Runnable that, when run, removes the activity's dialog 3 and shows the station error string as
 * a long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ShowErrorToastRunnable implements Runnable {

	final Radio13802 activity;

	ShowErrorToastRunnable(Radio13802 radio13802) {
		activity = radio13802;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.chosen_station_error, Toast.LENGTH_LONG)
				.show();
	}
}
