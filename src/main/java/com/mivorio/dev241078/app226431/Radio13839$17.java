/*
 * Runnable that shows the track-info dialog for an item using only its title and description, with
 * the other fields blank, after closing dialog 3 and clearing the pending request.
 */
package com.mivorio.dev241078.app226431;

final class Radio13839$17 implements Runnable {
    final Radio13839 radio;
    final AudioItem item;

    Radio13839$17(Radio13839 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoRequest();
        // Here the display is refreshed before the fields are set and before showingTrackInfo is
        // raised.
        radio.refreshDisplay();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
