/*
 * Listener that, once playlist info for an item arrives, closes dialog 3, clears the pending
 * request and fills the screen's track-info fields. It then prepares and shows dialog 2 with the
 * showingTrackInfo flag set.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13839$16 implements PlaylistListener {
    final Radio13839 radio;
    final AudioItem item;

    Radio13839$16(Radio13839 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(final PlaylistInfo playlistInfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // Null info sets artist, album and year to empty strings, so values from an earlier track
        // are not shown.
        if(playlistInfo != null)
        {
            radio.trackInfoArtist = playlistInfo.artist;
            radio.trackInfoAlbum = playlistInfo.album;
            radio.trackInfoYear = playlistInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked on this path, and the description comes from the
        // item rather than the loaded info.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.refreshDisplay();
        radio.showDialog(2);
    }
}
