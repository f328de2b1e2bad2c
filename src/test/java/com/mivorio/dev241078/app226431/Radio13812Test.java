/*
 * Runs Radio13812's launcher flow through one StationFlow chain built from this station's
 * capitalised view ids, with run() as the last call.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio13812 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13812Test {

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        // Share uses menu_share and the path "/radio13812/"; the row share path ends in "dance",
        // and time takes false like the other stations that pass ANY_TOAST.
        new StationFlow(Radio13812.class, R.id.PlaylistView)
                .play(0, 1100).time(R.id.TimeView, "0:01", false)
                .skip(R.id.PrevButton, R.id.NextButton)
                .pause(R.id.PauseButton, R.id.SkipButton)
                .modes(R.id.RepeatButton, R.id.ShuffleButton)
                .toasts(0, StationFlow.ANY_TOAST)
                .share(R.id.menu_share, true, "/radio13812/", null).rowShare("/radio13812/dance")
                .info(0, R.id.InfoShoutcast, "128", 0)
                .run();
    }
}
