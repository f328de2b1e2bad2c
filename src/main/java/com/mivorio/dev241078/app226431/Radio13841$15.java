/*
 * Callback given to a track-info load task: on result code -3 or -1 it stores the returned HTML in
 * radio.lastBadHtml and ignores other codes. onResult passes the item and result to showTrackInfo.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13841$15 implements TrackInfoLoadTask.PlaylistCallback {
	final Radio13841 radio;
	final AudioItem item;

	Radio13841$15(final Radio13841 activity, final AudioItem audioItem) {
		super();
		this.radio = activity;
		this.item = audioItem;
	}

	@Override
	public final void onContentLoaded(final String contentHtml, final int loadResult) {
		if (loadResult != -3 && loadResult != -1) {
			return;
		}
		this.radio.lastBadHtml = contentHtml;
	}

	@Override
	public final void onResult(final LoadResult loadResult) {
		this.radio.showTrackInfo(this.item, loadResult);
	}
}
