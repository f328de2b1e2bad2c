/*
 * Callback for a track-info load on one audio item. Content answered with code -3 or -1 is kept in
 * the activity's lastBadHtml, and the final load result is passed on to Radio13812 together with
 * the item.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13812$15 implements TrackInfoLoadTask.PlaylistCallback {
	final Radio13812 radio;
	final AudioItem item;
	
	Radio13812$15(Radio13812 radio,
	AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onResponse(String playlistContent,
	int httpStatus) {
		switch (httpStatus) {
		case -3:
		case -1:
			radio.lastBadHtml = playlistContent;
			break;
		}
	}

	@Override
	public final void onLoaded(final LoadResult result) {
		Radio13812.access$4800(radio, 
		item, result);
	}
}
