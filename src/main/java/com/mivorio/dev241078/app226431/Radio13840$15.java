/*
 * Passes a track-info load result, with the audio item captured at construction, back to the
 * activity.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13840$15 implements TrackInfoLoadTask.PlaylistCallback {

	final Radio13840 activity;

	final AudioItem item;

	Radio13840$15(Radio13840 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatus(String html, int code) {
		// Only codes -3 and -1 store the HTML; other codes change nothing.
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(LoadResult result) {
		activity.onTrackInfoLoaded(item, result);
	}
}
