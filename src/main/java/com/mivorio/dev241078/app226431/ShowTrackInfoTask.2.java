/*
 * Runnable that shows an item's title and description as track info with artist, album, year and
 * shoutcast blanked, closing dialog 3 and any info dialog before opening dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class ShowTrackInfoTask2 implements Runnable {
	final AudioItem item;
	final Radio53377 owner;

	ShowTrackInfoTask2(Radio53377 radio, AudioItem it) {
		owner = radio;
		item = it;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.cancelExpandPlaylistTimeout();
		owner.dismissInfoDialog();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.refreshOptionsMenu();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
