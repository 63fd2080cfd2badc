/*
 * onHandleIntent reads the item, folder and type extras and calls setSound. setSound builds the
 * MediaStore values, opens the source stream and passes it to storeShared or storeAtPath by
 * platform version. The resulting content URI then becomes the default for the type. Any
 * IOException or RuntimeException along the way turns into the ERROR broadcast.
 */
package com.selvanor.freepopularringtones.androidringtonesapk.kitty;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE). The track's file, an
 * asset of AUDIO_FOLDER or, for a remote track, its file in the audio cache or, when it is not
 * downloaded, its URL read over HTTP, is copied to the shared Ringtones, Notifications or Alarms
 * folder, entered into MediaStore as that kind of sound and made the default. From Android 10 the
 * copy is written through MediaStore, before it to the folder's path. Broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and result action.
     */
    private static final String P = "com.selvanor.freepopularringtones.androidringtonesapk.kitty.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type sets the ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            setSound(item, folder, type);
            set = true;
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(P + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A source whose isLiveStream is true has no file to copy.
        if (item == null || item.url == null || item.url.length() == 0 || item.source == null || item.source.isLiveStream()) {
            throw new IOException("No file to set as a sound");
        }
        if (!CachePreferences.isStorageWritable()) {
            throw new IOException("External storage is not writable");
        }
        // Any type other than notification or alarm goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The last URL segment with unsafe characters replaced, e.g. a URL ending in "/a b(1).mp3"
        // gives "a_b_1_.mp3".
        String name = item.url.substring(item.url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String mimeType = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        if (item.artist != null) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Only the flag of the chosen type is true; a type other than the three sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The audio cache keeps a remote track's file at the path it generates for the URL.
        String cached = AudioCacheMap.defaultCache.generatePath(item.url);
        InputStream in;
        // The asset path joins folder and file name the same way PlaylistExpander.openList does.
        if (item.isAsset()) {
            in = getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url);
        } else if (new File(cached).exists()) {
            in = new FileInputStream(cached);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            // Any status other than 200 fails the whole operation.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        Uri uri;
        try {
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeShared(in, directory, name, values) : storeAtPath(in, directory, name, values);
        } finally {
            // The source stream is closed whether or not the store succeeds.
            in.close();
        }
        // The stored copy's content URI becomes the default sound for the type.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * Android 10 and later: the row is created pending, the file written through MediaStore, then
     * published. A row for the same folder and name is reused.
     */
    private Uri storeShared(InputStream in, String directory, String name, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        String relativePath = directory + "/";
        // Looks for a row already at this relative path and display name.
        Uri uri = find(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] {relativePath, name});
        boolean created = uri == null;
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // A pending row is hidden from other apps until the write has finished.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        if (created) {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            resolver.update(uri, values, null, null);
        }
        if (uri == null) {
            throw new IOException("MediaStore did not take " + relativePath + name);
        }
        try {
            // "wt" truncates, so a reused row does not keep the tail of a longer old file.
            OutputStream out = resolver.openOutputStream(uri, "wt");
            if (out == null) {
                throw new IOException("Cannot write " + uri);
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Only a row made by this call is deleted; a reused row is left as it was.
            if (created) {
                resolver.delete(uri, null, null);
            }
            throw e;
        }
        ContentValues published = new ContentValues();
        published.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing IS_PENDING publishes the finished file.
        resolver.update(uri, published, null, null);
        return uri;
    }

    /**
     * Before Android 10: the file is copied to the public folder and its path entered. A row for
     * the same path is reused.
     */
    private Uri storeAtPath(InputStream in, String directory, String name, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs is tried only when the folder is missing; failure stops here before any file is
        // written.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        // An existing file with the same name is overwritten.
        OutputStream out = new FileOutputStream(target);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        String path = target.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        // Size is read after the stream is closed, so it covers the whole copy.
        values.put(MediaStore.MediaColumns.SIZE, target.length());
        ContentResolver resolver = getContentResolver();
        // Updating a row found for this path avoids a second row for the same file.
        Uri uri = find(MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }

    private Uri find(String selection, String[] args) {
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = getContentResolver().query(table, new String[] {BaseColumns._ID}, selection, args, null);
        // The query may return null; that is treated as no match.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first matching row is used; its id is appended to the table URI.
            return cursor.moveToFirst() ? ContentUris.withAppendedId(table, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copies until end of stream; the callers close both streams.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
