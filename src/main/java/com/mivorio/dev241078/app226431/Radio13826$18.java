/*
 * Removes dialog 3 and shows a long toast with failure_get_track_info, using the Radio13826 in
 * this$0 as the context.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13826$18 implements Runnable
{
  final Radio13826 this$0;

  Radio13826$18(Radio13826 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
  }
}
