/*
 * Shows track info from the item alone: closes dialog 3, sets the title and description, blanks
 * artist, album, year and shoutcast, and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class Radio53379$17
implements Runnable {
    final /* synthetic */ Radio53379 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio53379$17(Radio53379 radio53379, AudioItem audioItem) {
        this.this$0 = radio53379;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio53379.access$6900(this.this$0);
        Radio53379.access$7200(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio53379.access$6700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
