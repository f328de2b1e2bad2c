package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53377 from the launcher, which names its views by number (the names pinned for them):
 * its playlist, its control bar (backward_button pauses, forward_button stops, shuffle goes on,
 * clear back, repeat switches the order and loop the repeat mode), modes, sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53377Test {

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        new StationFlow(Radio53377.class, R.id.recycler_view_main).countAfterReopen()
                .play(0, 1100).time(R.id.time, "0:01", true)
                .status(R.id.status, null)
                .skip(R.id.shuffle, R.id.clear)
                .pause(R.id.backward_button, R.id.forward_button)
                .modes(R.id.loop, R.id.repeat)
                .toasts(R.string.loop_one_toast, 0).repeatAll(R.id.repeat_mode_all_tracks)
                .testItem(R.id.menu_settings, R.string.msg_TestCompleted)
                .share(R.id.shareAction, true, null, null).rowShareFiles(R.array.radio53377_files)
                .info(2, R.id.shoutcast, "Maximum listeners: 32" + System.lineSeparator() + "Bitrate: 128", R.id.title)
                .run();
    }
}
