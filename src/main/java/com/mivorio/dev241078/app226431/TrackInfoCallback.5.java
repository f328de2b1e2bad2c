/*
 * Receives playlist-fetch callbacks for one track. For result codes -3 and -1 it keeps the raw
 * content on the activity as lastBadHtml. It hands the final LoadResult, together with the track,
 * to the activity.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.PlaylistFetcher;

final class TrackInfoCallback5 implements PlaylistFetcher.PlaylistCallback {
    final Radio53378 radio;
    final AudioItem track;


    TrackInfoCallback5(final Radio53378 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }


    // PlaylistCallback methods

    @Override
    public final void onContentReceived(String playlistAsString, int loadResult) {
        // Any other code falls out of the switch with no effect.
        switch (loadResult) {
            case -3:
            case -1:
                radio.lastBadHtml = playlistAsString;
        }
    }


    @Override
    public final void onLoadResult(LoadResult loadResult) {
        radio.removePlaylistLoadingActivity(track, loadResult);
    }
}
