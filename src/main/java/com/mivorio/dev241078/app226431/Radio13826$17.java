/*
 * Fills the same track-info fields as Radio13826$16 but with no lookup result: title and
 * description come from val$item, the other fields are emptied, and dialog 2 is shown.
 */
package com.mivorio.dev241078.app226431;

final class Radio13826$17 implements Runnable
{
  final Radio13826 this$0;
  final AudioItem val$item;

  Radio13826$17(Radio13826 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    
    this.this$0.setPlayingTitle();
    // Unlike Radio13826$16, initializePlayerFields runs here before the track-info fields are
    // assigned.
    this.this$0.initializePlayerFields();
    
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.clearPlaylistFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
