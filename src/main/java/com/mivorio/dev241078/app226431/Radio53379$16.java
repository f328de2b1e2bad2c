/*
 * When playlist info arrives, this closes dialog 3, fills the outer activity's track-info fields
 * from the item and the info, and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53379$16
implements PlaylistListener {
    final /* synthetic */ Radio53379 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53379$16(Radio53379 radio53379, AudioItem audioItem) {
        this.this$0 = radio53379;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo info) {
        this.this$0.removeDialog(3);
        Radio53379.access$6900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null info blanks artist, album and year, so the dialog still opens with the item's
        // title and description.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio53379.access$6700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio53379.access$7200(this.this$0);
        this.this$0.showDialog(2);
    }
}
