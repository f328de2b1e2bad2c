/*
 * Runs Radio13839's launcher flow through one StationFlow chain with reopenFirst and this
 * station's ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio13839 from the launcher: its playlist, playback, modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio13839Test {

    @Test
    public void playlistPlaybackModesShareAndTrackInfo() throws Exception {
        // The list is playlistRecyclerView and pause uses the imageButton ids, while the other
        // buttons share names with Radio13822; share uses action_share and false.
        new StationFlow(Radio13839.class, R.id.playlistRecyclerView).reopenFirst()
                .play(0, 200)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.imageButtonPrev, R.id.imageButtonEnd)
                .modes(R.id.loop, R.id.repeat)
                .toasts(R.string.loop_one_toast, 0)
                .share(R.id.action_share, false, "http://127.0.0.1:8000/radio13839/", null)
                .info(0, R.id.shoutcast, "128", R.id.title)
                .run();
    }
}
