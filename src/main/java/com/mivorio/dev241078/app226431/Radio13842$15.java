/*
 * Callback for a track-info load for one AudioItem of a Radio13842: a result is passed with the
 * item to Radio13842.access$4800, and an error message is kept only for certain codes.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13842$15
        implements TrackInfoLoadTask.PlaylistCallback
{

    final Radio13842 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        Radio13842.access$4800(radio, item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in lastBad7Html; any other code is ignored and
        // leaves the earlier value in place.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBad7Html = s;
            return;
        }
    }

    Radio13842$15(Radio13842 radio13842, AudioItem audioitem)
    {
        radio = radio13842;
        item = audioitem;
    }
}
