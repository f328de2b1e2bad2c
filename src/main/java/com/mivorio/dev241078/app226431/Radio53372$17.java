/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and shoutcast blanked. It removes dialog 3 and shows dialog 2, and unlike Radio53372$16 it
 * calls access$7200 before setting the fields.
 */
package com.mivorio.dev241078.app226431;

final class Radio53372$17 implements Runnable {
    final Radio53372 outer;
    final AudioItem item;
    
    Radio53372$17(Radio53372 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);
        Radio53372.access$6900(this.outer);
        Radio53372.access$7200(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio53372.access$6700(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
