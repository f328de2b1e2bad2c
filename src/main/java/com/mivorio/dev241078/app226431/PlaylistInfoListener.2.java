/*
 * Handles the playlist metadata answer for one track. It closes dialog 3 and shows the time bar.
 * It fills the activity's track-info fields from the track and, when the info is non-null, from
 * its artist, album and year. It then refreshes the layout, marks the info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class PlaylistInfoListener2 implements PlaylistListener {
    final Radio53378 radio;
    final AudioItem track;


    PlaylistInfoListener2(final Radio53378 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }


    // PlaylistListener methods

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        radio.removeDialog(3);

        radio.showNowPlayingTrackTimeBar();

        radio.trackInfoTitle = track.title;
        // A null answer blanks artist, album and year, so values left from an earlier track never
        // show.
        if (playlistInfo != null) {
            radio.trackInfoArtist = playlistInfo.artist;
            radio.trackInfoAlbum = playlistInfo.album;
            radio.trackInfoYear = playlistInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;

        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showTrackInfo();
        radio.showDialog(2);
    }
}
