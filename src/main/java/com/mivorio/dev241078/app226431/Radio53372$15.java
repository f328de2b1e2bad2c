/*
 * Callback for the track-info load of one AudioItem. A finished result goes to
 * Radio53372.access$4800 together with the item, and error codes -3 and -1 store the HTML in
 * outer.lastBadHtml.
 */
package com.mivorio.dev241078.app226431;

import unnamed.LoadResult;
import unnamed.TrackInfoLoadTask;

final class Radio53372$15 implements TrackInfoLoadTask.PlaylistCallback {
	final Radio53372 outer;
	final AudioItem item;
	
	Radio53372$15(Radio53372 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {if ((errorCode == -3) || (errorCode == -1)) {outer.lastBadHtml = html;}}
	@Override
    public final void onLoaded(LoadResult result) {Radio53372.access$4800(this.outer, this.item, result);}
}
