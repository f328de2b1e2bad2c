/*
 * Runs the shared StationFlow once against Radio53380. exactStart and countAfterReopen are
 * switched on, and reopenFirst, repeatAll and testItem are never called, so those steps are
 * skipped.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53380 from the launcher: its playlist, playback through its control bar (whose buttons are
 * named apart from what they do), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53380Test {

    @Test
    public void stationRunsItsPlaylistPlaybackModesShareAndTrackInfo() throws Exception {
        // Each id is passed in the slot of the action it performs, not the one its name suggests:
        // next is action_previous_track, previous is stop, pause is button and stop is skipButton.
        // After 2200 ms of clock the time view must read 0:02.
        new StationFlow(Radio53380.class, R.id.recycler_view).exactStart().countAfterReopen()
                .play(R.id.playButton, 2200)
                .status(R.id.trackTitleText, "Radio 53380 Live").time(R.id.timeText, "0:02", true)
                .skip(R.id.action_previous_track, R.id.stop)
                .pause(R.id.button, R.id.skipButton)
                .modes(R.id.action_toggle_repeat, R.id.action_toggle_mode)
                .toasts(R.string.repeat_one_track, R.string.playMode_shuffle)
                .share(R.id.action_share, true, null, "Listening to Radio 53380 Live").rowShare("/radio53380/classics")
                .info(2, R.id.shoutcastText, "Bitrate: 128", R.id.titleText).loadingShown()
                .run();
    }
}
