/*
 * When playlist info arrives for an item, this listener removes dialog 3, fills the player's
 * track-info fields from the item and the info, then sets showingTrackInfo and shows dialog 2.
 * Before showing the dialog it calls Radio13823.access$6900, access$6700 and access$7200, in that
 * order around the field updates.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13823$16 implements PlaylistListener {
    final Radio13823 radio;
    final AudioItem item;

    Radio13823$16(Radio13823 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        this.radio.removeDialog(3);
        Radio13823.access$6900(this.radio);
        Radio13823 player = this.radio;
        AudioItem audioItem = this.item;
        player.trackInfoTitle = audioItem.title;
        // A null info blanks artist, album and year, so values from an earlier item are never
        // shown. The Shoutcast field is cleared in every case.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio13823.access$6700(this.radio);
        this.radio.showingTrackInfo = true;
        Radio13823.access$7200(this.radio);
        this.radio.showDialog(2);
    }
}
