/*
 * When playlist info for an AudioItem arrives, closes dialog 3 and fills the owner's info fields
 * before opening dialog 2. Title and description come from the item, and artist, album and year
 * come from the info, or are blank when it is null.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13810$16  implements PlaylistListener
{

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistinfo)
    {
        owner.removeDialog(3);
        Radio13810.access$6900(owner);
        owner.infoTitle = item.title;
        if(playlistinfo != null)
        {
            owner.infoArtist = playlistinfo.artist;
            owner.infoAlbum = playlistinfo.album;
            owner.infoYear = playlistinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The shoutcast field is cleared whether or not info was found.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Radio13810.access$6700(owner);
        owner.showingTrackInfo = true;
        // Called after access$6700 and showingTrackInfo are set, just before dialog 2 opens.
        Radio13810.access$7200(owner);
        owner.showDialog(2);
    }

    Radio13810$16(Radio13810 radio1810, AudioItem audioitem)
    {
        owner = radio1810;
        item = audioitem;
    }

    final Radio13810 owner;
    final AudioItem item;
}
