/*
 * Fills Radio53356's track info once playlist info has loaded for an AudioItem. Title and
 * description come from the item, and artist, album and year come from the loaded info. It then
 * removes dialog 3, updates the fields and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class TrackInfoListener2 implements PlaylistListener {
    final Radio53356 this$0;
    final AudioItem val$ai;

    TrackInfoListener2(Radio53356 radio53356, AudioItem audioitem) {
        this$0 = radio53356;
        val$ai = audioitem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistinfo) {
        this$0.removeDialog(3);
        this$0.resetOldTrackInfo();
        this$0.trackInfoTitle = val$ai.title;
        // A null info still opens the dialog, with empty artist, album and year.
        if (playlistinfo != null) {
			this$0.trackInfoArtist = playlistinfo.artist;
			this$0.trackInfoAlbum = playlistinfo.album;
			this$0.trackInfoYear = playlistinfo.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.clearOldTrackInfo();
		this$0.showDialog(2);
	}
}
