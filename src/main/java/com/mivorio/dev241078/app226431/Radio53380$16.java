/*
 * Once playlist info arrives for an AudioItem, removes dialog 3, fills the outer Radio53380's
 * track info fields from the item and the info, marks track info as showing and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53380$16
implements PlaylistListener
{

    final Radio53380 this$0;
    final AudioItem audioItem;

    Radio53380$16(Radio53380 this$0, AudioItem audioitem)
    {
        this.this$0 = this$0;
        audioItem = audioitem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistinfo)
    {
        this$0.removeDialog(3);
        Radio53380.access$6900(this$0);
        this$0.trackInfoTitle = audioItem.title;
        if (playlistinfo != null)
        {
            this$0.trackInfoArtist = playlistinfo.artist;
            this$0.trackInfoAlbum = playlistinfo.album;
            this$0.trackInfoYear = playlistinfo.year;
        } else
        {
            // A null info sets artist, album and year to empty strings, so no earlier values
            // remain.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Radio53380.access$6700(this$0);
        this$0.showingTrackInfo = true;
        Radio53380.access$7200(this$0);
        this$0.showDialog(2);
    }
}
