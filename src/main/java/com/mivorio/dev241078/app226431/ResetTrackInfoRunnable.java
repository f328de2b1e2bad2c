/*
 * Shows track info for an item without fetching more: title and description come from the item,
 * artist, album, year and shoutcast are blanked, the views are refreshed, and dialog 3 gives way
 * to dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class ResetTrackInfoRunnable implements Runnable {
	
	final Radio53373 radio;
	final AudioItem item;
	
	ResetTrackInfoRunnable(Radio53373 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
