package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

/**
 * Fills the track info fields from the loaded playlist info and shows dialog 2, first removing
 * dialog 3.
 */
final class Radio53357$16 implements PlaylistListener {
    final Radio53357 this$0;
    final AudioItem val$item;

    Radio53357$16(Radio53357 radio53357, AudioItem audioitem) {
        this.this$0 = radio53357;
        this.val$item = audioitem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlistinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        // Null info still shows the dialog; artist, album and year are set to empty strings so
        // nothing from the previous track remains.
        if (playlistinfo != null) {
            this$0.trackInfoArtist = playlistinfo.artist;
            this$0.trackInfoAlbum = playlistinfo.album;
            this$0.trackInfoYear = playlistinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // the dialog's views are filled from these fields by onPrepareDialog when dialog 2 shows
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
    }


}
