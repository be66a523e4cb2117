/*
 * Runs each request on the IntentService worker thread: it reads the track, the asset folder and
 * the sound type from the intent's extras, copies the audio into public storage through copy, and
 * makes the resulting MediaStore entry the system default for that type. The outcome is always
 * reported as one local broadcast, whose action is ERROR unless every step succeeded.
 */
package com.Pelretor.sjsungguh.kumerasaresah;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it (an asset from
 * AUDIO_FOLDER, else its URL) into the matching public folder of external storage, registers the
 * copy in MediaStore and makes it the default, then broadcasts RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes both the extra keys read from the request and the result broadcast actions.
     */
    private static final String PREFIX = "com.Pelretor.sjsungguh.kumerasaresah.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A request without a type sets the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and changes only after the default has been set, so every
        // early return or exception below reports ERROR.
        String result = PREFIX + "ERROR";
        try {
            // Live streams have no file to copy, and nothing is attempted unless external storage
            // is mounted read-write.
            if (item != null && !item.type.isLiveStream() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                Uri uri = copy(item, folder, type);
                // copy gives null when MediaStore refuses the entry, which leaves the result at
                // ERROR.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // The default category is added so receivers whose filters list CATEGORY_DEFAULT match the
        // action.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Copies the track into the public Ringtones, Notifications or Alarms folder and returns its
     * MediaStore entry. From Android 10 MediaStore makes the file; before, the file is written and
     * then registered by its path.
     */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        // Each sound type has its own public folder; any other type, such as TYPE_ALL, falls
        // through to null and is rejected below.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : null;
        if (directory == null) {
            throw new IOException("No sound type " + type);
        }
        // The copy keeps the source's file name, so "sounds/bell.mp3" becomes "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the name's extension, so a name without a known extension
        // stores no MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // Exactly one of the three flags is true, matching the type that picked the folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Asset paths are relative to the asset root and get the folder in front when one is
        // given: folder "audio" and "bell.mp3" open "audio/bell.mp3".
        InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            Uri uri = null;
            File file = null;
            OutputStream out;
            // From Android 10 the entry is inserted first and MediaStore places the file under
            // RELATIVE_PATH; before that the file is written into the folder and then registered
            // by its absolute DATA path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                uri = getContentResolver().insert(table, values);
                out = getContentResolver().openOutputStream(uri);
            } else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the Ringtones, Notifications or Alarms folder when it does not exist
                // yet.
                if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
                    throw new IOException("Cannot write " + file);
                }
                out = new FileOutputStream(file);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the older path registers the file, so MediaStore
                // sees a complete file.
                out.close();
            }
            // Only the pre-Android 10 path sets file, so only there is the entry inserted after
            // writing.
            if (file != null) {
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(table, values);
            }
            return uri;
        } finally {
            // Closes the source on every path, including a failed insert or write.
            in.close();
        }
    }
}
