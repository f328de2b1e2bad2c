/*
 * Shows the info dialog for one item using only its own title and description, with name, genre,
 * URL and notes blanked.
 */
package com.mivorio.dev241078.app226431;

final class TrackInfoFallback implements Runnable {
    final Radio13802 activity;
    final AudioItem item;

    TrackInfoFallback(Radio13802 radio13802, AudioItem audioItem) {
        activity = radio13802;
        item = audioItem;
    }

    @Override
	public final void run() {
        activity.removeDialog(3);
        activity.hideProgress();
        activity.refreshViews();
        activity.infoTitle = item.title;
        activity.infoName = "";
        activity.infoGenre = "";
        activity.infoUrl = "";
        activity.infoNotes = "";
        activity.infoDescription = item.description;
        activity.updateInfoDialog();
        // infoReady is set only after updateInfoDialog has filled the fields, just before dialog 2
        // is shown.
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
