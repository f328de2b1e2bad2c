/*
 * Removes dialog 3 from the given activity and shows the failure_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	
	final Radio53373 radio;
	
	ToastRunnable(Radio53373 radio)
	{
		super();
		this.radio = radio;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();  
	}
}
