/*
 * Drives the profile screens end to end under Robolectric against the test server inherited from
 * AppTest. It covers alice's own profile, opened through the drawer in MainActivity, and carol's
 * profile, opened directly in ProfileBrowserActivity. Each test first waits in ownProfile or
 * carolsProfile until the RecyclerView holds the header plus every panorama row. It then taps or
 * touches views, waits with waitFor until screen and server agree, and checks server.requests()
 * and the users and panoramas the server stores. Activities the screens start are caught through
 * ShadowActivity, built with Robolectric where their own behaviour is tested, and their results
 * fed back with receiveResult.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.qj.ipai.camera.R;
import com.squareup.picasso.Picasso;
import com.welletor.standin.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** The own profile from the drawer and another user's profile in ProfileBrowserActivity. */
@Config(qualifiers = "h1400dp")
public class ProfileTest extends AppTest {

    /**
     * The request line the server logs when alice's panorama list is fetched; counting it tells
     * how many times the profile list loaded.
     */
    private static final String OWN_LIST = "GET /api/browse/user/alice/0/10/";

    @Test
    public void ownProfileFromDrawer() throws Exception {
        // Alice's picture URL built from her user id and her seeded picture id pa1. The final wait
        // matches only its path and query, because the server logs request lines without the host.
        String picture = "https://static.pano-service.example/php/getimage.php?euid=ualice01&ppeid=pa1&h=256";
        Picasso.with(context()).invalidate(picture); // Picasso keeps the pictures of earlier tests in memory
        MainActivity activity = ownProfile();
        RecyclerView list = profileList(activity);
        assertEquals("alice", activity.getSupportActionBar().getTitle());
        // Rows come back in the server's order, and the header takes position 0, so rowTitles
        // reads from position 1 onward.
        assertEquals(Arrays.asList("Eiffel Tower at dusk", "Montmartre steps", "Big Ben", "Alpine lake"), rowTitles(list));
        assertTrue(server.requests().contains(OWN_LIST));
        // With every panorama already loaded, only the top pull is left enabled.
        assertEquals(SwipyRefreshLayoutDirection.TOP, swipe(activity).getDirection()); // all 4 of 4 loaded
        assertEquals("Old towns, mountains and lakes.", text(list, 0, R.id.textViewProfileBio));
        // Each header count is a single TextView string: the number, a newline and its label.
        assertEquals("2\nFollowing", text(list, 0, R.id.textViewProfileFollowing));
        assertEquals("2\nFollowers", text(list, 0, R.id.textViewProfileFollowers));
        assertEquals("1\nUpvoters", text(list, 0, R.id.textViewProfileUpvoters));
        assertEquals("4\nPanoramas", text(list, 0, R.id.textViewProfilePublicPanos));
        assertEquals("2\nFavorite panoramas", text(list, 0, R.id.textViewProfileFavoritedPanos));
        waitFor("the picture", () -> server.requests().contains("GET " + picture.substring(picture.indexOf("/php"))));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Sign out", toolbar.getMenu().findItem(R.id.sign_out).getTitle().toString());
    }

