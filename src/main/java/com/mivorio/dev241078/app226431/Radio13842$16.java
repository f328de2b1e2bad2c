/*
 * Listener that fills the Radio13842 track-info fields from one AudioItem and the PlaylistInfo it
 * receives, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13842$16
        implements PlaylistListener
{

    final Radio13842 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(PlaylistInfo playlistinfo)
    {
        radio.removeDialog(3);
        Radio13842.access$6900(radio);
        radio.trackInfoTitle = item.title;
        // A null PlaylistInfo sets artist, album and year to empty strings, so details from an
        // earlier item are not shown.
        if (playlistinfo != null)
        {
            radio.trackInfoArtist = playlistinfo.artist;
            radio.trackInfoAlbum = playlistinfo.album;
            radio.trackInfoYear = playlistinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on each call, and the description comes from the item,
        // not from the PlaylistInfo.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio13842.access$6700(radio);
        radio.showingTrackInfo = true;
        Radio13842.access$7200(radio);
        radio.showDialog(2);
    }

    Radio13842$16(Radio13842 radio13842, AudioItem audioitem)
    {
        radio = radio13842;
        item = audioitem;
    }
}
