/*
 * Runs Radio53374's launcher flow through one StationFlow chain with countAfterReopen and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53374 from the launcher: its playlist, its scrambled player buttons (button_next pauses,
 * button_previous stops, button_playlist goes back, button_skip_forward on), modes, sharing and
 * track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53374Test {

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        // There is no status or testItem step; the toast is repeat_text_one_track; repeatAll uses
        // item_set_playlist_repeat_all; share goes through item_save with null and a row path
        // ending in "talk"; info gets 2.
        new StationFlow(Radio53374.class, R.id.track_list).countAfterReopen()
                .play(0, 1100).time(R.id.time, "0:01", true)
                .skip(R.id.button_skip_forward, R.id.button_playlist)
                .pause(R.id.button_next, R.id.button_previous)
                .modes(R.id.button_repeat, R.id.button_playlist_mode)
                .toasts(R.string.repeat_text_one_track, 0).repeatAll(R.id.item_set_playlist_repeat_all)
                .share(R.id.item_save, true, null, null).rowShare("/radio53374/talk")
                .info(2, R.id.shoutcastValue, "128", R.id.trackTitle)
                .run();
    }
}
