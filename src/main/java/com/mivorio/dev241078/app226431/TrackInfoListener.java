/*
 * Fills the activity's info fields from a loaded playlist info plus the item's title and
 * description, then shows dialog 2; unlike TrackInfoFallback, name, genre and URL come from the
 * loaded info.
 */
package com.mivorio.dev241078.app226431;

import unnamed.PlaylistInfo;
import unnamed.PlaylistListener;

final class TrackInfoListener implements PlaylistListener {
    final Radio13802 activity;
    final AudioItem item;

    TrackInfoListener(Radio13802 radio13802, AudioItem audioItem) {
        activity = radio13802;
        item = audioItem;
    }

    @Override
	public final void onInfoLoaded(PlaylistInfo playlistInfo) {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.infoTitle = item.title;
        // A null result still opens the dialog, with name, genre and URL set to empty strings
        // instead.
        if(playlistInfo != null) {
            activity.infoName = playlistInfo.name;
            activity.infoGenre = playlistInfo.genre;
            activity.infoUrl = playlistInfo.url;
        } else {
            activity.infoName = "";
            activity.infoGenre = "";
            activity.infoUrl = "";
        }
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.updateInfoDialog();
        activity.infoReady = true;
        activity.refreshViews();
        activity.showDialog(2);
    }
}
