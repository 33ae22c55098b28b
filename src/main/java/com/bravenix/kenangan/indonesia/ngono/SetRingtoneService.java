/*
 * Runs once per intent on the IntentService worker thread: reads the track, its assets folder and
 * a RingtoneManager type from extras, opens the bundled asset or a URL stream, inserts a media
 * store row flagged for that type and copies the bytes into it. Only after the copy does it set
 * the new uri as the type's default. The broadcast action is PREFIX plus the result, ERROR unless
 * every step succeeded.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the device's ringtone, notification sound or alarm sound: registers a copy
 * with the media store, in the shared folder of that kind of sound, and makes it the default of
 * its RingtoneManager type. Reports RINGTONE_SET, or ERROR, by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extra keys and the broadcast actions, so senders and receivers must use
     * the same string.
     */
    private static final String PREFIX = "com.bravenix.kenangan.indonesia.ngono.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR for a missing item, a null insert result or any exception.
        String result = PREFIX + "ERROR";
        if (item != null) {
            // When isAsset is true the asset is found under the folder if one is given, so folder
            // "x" and uri "a.mp3" open "x/a.mp3"; otherwise the uri is opened as a URL.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream()) {
                // The uri's last segment names the file and also gives the guessed MIME type,
                // which is null for an unknown extension.
                String name = Uri.parse(item.uri).getLastPathSegment();
                // Notification and alarm types get their own folders; every other type, including
                // the default, goes to Ringtones.
                String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
                // From Android 10 the store takes a relative folder; earlier versions need the
                // absolute file path in DATA.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    values.put(MediaStore.MediaColumns.DATA,
                            new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
                }
                // One flag is true for each of the three handled types, and music is always false.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                // A null result ends with ERROR and no change of default.
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // Setting the default may throw, for example without permission to write
                    // system settings; the catch below then leaves the result at ERROR.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = PREFIX + "RINGTONE_SET";
                }
            } catch (IOException | RuntimeException e) {
                // RuntimeException is caught too so that a failure still ends in the ERROR
                // broadcast.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers' intent filters must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
