/*
 * Playlist callback bound to one Radio13823 and one AudioItem. It passes each result, with both,
 * to Radio13823.access$4800, and stores the HTML only on certain error codes.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13823$15 implements TrackInfoLoadTask.PlaylistCallback {
    final Radio13823 radio;
    final AudioItem item;

    Radio13823$15(Radio13823 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        Radio13823.access$4800(this.radio, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -1 and -3 store the HTML in lastBadHtml. Other codes leave it unchanged.
        if ((errorCode == -1) || (errorCode == -3))
            this.radio.lastBadHtml = html;
    }
}
