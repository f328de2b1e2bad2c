/*
 * Fills the Radio13822 track-info fields when playlist info arrives, then shows dialog 2 after
 * removing dialog 3. Title and description always come from the captured AudioItem; artist, album
 * and year come from the PlaylistInfo, or become empty strings when it is null. The Shoutcast
 * field is always cleared, and showingTrackInfo is set just before access$7200 runs and the dialog
 * opens.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13822$16 implements PlaylistListener {
    final /* synthetic */ Radio13822 this$0;
    final /* synthetic */ AudioItem val$a;

    Radio13822$16(Radio13822 radio13822, AudioItem audioItem) {
        this.this$0 = radio13822;
        this.val$a = audioItem;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo playlist) {
        this.this$0.removeDialog(3);
        Radio13822.access$6900(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (playlist != null) {
            this.this$0.trackInfoArtist = playlist.artist;
            this.this$0.trackInfoAlbum = playlist.album;
            this.this$0.trackInfoYear = playlist.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Radio13822.access$6700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio13822.access$7200(this.this$0);
        this.this$0.showDialog(2);
    }
}
