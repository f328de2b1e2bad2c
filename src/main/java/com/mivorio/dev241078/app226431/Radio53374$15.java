/*
 * Callback for a track info load. A response code of -3 or -1 stores the returned HTML in the
 * radio's lastBadHtml, and a load result goes to setUrlFromPlaylist together with the track this
 * callback was made for.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53374$15 implements TrackInfoLoadTask.PlaylistCallback {
    final Radio53374 radio;
    final AudioItem track;

    Radio53374$15(Radio53374 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.radio.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadResult) {
        this.radio.setUrlFromPlaylist(this.track, loadResult);
    }
}
