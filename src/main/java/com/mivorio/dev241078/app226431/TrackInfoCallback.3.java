/*
 * Passes a track-info load back to the radio: the final LoadResult goes to showTrackInfo with the
 * item, and the HTML of some responses is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask.PlaylistCallback;

final class TrackInfoCallback3 implements PlaylistCallback {
	
	final Radio53373 radio;
	final AudioItem item;
	
	TrackInfoCallback3(Radio53373 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onResponse(String htmlResult, int httpResponseCode) {
		// Only codes -3 and -1 store the HTML; every other code is ignored here.
		switch(httpResponseCode)
		{
		case -3:
		case -1:
			radio.lastBadHtml = htmlResult;
			break;
		}
	}

	@Override
	public void onResult(LoadResult success) {
		radio.showTrackInfo(item, success);
	}
}
