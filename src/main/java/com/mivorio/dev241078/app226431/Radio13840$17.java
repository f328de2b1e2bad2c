/*
 * Shows the track-info dialog using only the captured item's title and description, with every
 * other track field cleared to an empty string.
 */
package com.mivorio.dev241078.app226431;

final class Radio13840$17 implements Runnable {

	final Radio13840 activity;

	final AudioItem item;

	Radio13840$17(Radio13840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopLoadTextAnimation();
		activity.selectDefaultView();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		// Every field is set before constructTrackInfoText runs.
		activity.constructTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
