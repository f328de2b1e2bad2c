/*
 * Runs Radio13801's launcher flow through one StationFlow chain that gets this station's list,
 * time, button, menu and info view ids, with run() as the last call.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio13801 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13801Test {

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        // Share is checked against the bare path "/radio13801/" with a row path ending in "talk";
        // toasts passes 0 and StationFlow.ANY_TOAST, and time takes false as its third argument.
        new StationFlow(Radio13801.class, R.id.playlistView)
                .play(0, 1100).time(R.id.timeView, "0:01", false)
                .skip(R.id.player_download_button, R.id.player_info_button)
                .pause(R.id.pause_button, R.id.skip_button)
                .modes(R.id.player_repeat_button, R.id.player_loop_button)
                .toasts(0, StationFlow.ANY_TOAST)
                .share(R.id.sharePlaylist, true, "/radio13801/", null).rowShare("/radio13801/talk")
                .info(0, R.id.shoutcast_status_text, "128", 0)
                .run();
    }
}
