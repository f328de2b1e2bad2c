/*
 * A fallback Runnable that closes dialog 3, stops the refresh progress, and shows dialog 2 with
 * only the item's title and description.
 */
package com.mivorio.dev241078.app226431;

// Referenced classes of package com.mivorio.dev241078.app226431:
//            Radio53359

final class Radio53359$17
    implements Runnable
{

    Radio53359$17(Radio53359 radio53359, AudioItem audioitem)
    {
        radio = radio53359;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.stopRefreshProgress();
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty because no looked-up info exists on
        // this path.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio53359 radio;
    final AudioItem item;
}