    @Test
    public void editBio() throws Exception {
        MainActivity activity = ownProfile();
        RecyclerView list = profileList(activity);
        tap(header(list).findViewById(R.id.textViewProfileBio));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        StringBuilder typed = new StringBuilder();
        while (typed.length() < 200) typed.append("Lakes & hills = ");
        input.setText(typed);
        String bio = typed.substring(0, 160);
        assertEquals(bio, input.getText().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The save runs asynchronously, so the server's stored bio and the header text are each
        // awaited before the test checks that AppSettings.userBio was updated too.
        waitFor("the bio on the server", () -> bio.equals(server.user("alice").getString("bio")));
        waitFor("the bio in the header", () -> bio.equals(text(list, 0, R.id.textViewProfileBio)));
        assertEquals(bio, AppSettings.userBio);
    }

    @Test
    public void changeProfilePicture() throws Exception {
        MainActivity activity = ownProfile();
        ShadowActivity shadow = shadowOf(activity);
        tap(header(profileList(activity)).findViewById(R.id.circularImageViewProfileImage));
        // Tapping the picture starts a chooser for result, and the actual pick request travels
        // inside it as EXTRA_INTENT.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A real 300 by 200 JPEG is written under DCIM so the crop screen has a file to read; its
        // Uri is returned as the chooser's result.
        File jpeg = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        jpeg.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        // The picked file leads to a crop screen that receives the file's path in image_path.
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(jpeg.getPath(), cropIntent.getStringExtra("image_path"));

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        Bitmap square = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.crop_image)).getDrawable()).getBitmap();
        // For the 300 by 200 input, the crop view's bitmap must be a 200 by 200 square.
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        tap(crop.findViewById(R.id.crop_send));
        waitFor("the picture sent", crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Sending the crop must give alice a new picture id on the server, different from the
        // seeded pa1, and the same id must be copied into AppSettings.profilePicId.
        String pictureId = server.user("alice").getString("ppeid");
        assertNotEquals("pa1", pictureId);
        assertEquals(pictureId, AppSettings.profilePicId);

        // Feeding the crop's result back to MainActivity makes the profile request the picture
        // under the new id.
        shadow.receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        waitFor("the new picture", () -> server.requests()
                .contains("GET /php/getimage.php?euid=ualice01&ppeid=" + pictureId + "&h=256"));
    }

    @Test
    public void followAndUpvoteAnotherUser() throws Exception {
        ProfileBrowserActivity browser = carolsProfile();
        RecyclerView list = profileList(browser);
        assertEquals("carol", browser.getSupportActionBar().getTitle());
        TextView follow = (TextView) header(list).findViewById(R.id.textViewFollowUn);
        assertEquals("Unfollow", follow.getText().toString()); // alice follows carol in the seed

        // Waiting for both the new label and the button enabled again marks the end of each round
        // trip before the server state is checked.
        tap(follow);
        waitFor("the unfollow", () -> follow.getText().toString().equals("Follow") && follow.isEnabled());
        assertFalse(server.user("alice").getJSONArray("follows").toString().contains("carol"));
        // Carol's follower count goes to 0 and back to 1, so in the seed alice is her only
        // follower.
        assertEquals("0\nFollowers", text(list, 0, R.id.textViewProfileFollowers));
        tap(follow);
        waitFor("the follow", () -> follow.getText().toString().equals("Unfollow") && follow.isEnabled());
        assertTrue(server.user("alice").getJSONArray("follows").toString().contains("carol"));
        assertEquals("1\nFollowers", text(list, 0, R.id.textViewProfileFollowers));

        ImageView upvote = (ImageView) header(list).findViewById(R.id.imageButtProfUpvoteUser);
        tap(upvote);
        // Icons are compared by the resource id each drawable was created from: upok after voting,
        // up after the vote is taken back.
        waitFor("the up-vote", () -> upvote.isEnabled() && icon(upvote) == R.drawable.upok);
        assertEquals("[\"alice\"]", server.user("carol").getJSONArray("upvoters").toString());
        assertEquals("1\nUpvoters", text(list, 0, R.id.textViewProfileUpvoters));
        tap(upvote);
        waitFor("the vote taken back", () -> upvote.isEnabled() && icon(upvote) == R.drawable.up);
        assertEquals(0, server.user("carol").getJSONArray("upvoters").length());
        assertEquals("0\nUpvoters", text(list, 0, R.id.textViewProfileUpvoters));
    }

    @Test
    public void failedFollowUpvoteAndFavouriteGiveTheButtonsBack() throws Exception {
        ProfileBrowserActivity browser = carolsProfile();
        RecyclerView list = profileList(browser);
        // the session ends on the server: every change is refused
        context().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("dmdcookies", Collections.singleton("session=stale")).commit();

        TextView follow = (TextView) header(list).findViewById(R.id.textViewFollowUn);
        // The refused unfollow must leave the old label and full alpha, so the button is usable
        // again.
        tap(follow);
        waitFor("the follow button back", follow::isEnabled);
        assertEquals("Unfollow", follow.getText().toString());
        assertEquals(1f, follow.getAlpha(), 0);

        ImageView upvote = (ImageView) header(list).findViewById(R.id.imageButtProfUpvoteUser);
        tap(upvote);
        // A refused up-vote shows this toast and must leave the button enabled with the plain up
        // icon.
        waitFor("the vote refused", () -> "Vote failed, please try again".equals(lastToast()));
        assertTrue(upvote.isEnabled());
        assertEquals(R.drawable.up, icon(upvote));

        // The row's favourite button acts on touch events, hence touch(). The logged POST for
        // a1b2c3 shows the request was sent, yet the button must come back enabled, opaque and
        // still showing fav.
        touch(rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow));
        waitFor("the favourite button back",
                () -> !list.isAnimating() && rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow).isEnabled());
        assertTrue(server.requests().contains("POST /api/edit/addfav/ publicid=a1b2c3"));
        assertEquals(1f, rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow).getAlpha(), 0);
        assertEquals(R.drawable.fav, icon(rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow)));
    }

    @Test
    public void panoramaRowVoteAndFavouriteToggle() throws Exception {
        MainActivity activity = ownProfile();
        RecyclerView list = profileList(activity);
        // Row 1 is the first panorama, k3m9x2, titled Eiffel Tower at dusk as the later toasts
        // show. After this first touch, rowButton looks row 1 up again on each call instead of
        // reusing a view.
        touch(row(list, 1).findViewById(R.id.imageButtonUpvoteProfileFragmentRow));
        waitFor("the vote", () -> rowShows(list, R.id.imageButtonUpvoteProfileFragmentRow, R.drawable.upok));
        assertTrue(server.panorama("k3m9x2").getJSONArray("voters").toString().contains("alice"));
        touch(rowButton(list, R.id.imageButtonUpvoteProfileFragmentRow));
        waitFor("the vote back", () -> rowShows(list, R.id.imageButtonUpvoteProfileFragmentRow, R.drawable.up));
        assertFalse(server.panorama("k3m9x2").getJSONArray("voters").toString().contains("alice"));

        touch(rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow));
        waitFor("the favourite", () -> rowShows(list, R.id.imageButtonFavoriteProfileFragmentRow, R.drawable.favok));
        assertEquals("Eiffel Tower at dusk has been added to your favorites", lastToast());
        assertTrue(favourites("alice").contains("k3m9x2"));
        // Adding the favourite raises the header's favourite count from the seeded 2 to 3.
        assertEquals("3\nFavorite panoramas", text(list, 0, R.id.textViewProfileFavoritedPanos));
        touch(rowButton(list, R.id.imageButtonFavoriteProfileFragmentRow));
        waitFor("the favourite removed", () -> rowShows(list, R.id.imageButtonFavoriteProfileFragmentRow, R.drawable.fav));
        assertEquals("Eiffel Tower at dusk has been removed from your favorites", lastToast());
        assertFalse(favourites("alice").contains("k3m9x2"));
        assertTrue(server.requests().contains("POST /api/edit/remfav/ publicid=k3m9x2"));
    }

    @Test
    public void panoramaRowDetailAndEditInfo() throws Exception {
        MainActivity activity = ownProfile();
        RecyclerView list = profileList(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Tapping the panorama image starts ImageDetailActivity for result, with the Panorama as a
        // serializable extra and allow_edit set.
        tap(row(list, 1).findViewById(R.id.partialImageViewPanoProfileFragmentRow));
        Intent detail = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("k3m9x2", ((Panorama) detail.getSerializableExtra("panorama_item")).getPublicId());
        assertTrue(detail.getBooleanExtra("allow_edit", false));
        // Returning RESULT_OK from the detail screen makes the profile fetch its list a second
        // time; the wait needs both that second request and all four rows shown again.
        shadow.receiveResult(detail, Activity.RESULT_OK, null);
        waitFor("the reload after the detail", () -> count(server.requests(), OWN_LIST) == 2 && rowTitles(list).size() == 4);

        // Row 2 is Montmartre steps, panorama z9y8x7. Its edit button starts EditInfoActivity with
        // the title and the comma-joined tags already filled in.
        touch(row(list, 2).findViewById(R.id.imageButtonEditProfileFragmentRow));
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
        EditText title = (EditText) editor.findViewById(R.id.edit_info_title);
        assertEquals("Montmartre steps", title.getText().toString());
        assertEquals("paris,hill", ((EditText) editor.findViewById(R.id.edit_info_tags)).getText().toString());
        title.setText("Sacre-Coeur steps");
        ((EditText) editor.findViewById(R.id.edit_info_tags)).setText("paris,hill,church");
        tap(editor.findViewById(R.id.edit_info_save));
        waitFor("the info saved", editor::isFinishing);
        JSONObject pano = server.panorama("z9y8x7");
        assertEquals("Sacre-Coeur steps", pano.getString("title"));
        assertEquals("paris,hill,church", pano.getString("tags"));
        // Passing the editor's result back must refresh the list with the new title and still four
        // rows.
        shadow.receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor("the new title in the list", () -> rowTitles(list).contains("Sacre-Coeur steps"));
        assertEquals(4, rowTitles(list).size());
    }

    @Test
    public void topPullShowsNoStaleRowsWhileReloading() throws Exception {
        MainActivity activity = ownProfile();
        RecyclerView list = profileList(activity);
        SwipyRefreshLayout swipe = swipe(activity);
        // The refresh listener is a private field of SwipyRefreshLayout, so it is read by
        // reflection and called directly, as if the user pulled from the top.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        synchronized (server) { // the server answers the reload only after this block
            ((SwipyRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh(SwipyRefreshLayoutDirection.TOP);
            // While the server is held back, the list must already be empty, which proves no stale
            // rows stay visible during the reload.
            waitFor("the old rows gone", () -> list.getChildCount() == 0);
        }
        waitFor("the rows again", () -> rowTitles(list).size() == 4);
        assertEquals(Arrays.asList("Eiffel Tower at dusk", "Montmartre steps", "Big Ben", "Alpine lake"), rowTitles(list));
        // Two fetches in all: the first load and the one reload.
        assertEquals(2, count(server.requests(), OWN_LIST));
    }

    @Test
    public void failedReloadStopsTheSpinnerAndPullsAgain() throws Exception {
        MainActivity activity = ownProfile();
        Fragment profile = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_PROFILE");
        // FeedTest.offline cuts the connection for this pull and is undone in finally, so later
        // steps and tests are not left offline even if the wait fails.
        FeedTest.offline(true);
        try {
            FeedTest.pull(profile, true);
            waitFor("the failure message", () -> "Could not refresh, check your internet connection".equals(lastToast()));
        } finally {
            FeedTest.offline(false);
        }
        // After the failure, the spinner must stop and the layout stay enabled, so a second pull
        // can run and bring the four rows back.
        assertFalse(swipe(activity).isRefreshing());
        assertTrue(swipe(activity).isEnabled());
        FeedTest.pull(profile, true);
        waitFor("the rows again", () -> rowTitles(profileList(activity)).size() == 4);
    }

    @Test
    public void profileLists() throws Exception {
        MainActivity activity = ownProfile();
        // Each header count opens its own list screen; openList checks the rows in order, taps the
        // first one and returns the intent that tap starts.
        Intent user = openList(activity, R.id.textViewProfileFollowing, FollowingUsersActivity.class, "carol", "bob");
        assertEquals(ProfileBrowserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("carol", user.getStringExtra("username"));
        assertEquals("ucarol03", user.getStringExtra("user_id"));
        user = openList(activity, R.id.textViewProfileFollowers, FollowerUsersActivity.class, "carol", "bob");
        assertEquals("carol", user.getStringExtra("username"));
        user = openList(activity, R.id.textViewProfileUpvoters, UpvoteUsersActivity.class, "bob");
        assertEquals("ubob02", user.getStringExtra("user_id"));
        // The upvoters list is fetched by alice's user id, not by her username.
        assertTrue(server.requests().contains("GET /api/browse/upvoters/ualice01/"));
        // The favourites list opens ImageDetailActivity for its first panorama, w4e5r6.
        Intent pano = openList(activity, R.id.textViewProfileFavoritedPanos, FavoriteGalleryActivity.class,
                "Tower Bridge", "Sydney harbour");
        assertEquals(ImageDetailActivity.class.getName(), pano.getComponent().getClassName());
        assertEquals("w4e5r6", ((Panorama) pano.getSerializableExtra("panorama_item")).getPublicId());
    }

    // ---------------------------------------------------------------- helpers

    /** Taps a count in the profile header, checks the list it opens and taps its first row; returns what that starts. */
    private static Intent openList(MainActivity activity, int countId, Class<? extends UserListActivity> type,
            String... rows) throws Exception {
        tap(header(profileList(activity)).findViewById(countId));
        Intent intent = nextStarted(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        UserListActivity screen = Robolectric.buildActivity(type, intent).setup().get();
        ListView view = find(screen.getWindow().getDecorView(), ListView.class);
        // Host.texts reads the list's row texts, and the wait requires the exact rows in the exact
        // order.
        waitFor(type.getSimpleName(), () -> Host.texts(view).equals(Arrays.asList(rows)));
        // performItemClick on the first child simulates a tap on row 0.
        view.performItemClick(view.getChildAt(0), 0, 0);
        return nextStarted(screen);
    }


    /**
     * Signs in as alice, then sends a down and up pair at the centre of drawer position 3, the
     * profile entry, and waits for her header plus four panorama rows.
     */
    private MainActivity ownProfile() throws Exception {
        MainActivity activity = signedIn();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_fragment);
        View row = drawer.getLayoutManager().findViewByPosition(3);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("alice's profile", () -> loaded(activity, 4));
        return activity;
    }

    private ProfileBrowserActivity carolsProfile() throws Exception {
        MainActivity main = signedIn();
        // Carol's profile is opened directly with her name and user id as extras, and the wait
        // expects three panoramas.
        Intent intent = new Intent(main, ProfileBrowserActivity.class).putExtra("username", "carol")
                .putExtra("user_id", "ucarol03");
        ProfileBrowserActivity browser = Robolectric.buildActivity(ProfileBrowserActivity.class, intent).setup().get();
        waitFor("carol's profile", () -> loaded(browser, 3));
        return browser;
    }

    private MainActivity signedIn() throws Exception {
        return startSignedIn("alice");
    }

    private static boolean loaded(Activity activity, int panoramas) {
        RecyclerView list = profileList(activity);
        // The adapter counts the header as an item, hence panoramas + 1, and the child count must
        // exceed the panorama count so every row is laid out. For example, 4 panoramas need 5
        // items and at least 5 children.
        return list != null && list.getAdapter().getItemCount() == panoramas + 1 && list.getChildCount() > panoramas;
    }

    private static RecyclerView profileList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recyclerViewProfileFragment);
    }

    private static SwipyRefreshLayout swipe(Activity activity) {
        return (SwipyRefreshLayout) activity.findViewById(R.id.swipeRefreshLayoutProfileFragment);
    }

    private static View header(RecyclerView list) {
        return row(list, 0);
    }

    private static View row(RecyclerView list, int position) {
        // findViewByPosition gives null for a position that is not laid out.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static ImageView rowButton(RecyclerView list, int id) {
        // Always row 1, the first panorama, looked up afresh on each call.
        return (ImageView) row(list, 1).findViewById(id);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Starts at 1 to skip the header and skips rows not laid out, so while loading the size
        // can fall short of the adapter count.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            if (row != null) titles.add(((TextView) row.findViewById(R.id.textViewNameProfileFragmentRow)).getText().toString());
        }
        return titles;
    }

    /** The row's button shows the icon once the row's change animation is over (no old row drawn beside it). */
    private static boolean rowShows(RecyclerView list, int buttonId, int iconId) {
        return !list.isAnimating() && icon(rowButton(list, buttonId)) == iconId;
    }

    private static int icon(ImageView view) {
        // The Robolectric shadow remembers the resource id a drawable was built from, which lets
        // tests compare icons by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private List<String> favourites(String user) throws Exception {
        // Copies the user's favourites array from the server into a list so contains can be used
        // on it.
        JSONArray ids = server.user(user).getJSONArray("favorites");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) out.add(ids.getString(i));
        return out;
    }

    /**
     * Counts exact matches; tests use it to count identical request lines in the server log.
     */
    private static int count(List<String> list, String value) {
        int n = 0;
        for (String s : list) if (s.equals(value)) n++;
        return n;
    }

    /** A finger's tap on a button that acts on ACTION_UP in its OnTouchListener. */
    private static void touch(View view) {
        // Sends the events at (1,1) in the view's own coordinates, then waits through
        // Host.waitForIdle so the listener's effects run before the caller checks anything.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Host.waitForIdle();
    }

    /**
     * Depth-first search of the view tree that returns the first view of the type, including the
     * root itself, or null when none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
