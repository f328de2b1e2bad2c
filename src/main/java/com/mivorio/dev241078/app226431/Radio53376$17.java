/*
 * Fills the owner's track info from the item alone, with artist, album, year and shoutcast left
 * blank, then shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev241078.app226431;

final class Radio53376$17 implements Runnable {
    Radio53376$17(Radio53376 radio53376, AudioItem audioItem) {
        this.owner = radio53376;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio53376.clearTrackInfo(owner);
        // Unlike the PlaylistListener callback, this resets the view before the fields are set and
        // updated.
        Radio53376.resetTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio53376.updateTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private Radio53376 owner;
    private AudioItem item;
}
