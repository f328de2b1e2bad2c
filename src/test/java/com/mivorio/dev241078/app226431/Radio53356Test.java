/*
 * Runs Radio53356's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53356 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53356Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // The control ids share a best_buttons prefix, and status reads now_playing with null
        // expected; the toast checked is the second one, shuffle on; time takes true; share takes
        // true with a full local URL; info gets 1.
        new StationFlow(Radio53356.class, R.id.recyclerView).reopenFirst()
                .play(0, 1100).time(R.id.best_buttons_time_view, "0:01", true)
                .status(R.id.now_playing, null)
                .skip(R.id.best_buttons_forward_button, R.id.best_buttons_rewind_button)
                .pause(R.id.best_buttons_prev_button, R.id.best_buttons_next_button)
                .modes(R.id.button_repeat_mode, R.id.button_mode_order)
                .toasts(0, R.string.message_playlist_mode_shuffle_on)
                .share(R.id.action_share_track, true, "http://127.0.0.1:8000/radio53356/", null)
                .info(1, R.id.TrackInfoShoutcast, "128", R.id.TrackInfoTitle)
                .run();
    }
}
