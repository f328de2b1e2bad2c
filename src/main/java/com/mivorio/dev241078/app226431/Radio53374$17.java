/*
 * Shows track details without fetched info. It removes dialog 3 and the progress indicator, takes
 * title and description from the track, blanks artist, album, year and shoutcast, and opens dialog
 * 2.
 */
package com.mivorio.dev241078.app226431;

final class Radio53374$17 implements Runnable {
    final Radio53374 radio;
    final AudioItem track;

    Radio53374$17(Radio53374 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.dismissTrackInfoProgress();
        this.radio.trackTitle = this.track.title;
        this.radio.trackArtist = "";
        this.radio.trackAlbum = "";
        this.radio.trackYear = "";
        this.radio.trackShoutcast = "";
        this.radio.trackDescription = this.track.description;
        this.radio.updateTrackInfo();
        this.radio.showTrackTitleActions();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
