/*
 * Runs Radio53376's launcher flow through one StationFlow chain with countAfterReopen and this
 * station's player-prefixed ids, ending in run().
 */
package com.mivorio.dev241078.app226431;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio53376 from the launcher: its playlist, its control bar (playerSkip stops), modes, sharing
 * and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53376Test {

    @Test
    public void playlistPlaybackModesSharingAndTrackInfo() throws Exception {
        // Menu steps use capitalised Action ids for repeat all, the test item and share;
        // rowShareFiles takes radio53376_files; status reads playerTitle with null; info gets 2
        // and reads trackInfo ids.
        new StationFlow(Radio53376.class, R.id.playlist).countAfterReopen()
                .play(0, 1100).time(R.id.playerTimeCaption, "0:01", true)
                .status(R.id.playerTitle, null)
                .skip(R.id.playerForward, R.id.playerBackward)
                .pause(R.id.playerPause, R.id.playerSkip)
                .modes(R.id.playerRepeat, R.id.playerShuffle)
                .toasts(R.string.loop_one_toast, 0).repeatAll(R.id.ActionRepeatAll)
                .testItem(R.id.ActionAlsoOn, R.string.msg_TestCompleted)
                .share(R.id.ActionShare, true, null, null).rowShareFiles(R.array.radio53376_files)
                .info(2, R.id.trackInfoShoutcast, "128", R.id.trackInfoTitle)
                .run();
    }
}
