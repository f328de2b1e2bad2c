/*
 * Runnable that shows the track-info dialog with only the item's title and description, setting
 * artist, album, year and Shoutcast to empty strings.
 */
package com.mivorio.dev241078.app226431;

final class Radio13842$17
        implements Runnable
{

    final Radio13842 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio13842.access$6900(radio);
        // Here access$7200 runs before the fields are set, while Radio13842$16 calls it after
        // them.
        Radio13842.access$7200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio13842.access$6700(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio13842$17(Radio13842 radio13842, AudioItem audioitem)
    {
        radio = radio13842;
        item = audioitem;
    }
}
