/*
 * Removes dialog 3 on the Radio53356 activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ShowToastTask implements Runnable {
	final Radio53356 this$0;

	ShowToastTask(Radio53356 radio53356) {
        this$0 = radio53356;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
	}
}
