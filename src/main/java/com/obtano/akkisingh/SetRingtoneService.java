/*
 * Handles one request per intent on the IntentService's worker thread. The extras give the track,
 * its asset folder and the sound type, and the type picks the target directory, the MediaStore
 * flag column and the name used in the message. openTrack yields a stream from the assets, the
 * audio cache or a fresh download; addTrack writes it into shared storage and registers it, and
 * only a non-null MediaStore uri lets the default sound be changed. Either way, one local
 * broadcast reports the outcome with a readable message.
 */
package com.obtano.akkisingh;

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
import java.util.Collections;

/**
 * An {@link IntentService} that copies a track to the public Ringtones, Notifications or Alarms
 * directory, adds it to the MediaStore and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    // Broadcasts
    public static final String BROADCAST_RINGTONE_SET = "com.obtano.akkisingh.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.obtano.akkisingh.SetRingtoneService.ERROR";

    // Extras
    private static final String EXTRA_AUDIO_ITEM = "com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE";
    /** The user-readable result, sent with both broadcasts. */
    public static final String EXTRA_MESSAGE = "com.obtano.akkisingh.SetRingtoneService.MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // The ringtone settings are the defaults; any type other than notification or alarm,
        // including a missing extra, keeps them.
        String directory = Environment.DIRECTORY_RINGTONES;
        String typeColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        int typeNameId = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            typeNameId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            typeColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
            typeNameId = R.string.alarm_sound;
        }

        boolean set = false;
        try {
            InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            if (in != null) {
                // The file name is the uri's last path segment, e.g. a uri ending in
                // /tracks/song.mp3 gives song.mp3, and its extension also decides the MIME type.
                Uri newUri = addTrack(in, directory, Uri.parse(item.uri).getLastPathSegment(), item.title, typeColumn);
                if (newUri != null) {
                    // Needs WRITE_SETTINGS, which the screens ask for before starting this service.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
                    set = true;
                }
            }
        } catch (IOException | SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both messages take the track title and the localised sound-type name as format
        // arguments.
        broadcast.putExtra(EXTRA_MESSAGE, getString(set ? R.string.set_ringtone_done : R.string.set_ringtone_failed,
                item.title, getString(typeNameId)));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * An asset is read from the app's assets, under the playlist's folder when it has one; any
     * other track from its downloaded copy, or else fetched into the app's cache folder, which the
     * fetched file leaves once it is open.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets live under the folder when one is given, e.g. folder sounds and uri a.mp3
            // open sounds/a.mp3; a null or empty folder uses the uri itself as the asset path.
            String path = ((folder != null) && (folder.length() > 0)) ? (folder + "/" + item.uri) : item.uri;
            return getAssets().open(path);
        }
        String filePath = getCachedFilePath(item.uri);
        if (filePath != null) {
            return new FileInputStream(filePath);
        }
        File fetched = File.createTempFile("ringtone", null, getCacheDir());
        try {
            HttpFileFetcher.download(item.uri, fetched, "audio/*", Collections.singleton("text/html"),
                    new HttpFileFetcher.DownloadCallback() {
                        @Override
                        public int getChunkSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }
                    });
            // The stream is opened before the finally block deletes the file, because an open
            // descriptor keeps the data readable after the name is removed. Deleting in finally
            // also clears the file when the download throws.
            return new FileInputStream(fetched);
        } finally {
            fetched.delete();
        }
    }

    /**
     * The full path of the track's downloaded copy in the app's audio cache, or null.
     */
    private static String getCachedFilePath(String uri) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        // Null when there is no map or the uri is not cached, which sends openTrack on to a
        // download.
        return ((cacheMap != null) && cacheMap.isCached(uri)) ? cacheMap.getFilePath(uri) : null;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which ends the loop. The finally block
            // closes both streams even on failure, so callers hand ownership of them to this
            // method.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
    }

    /**
     * Copies the track into the public directory and adds it to the MediaStore as audio of the one
     * sound type given by typeColumn. Returns the new MediaStore uri, or null.
     */
    private Uri addTrack(InputStream in, String directory, String fileName, String title, String typeColumn)
            throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The extension is the text after the last dot, lowercased, e.g. Song.MP3 gives mp3. A
        // name without a dot uses the whole name as the extension, and an unknown extension stores
        // a null type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase()));
        values.put(typeColumn, true);
        Uri newUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the MediaStore makes the file, renaming it if the name is taken.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (newUri != null) {
                // The bytes are copied only after insert returns a uri; a null uri skips the copy
                // and makes the caller report failure.
                copy(in, getContentResolver().openOutputStream(newUri));
            }
        } else {
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
            // Creates the public directory when it does not exist yet; FileOutputStream overwrites
            // an existing file with the same name.
            file.getParentFile().mkdirs();
            copy(in, new FileOutputStream(file));
            // On these versions the row points at the file through DATA, not through a relative
            // path and display name.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // A row left from setting the same file before would refuse a second one for its path.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            newUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        return newUri;
    }
}
