/*
 * Broadcast receiver that accepts intents but does nothing with them, because its constructor and
 * onReceive are both empty.
 */
package com.mivorio.dev241078.app226431;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    	
    }


	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
