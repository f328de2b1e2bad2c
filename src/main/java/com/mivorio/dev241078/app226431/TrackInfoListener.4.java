/*
 * Fills the radio's track fields when playlist info for an item arrives: artist, album and year
 * come from the info, title and description from the item, and the display is refreshed before
 * dialog 3 gives way to dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class TrackInfoListener4 implements PlaylistListener {
	
	final Radio53373 radio;
	final AudioItem item;
	
	TrackInfoListener4(Radio53373 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(PlaylistInfo p) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackTitle = item.title;
		// With no info the three fields get empty strings rather than null, the same values
		// ResetTrackInfoRunnable writes.
		if(p != null)
		{
			radio.trackArtist = p.artist;
			radio.trackAlbum = p.album;
			radio.trackYear = p.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.updateTrackInfoViews();
		radio.showDialog(2);
	}
}
