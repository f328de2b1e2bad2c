/*
 * Removes dialog 3 and shows the no-track-info message as a long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13840$18 implements Runnable {

	final Radio13840 activity;

	Radio13840$18(Radio13840 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.no_track_info, Toast.LENGTH_LONG).show();
	}
}
