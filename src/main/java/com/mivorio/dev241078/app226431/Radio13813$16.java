/*
 * Fills the Radio13813 track-info fields from one AudioItem plus optional playlist metadata, then
 * shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13813$16
    implements PlaylistListener
{

    // variable containing outer class instance
    final Radio13813 outer;
    final AudioItem item;

    Radio13813$16(Radio13813 radio, AudioItem audioItem)
    {
        outer = radio;
        item = audioItem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistinfo)
    {
        // Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after the
        // views are updated and the display refreshed.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null playlistinfo leaves artist, album and year as empty strings; the title and
        // description always come from the item.
        if (playlistinfo != null)
        {
            outer.trackInfoArtist = playlistinfo.artist;
            outer.trackInfoAlbum = playlistinfo.album;
            outer.trackInfoYear = playlistinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDisplay();
        outer.showDialog(2);
    }
}
