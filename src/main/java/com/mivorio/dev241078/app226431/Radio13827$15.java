/*
 * A callback for a track info load that passes the result for its audio item to the owner's
 * showTrackInfo; on error code -3 or -1 it stores the given HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13827$15 implements TrackInfoLoadTask.PlaylistCallback {

    Radio13827$15(Radio13827 paramRadio, AudioItem paramAudioItem) {
        owner = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfoLoaded(LoadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String lastBadHtml, int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }

    final AudioItem item;
    final Radio13827 owner;
}
