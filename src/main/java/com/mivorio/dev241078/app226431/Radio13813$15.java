/*
 * Hands the outcome of a track-info load for one AudioItem back to its Radio13813, either as a
 * status report or as the finished result.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13813$15
    implements TrackInfoLoadTask.PlaylistCallback
{

    // variable containing outer class instance
    final Radio13813 outer;
    final AudioItem item;

    Radio13813$15(Radio13813 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onStatus(String s, int i)
    {
        switch (i)
        {
        // Only codes -3 and -1 keep their text, in lastBadHtml; every other code is ignored, so a
        // later code never clears it.
        case -3: 
        case -1: 
            outer.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        outer.showTrackInfo(item, loadresult);
    }
}
