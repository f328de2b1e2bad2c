/*
 * Fallback that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and Shoutcast.
 */
package com.mivorio.dev241078.app226431;

final class Radio13823$17 implements Runnable {
    final Radio13823 radio;
    final AudioItem item;

    Radio13823$17(Radio13823 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio13823.access$6900(this.radio);
        // Unlike the listener path, access$7200 runs here before the fields are set, not after.
        Radio13823.access$7200(this.radio);
        Radio13823 player = this.radio;
        AudioItem audioItem = this.item;
        player.trackInfoTitle = audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio13823.access$6700(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
