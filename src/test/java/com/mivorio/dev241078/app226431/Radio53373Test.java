/*
 * Runs Radio53373's launcher flow through one StationFlow chain that uses countAfterReopen instead
 * of reopenFirst and adds repeatAll and testItem steps, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53373 from the launcher: its playlist, its scrambled control bar (previous pauses, next
 * stops, stop goes back, rewind on, shuffle switches the order, repeat the repeat mode), modes,
 * sharing and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53373Test {

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        // Share passes null where earlier stations gave a URL, and rowShareFiles takes the
        // station's files array instead of a row path; repeatAll uses rtmode_repeat_all; info gets
        // 2 and reads trackInfoRadioText.
        new StationFlow(Radio53373.class, R.id.recycler).countAfterReopen()
                .play(0, 1100).time(R.id.playtime, "0:01", true)
                .status(R.id.playstatus, null)
                .skip(R.id.rewind, R.id.stop)
                .pause(R.id.previous, R.id.next)
                .modes(R.id.repeat, R.id.shuffle)
                .toasts(R.string.loop_one_toast, 0).repeatAll(R.id.rtmode_repeat_all)
                .testItem(R.id.favorites, R.string.msg_TestCompleted)
                .share(R.id.share, true, null, null).rowShareFiles(R.array.radio53373_files)
                .info(2, R.id.trackInfoRadioText, "128", R.id.title)
                .run();
    }
}
