/*
 * Fills the activity's track-info fields once playlist info for one item arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the result, or are blanked when it is null, and the shoutcast field is always
 * blanked.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13812$16 implements PlaylistListener {
	final Radio13812 radio;
	final AudioItem item;
	
	Radio13812$16(Radio13812 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(PlaylistInfo track) {
		radio.removeDialog(3);
		Radio13812.access$6900(radio);
		radio.trackInfoTitle = item.title;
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
		Radio13812.access$6700(radio);
		radio.showingTrackInfo = true;
		Radio13812.access$7200(radio);
		radio.showDialog(2);
	}
}
