package com.mivorio.dev241078.app226431;

final class Radio13827$17 implements Runnable {

    Radio13827$17(Radio13827 paramRadio, AudioItem paramAudioItem) {
        owner = paramRadio;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same display as the PlaylistListener path with no info: title and description come from
        // the item and the other fields are empty.
        owner.removeDialog(3);
        owner.trackInfoScrollY = 0;
        // the rows' visibility: onPrepareDialog(2), run by showDialog(2) below
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // the fields reach the dialog's views in onPrepareDialog(2), run by showDialog(2) below
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem item;
    final Radio13827 owner;
}
