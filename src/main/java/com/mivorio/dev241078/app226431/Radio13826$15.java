/*
 * Passes TrackInfoLoader playlist callbacks on to the Radio13826 held in this$0, along with the
 * AudioItem captured at construction.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoader;

final class Radio13826$15 implements TrackInfoLoader.PlaylistCallback
{
  final Radio13826 this$0;
  final AudioItem val$item;

  Radio13826$15(Radio13826 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
    if ((code == -3) || (code == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    this.this$0.showTrackInfo(this.val$item, loadResult);
  }
}
