/*
 * Fills the track info fields with no playlist info: it removes dialog 3, takes the title and
 * description from the AudioItem, empties artist, album, year and shoutcast, and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class Radio53380$17
implements Runnable
{

    final Radio53380 this$0;
    final AudioItem audioItem;

    Radio53380$17(Radio53380 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        audioItem = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio53380.access$6900(this$0);
        // Here access$7200 runs before the fields are filled, whereas the playlist info listener
        // calls it after.
        Radio53380.access$7200(this$0);
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Radio53380.access$6700(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
