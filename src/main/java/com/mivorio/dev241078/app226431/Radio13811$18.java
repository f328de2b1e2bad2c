/*
 * Runnable that closes dialog 3 and shows the failure_get_track_info string in a long toast.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio13811$18
  implements Runnable
{
  final Radio13811 this$0;

  Radio13811$18(Radio13811 paramRadio13811)
  {
    this$0 = paramRadio13811;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
  }
}
