/*
 * Removes dialog 3 and shows a long toast with the metadata_not_available string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13812$18 implements Runnable {
	final Radio13812 radio;
	
	Radio13812$18(Radio13812 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
		radio,
		R.string.metadata_not_available, 
		Toast.LENGTH_LONG).show();
	}
}
