/*
 * Passes a track-info load's callbacks to the activity, tied to the one audio item given at
 * construction.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class TrackInfoCallback implements TrackInfoLoadTask.PlaylistCallback {
    final Radio13802 activity;
    final AudioItem item;

    TrackInfoCallback(Radio13802 radio13802, AudioItem audioItem) {
        activity = radio13802;
        item = audioItem;
    }

    @Override
	public final void onStatus(String s, int i) {
        // Only statuses -1 and -3 store their text; any other status is ignored.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
	public final void onLoaded(LoadResult loadResult) {
        activity.showTrackInfo(item, loadResult);
    }
}
