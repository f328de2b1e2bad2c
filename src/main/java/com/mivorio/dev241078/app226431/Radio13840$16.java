/*
 * Fills the activity's track-info fields from the captured audio item and the received playlist
 * info, then builds the text and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13840$16 implements PlaylistListener {

	final Radio13840 activity;

	final AudioItem item;

	Radio13840$16(Radio13840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onPlaylistInfo(PlaylistInfo shoutcastPlaylist) {
		activity.removeDialog(3);
		activity.stopLoadTextAnimation();
		activity.trackTitle = item.title;
		// A null result clears artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (shoutcastPlaylist != null) {
			activity.trackArtist = shoutcastPlaylist.artist;
			activity.trackAlbum = shoutcastPlaylist.album;
			activity.trackYear = shoutcastPlaylist.year;
		}
		else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.constructTrackInfoText();
		activity.showingTrackInfo = true;
		activity.selectDefaultView();
		activity.showDialog(2);
	}
}
