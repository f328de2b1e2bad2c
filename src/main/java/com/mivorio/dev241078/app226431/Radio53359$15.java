/*
 * Callback for a track-info load. A loaded result is shown through the activity's showTrackInfo,
 * and for error codes -3 and -1 the error text is kept in lastBadHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

// Referenced classes of package com.mivorio.dev241078.app226431:
//            Radio53359

final class Radio53359$15
    implements TrackInfoLoadTask.PlaylistCallback
{

    Radio53359$15(Radio53359 radio53359, AudioItem audioitem)
    {
        radio = radio53359;
        item = audioitem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Every other error code is ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            radio.lastBadHtml = s;
            break;
        }
    }

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        radio.showTrackInfo(item, loadresult);
    }

    final Radio53359 radio;
    final AudioItem item;
}
