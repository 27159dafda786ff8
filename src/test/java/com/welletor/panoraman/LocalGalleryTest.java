/*
 * Drives the Gallery's local page over panorama folders that makePanorama creates on external
 * storage. It covers listing and rescanning, deleting by row button and by selection, editing
 * info, uploading and sharing links, and exporting the flat picture. The static helpers build
 * folders and JPEGs and act as a finger would (tap, long press, pull, menu and dialog choices).
 * deliver hands the results of started activities back the way the framework returns them.
 * DeviceGalleryTest imports these helpers and the Y constants, so changing them changes both
 * tests.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Gallery's local page, the app's own panorama folders (native graphics, as DeviceGalleryTest). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalGalleryTest extends AppTest {
    /**
     * Creation times in epoch milliseconds, increasing in this order; the tests rely on that order
     * for newest-first rows.
     */
    static final long Y2017 = 1500000000000L, Y2020 = 1600000000000L, Y2021 = 1630000000000L;

    @Test
    public void listsFoldersNewestFirstAndPullRescans() throws Exception {
        makePanorama("P1", "Old one", Y2017);
        makePanorama("P2", "New one", Y2020);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 2);
        // Rows are newest first, and each title is followed by its date as date() formats it.
        assertEquals(Arrays.asList("New one", date(Y2020), "Old one", date(Y2017)), Host.texts(list));
        tap(list.getChildAt(0).findViewById(R.id.partialImageViewPanoLocalGalleryItem));
        showDetail(nextStarted(activity), "New one");

        // A folder made after the first listing appears only once the pull rescans.
        makePanorama("P3", "Newest", Y2021);
        pull((SwipeRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutLocalGallery));
        waitForRows(list, 3);
        assertEquals(Arrays.asList("Newest", date(Y2021)), Host.texts(list.getChildAt(0)));
    }

    @Test
    public void deletesFromRowButtonAndSelection() throws Exception {
        File p1 = makePanorama("P1", "One", Y2017), p2 = makePanorama("P2", "Two", Y2020), p3 = makePanorama("P3", "Three", Y2021);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 3);

        // Two is selected, then Three above it deleted by its row button: the selection stays on Two
        longPress(list.getChildAt(1).findViewById(R.id.partialImageViewPanoLocalGalleryItem));
        touch(list.getChildAt(0).findViewById(R.id.imageButtonDeleteLocalGalleryItem));
        // Deleting from the row button asks for confirmation first.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the folder deleted", () -> !p3.exists());
        waitForRows(list, 2);
        // Three is gone and Two moves up to row 0.
        assertEquals("Two", Host.texts(list.getChildAt(0)).get(0));

        // One, now at row 1, joins the selection, making two selected.
        list.getChildAt(1).findViewById(R.id.partialImageViewPanoLocalGalleryItem).performLongClick();
        assertTrue(p1.renameTo(new File(p1.getParentFile(), ".gone"))); // gone behind the app's back: P2 still goes
        actionModeDelete(activity, "2 selected");
        waitFor("the folders deleted", () -> !p1.exists() && !p2.exists());
        // No rows remain; the renamed folder is not listed either.
        waitForRows(list, 0);
    }

    @Test
    public void editedInfoShowsAfterReload() throws Exception {
        makePanorama("P1", "Old one", Y2017);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 1);

        touch(list.getChildAt(0).findViewById(R.id.imageButtonEditLocalGalleryItem));
        Intent edit = nextStarted(activity);
        // setup() takes the form through its whole start, so its fields already hold the
        // panorama's current title.
        EditInfoActivity form = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
        assertEquals("Old one", ((EditText) form.findViewById(R.id.edit_info_title)).getText().toString());
        ((EditText) form.findViewById(R.id.edit_info_title)).setText("Harbour");
        ((EditText) form.findViewById(R.id.edit_info_description)).setText("At dusk");
        ((EditText) form.findViewById(R.id.edit_info_tags)).setText("sea, boats");
        tap(form.findViewById(R.id.edit_info_save));
        // The form's result goes back to the gallery, which reloads and shows the new title.
        deliver(activity, edit, form);
        waitFor("the reload", () -> Host.texts(list).contains("Harbour"));

        touch(list.getChildAt(0).findViewById(R.id.imageButtonEditLocalGalleryItem));
        LocalPanorama reloaded = (LocalPanorama) nextStarted(activity).getSerializableExtra("panorama_item");
        assertEquals("At dusk", reloaded.getDescription());
        // The tags field is split at commas with the spaces trimmed: "sea, boats" becomes sea and
        // boats.
        assertEquals(Arrays.asList("sea", "boats"), reloaded.getTags());
    }

    @Test
    public void uploadSavesTheLinkThenSharesAndCopiesIt() throws Exception {
        File folder = makePanorama("P1", "Old one", Y2017);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 1);
        // Signed out, Upload leads to the account screen, and after sign-in nothing more starts.
        shareMenu(list, "Upload");
        signIn(activity);
        assertNull(nextStarted(activity));

        // Signed in and without a link, the menu offers only these three items; picking Upload
        // uploads the panorama and copies the link.
        assertEquals(Arrays.asList("Upload", "Export", "Share as image"), shareMenu(list, "Upload"));
        waitFor("the copied link", () -> "The URL is copied to your clipboard".equals(lastToast()));
        assertEquals("data.txt", server.lastUploadField("data"));
        // Both frames are uploaded, named as in the folder and joined by a comma.
        assertEquals("0000+0.jpeg,0001+0.jpeg", server.lastUploadField("uploaded_file[]"));
        assertEquals("Old one", server.lastUploadField("pano"));
        assertEquals("1", server.lastUploadField("pub"));
        assertEquals("" + Y2017, server.lastUploadField("ctime"));
        assertFalse(server.lastUploadField("meta").endsWith("\r\n")); // the last part ends where the body does
        // A signed-in upload carries no api_key field.
        assertNull(server.lastUploadField("api_key"));
        String link = clipboard();
        assertTrue(link, link.startsWith("http://pano-link.example/"));
        assertEquals("alice", server.panorama(link.substring(25)).getString("username"));
        // url.txt in the panorama folder keeps the link, which brings Share link into the menu.
        assertTrue(new File(folder, "url.txt").exists());

        shareMenu(list, "Share link");
        assertEquals(link, chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void signedOutUploadsAnonymouslyAndShowsServerErrors() throws Exception {
        makePanorama("P1", "Good", Y2017);
        File broken = makePanorama("P2", "Broken", Y2020);
        // Broken's first frame becomes bytes that are not a JPEG; its upload below ends with an
        // error.
        write(new File(broken, "0000+0.jpeg"), "not a picture".getBytes("UTF-8"));
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 2);

        // no link yet: share and copy lead to the upload prompt
        assertEquals(Arrays.asList("Share link", "Copy URL", "Upload", "Export", "Share as image"),
                shareMenu(list.getChildAt(1), "Copy URL"));
        // With no link all five items appear. Copy URL on Good (row 1, the older one) asks whether
        // to upload, and yes uploads it.
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the copied link", () -> "The URL is copied to your clipboard".equals(lastToast()));
        // A signed-out upload sends the api_key field and is stored with an empty username.
        assertEquals("YOUR_API_KEY", server.lastUploadField("api_key"));
        assertEquals("1", server.lastUploadField("pub"));
        assertEquals("", server.panorama(clipboard().substring(25)).getString("username"));

        // Broken is row 0. After the confirmation, the error toast appears and no url.txt is
        // saved.
        shareMenu(list.getChildAt(0), "Share link");
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor("the error", () -> "Could not establish a connection (error 4)".equals(lastToast()));
        assertFalse(new File(broken, "url.txt").exists());
    }

    @Test
    public void exportsTheFlatJpegOnceAndSharesIt() throws Exception {
        makePanorama("P1", "One", Y2017);
        makePanorama("P2", "Two", Y2020);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 2);
        // P1's export lands as P1.jpg in the public Pictures folder.
        File flat = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "P1.jpg");

        shareMenu(list.getChildAt(1), "Export");
        Intent export = nextStarted(activity);
        assertEquals(ExportActivity.class.getName(), export.getComponent().getClassName());
        // Creating ExportActivity writes the flat file.
        Robolectric.buildActivity(ExportActivity.class, export).create();
        assertTrue(flat.exists());
        // A second export finds the file already there and stops with a toast, starting nothing.
        shareMenu(list.getChildAt(1), "Export");
        assertEquals("An exported image already exists", lastToast());
        assertNull(nextStarted(activity));
        shareMenu(list.getChildAt(1), "Share as image");
        Intent share = chosen(activity);
        assertEquals("image/jpeg", share.getType());
        // Share as image sends the exported file through the chooser as a JPEG stream.
        assertEquals(Uri.fromFile(flat), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // no export yet: it is made first, then shared
        shareMenu(list.getChildAt(0), "Share as image");
        export = nextStarted(activity);
        // Handing the export result back lets the share go on to the chooser with P2.jpg.
        deliver(activity, export, Robolectric.buildActivity(ExportActivity.class, export).create().get());
        assertEquals("Equirectangular image exported", lastToast());
        assertEquals(Uri.fromFile(new File(flat.getParentFile(), "P2.jpg")), chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void exportsThroughThePhotoVideoRendererWhereVideoIsEncoded() throws Exception {
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, "video/avc");
        // Registers an AVC video encoder with YUV420 flexible input in Robolectric's codec list,
        // so the device appears able to encode video.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[] {COLOR_FormatYUV420Flexible}).build()).build());
        File folder = makePanorama("P1", "One", Y2017);
        MainActivity activity = startApp();
        RecyclerView list = openGallery(activity, 0, R.id.recyclerViewLocalGallery, 1);

        shareMenu(list, "Export");
        Intent export = nextStarted(activity);
        // The export intent carries the panorama folder as pano_path.
        assertEquals(folder.getPath(), export.getStringExtra("pano_path"));
        Robolectric.buildActivity(ExportPhotoVideoActivity.class, export).create();
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "P1.jpg").exists());
    }

    // ---------------------------------------------------------------- the device's storage

    /** A panorama folder as the camera leaves it: data.txt, two frames, the picture and info.json. */
    static File makePanorama(String name, String title, long creationTime) throws Exception {
        // Folders sit under .DMD_Pano in external storage and are named by the first argument.
        File dir = new File(Environment.getExternalStorageDirectory(), ".DMD_Pano/" + name);
        dir.mkdirs();
        // data.txt states two frames, matching the two frame files below.
        write(new File(dir, "data.txt"), "frames 2\n".getBytes("UTF-8"));
        write(new File(dir, "0000+0.jpeg"), jpeg(10, 10));
        write(new File(dir, "0001+0.jpeg"), jpeg(10, 10));
        write(new File(dir, "pano.jpg"), jpeg(40, 10));
        // info.json holds the title and creation time under dmd_details; the rows show them, and
        // the upload sends them as pano and ctime.
        JSONObject details = new JSONObject().put("name", title).put("creationTime", creationTime);
        write(new File(dir, "info.json"), new JSONObject().put("dmd_details", details).toString().getBytes("UTF-8"));
        return dir;
    }

    static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, encoded by the JVM's ImageIO rather than by
        // Android.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static void write(File file, byte[] data) throws Exception {
        // Creates or truncates the file; the stream is closed even if the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static String date(long millis) {
        // Uses the default time zone and locale, so it matches the rows only if they are formatted
        // the same way.
        return new SimpleDateFormat("HH:mm dd-MMM-yyyy").format(new Date(millis));
    }

    // ---------------------------------------------------------------- what the user does

    /** Taps the drawer's Gallery row, turns to the page and waits for its rows. */
    static RecyclerView openGallery(MainActivity activity, int page, int listId, int rows) throws Exception {
        RecyclerView drawer = activity.findViewById(R.id.drawer_fragment);
        // Position 2 of the drawer list is the Gallery row; it must be laid out for
        // findViewByPosition to return it.
        View row = drawer.getLayoutManager().findViewByPosition(2);
        // The tap goes to the drawer at the row's centre, in the drawer's own coordinates.
        touch(drawer, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        waitFor("the gallery", () -> activity.findViewById(R.id.pager) != null);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // Page 0 is the local page and page 1 the device page; the list appears once that page's
        // view exists.
        waitFor("the list", () -> activity.findViewById(listId) != null);
        RecyclerView list = activity.findViewById(listId);
        // The caller passes the number of rows the page should show, and the helper waits for
        // exactly that count.
        waitForRows(list, rows);
        return list;
    }

    static void waitForRows(RecyclerView list, int rows) throws Exception {
        // An equal count alone is not enough: a pending layout or animation would leave children
        // missing or moved.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && !list.isLayoutRequested()
                && !list.isAnimating());
    }

    /** A finger's tap: ACTION_DOWN, then ACTION_UP at x, y of the view. */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows 50 ms later at the same point, which makes a click rather than a long
        // press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitForIdle();
    }

    static void touch(View button) {
        // Five pixels in from the top left, inside any button at least that large.
        touch(button, 5, 5);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    static void longPress(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advances the main looper's clock by a second, past the long-press timeout, so the posted
        // long-press check fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The up's time is read after the advance, so the gesture lasts the full second.
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Host.waitForIdle();
    }

    /**
     * Pulls the list down from its top: the finger's drag, then the listener the spinner calls when its
     * settling animation ends (view animations do not run under Robolectric).
     */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        float x = swipe.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Moves at y 30, 50, …, 490 (24 steps), then lifts at 500, dragging the spinner well down
        // from the top.
        for (int y = 30; y <= 500; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x, 500, 0));
        // Reads the private mListener field by reflection and calls onRefresh, in place of the
        // animation end that never runs.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Host.waitForIdle();
    }

    /** Opens the share menu of the row (the first one of a list) and picks the item titled so; returns the items offered. */
    static List<String> shareMenu(View row, String pick) {
        if (row instanceof RecyclerView) {
            // A list stands for its first row.
            row = ((RecyclerView) row).getChildAt(0);
        }
        touch(row.findViewById(R.id.imageButtonShareLocalGalleryItem));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            // Each item's title is its toString, the text the dialog shows.
            titles.add(items.getItem(i).toString());
        }
        // Fails with the offered titles in the message when the pick is missing.
        assertTrue(pick + " in " + titles, titles.contains(pick));
        shadowOf(menu).clickOnItem(titles.indexOf(pick));
        Host.waitForIdle();
        return titles;
    }

    /** Presses a button of the dialog shown last. */
    static void answer(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be either the framework AlertDialog or the support one, which share no
        // type, so each is cast separately.
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        Host.waitForIdle();
    }

    /** The action mode shows the title; its delete item is pressed and confirmed. */
    static void actionModeDelete(Activity activity, String title) {
        ActionBarContextView bar = (ActionBarContextView) find(activity.getWindow().getDecorView(), ActionBarContextView.class);
        assertEquals(title, bar.getTitle().toString());
        // The first menu item view in the bar is pressed, so delete must be the first action
        // shown.
        find(bar, ActionMenuItemView.class).performClick();
        Host.waitForIdle();
        // The confirmation dialog that follows is answered yes.
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static View find(View view, Class<?> type) {
        // Searches depth-first in child order: the view itself, then each child's subtree; the
        // first match wins, and null is returned if there is none.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Signs alice in on the AccountActivity the app started, and hands its result back. */
    static void signIn(Activity host) throws Exception {
        Intent intent = nextStarted(host);
        // Fails at once if the app started anything other than AccountActivity.
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((EditText) account.findViewById(R.id.account_username)).setText("alice");
        ((EditText) account.findViewById(R.id.account_password)).setText("secret");
        tap(account.findViewById(R.id.account_sign_in));
        // Finishing marks the sign-in as done; only then are its result code and intent complete.
        waitFor("the sign-in", account::isFinishing);
        deliver(host, intent, account);
    }

    /** Hands the result of a finished activity back to the one that started it, as the framework does. */
    static void deliver(Activity host, Intent started, Activity finished) {
        // The result code and data that the finished activity set are passed to the host against
        // the intent that started it.
        shadowOf(host).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        Host.waitForIdle();
    }

    /** The intent offered by the chooser the app started last. */
    static Intent chosen(Activity activity) {
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's wrapped EXTRA_INTENT is what the user would pick a target for.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip, where the app's copied link ends up.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
