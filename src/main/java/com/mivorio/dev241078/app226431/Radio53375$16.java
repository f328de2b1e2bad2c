/*
 * Fills the track-info fields of a Radio53375 once playlist info arrives for one AudioItem, then
 * removes dialog 3 and shows dialog 2. Title and description come from the item, and artist, album
 * and year come from the loaded info.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class Radio53375$16 implements PlaylistListener {
  final Radio53375 radio;
  final  AudioItem atrackItem;
  
  Radio53375$16(Radio53375 radio, AudioItem atrackItem) {
    this.radio = radio;
    this.atrackItem = atrackItem;
  }
  
  @Override
  public final void onInfoLoaded(PlaylistInfo playlistInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.infoTitle = atrackItem.title;
    // Null info leaves artist, album and year as empty strings rather than null.
    if (playlistInfo != null) {
      radio.infoArtist = playlistInfo.artist;
      radio.infoAlbum = playlistInfo.album;
      radio.infoYear = playlistInfo.year;
    } else {
      radio.infoArtist = "";
      radio.infoAlbum = "";
      radio.infoYear = "";
    }
    radio.infoShoutcast = "";
    radio.infoDescription = atrackItem.description;
    radio.bindTrackInfo();
    radio.showingTrackInfo = true;
    // The layout is refreshed only after the fields are bound and showingTrackInfo is set.
    Radio53375.refreshInfoLayout(radio);
    radio.showDialog(2);
  }
}
