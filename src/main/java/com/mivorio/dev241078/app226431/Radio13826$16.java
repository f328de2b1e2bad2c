/*
 * When playlist info arrives, fills the track-info fields of the Radio13826 in this$0 from that
 * info and the captured AudioItem, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13826$16 implements PlaylistListener
{
  final Radio13826 this$0;
  final AudioItem val$item;

  Radio13826$16(Radio13826 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onInfoLoaded(PlaylistInfo info)
  {
    this.this$0.removeDialog(3);
    
    this.this$0.setPlayingTitle();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info blanks artist, album and year so that values from an earlier track are not
    // shown.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.clearPlaylistFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.initializePlayerFields();
    this.this$0.showDialog(2);
  }
}
