/*
 * Runs Radio13810's launcher flow through one StationFlow chain built from this station's
 * camel-case view and menu ids, with run() as the last call.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio13810 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13810Test {

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        // The list is songList and the share menu is shareMenuId; the row share path ends in
        // "chill" rather than "talk", and time takes false.
        new StationFlow(Radio13810.class, R.id.songList)
                .play(0, 1100).time(R.id.timeDisplay, "0:01", false)
                .skip(R.id.nextTrackButton, R.id.pauseButton)
                .pause(R.id.previousButton, R.id.nextButton)
                .modes(R.id.repeatButton, R.id.shuffleButton)
                .toasts(0, StationFlow.ANY_TOAST)
                .share(R.id.shareMenuId, true, "/radio13810/", null).rowShare("/radio13810/chill")
                .info(0, R.id.infoValue, "128", 0)
                .run();
    }
}
