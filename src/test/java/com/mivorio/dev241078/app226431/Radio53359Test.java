/*
 * Runs Radio53359's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53359 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53359Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // The buttons share names with Radio53372, but status reads title_view; the second toast
        // is passed as a literal number, share uses action_share with true, and info gets 1.
        new StationFlow(Radio53359.class, R.id.list).reopenFirst()
                .play(0, 1100).time(R.id.time_view, "0:01", true)
                .status(R.id.title_view, null)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(0, 0x7f0d010e)
                .share(R.id.action_share, true, "http://127.0.0.1:8000/radio53359/", null)
                .info(1, R.id.track_info_shoutcast, "128", R.id.track_info_title)
                .run();
    }
}
