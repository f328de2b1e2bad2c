/*
 * Callback for a track info load about one AudioItem: a result goes with that item to
 * Radio53380.access$4800, and an error's html is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53380$15
implements TrackInfoLoadTask.Callback
{

    final Radio53380 this$0;
    final AudioItem audioItem;

    Radio53380$15(Radio53380 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        audioItem = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        Radio53380.access$4800(this$0, audioItem, loadresult);
    }
}
