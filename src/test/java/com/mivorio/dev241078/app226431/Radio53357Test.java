/*
 * Runs Radio53357's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53357 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53357Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // List lvMain with camel-case controls; status reads nowPlayingText with null; the second
        // toast is play_order_shuffle_message; share uses menu_share_this with true; info gets 1
        // and reads track_info ids.
        new StationFlow(Radio53357.class, R.id.lvMain).reopenFirst()
                .play(0, 1100).time(R.id.timeText, "0:01", true)
                .status(R.id.nowPlayingText, null)
                .skip(R.id.stopButton, R.id.pauseButton)
                .pause(R.id.nextButton, R.id.backButton)
                .modes(R.id.repeatModeButton, R.id.playModeButton)
                .toasts(0, R.string.play_order_shuffle_message)
                .share(R.id.menu_share_this, true, "http://127.0.0.1:8000/radio53357/", null)
                .info(1, R.id.track_info_shoutcast, "128", R.id.track_info_title)
                .run();
    }
}
