/*
 * Drives SetRingtoneService synchronously under Robolectric for three kinds of track and checks
 * the outcome in four places: the media store, the system default-sound setting, shared storage
 * and the local broadcasts the service sends. Each test builds a request through run, which calls
 * onHandleIntent on the created service and then drains the main looper so that queued broadcasts
 * reach the receiver registered in listen. Results are read only after run returns, and each test
 * looks only at the first broadcast captured.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService: copying a track to shared storage and making it a default sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every intent the service broadcasts locally, in arrival order. JUnit makes a new instance
     * for each test, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    /**
     * Registers the receiver before any test runs the service, so no broadcast is missed. The
     * filter takes both the success action and the error action.
     */
    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // The default category is added because an IntentFilter rejects intents that carry a
        // category it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The extras are keyed by literal strings, so they must equal the keys the service reads.
     */
    private void run(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.obtano.akkisingh.SetRingtoneService.AUDIO_FOLDER", "Audio286807")
                .putExtra("com.obtano.akkisingh.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on the test thread instead of a worker
        // thread, so the copy and the media-store writes are finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager posts its deliveries to the main looper. Idling the looper hands
        // them to the receiver before the assertions read broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheNotificationSound() {
        run(new AudioItem("Tone", "tone_a.mp3", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        // The row is found through the default-sound setting, so this also checks that the service
        // stored its content URI as the notification default.
        Uri inserted = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        Cursor row = context.getContentResolver().query(inserted, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Tone", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
        File file = new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA)));
        row.close();
        // The copy must land directly in the shared Notifications directory of external storage,
        // not in a subfolder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), file.getParentFile());
        // The expected length is that of the source track, so a partial copy fails here.
        assertEquals(4646, file.length());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        assertEquals("Tone is now your notification sound.", broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
    }

    @Test
    public void remoteTrackNeverDownloadedIsFetchedAndBecomesTheAlarmSound() throws Exception {
        // The server is closed before the checks run, so the download must already be complete
        // when run returns.
        try (TestServer server = new TestServer()) {
            // Because the name ends in .mp3, TestServer sends its bytes unchanged.
            run(new AudioItem("Remote", server.url("remote_tone.mp3"), "", AudioItem.TrackType.URL), RingtoneManager.TYPE_ALARM);
        }

        Uri inserted = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Cursor row = context.getContentResolver().query(inserted, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Remote", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_ALARM)));
        // 4656 is the expected size of the served track, so the row must point at a full copy.
        assertEquals(4656, new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA))).length());
        row.close();
        // An empty cache directory shows that no download file was left there after the copy.
        assertEquals(0, context.getCacheDir().list().length);
        assertEquals("Remote is now your alarm sound.", broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
    }

    @Test
    public void remoteTrackNotServedIsAnError() throws Exception {
        try (TestServer server = new TestServer()) {
            // This relies on song.mp3 being absent from the served folder, so TestServer answers
            // 404.
            run(new AudioItem("Song", server.url("song.mp3"), "", AudioItem.TrackType.URL), RingtoneManager.TYPE_RINGTONE);
        }

        // After a failure the test requires that no default ringtone is set and no media-store row
        // is left, and the first broadcast must be the error action.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        Cursor rows = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, rows.getCount());
        rows.close();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0).getAction());
        assertEquals("Unable to set Song as your ringtone.", broadcasts.get(0).getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
    }
}
