/*
 * Passes the outcome of a track-info load to the Radio53370 object: a loaded result goes to
 * showTrackInfo, and error codes -3 and -1 keep the raw text in lastBadHtml, while other codes are
 * ignored.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class TrackInfoCallback2 implements TrackInfoLoadTask.PlaylistCallback {

	final Radio53370 radio;
	final AudioItem item;
	
	TrackInfoCallback2(Radio53370 station, AudioItem audioItem) {
		radio = station;
		item = audioItem;
	}
	
	@Override
	public final void onError(final String lastResult, final int errorCode) {
		// only these error codes keep the raw result
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = lastResult;
			break;
		}
	}
	
	@Override
	public final void onLoaded(LoadResult result) {	
		radio.showTrackInfo(item, result);
	}

}
