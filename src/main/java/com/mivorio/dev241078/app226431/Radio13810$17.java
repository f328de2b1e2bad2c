/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with artist,
 * album, year and shoutcast blanked. Unlike Radio13810$16, it calls access$7200 before the fields
 * are set rather than after access$6700.
 */
package com.mivorio.dev241078.app226431;

final class Radio13810$17
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio13810.access$6900(owner);
        Radio13810.access$7200(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Radio13810.access$6700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio13810$17(Radio13810 radio1810, AudioItem audioitem)
    {
        owner = radio1810;
        item = audioitem;
    }

    final Radio13810 owner;
    final AudioItem item;
}
