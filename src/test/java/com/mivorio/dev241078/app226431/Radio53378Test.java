/*
 * Runs Radio53378's launcher flow through one StationFlow chain with exactStart, countAfterReopen
 * and loadingShown added, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53378 from the launcher: its playlist, playback through the control bar it names by number
 * (whose buttons are named apart from what they do), modes, sharing and track info. The names
 * pinned for its numbers stand here.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53378Test {

    @Test
    public void stationRunsItsPlaylistPlaybackModesShareAndTrackInfo() throws Exception {
        // Play starts from R.id.play_button rather than 0, and 2200 goes with "0:02" as 1100 goes
        // with "0:01" elsewhere; status, share text and info expect exact strings, and both toasts
        // are named.
        new StationFlow(Radio53378.class, R.id.recycler_view_main).exactStart().countAfterReopen()
                .play(R.id.play_button, 2200)
                .status(R.id.status, "Radio 53378 Live").time(R.id.time, "0:02", true)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(R.string.loop_one_toast, R.string.shuffle_toast)
                .share(R.id.shareAction, true, null, "Listening to Radio 53378 Live").rowShare("/radio53378/talk")
                .info(2, R.id.shoutcast, "Bitrate: 128", R.id.title).loadingShown()
                .run();
    }
}
