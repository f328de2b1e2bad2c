/*
 * Fills the track-info fields of the Radio53370 object from a lookup result, applies and refreshes
 * them, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class TrackInfoListener3 implements PlaylistListener {

	final Radio53370 radio;
	final AudioItem item;
	
	TrackInfoListener3(Radio53370 station, AudioItem audioItem) {
		radio = station;
		item = audioItem;
	}
	
	@Override
	public final void onResult(final PlaylistInfo track)
	{
		radio.removeDialog(3);  // getting track info dialog
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with the playlist item's title and description and
		// an empty artist, album and year.
		if (track != null) {
			radio.trackInfoArtist = track.artist;
			radio.trackInfoAlbum = track.album;
			radio.trackInfoYear = track.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.applyTrackInfo();
		radio.showingTrackInfo = true;
		radio.refreshTrackInfoViews();
		radio.showDialog(2);  // viewing track info dialog
	}

}
