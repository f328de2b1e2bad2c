/*
 * Runs Radio13823's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio13823 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13823Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // Share uses the station-specific menu id action_share_radio_13823 with false and a full
        // local URL; the toast expected is msg_play_repeat_one, and there is no time step.
        new StationFlow(Radio13823.class, R.id.list).reopenFirst()
                .play(0, 200)
                .skip(R.id.generate_buttons, R.id.view_buttons)
                .pause(R.id.pause_button, R.id.next_button)
                .modes(R.id.repeat_button, R.id.mode_button)
                .toasts(R.string.msg_play_repeat_one, 0)
                .share(R.id.action_share_radio_13823, false, "http://127.0.0.1:8000/radio13823/", null)
                .info(0, R.id.shoutcast_value, "128", R.id.title)
                .run();
    }
}
