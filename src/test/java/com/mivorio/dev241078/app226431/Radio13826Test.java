/*
 * Runs the shared station flow on Radio13826 after its screen is first closed and opened again, so
 * the flow skips its later reopen step.
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio13826 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13826Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // The shared text must contain the local stream URL but its action goes unchecked; the
        // repeat button must toast loop_one_toast, and the track info must title the song.
        new StationFlow(Radio13826.class, R.id.recycler_view_main).reopenFirst()
                .play(0, 200)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(R.string.loop_one_toast, 0)
                .share(R.id.shareAction, false, "http://127.0.0.1:8000/radio13826/", null)
                .info(0, R.id.shoutcast, "Maximum listeners: 32" + System.lineSeparator() + "Bitrate: 128", R.id.title)
                .run();
    }
}
