/*
 * Receives the outcome of a TrackInfoLoadTask for one AudioItem of a Radio13810: a result goes
 * with the item to Radio13810.access$4800, while an error stores the returned HTML in
 * owner.lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13810$15  implements TrackInfoLoadTask.PlaylistCallback
{

    @Override
    public final void onError(String html, int why)
    {
        switch(why)
        {
        case -3: 
        case -1: 
            break;

        default:
            return;
        }
        // Reached only through the -3 and -1 cases; any other code returns above.
        owner.lastBadHtml = html;
    }

    @Override
    public final void onResult(LoadResult tracks)
    {
        Radio13810.access$4800(owner, item, tracks);
    }

    Radio13810$15(Radio13810 radio1810, AudioItem audioitem)
    {
        owner = radio1810;
        item = audioitem;
    }

    final Radio13810 owner;
    final AudioItem item;
}
