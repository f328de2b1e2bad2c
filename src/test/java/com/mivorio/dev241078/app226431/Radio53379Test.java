/*
 * Runs Radio53379's launcher flow through one StationFlow chain with exactStart, countAfterReopen
 * and loadingShown, using ids that end in 56150, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53379 from the launcher: its playlist, playback through its control bar (whose buttons are
 * named apart from what they do), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53379Test {

    @Test
    public void stationRunsItsPlaylistPlaybackModesShareAndTrackInfo() throws Exception {
        // Play starts from button_play_56150 with 2200 and expects "0:02"; status expects "Radio
        // 53379 Live" and share "Listening to Radio 53379 Live"; info expects "Bitrate: 128"; both
        // toasts carry the 56150 suffix; the row share path ends in "talk".
        new StationFlow(Radio53379.class, R.id.list_56150).exactStart().countAfterReopen()
                .play(R.id.button_play_56150, 2200)
                .status(R.id.status_text_56150, "Radio 53379 Live").time(R.id.position_text_56150, "0:02", true)
                .skip(R.id.button_previous_56150, R.id.button_repeat_56150)
                .pause(R.id.button_stop_56150, R.id.button_next_56150)
                .modes(R.id.button_loop_56150, R.id.button_shuffle_56150)
                .toasts(R.string.repeat_one_track_56150, R.string.shuffle_on_56150)
                .share(R.id.menu_share, true, null, "Listening to Radio 53379 Live").rowShare("/radio53379/talk")
                .info(2, R.id.shoutcast_text_56150, "Bitrate: 128", R.id.title_text_56150).loadingShown()
                .run();
    }
}
