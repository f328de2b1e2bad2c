/*
 * Handles a track info load for one AudioItem. A success goes to Radio53356.showTrackInfo, and an
 * error stores its text in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class TrackInfoLoadCallback implements TrackInfoLoadTask.PlaylistCallback {
    final Radio53356 this$0;
    final AudioItem val$ai;

    TrackInfoLoadCallback(Radio53356 radio53356, AudioItem audioitem) {
        this$0 = radio53356;
        val$ai = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult loadresult) {
        this$0.showTrackInfo(val$ai, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
    	if (i == -3 ||
    			i == -1) {
    		this$0.lastBadHtml = s;
    	}
    }
}
