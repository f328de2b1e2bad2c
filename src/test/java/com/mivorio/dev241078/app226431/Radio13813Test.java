/*
 * Runs the shared station flow on Radio13813 from the launcher, passing in its list, button and
 * menu ids and the texts it expects.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Radio13813 from the launcher: playlist, playback, modes, sharing and track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio13813Test {

    @Test
    public void runsItsFlowFromTheLauncher() throws Exception {
        // A tap on the first row plus 1100 ms of clock leaves the time view at 0:01; the repeat
        // toast goes unchecked, the order toast needs only some text, and the track info title is
        // not checked.
        new StationFlow(Radio13813.class, R.id.recycler_view_main)
                .play(0, 1100).time(R.id.time, "0:01", false)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(0, StationFlow.ANY_TOAST)
                .share(R.id.shareAction, true, "/radio13813/", null).rowShare("/radio13813/talk")
                .info(0, R.id.shoutcast, "Maximum listeners: 32" + System.lineSeparator() + "Bitrate: 128", 0)
                .run();
    }
}
