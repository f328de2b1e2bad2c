package com.mivorio.dev241078.app226431;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev241078.app226431:
//            Radio53359

final class Radio53359$18
    implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast with the string resource R.string.failure_get_track_info.
     */
    Radio53359$18(Radio53359 radio53359)
    {
        radio = radio53359;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.failure_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio53359 radio;
}
