/*
 * Runnable that removes the owner's dialog 3 and shows the pressBackToExitApp string as a long
 * toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class ShowToastTask2 implements Runnable {
	final Radio53377 owner;

	ShowToastTask2 (Radio53377 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.pressBackToExitApp, Toast.LENGTH_LONG).show();
	}
};
