/*
 * Removes dialog 3 from the given Radio53375 and shows a long toast with the
 * failure_get_track_info string.
 */
package com.mivorio.dev241078.app226431;

import android.widget.Toast;

final class Radio53375$18 implements Runnable {
  final Radio53375 radio;
  
  Radio53375$18(Radio53375 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
  }
}
