/*
 * Exercises the drawer's Search screen with real touch events and the options menu's SearchView,
 * on a fixed 400 by 720 dp screen with native graphics. Each test opens the screen by touching the
 * fifth drawer row, selects the panoramas page (index 0) or the users page (index 1), submits a
 * query and waits until the page's SwipyRefreshLayout stops refreshing and its RecyclerView stops
 * animating. Bottom pulls ask for the next page and top pulls reload from the first row; the tests
 * check the rows on screen and the request paths the server recorded. Tests that need a pull's
 * listener to fire switch real draw traversals on, and they are switched off again after every
 * test.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The drawer's Search screen, its panorama and user pages, driven through the options menu's SearchView. */
@Config(qualifiers = "w400dp-h720dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest extends AppTest {

    /** Stops drawing the screen for real (the pull test turns it on). */
    @After
    public void stopDrawing() {
        // Resetting in @After stops a test that turned real drawing on from passing it to later
        // tests, even when that test fails.
        ShadowView.setUseRealDrawTraversals(false);
    }

    @Test
    public void searchPanoramasPagesFromTheFirstResultAndANewQueryReplacesThem() throws Exception {
        // The screen is drawn as a device draws it: only the end of the drawn spinner animation calls a pull's listener.
        ShadowView.setUseRealDrawTraversals(true);
        MainActivity activity = startApp();
        Fragment page = openSearchPage(activity, 0);
        RecyclerView list = list(page);

        search(activity, "o");
        awaitLoaded(page);
        // The first answer for the query holds ten rows, matching the 0/10 request asserted at the
        // end.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Eiffel Tower at dusk", title(list, 0));

        // The bottom pull is made with the last row on screen.
        scrollToEnd(list);
        pull(swipy(page), false);
        awaitLoaded(page);
        scrollToEnd(list);
        // Only the rows on screen are read: after scrolling to the end the last must be the last
        // result and no title may repeat, so the next page was appended without repeating rows.
        List<String> shown = titles(list);
        assertEquals("Harbour at night", shown.get(shown.size() - 1));
        assertEquals(shown.size(), new HashSet<>(shown).size());

        // A new query replaces the list: five rows, starting with the same first title; a top pull
        // then reloads those same five.
        search(activity, "paris");
        awaitLoaded(page);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Eiffel Tower at dusk", title(list, 0));
        pull(swipy(page), true);
        awaitLoaded(page);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Eiffel Tower at dusk", title(list, 0));
        // Each request path holds a start and end, so the second request for o starts at 10 and
        // the new query starts again at 0.
        assertTrue(server.requests().containsAll(Arrays.asList("GET /api/browse/explore/date/0/10/o",
                "GET /api/browse/explore/date/10/20/o", "GET /api/browse/explore/date/0/10/paris")));
    }

    @Test
    public void listsThatStartOverPageAgainFromTheFirstRow() throws Exception {
        ShadowView.setUseRealDrawTraversals(true);
        MainActivity activity = startApp();
        Fragment panoramas = openSearchPage(activity, 0);
        // "paris" shows all its results; the next query pages from the bottom again
        search(activity, "paris");
        awaitLoaded(panoramas);
        search(activity, "o");
        awaitLoaded(panoramas);
        scrollToEnd(list(panoramas));
        pull(swipy(panoramas), false);
        awaitLoaded(panoramas);
        // Eleven rows after one bottom pull means the paging for o started from its first row and
        // did not carry on from where the earlier query ended.
        assertEquals(11, list(panoramas).getAdapter().getItemCount());

        // the user search's top pull asks from the first user again
        Fragment users = openSearchPage(activity, 1);
        search(activity, "o");
        awaitLoaded(users);
        // The texts of all user rows are kept to compare after the top pull; the same texts must
        // come back, so the reload replaced the rows rather than appending them.
        List<String> shown = Host.texts(list(users));
        assertFalse(shown.isEmpty());
        pull(swipy(users), true);
        awaitLoaded(users);
        assertEquals(shown, Host.texts(list(users)));
    }

    @Test
    public void rowOfAnAnonymousUploadHasWorkingButtons() throws Exception {
        MainActivity activity = startSignedIn("alice");
        Fragment page = openSearchPage(activity, 0);
        RecyclerView list = list(page);
        search(activity, "harbour");
        awaitLoaded(page);
        // Row 1 of these results is the anonymous upload; each press below waits for its button to
        // be enabled before the server is checked.
        assertEquals("Harbour at night", title(list, 1));

        press(list, 1, R.id.imageButtonUpvoteNearmeGalleryItem);
        assertTrue(server.panorama("q0w9e8").getJSONArray("voters").toString().contains("alice"));
        press(list, 1, R.id.imageButtonFavoriteNearmeGalleryItem);
        assertTrue(server.user("alice").getJSONArray("favorites").toString().contains("q0w9e8"));
        press(list, 1, R.id.imageButtonReportNearmeGalleryItem);
        Intent report = nextStarted(activity);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("q0w9e8", report.getStringExtra("pano_id"));
        press(list, 1, R.id.imageButtonShareNearmeGalleryItem);
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://pano-link.example/q0w9e8", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void searchUsersVoteFollowAndOpenOne() throws Exception {
        MainActivity activity = startSignedIn("alice");
        Fragment page = openSearchPage(activity, 1);
        RecyclerView list = list(page);
        search(activity, "o");
        awaitLoaded(page);
        // Each user row shows the name with a count in parentheses, then the description.
        assertEquals(Arrays.asList("bob (1)", "City walks at night."), Host.texts(list.getChildAt(0)));
        assertEquals(Arrays.asList("carol (1)", "Harbours and museums."), Host.texts(list.getChildAt(1)));

        press(list, 1, R.id.imageButtonUserGalleryItemUpvote);
        assertTrue(server.user("carol").getJSONArray("upvoters").toString().contains("alice"));
        // The vote is sent as a form POST to the vote path carrying the user's public id.
        assertTrue(server.requests().contains("POST /api/vote/ publicid=ucarol03&on=u&value=1"));
        // The first follow press must leave the user out of the follow list and the second put
        // them in, so each press toggles.
        press(list, 1, R.id.imageButtonUserGalleryItemFollow);
        assertFalse(server.user("alice").getJSONArray("follows").toString().contains("carol"));
        press(list, 1, R.id.imageButtonUserGalleryItemFollow);
        assertTrue(server.user("alice").getJSONArray("follows").toString().contains("carol"));

        // Tapping the name opens the profile with the username and user id as extras.
        tap(list.getLayoutManager().findViewByPosition(0).findViewById(R.id.textViewUserGalleryItemUsername));
        Intent open = nextStarted(activity);
        assertEquals(ProfileBrowserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bob", open.getStringExtra("username"));
        assertEquals("ubob02", open.getStringExtra("user_id"));

        // A query without matches must leave the list empty.
        search(activity, "nobody");
        awaitLoaded(page);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void failedUserSearchSaysSoAndStopsTheSpinner() throws Exception {
        MainActivity activity = startApp();
        Fragment page = openSearchPage(activity, 1);
        search(activity, "o");
        awaitLoaded(page);
        assertTrue(list(page).getChildCount() > 0);
        // The route to the server is closed for this search: every connection goes to a proxy where nothing listens.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // Port 9 on the loopback address, where no proxy answers, so the connection fails before
        // the server sees the search.
        System.setProperty("https.proxyPort", "9");
        try {
            search(activity, "bob");
            awaitLoaded(page);
        } finally {
            // Cleared in finally so later requests in the same JVM go without the proxy even if
            // the wait fails.
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("Could not refresh, check your internet connection", lastToast());
        // After the failure the layout must be enabled again so the user can pull to retry.
        assertTrue(swipy(page).isEnabled());
        // the earlier results are gone from the screen, not left to be tapped
        assertEquals(0, list(page).getChildCount());
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one counts
        // every occurrence: only the first search's user_search request reached the server.
        assertEquals(1, server.requests().toString().split("user_search", -1).length - 1);
    }

    // ---------------------------------------------------------------- helpers

    /** Taps the drawer's Search row and shows the pager page. */
    private Fragment openSearchPage(MainActivity activity, int index) throws Exception {
        RecyclerView drawer = activity.findViewById(R.id.drawer_fragment);
        // Position 4 is the fifth drawer row; touching its centre sends real down and up events so
        // the drawer's own touch handling runs.
        View row = drawer.getLayoutManager().findViewByPosition(4);
        touch(drawer, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
        // Both the fragment and its view are awaited, since the pager is looked up inside that
        // view.
        waitFor("the Search screen", () -> activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH") != null
                && activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH").getView() != null);
        Fragment search = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SEARCH");
        ViewPager pager = search.getView().findViewById(R.id.pager);
        pager.setCurrentItem(index);
        Host.waitForIdle();
        // Index 0 maps to NearmeGalleryFragment3 and every other index to UserSearchFragment.
        Class<?> type = index == 0 ? NearmeGalleryFragment3.class : UserSearchFragment.class;
        for (Fragment f : search.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no page " + type);
    }

    /** Types the query into the options menu's search field and submits it. */
    private void search(MainActivity activity, String query) {
        // Rebuilding the options menu makes sure the search item exists for the current screen
        // before its SearchView is read.
        activity.invalidateOptionsMenu();
        Host.waitForIdle();
        SearchView field = (SearchView) MenuItemCompat.getActionView(shadowOf(activity).getOptionsMenu().findItem(R.id.search));
        // Passing true submits the query, as the keyboard's search key would.
        field.setQuery(query, true);
        Host.waitForIdle();
    }

    /** Waits until the page's spinner stops: its request has been answered and shown. */
    private static void awaitLoaded(Fragment page) throws Exception {
        // Both are needed: the spinner stops once the answer arrives, while the list may still be
        // animating its changed rows.
        waitFor("the page's request", () -> !swipy(page).isRefreshing() && !list(page).isAnimating());
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recyclerViewNearmeGallery);
    }

    private static SwipyRefreshLayout swipy(Fragment page) {
        return page.getView().findViewById(R.id.swipeRefreshLayoutNearmeGallery);
    }

    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.waitForIdle();
    }

    /** The titles of the rows on screen, top to bottom. */
    private static List<String> titles(RecyclerView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewNameNearmeGallery)).getText().toString());
        }
        return out;
    }

    private static String title(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.textViewNameNearmeGallery)).getText().toString();
    }

    /** A finger pull: from the top downwards, or from the bottom upwards. */
    private static void pull(SwipyRefreshLayout layout, boolean fromTop) {
        // Starts 10 px inside the chosen edge and moves 40 px per step over 20 moves, 800 px in
        // all, with 10 ms between events and the up at 220 ms.
        float x = layout.getWidth() / 2f, start = fromTop ? 10 : layout.getHeight() - 10;
        float step = fromTop ? 40 : -40;
        long down = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, start, 0));
        for (int i = 1; i <= 20; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, start + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, start + 20 * step, 0));
        Host.waitForIdle();
    }

    /** Presses a row's button with a finger and waits until the app has its answer: the button is enabled again. */
    private static void press(RecyclerView list, int position, int button) throws Exception {
        View view = list.getLayoutManager().findViewByPosition(position).findViewById(button);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The row is looked up again on each check, since the view for that position can change
        // while the app answers.
        waitFor("the row's answer", () -> list.getLayoutManager().findViewByPosition(position).findViewById(button).isEnabled());
    }

    /** A finger tap at the point of the view. */
    private static void touch(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up 50 ms apart make a short tap, well under the platform's long-press timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitForIdle();
    }
}
