/*
 * Drives the Gallery's device page end to end against pictures written into the DCIM folder with
 * EXIF tags: listing, tapping into detail, deleting a selection, sharing through a generated link
 * and a refused storage permission. picture() writes a black JPEG of the given size and then its
 * tags. comment() builds the JSON user comment that supplies a row's title, time and place.
 * Gestures, waits and timestamps come from LocalGalleryTest's static helpers. Each test writes its
 * files before starting the app, so the first listing already sees them.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welletor.panoraman.LocalGalleryTest.Y2020;
import static com.welletor.panoraman.LocalGalleryTest.Y2021;
import static com.welletor.panoraman.LocalGalleryTest.chosen;
import static com.welletor.panoraman.LocalGalleryTest.date;
import static com.welletor.panoraman.LocalGalleryTest.deliver;
import static com.welletor.panoraman.LocalGalleryTest.jpeg;
import static com.welletor.panoraman.LocalGalleryTest.longPress;
import static com.welletor.panoraman.LocalGalleryTest.openGallery;
import static com.welletor.panoraman.LocalGalleryTest.pull;
import static com.welletor.panoraman.LocalGalleryTest.signIn;
import static com.welletor.panoraman.LocalGalleryTest.touch;
import static com.welletor.panoraman.LocalGalleryTest.waitForRows;
import static com.welletor.panoraman.LocalGalleryTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Gallery's device page, the wide pictures of the media store (decoded for real: native graphics). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceGalleryTest extends AppTest {

    @Test
    public void listsWidePicturesNewestFirstWithExifDateAndPlace() throws Exception {
        picture("harbour.jpg", 40, 10, ExifInterface.TAG_USER_COMMENT, comment("Harbour", Y2020, 43.3, 5.37));
        // With no user comment, the row falls back to the file name and the EXIF date. The GPS
        // rationals are degrees, minutes and seconds, so 48 + 51/60 + 30/3600 = 48.858333, and the
        // W reference makes the longitude negative, −2.294444.
        picture("tower.jpg", 40, 10, ExifInterface.TAG_DATETIME, "2017:07:14 02:40:00",
                ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,30/1", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
                ExifInterface.TAG_GPS_LONGITUDE, "2/1,17/1,40/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        // The square picture is never listed: the page is opened expecting two rows, only the wide
        // ones.
        picture("square.jpg", 10, 10);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 1, R.id.recyclerViewDeviceGallery, 2);
        // Harbour (Y2020) comes before tower (2017); each title has its folder prefixed and is
        // followed by its time in the HH:mm dd-MMM-yyyy form.
        assertEquals(Arrays.asList("DCIM / Harbour", date(Y2020), "DCIM / tower.jpg", "02:40 14-Jul-2017"),
                Host.texts(list));

        // without a comment the place comes from the GPS tags, in signed degrees
        tap(list.getChildAt(1).findViewById(R.id.partialImageViewPanoDeviceGalleryItem));
        Intent started = nextStarted(activity);
        showDetail(started, "tower.jpg");
        LinkedPanoramaItem tower = (LinkedPanoramaItem) started.getSerializableExtra("panorama_item");
        assertEquals(48.858333, tower.getLatitude(), 1e-5);
        assertEquals(-2.294444, tower.getLongitude(), 1e-5);

        // a tap while the rescan works, before the list hears of it, opens the picture shown
        picture("bay.jpg", 40, 10, ExifInterface.TAG_USER_COMMENT, comment("Bay", Y2021, 0, 0));
        // The rescan's AsyncTask is captured instead of run, so the test decides when the scan
        // happens relative to the tap.
        List<Runnable> scan = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scan::add);
        pull((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutDeviceGallery));
        // Restored at once so later tasks run on Robolectric's own executor again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The scan runs here on the test thread. The row tapped next is still Harbour at position
        // 0, and only after the list updates does Bay (Y2021, the newest) take that place.
        scan.get(0).run();
        tap(list.getChildAt(0).findViewById(R.id.partialImageViewPanoDeviceGalleryItem));
        showDetail(nextStarted(activity), "Harbour");
        waitForRows(list, 3);
        assertEquals("DCIM / Bay", Host.texts(list.getChildAt(0)).get(0));
    }

    @Test
    public void deletesSelectedPictures() throws Exception {
        File one = picture("one.jpg", 40, 10, ExifInterface.TAG_DATETIME, "2017:01:01 10:00:00");
        File two = picture("two.jpg", 40, 10, ExifInterface.TAG_DATETIME, "2018:01:01 10:00:00");
        File three = picture("three.jpg", 40, 10, ExifInterface.TAG_DATETIME, "2019:01:01 10:00:00");
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 1, R.id.recyclerViewDeviceGallery, 3);

        longPress(list.getChildAt(0).findViewById(R.id.partialImageViewPanoDeviceGalleryItem));
        list.getChildAt(1).findViewById(R.id.partialImageViewPanoDeviceGalleryItem).performLongClick();
        // Rows are newest first, so the two selected are three (row 0) and two (row 1). Two is
        // removed from disk before the delete, showing that a missing file does not stop the rest.
        assertTrue(two.delete()); // gone behind the app's back: three still goes
        LocalGalleryTest.actionModeDelete(activity, "2 selected");
        waitFor("the pictures deleted", () -> !three.exists() && !two.exists());
        // One row is left: one, which was never selected, stays on disk.
        waitForRows(list, 1);
        assertTrue(one.exists());
    }

    @Test
    public void shareUploadsOnceThenSharesTheSavedLink() throws Exception {
        File harbour = picture("harbour.jpg", 40, 10, ExifInterface.TAG_USER_COMMENT, comment("Harbour", Y2020, 43.3, 5.37));
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 1, R.id.recyclerViewDeviceGallery, 1);

        // signed out: the account screen, and nothing more once it returns
        touch(list.getChildAt(0).findViewById(R.id.imageButtonShareDeviceGalleryItem));
        // The signed-out share opened the account screen. After sign-in nothing else is started,
        // so the share must be tapped again.
        signIn(activity);
        assertNull(nextStarted(activity));

        touch(list.getChildAt(0).findViewById(R.id.imageButtonShareDeviceGalleryItem));
        Intent generate = nextStarted(activity);
        assertEquals(harbour.getPath(), generate.getStringExtra("extra_image_path"));
        // The link-generating activity is created and its result handed back; the app then uploads
        // the picture and opens a chooser with the link.
        deliver(activity, generate, Robolectric.buildActivity(GenerateLinkedActivity.class, generate).create().get());
        waitFor("the chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        String link = chosen(activity).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.startsWith("http://short.example/"));
        assertEquals("data.txt", server.lastUploadField("data"));
        assertEquals("harbour.jpg", server.lastUploadField("uploaded_file[]"));
        assertEquals("Harbour", server.lastUploadField("pano"));
        JSONObject uploaded = server.panorama(link.substring(21));
        assertEquals("alice", uploaded.getString("username"));
        assertEquals(43.3, uploaded.getDouble("lat"), 1e-9);
        // The link is kept in url.txt in the cache folder, which lets the next share skip the
        // upload.
        assertTrue(new File(generate.getStringExtra("extra_cache_path"), "url.txt").exists());

        // with a link: the chooser at once, no second upload
        int requests = server.requests().size();
        touch(list.getChildAt(0).findViewById(R.id.imageButtonShareDeviceGalleryItem));
        assertEquals(link, chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
        // The request count matches the one taken before the second share, so no upload happened.
        assertEquals(requests, server.requests().size());
    }

    /** The storage question refused (Android answers this page's one empty, the local page's being open): the pull works again. */
    @Test
    public void refusedStorageLeavesThePullUsable() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = startApp();
        openGallery(activity, 1, R.id.recyclerViewDeviceGallery, 0);
        waitFor("the refusal", () -> "To view device gallery, we need access to the storage!".equals(lastToast()));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayoutDeviceGallery);
        // After the refusal the spinner is off and the pull is still enabled, so the user can try
        // again.
        assertTrue(swipe.isEnabled());
        assertFalse(swipe.isRefreshing());
    }

    /** A picture in the camera folder, with the EXIF tags given as tag, value pairs. */
    private static File picture(String name, int width, int height, String... tags) throws Exception {
        // Files go under DCIM in external storage, the folder the rows show as the DCIM / prefix
        // of each title.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        write(file, jpeg(width, height));
        ExifInterface exif = new ExifInterface(file.getPath());
        // tags holds tag, value pairs, so the loop steps by two; an odd count would index past the
        // end.
        for (int i = 0; i < tags.length; i += 2) {
            exif.setAttribute(tags[i], tags[i + 1]);
        }
        // Only saveAttributes writes the set tags back into the file.
        exif.saveAttributes();
        return file;
    }

    /** The app's JSON user comment, behind the 8-byte character code of the EXIF tag. */
    private static String comment(String name, long creationTime, double latitude, double longitude) throws Exception {
        JSONObject details = new JSONObject().put("name", name).put("creationTime", creationTime)
                .put("latitude", latitude).put("longitude", longitude);
        // The details sit under dmd_details, the same shape that makePanorama writes into
        // info.json for local panoramas.
        return "ASCII\0\0\0" + new JSONObject().put("dmd_details", details);
    }
}
