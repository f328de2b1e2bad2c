/*
 * Starts SetRingtoneService directly with the three extras a screen would send, then reads back
 * which of the service's two local broadcasts arrived last. One test copies a bundled asset into
 * the media store and makes it the default ringtone, then checks both the bytes and the stored
 * row. The other test feeds inputs the service must turn down and expects ERROR each time. The
 * receiver is registered once per test instance and shares the results list with every call.
 */
package com.mivorio.dev241078.app226431;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Outcomes in arrival order, seeded with a "-" marker on first use. If a call broadcasts
     * nothing, setRingtone returns the previous outcome, or "-" on the first call.
     */
    final List<String> results = new ArrayList<>();

    /** Starts the service as a screen's saveToRingtone does and returns what it broadcast. */
    String setRingtone(AudioItem item, String folder, int type) {
        // An empty list means the receiver is not registered yet; the "-" added below keeps this
        // block from running again in the same test.
        if (results.isEmpty()) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev241078.app226431.SetRingtoneService.ERROR");
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Keeps only the text after the last dot of the action, so
                    // ...SetRingtoneService.RINGTONE_SET is recorded as RINGTONE_SET and
                    // ...SetRingtoneService.ERROR as ERROR.
                    results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }, filter);
            results.add("-");
        }
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE", type);
        // onHandleIntent runs on this thread, so the service's work is finished when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Lets the main looper deliver any broadcast the service queued, so the receiver has run
        // before the last result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        AudioItem bell = new AudioItem("bell.ogg", "Bell", "", AudioItem.TrackType.FILE);
        assertEquals("RINGTONE_SET", setRingtone(bell, "tones", RingtoneManager.TYPE_RINGTONE));

        // The service's copy is found through the default ringtone setting and compared byte for
        // byte with the asset read from the tones folder.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream asset = app.getAssets().open("tones/bell.ogg");
             InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // The media store row must carry the item's title, be flagged as a ringtone and sit under
        // the ringtones directory.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Bell", row.getString(0));
            assertEquals(1, row.getInt(1));
            assertTrue(row.getString(2).startsWith(Environment.DIRECTORY_RINGTONES));
        }
    }

    @Test
    public void refusesStreamsRemoteFilesMissingAssetsAndOtherTypes() {
        AudioItem stream = new AudioItem("http://localhost/station/live", "Live", "", AudioItem.TrackType.STREAM);
        AudioItem remote = new AudioItem("http://localhost/station/track.mp3", "Remote", "", AudioItem.TrackType.FILE);
        AudioItem missing = new AudioItem("none.ogg", "None", "", AudioItem.TrackType.FILE);
        AudioItem bell = new AudioItem("bell.ogg", "Bell", "", AudioItem.TrackType.FILE);
        // Each call must end in ERROR: a stream, a file given by URL, a name the folder lacks,
        // type 3, which matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and a null
        // item.
        assertEquals("ERROR", setRingtone(stream, "", RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", setRingtone(remote, "", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("ERROR", setRingtone(missing, "tones", RingtoneManager.TYPE_ALARM));
        assertEquals("ERROR", setRingtone(bell, "tones", 3));
        assertEquals("ERROR", setRingtone(null, "tones", RingtoneManager.TYPE_RINGTONE));
    }
}
