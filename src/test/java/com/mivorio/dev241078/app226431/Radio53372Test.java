/*
 * Runs Radio53372's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53372 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53372Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // Status reads R.id.status with null expected, the second toast is a literal number, share
        // uses shareAction with true, and info gets 1.
        new StationFlow(Radio53372.class, R.id.recycler_view_main).reopenFirst()
                .play(0, 1100).time(R.id.time, "0:01", true)
                .status(R.id.status, null)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(0, 0x7f0d010e)
                .share(R.id.shareAction, true, "http://127.0.0.1:8000/radio53372/", null)
                .info(1, R.id.shoutcast, "128", R.id.title)
                .run();
    }
}
