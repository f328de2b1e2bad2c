package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

/**
 * Passes the loaded track info to the activity and records the page content for some failure
 * statuses.
 */
final class Radio53357$15 implements TrackInfoLoadTask.PlaylistCallback {
    final Radio53357 this$0;
    final AudioItem val$item;

    Radio53357$15(Radio53357 radio53357, AudioItem audioitem) {
        this.this$0 = radio53357;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(LoadResult loadresult) {
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only the status codes -3 and -1 keep their text in lastBad7Html; all other codes are
        // ignored.
        if (i == -3 || i == -1)
            this$0.lastBad7Html = s;
    }


}
