/*
 * Playlist-info callback that fills the owner's info fields from the item and the result, cancels
 * the expand timeout, closes dialog 3 and any info dialog, then opens dialog 2 to show them.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class PlaylistInfoListener implements PlaylistListener {
	final Radio53377 owner;
    final AudioItem item;

	PlaylistInfoListener (Radio53377 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onPlaylistInfo(final PlaylistInfo playlistInfo) {
		owner.removeDialog(3);
		owner.cancelExpandPlaylistTimeout();
		owner.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (playlistInfo != null) {
			owner.infoArtist = playlistInfo.artist;
			owner.infoAlbum = playlistInfo.album;
			owner.infoYear = playlistInfo.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshOptionsMenu();
		owner.showingTrackInfo = true;
		owner.dismissInfoDialog();
		owner.showDialog(2);
	}
}
