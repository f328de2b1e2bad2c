/*
 * Callback for a track info lookup on one AudioItem: onStatus stores the text in lastBadHtml only
 * for codes -3 and -1 and ignores all other codes, while onLoaded hands the item and the result to
 * Radio13811.access$4800.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio13811$15 implements TrackInfoLoadTask.PlaylistCallback
{
   final Radio13811 this$0;
   final AudioItem val$item;

   Radio13811$15(Radio13811 paramRadio13811, AudioItem paramAudioItem)
   {
      this$0 = paramRadio13811;
      val$item = paramAudioItem;
   }

   @Override
   public final void onStatus(String paramString, int paramInt)
   {
      // Remember the text of failed lookups
      if (paramInt != -3 && paramInt != -1) {
         return;
      }
      this$0.lastBadHtml = paramString;
   }

   @Override
   public final void onLoaded(LoadResult paramLoadResult)
   {
      Radio13811.access$4800(this$0, val$item, paramLoadResult);
   }

}
