/*
 * Once playlist info arrives, removes dialog 3 and the progress indicator and fills the radio's
 * track fields from the track and the info. It then marks track info as showing and opens dialog
 * 2. A null info blanks artist, album and year, and the shoutcast field is cleared in every case.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53374$16 implements PlaylistListener {
    final Radio53374 radio;
    final AudioItem track;

    Radio53374$16(Radio53374 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.trackTitle = this.track.title;
        if (info != null) {
            this.radio.trackArtist = info.artist;
            this.radio.trackAlbum = info.album;
            this.radio.trackYear = info.year;
        } else {
            this.radio.trackArtist = "";
            this.radio.trackAlbum = "";
            this.radio.trackYear = "";
        }
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.track.description;
        this.radio.showTrackTitleActions();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfo();
        this.radio.showDialog(2);
    }
}
