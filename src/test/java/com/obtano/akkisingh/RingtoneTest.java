/*
 * Tests that a row's context menu on Audio286807 sets that row's track as the ringtone,
 * notification or alarm sound. Before each test, Host is installed, external storage reports
 * mounted, and the screen is built and settled. The menu item's group chooses the sound type (1, 2
 * or 3 in these tests) and its id chooses the row. defaultSoundTitle reads back the system default
 * for a type. Two permissions are varied: the WRITE_SETTINGS app-op through AppOpsManager, and
 * WRITE_EXTERNAL_STORAGE through granted runtime permissions.
 */
package com.obtano.akkisingh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as ringtone, notification or alarm sound from the screens' row menus. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Audio286807 screen;

    @Before
    public void open() throws Exception {
        Host.install();
        // External storage reports mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen = Robolectric.buildActivity(Audio286807.class).setup().get();
        Host.settle();
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package to ALLOWED or ERRORED.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Builds the item the way a row's menu does, with the group as the action and the id as the
     * row, then settles so the setting has finished.
     */
    private void choose(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    /**
     * Returns null when no default is set for the type. Otherwise it queries the default's URI and
     * reads the TITLE column of the first row.
     */
    private String defaultSoundTitle(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (sound == null) {
            return null;
        }
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            return row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void eachSoundTypeIsSetWhenThePermissionsAreGranted() throws Exception {
        allowWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on row 0 sets Tone A as ringtone, group 2 on row 1 sets Tone E as notification
        // sound (with a toast), and group 3 on row 0 sets the alarm.
        choose(1, 0);
        assertEquals("Tone A", defaultSoundTitle(RingtoneManager.TYPE_RINGTONE));
        choose(2, 1);
        assertEquals("Tone E", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Tone E is now your notification sound.", ShadowToast.getTextOfLatestToast());
        choose(3, 0);
        assertEquals("Tone A", defaultSoundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutWriteSettingsTheSystemSettingOpensAndTheParkedRequestResumes() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);
        // Storage is granted but WRITE_SETTINGS is not, so choosing shows a dialog instead of
        // setting the sound. Its positive button opens the system's write-settings screen for this
        // package, for a result.
        choose(2, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.obtano.akkisingh", settings.getDataString());

        allowWriteSettings(true);
        // Result code 0 is RESULT_CANCELED, yet the parked request resumes once the permission is
        // allowed and sets Tone E.
        shadowOf(screen).receiveResult(settings, 0, null);
        Host.settle();
        assertEquals("Tone E", defaultSoundTitle(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRefusedStoragePermissionChangesNothingAndIsExplainedNextTime() throws Exception {
        allowWriteSettings(true);
        // Without storage permission, choosing asks for it with request code 3. A denial leaves
        // the alarm unset.
        choose(3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        Host.settle();
        assertNull(defaultSoundTitle(RingtoneManager.TYPE_ALARM));

        // Once Android says a rationale should be shown, the next attempt shows a dialog
        // explaining the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        choose(3, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theRingtoneEntryShowsOnlyWhereThereIsTelephony() {
        assertTrue(hasRingtoneEntry());
        // With PHONE_TYPE_NONE the group-1 (ringtone) entry disappears from the row menu.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(hasRingtoneEntry());
    }

    private boolean hasRingtoneEntry() {
        // Uses a real ContextMenuBuilder so the items the screen adds for row 0 can be read back
        // by group.
        ContextMenu menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 1) {
                return true;
            }
        }
        return false;
    }
}
