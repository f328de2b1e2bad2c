/*
 * Callback bound to one Radio53376 and one AudioItem. A load status of -3 or -1 stores the given
 * html in the owner's lastHtml, and the finished result goes with the item to showTrackInfo.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53376$15
implements TrackInfoLoadTask.PlaylistCallback {
    Radio53376$15(Radio53376 radio53376, AudioItem audioItem) {
        this.owner = radio53376;
        this.item = audioItem;
    }

    @Override
    public final void onLoadStatus(String html, int status) {
        if ((status == -3)
                ||
                (status == -1)) {
            owner.lastHtml = html;
        }
    }

    @Override
    public final void onLoadFinished(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    private Radio53376 owner;
    private AudioItem item;
}
