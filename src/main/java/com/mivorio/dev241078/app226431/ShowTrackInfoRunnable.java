/*
 * Shows track info for a track with no fetched metadata. It closes dialog 3 and shows the time bar
 * and info view. It fills only the title and description and blanks the other fields, then
 * refreshes the layout, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio53378 radio;
    final AudioItem track;


    ShowTrackInfoRunnable(final Radio53378 radio, final AudioItem track) {
        this.radio = radio;
        this.track = track;
    }


    // Runnable methods

    @Override
    public final void run() {
        radio.removeDialog(3);

        radio.showNowPlayingTrackTimeBar();
        radio.showTrackInfo();

        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        radio.updateTrackInfoLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
