/*
 * Drives the settings screen and a later local upload through the UI under Robolectric. It lays
 * out a panorama folder on external storage, signs in, and taps the two switches. It checks that
 * each switch starts off and ends up stored as true in the preferences file named by
 * AppSettings.PREFS_NAME. It then shares the folder's gallery row with the local upload entry and
 * checks that the server saw pub set to "0".
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class SettingsTest extends AppTest {

    /** Both switches are stored in DMDPref, and a local upload after "private uploads" sends pub=0. */
    @Test
    public void privateUploadsReachTheUpload() throws Exception {
        // The test later waits for a local gallery row, which relies on this folder and its files
        // existing before the app starts.
        File folder = new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/lake");
        folder.mkdirs();
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9};
        write(new File(folder, "data.txt"), "frames 1\n".getBytes(StandardCharsets.US_ASCII));
        write(new File(folder, "0000+0.jpeg"), jpeg);
        write(new File(folder, "pano.jpg"), jpeg);
        MainActivity activity = startSignedIn("alice");

        // Rows follow the order StartTest checks: 5 is Settings, 2 is Gallery.
        tapDrawerRow(activity, 5);
        SharedPreferences prefs = context().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
        // Both switches must start unchecked and each single tap must turn one on; the stored keys
        // are asserted after the loop.
        for (int id : new int[] {R.id.settings_private_uploads, R.id.settings_external_sd_card}) {
            assertFalse(((SwitchCompat) activity.findViewById(id)).isChecked());
            tap(activity.findViewById(id));
        }
        // The default false makes a missing key fail the same as a false one.
        assertTrue(prefs.getBoolean("UploadedPanosPrivate", false));
        assertTrue(prefs.getBoolean("UseExternalSdCard", false));

        tapDrawerRow(activity, 2);
        // The row appears only after the gallery has listed the folder, so this polls instead of
        // checking once.
        waitFor("the local row", () -> activity.findViewById(R.id.imageButtonShareLocalGalleryItem) != null);
        press(activity.findViewById(R.id.imageButtonShareLocalGalleryItem));
        waitFor("the share menu", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The entry is found by id, wherever it sits in the menu's list.
            if (((MenuItem) items.getItem(i)).getItemId() == R.id.context_menu_detail_local_upload)
                Shadows.shadowOf(menu).clickOnItem(i);
        }
        // The test waits for this file before reading the server, so that the last upload recorded
        // there is this one.
        waitFor("the upload's link", () -> new File(folder, "url.txt").exists());
        assertEquals("0", server.lastUploadField("pub"));
    }

    /** A finger's tap on a view that acts on its touch events. */
    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up event comes 50 ms later at the same point (1, 1)
        // inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs whatever the touch handling posted to the main looper.
        Host.waitForIdle();
    }

    private static void write(File file, byte[] data) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
