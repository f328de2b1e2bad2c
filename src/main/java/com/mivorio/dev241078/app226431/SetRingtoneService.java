/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent reads the item,
 * its asset folder and the sound type from the extras, passes them to setRingtone, and turns the
 * outcome into a single local broadcast. setRingtone first maps the type to a shared directory and
 * a MediaStore flag column. It then opens the source stream and creates and fills the MediaStore
 * entry: through the resolver on Android 10 and later, by a direct file copy before that. Only
 * when that succeeds does it make the entry the default for the type. copy drains one stream into
 * another and always closes the output.
 */
package com.mivorio.dev241078.app226431;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;


/**
 * Makes a playlist's track the phone's ringtone, notification or alarm sound: copies the track
 * (an asset of the playlist's folder, or a file) to the shared folder for that sound, adds it to
 * the MediaStore and sets it as the default. Broadcasts RINGTONE_SET when done, else ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Callers must put the item as a Parcelable AudioItem, the folder as a String and the type as
     * an int under these keys.
     */
    static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev241078.app226431.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev241078.app226431.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.mivorio.dev241078.app226431.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent leaves item null and type 0, which matches no RingtoneManager type, so
        // setRingtone refuses it and ERROR is broadcast instead of a crash.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        String folder = intent != null ? intent.getStringExtra(EXTRA_AUDIO_FOLDER) : null;
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
        // Stays false when setRingtone throws, so an I/O or runtime failure also ends in the ERROR
        // broadcast.
        boolean set = false;
        try {
            set = setRingtone(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Exactly one of the two actions is sent per intent, and through LocalBroadcastManager
        // only receivers registered in this app's process hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
    }

    /**
     * Refuses (false) a missing item, a stream or a remote file (nothing local to copy), and a
     * type that is not a ringtone, notification or alarm.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String isTypeColumn;
        // The type picks both the shared folder the file lands in and the column that marks it as
        // that kind of sound; for example, TYPE_ALARM gives DIRECTORY_ALARMS and IS_ALARM.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                isTypeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                return false;
        }
        // Checked before any stream is opened, so a refused item leaves nothing open.
        if (item == null || item.trackType.isStream() || item.isDownloadable()) {
            return false;
        }

        InputStream in;
        // An asset is looked up under the playlist folder when one is given, so folder "pop" and
        // uri "a.mp3" open "pop/a.mp3". With a null or empty folder the uri itself is the asset
        // path. Any other item is a local file named by the parsed uri's path.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            in = new FileInputStream(Uri.parse(item.uri).getPath());
        }
        Uri ringtone;
        // The finally closes the input on every outcome, including the early returns and
        // exceptions below; copy closes only its output.
        try {
            String name = new File(item.uri).getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the chosen type's flag is put, so the entry is marked for that one kind of
            // sound.
            values.put(isTypeColumn, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore makes the file in the shared folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new file in the type's shared folder, for example
                // DIRECTORY_RINGTONES.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null result means the provider made no row, and the method reports failure
                // without copying anything.
                ringtone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtone == null) {
                    return false;
                }
                // The row exists before its bytes are written; a copy failure throws out of here
                // before the default is changed.
                copy(in, getContentResolver().openOutputStream(ringtone));
            } else {
                // Before Android 10 the file is written directly into the public folder, which is
                // created when missing; failing to create it throws, which ends in ERROR.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot make " + dir);
                }
                // A file of the same name already in that folder is overwritten, since
                // FileOutputStream truncates it.
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                // DATA links the row to the file just written, and getContentUriForPath picks the
                // audio table that matches that path.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                ringtone = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                if (ringtone == null) {
                    return false;
                }
            }
        } finally {
            in.close();
        }
        // Reached only once the entry exists and holds the audio.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtone);
        return true;
    }

    /**
     * Copies in 8 KB chunks until read returns -1 and closes out in every case; in is left for the
     * caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
