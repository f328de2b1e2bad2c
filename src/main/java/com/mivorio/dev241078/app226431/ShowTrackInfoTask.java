/*
 * Shows track info for an AudioItem using only its title and description. Artist, album, year and
 * shoutcast are blanked, then dialog 3 is removed and dialog 2 is shown.
 */
package com.mivorio.dev241078.app226431;

final class ShowTrackInfoTask implements Runnable {

	final AudioItem val$ai;
	final Radio53356 this$0;

	ShowTrackInfoTask(Radio53356 radio53356, AudioItem audioitem) {
        this$0 = radio53356;
        val$ai = audioitem;
	}

	@Override
	public void run() {
		this$0.removeDialog(3);
		this$0.resetOldTrackInfo();
		this$0.clearOldTrackInfo();
		this$0.trackInfoTitle = val$ai.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$ai.description;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
