/*
 * Shows track info for an AudioItem with no loaded details: it removes dialog 3, fills in only the
 * title and description, leaves the other fields empty, and shows dialog 2.
 */
package com.mivorio.dev241078.app226431;

final class Radio53375$17 implements Runnable {
  final Radio53375 radio;
  final  AudioItem atrackItem;
  
  Radio53375$17(Radio53375 radio, AudioItem atrackItem) {
    this.radio = radio;
    this.atrackItem = atrackItem;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    // Unlike the listener path, this refreshes the layout before the fields are bound and
    // showingTrackInfo is set.
    Radio53375.refreshInfoLayout(radio);
    radio.infoTitle = atrackItem.title;
    radio.infoArtist = "";
    radio.infoAlbum = "";
    radio.infoYear = "";
    radio.infoShoutcast = "";
    radio.infoDescription = atrackItem.description;
    radio.bindTrackInfo();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
