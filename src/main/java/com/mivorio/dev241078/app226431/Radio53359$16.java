/*
 * When playlist info arrives, closes dialog 3, stops the refresh progress, fills the activity's
 * track-info fields from the item and the info, then opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

// Referenced classes of package com.mivorio.dev241078.app226431:
//            Radio53359

final class Radio53359$16
    implements PlaylistListener
{

    Radio53359$16(Radio53359 radio53359, AudioItem audioitem)
    {
        radio = radio53359;
        item = audioitem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistinfo)
    {
        radio.removeDialog(3);
        radio.stopRefreshProgress();
        radio.trackInfoTitle = item.title;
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
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.bindTrackInfo();
        radio.showingTrackInfo = true;
        // Here resetTrackInfo runs after bindTrackInfo, whereas Radio53359$17 calls it before
        // setting the fields.
        radio.resetTrackInfo();
        radio.showDialog(2);
    }

    final Radio53359 radio;
    final AudioItem item;
}
