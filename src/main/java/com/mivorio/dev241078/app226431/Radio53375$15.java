/*
 * Callback for a track-info load on one AudioItem. The loaded result goes to radio.showTrackInfo,
 * and for status codes -1 and -3 the received HTML is kept in lastFailedHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53375$15 implements TrackInfoLoadTask.PlaylistCallback {
  final  Radio53375 radio;
  final  AudioItem atrackItem;
  
  Radio53375$15(Radio53375 radio, AudioItem atrackItem) {
    this.radio = radio;
    this.atrackItem = atrackItem;
  }
  
  @Override
  public final void onStatus(String playlistHtml, int copyRightResID) {
    // -3 falls through into -1's store, and -1 falls into the empty -2 case, so -2 and any other
    // code change nothing.
    switch (copyRightResID) {
    case -3:
    case -1:
      radio.lastFailedHtml = playlistHtml;
    case -2:
    }
  }
  
  @Override
  public final void onLoaded(LoadResult loadResult) {
    radio.showTrackInfo(atrackItem, loadResult);
  }
}
