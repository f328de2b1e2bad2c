/*
 * Runs Radio13842's launcher flow through one StationFlow chain with reopenFirst, this station's
 * podcast-named ids and run() as the last call.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio13842 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13842Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // Unlike the 200 used by other reopenFirst stations, play gets 1100 with "0:01" expected
        // and time takes true; status passes null; the second toast is a literal number; info gets
        // 1.
        new StationFlow(Radio13842.class, R.id.podcast_list_view).reopenFirst()
                .play(0, 1100).time(R.id.podcast_progress_text, "0:01", true)
                .status(R.id.podcast_status_text, null)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.podcast_pause_button, R.id.podcast_next_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(0, 0x7f0d010e)
                .share(R.id.share, true, "http://127.0.0.1:8000/radio13842/", null)
                .info(1, R.id.track_shoutcast, "128", R.id.track_title)
                .run();
    }
}
