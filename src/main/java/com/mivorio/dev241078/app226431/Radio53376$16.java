/*
 * When playlist info arrives, removes dialog 3, rebuilds the owner's track-info fields from the
 * item and the info, updates them, marks track info as showing, resets the view and shows dialog
 * 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53376$16 implements PlaylistListener {
    Radio53376$16(Radio53376 radio53376, AudioItem audioItem) {
        this.owner = radio53376;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        owner.removeDialog(3);
        Radio53376.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null info blanks artist, album and year instead of failing, so the dialog still opens
        // with the item's title and description.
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
        Radio53376.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Radio53376.resetTrackInfoView(owner);
        owner.showDialog(2);
    }

    private Radio53376 owner;
    private AudioItem item;
}
