/*
 * Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and description,
 * with every other track info field cleared. Unlike Radio13811$16, it calls access$7200 before
 * filling the fields.
 */
package com.mivorio.dev241078.app226431;

final class Radio13811$17
  implements Runnable
{
  final Radio13811 this$0;
  final AudioItem val$item;

  Radio13811$17(Radio13811 paramRadio13811, AudioItem paramAudioItem)
  {
    this$0 = paramRadio13811;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio13811.access$6900(this$0);
    Radio13811.access$7200(this$0);
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio13811.access$6700(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
