/*
 * Shows dialog 2 for the captured AudioItem with only its title and description, clearing the
 * artist, album, year and Shoutcast fields after removing dialog 3. It matches the null-info path
 * of Radio13822$16, except that access$7200 runs before the fields are set rather than after
 * showingTrackInfo.
 */
package com.mivorio.dev241078.app226431;

final class Radio13822$17 implements Runnable {
    final /* synthetic */ Radio13822 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio13822$17(Radio13822 radio13822, AudioItem audioItem) {
        this.this$0 = radio13822;
        this.val$a = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio13822.access$6900(this.this$0);
        Radio13822.access$7200(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio13822.access$6700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
