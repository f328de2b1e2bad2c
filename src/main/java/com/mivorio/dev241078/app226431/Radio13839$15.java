/*
 * Callback for one audio item's track-info load: a result is passed to the Radio13839 screen's
 * onTrackInfoLoaded. On failure codes -3 and -1, the returned string is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13839$15 implements TrackInfoLoadTask.PlaylistCallback {
    final Radio13839 radio;
    final AudioItem item;

    Radio13839$15(Radio13839 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        switch(i) {
            case -3:
            case -1:
                this.radio.lastBadHtml = s;
                break;
            // Code -2 and all other codes are ignored and leave lastBadHtml as it was.
            case -2:
            default:
        }
    }

    @Override
    public final void onLoaded(LoadResult result)
    {
        radio.onTrackInfoLoaded(this.item, result);
        return;
    }
}
