/*
 * Shows playlist info for one AudioItem. It closes dialog 3 and fills the activity's track info
 * fields with the item title and description and with the artist, album and year from the result.
 * It then sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio13811$16
  implements PlaylistListener
{
  final Radio13811 this$0;
  final AudioItem val$item;

  Radio13811$16(Radio13811 paramRadio13811, AudioItem paramAudioItem)
  {
    this$0 = paramRadio13811;
    val$item = paramAudioItem;
  }

  @Override
  public final void onResult(PlaylistInfo paramPlaylistInfo)
  {
    this$0.removeDialog(3);
    Radio13811.access$6900(this$0);
    this$0.trackInfoTitle = val$item.title;
    if (paramPlaylistInfo != null)
    {
      this$0.trackInfoArtist = paramPlaylistInfo.artist;
      this$0.trackInfoAlbum = paramPlaylistInfo.album;
      this$0.trackInfoYear = paramPlaylistInfo.year;
    }
    else
    {
      // A null result still opens the dialog, with artist, album and year left blank.
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    Radio13811.access$6700(this$0);
    this$0.showingTrackInfo = true;
    Radio13811.access$7200(this$0);
    this$0.showDialog(2);
  }
}
