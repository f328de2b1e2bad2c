/*
 * Track-info listener for one item: a loaded result goes with the item to the owner's
 * showTrackInfo, and URLs reported with retries of -3 or -1 become the owner's lastBadUrl.
 */
package com.mivorio.dev241078.app226431;

import unnamed.TrackInfo;
import unnamed.TrackInfoLoadTask;

final class TrackInfoCallback4 implements TrackInfoLoadTask.Listener {
	final Radio53377 owner;
    final AudioItem item;
    TrackInfoCallback4(Radio53377 radio, AudioItem it) { 
    	owner = radio; 
    	item = it; 
    }

    @Override
    public final void onUrlStatus(final String url, int retries) {
        // Both listed cases store the URL; every other retries value leaves lastBadUrl unchanged.
        switch (retries) {
            case -3:
            case -1:
                owner.lastBadUrl = url;                
            default:
                // Ignore others
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);        
    }
}
