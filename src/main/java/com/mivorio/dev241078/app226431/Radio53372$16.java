/*
 * Receives loaded playlist info for one AudioItem. It removes dialog 3, fills the outer's
 * trackInfo fields from the item and the info, calls the outer's access methods, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53372$16 implements PlaylistListener {
    final Radio53372 outer;
    final AudioItem item;
    
    Radio53372$16(Radio53372 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(PlaylistInfo playlist) {
        this.outer.removeDialog(3);
        Radio53372.access$6900(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // When the info is null, artist, album and year are set to empty strings rather than null,
        // and the title and description still come from the item.
        if (playlist != null) {
            this.outer.trackInfoArtist = playlist.artist;
            this.outer.trackInfoAlbum = playlist.album;
            this.outer.trackInfoYear = playlist.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio53372.access$6700(this.outer);
        this.outer.showingTrackInfo = true;
        Radio53372.access$7200(this.outer);
        this.outer.showDialog(2);
    }
}
