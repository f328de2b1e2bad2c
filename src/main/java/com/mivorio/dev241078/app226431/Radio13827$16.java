/*
 * When playlist info arrives, this listener closes dialog 3, fills the owner's track info fields
 * from the audio item and the info, applies them, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13827$16 implements PlaylistListener {

    Radio13827$16(Radio13827 paramRadio, AudioItem paramAudioItem) {
        owner = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info blanks the artist, album and year; the Shoutcast field is blanked in every
        // case.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.setTrackInfoVisible();
        owner.showDialog(2);
    }

    final AudioItem item;
    final Radio13827 owner;
}
