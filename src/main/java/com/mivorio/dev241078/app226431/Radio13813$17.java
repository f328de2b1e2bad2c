/*
 * Runnable that shows track info for one AudioItem on a Radio13813, using only the item's title
 * and description.
 */
package com.mivorio.dev241078.app226431;

final class Radio13813$17
    implements Runnable
{

    // variable containing outer class instance
    final Radio13813 outer;
    final AudioItem item;

    Radio13813$17(Radio13813 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set empty, as in the null-playlistinfo case of
        // Radio13813$16, before the views update and dialog 2 shows.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        outer.showDialog(2);
    }
}
