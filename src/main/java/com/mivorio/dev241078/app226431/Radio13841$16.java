/*
 * When playlist info arrives, it removes dialog 3, fills the activity's track fields from the item
 * and the info, refreshes the views, hides progress and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13841$16 implements PlaylistListener {
	final Radio13841 radio;
	final AudioItem item;

	Radio13841$16(final Radio13841 activity, final AudioItem item) {
		super();
		this.radio = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final PlaylistInfo playlistInfo) {
		this.radio.removeDialog(3);
		this.radio.clearLoadState();
		this.radio.trackTitle = this.item.title;
		// Null info still shows the dialog, with artist, album and year set to empty strings.
		if (playlistInfo != null) {
			this.radio.trackArtist = playlistInfo.artist;
			this.radio.trackAlbum = playlistInfo.album;
			this.radio.trackYear = playlistInfo.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.item.description;
		this.radio.updateTrackViews();
		this.radio.showingTrackInfo = true;
		this.radio.hideProgress();
		this.radio.showDialog(2);
	}
}
