/*
 * Runnable that shows the track dialog using only the item's title and description: it removes
 * dialog 3, hides progress, blanks artist, album, year and shoutcast, refreshes the views, and
 * shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class Radio13841$17 implements Runnable {
	final Radio13841 radio;
	final AudioItem item;

	Radio13841$17(final Radio13841 activity, final AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearLoadState();
		this.radio.hideProgress();
		this.radio.trackTitle = this.item.title;
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.updateTrackViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
