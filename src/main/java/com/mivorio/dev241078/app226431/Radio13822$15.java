/*
 * Callback for a TrackInfoLoadTask bound to one Radio13822 instance and one AudioItem: status
 * codes -3 and -1 store the returned text in lastBadHtml, and a finished load is passed with the
 * item to Radio13822.access$4800.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13822$15 implements TrackInfoLoadTask.PlaylistCallback {
    final /* synthetic */ Radio13822 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio13822$15(Radio13822 radio13822, AudioItem audioItem) {
        this.this$0 = radio13822;
        this.val$a = audioItem;
    }

    @Override
    public final void onStatus(String result, int statusCode) {
        // Any other status code leaves lastBadHtml unchanged.
        if (statusCode == -3 || statusCode == -1) {
            this.this$0.lastBadHtml = result;
        }
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Radio13822.access$4800(this.this$0, this.val$a, result);
    }
}
