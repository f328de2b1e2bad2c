/*
 * Runnable that closes dialog 3, drops the pending track-info task and item, resets the scroll
 * position and opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev241078.app226431;

final class Radio53357$17 implements Runnable {
    final Radio53357 this$0;
    final AudioItem val$item;

    Radio53357$17(Radio53357 radio53357, AudioItem audioitem) {
        this.this$0 = radio53357;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingTrackItem = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        // Artist, album, year and shoutcast fields are cleared here because no looked-up info
        // exists on this path.
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // the dialog's views are filled from these fields by onPrepareDialog when dialog 2 shows
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }


}
