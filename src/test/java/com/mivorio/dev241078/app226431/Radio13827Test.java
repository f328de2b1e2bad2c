/*
 * Runs Radio13827's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio13827 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13827Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // The list is track_list and the buttons use toggle and show names; share takes false with
        // a full local URL, and info reads shoutcastText.
        new StationFlow(Radio13827.class, R.id.track_list).reopenFirst()
                .play(0, 200)
                .skip(R.id.showQueued, R.id.showAll)
                .pause(R.id.forward, R.id.rewind)
                .modes(R.id.toggleRepeat, R.id.toggleOrder)
                .toasts(R.string.loop_one_toast, 0)
                .share(R.id.share, false, "http://127.0.0.1:8000/radio13827/", null)
                .info(0, R.id.shoutcastText, "128", R.id.title)
                .run();
    }
}
