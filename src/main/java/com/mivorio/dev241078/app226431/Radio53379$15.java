/*
 * Callback for loading track info for one AudioItem. A result goes to Radio53379.access$4800
 * together with the item; an error keeps its message in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53379$15
implements TrackInfoLoadTask.PlaylistCallback {
    final /* synthetic */ Radio53379 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53379$15(Radio53379 radio53379, AudioItem audioItem) {
        this.this$0 = radio53379;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = message;
            return;
        }
    }

    @Override
    public final void onResult(LoadResult info) {
        Radio53379.access$4800(this.this$0, this.val$item, info);
    }
}
