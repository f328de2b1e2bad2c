package com.mivorio.dev241078.app226431;

final class TrackInfoRunnable implements Runnable {

	final Radio53370 radio;
	final AudioItem item;
	
	TrackInfoRunnable(Radio53370 station, AudioItem audioItem) {
		radio = station;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);  // getting track info dialog
		radio.clearTrackInfo();
		radio.refreshTrackInfoViews();
		radio.trackInfoTitle = item.title;  // initially seed with title from playlist
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);  // viewing track info dialog
	}

}
