/*
 * Removes dialog 3, then shows dialog 2 with only the item's title and description. It blanks the
 * artist, album, year and shoutcast fields first so that values from an earlier item do not
 * remain.
 */
package com.mivorio.dev241078.app226431;

final class Radio13812$17 implements Runnable {
	final Radio13812 radio;
	final AudioItem item;
	
	Radio13812$17(Radio13812 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio13812.access$6900(radio);
		Radio13812.access$7200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio13812.access$6700(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
