/*
 * Exercises the Feed screen's four pager pages against the requests the test server records:
 * public feed, following, trending with paging, and near me driven by a simulated location fix.
 * The static helpers act as a user would, turning pages, waiting for spinners, pressing buttons
 * and pulling from either end. offline() and the location helpers change the device's network and
 * position. count() reads the server's request log, so every assertion about how many loads
 * happened rests on it. offline(true) must be undone in a finally, since the SSL factory it swaps
 * is a JVM-wide default.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** The Feed screen's four pages: public, following, trending and near me, and their corner cases. */
public class FeedTest extends AppTest {

    // ---------------------------------------------------------------- what a user does on the Feed screen

    /** Swipes the Feed screen to its page at index and lets the page's first load start. */
    static Fragment page(MainActivity activity, int index) throws Exception {
        // The Feed screen's fragment is found by its tag; its pager holds the four pages as child
        // fragments.
        Fragment feed = activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_FEED");
        ((ViewPager) feed.getView().findViewById(R.id.pager)).setCurrentItem(index, false);
        // android:switcher:<pager id>:<index> is the tag FragmentPagerAdapter gives each page, so
        // this finds the page object even before its load runs.
        Fragment page = feed.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
        // Nothing signals that the load has started, so the helper lets 400 ms of uptime pass
        // instead.
        long until = SystemClock.uptimeMillis() + 400;
        waitFor("page " + index + " shown", () -> SystemClock.uptimeMillis() >= until);
        return page;
    }

    /** Waits until the page's spinner stops. */
    static void loaded(Fragment page) throws Exception {
        waitFor("the page's load", () -> !((SwipyRefreshLayout) page.getView()).isRefreshing());
    }

    static RecyclerView list(Fragment page) {
        // Every page's list carries this same id, so one helper serves all four pages.
        return page.getView().findViewById(R.id.recyclerViewNearmeGallery);
    }

    /** The row at position, scrolled into view. */
    static View row(Fragment page, int position) throws Exception {
        RecyclerView list = list(page);
        list.scrollToPosition(position);
        // The holder must exist and the list must be settled; otherwise its itemView may be stale
        // or not yet bound.
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null
                && !list.isAnimating() && !list.isLayoutRequested());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger's tap on a row button: down, then up, on the button. */
    static void press(View button) {
        long t = SystemClock.uptimeMillis();
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 80 ms after the down, well under the long-press time, so it counts as a
        // click.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitForIdle();
    }

    /**
     * Pulls the list down from its top or up from its bottom as a finger does. Robolectric draws no frames, so the
     * frame that ends the spinner's move to its place (View.onAnimationEnd, which starts the refresh) is run here.
     */
    static void pull(Fragment page, boolean fromTop) throws Exception {
        SwipyRefreshLayout layout = (SwipyRefreshLayout) page.getView();
        // The finger starts 10 px inside the starting edge and moves in ten equal steps to 10 px
        // inside the other edge. With a 1000 px layout the step is ±98, so a top pull runs from 10
        // to 990.
        float x = layout.getWidth() / 2f, from = fromTop ? 10 : layout.getHeight() - 10;
        float step = (fromTop ? 1 : -1) * (layout.getHeight() - 20) / 10f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + i * step, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, from + 10 * step, 0));
        // The spinner is whichever of the layout's first two children is not the list.
        View spinner = layout.getChildAt(0) instanceof RecyclerView ? layout.getChildAt(1) : layout.getChildAt(0);
        waitFor("the spinner's move", () -> spinner.getAnimation() == null);
        // Calling the spinner's animation-end method directly does what the finished move would,
        // which starts the refresh.
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        Host.waitForIdle();
    }

    /** Takes the device off the network (every HTTPS connection fails) or back on. */
    static void offline(boolean off) {
        // Off means a factory whose every createSocket throws IOException, so HTTPS requests fail
        // as if there were no network; on restores the platform default.
        HttpsURLConnection.setDefaultSSLSocketFactory(!off ? (SSLSocketFactory) SSLSocketFactory.getDefault()
                : new SSLSocketFactory() {
                    public String[] getDefaultCipherSuites() { return new String[0]; }
                    public String[] getSupportedCipherSuites() { return new String[0]; }
                    public Socket createSocket() throws IOException { throw new IOException("offline"); }
                    public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { throw new IOException("offline"); }
                    public Socket createSocket(String h, int p) throws IOException { throw new IOException("offline"); }
                    public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { throw new IOException("offline"); }
                    public Socket createSocket(InetAddress h, int p) throws IOException { throw new IOException("offline"); }
                    public Socket createSocket(InetAddress h, int p, InetAddress a, int lp) throws IOException { throw new IOException("offline"); }
                });
    }

    static LocationManager locations(MainActivity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // fix() hands Near me its position through this provider, so the provider is switched on
        // first.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return manager;
    }

    /** The network provider's fix arrives once Near me asks for it. */
    static void fix(LocationManager manager, double latitude, double longitude) throws Exception {
        // simulateLocation reaches only listeners that are already registered, so the fix is sent
        // only after Near me has asked for one.
        waitFor("a location request", () -> !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The Near me page listing what is near the Paris city hall. */
    static Fragment nearMe(MainActivity activity) throws Exception {
        LocationManager manager = locations(activity);
        // Index 3 is the Near me page.
        Fragment page = page(activity, 3);
        fix(manager, 48.8566, 2.3522);
        // The helper waits for rows first and then for the spinner to stop, so callers get a
        // finished page.
        waitFor("nearby rows", () -> list(page).getAdapter().getItemCount() > 0);
        loaded(page);
        return page;
    }

    int count(String path) {
        int n = 0;
        // The request line is matched by prefix, so a path without its parameters counts every
        // page of that kind; for example, /api/browse/trending/ counts both 0/10 and 10/20.
        for (String request : server.requests()) if (request.startsWith("GET " + path)) n++;
        return n;
    }

    // ---------------------------------------------------------------- the four pages

    @Test
    public void publicFeedShowsUploadsFavouritesAndFollowsAndReloadsFromTheTop() throws Exception {
        MainActivity activity = startApp();
        Fragment page = page(activity, 0);
        loaded(page);

        List<String> first = Host.texts(row(page, 0));
        // The first row's texts are the title, who uploaded and favourited it, and then a date
        // ending in the month and year.
        assertEquals("Eiffel Tower at dusk", first.get(0));
        assertEquals("by alice, favorited by bob", first.get(1));
        assertTrue(first.get(2), first.get(2).endsWith("Jun-2024"));
        assertEquals(Arrays.asList("Seine river banks", "uploaded by bob"), Host.texts(row(page, 1)).subList(0, 2));
        // A follow event shows as a two-text row: the follower's action, then the user who was
        // followed.
        assertEquals(Arrays.asList("alice followed", "carol"), Host.texts(row(page, 3)));
        // The first load gives fifteen rows. After the top pull the count is the same, so a reload
        // replaces the rows rather than appending to them.
        assertEquals(15, list(page).getAdapter().getItemCount());

        // Scrolled back to the top so the pull starts from the first row.
        row(page, 0);
        pull(page, true);
        loaded(page);
        // Two requests: the first load and the pull.
        assertEquals(2, count("/api/browse/feed2/"));
        assertEquals(15, list(page).getAdapter().getItemCount());
        assertEquals("Eiffel Tower at dusk", Host.texts(row(page, 0)).get(0));
    }

    @Test
    public void followingFeedShowsWhatTheFollowedUsersDid() throws Exception {
        MainActivity activity = startSignedIn("alice");
        Fragment page = page(activity, 1);
        loaded(page);

        // alice follows bob and carol: their favourites, uploads and follows, not alice's own uploads
        assertEquals(Arrays.asList("Eiffel Tower at dusk", "favorited by bob"), Host.texts(row(page, 0)).subList(0, 2));
        assertEquals(Arrays.asList("Louvre courtyard", "by carol, favorited by bob"), Host.texts(row(page, 2)).subList(0, 2));
        assertEquals(Arrays.asList("carol followed", "alice"), Host.texts(row(page, 4)));
        assertEquals(10, list(page).getAdapter().getItemCount());
        // The following page made exactly one private-feed request for its ten rows.
        assertEquals(1, count("/api/browse/private_feed2/"));
    }

    @Test
    public void trendingPagesByTenUntilTheTotalAndShowsTheAppendedRow() throws Exception {
        MainActivity activity = startApp();
        Fragment page = page(activity, 2);
        loaded(page);
        assertEquals(10, list(page).getAdapter().getItemCount());
        assertEquals(Arrays.asList("Louvre courtyard", "by carol"), Host.texts(row(page, 0)).subList(0, 2));

        // pull from the bottom: the eleventh (last) panorama is appended and shown once
        row(page, 9);
        // The list is at row 9, its end, so this pull asks for more.
        pull(page, false);
        loaded(page);
        // The next ten are requested as 10/20, but only one more exists, which makes eleven rows.
        assertEquals(1, count("/api/browse/trending/10/20"));
        assertEquals(11, list(page).getAdapter().getItemCount());
        // Scrolling to the last position brings rows 9 and 10 into view for the checks below.
        row(page, 10);
        RecyclerView list = list(page);
        assertEquals("Montmartre steps", Host.texts(list.findViewHolderForAdapterPosition(9).itemView).get(0));
        assertEquals("Alpine lake", Host.texts(list.findViewHolderForAdapterPosition(10).itemView).get(0));

        // every panorama is loaded: another bottom pull asks for nothing, a top pull reloads the first ten
        pull(page, false);
        loaded(page);
        // No request starts at 11, since the list already holds the total.
        assertEquals(0, count("/api/browse/trending/11/"));
        row(page, 0);
        pull(page, true);
        loaded(page);
        // The top pull asks for 0/10 a second time and leaves ten rows, dropping the appended one.
        assertEquals(2, count("/api/browse/trending/0/10"));
        assertEquals(10, list(page).getAdapter().getItemCount());

        // the list started over, so a bottom pull appends the next page again
        row(page, 9);
        pull(page, false);
        loaded(page);
        // The bottom pull after the reset asks for 10/20 again, the second such request, and makes
        // eleven rows.
        assertEquals(2, count("/api/browse/trending/10/20"));
        assertEquals(11, list(page).getAdapter().getItemCount());
    }

    @Test
    public void nearMeListsThePanoramasAroundTheLocationFix() throws Exception {
        MainActivity activity = startApp();
        Fragment page = nearMe(activity);

        // The fix's coordinates go into the nearby path, followed by the 0/10 window.
        assertEquals(1, count("/api/browse/nearby/48.8566/2.3522/0/10/"));
        assertEquals(6, list(page).getAdapter().getItemCount());
        List<String> first = Host.texts(row(page, 0));
        assertEquals(Arrays.asList("Seine river banks", "by bob"), first.subList(0, 2));
        assertTrue(first.get(2), first.get(2).endsWith("Jun-2024"));
        assertEquals("Versailles gardens", Host.texts(row(page, 5)).get(0));
    }

    // ---------------------------------------------------------------- corner cases: page turns and failures

    @Test
    public void eachPageLoadsOnceAndKeepsItsRowsWhenShownAgain() throws Exception {
        MainActivity activity = startApp();
        LocationManager manager = locations(activity);
        // The network provider is off and GPS holds a last known location, so Near me gets its
        // position without a simulated fix.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

        // Public is first shown before its view exists; the kept pages load nothing until shown
        Fragment publicFeed = page(activity, 0);
        loaded(publicFeed);
        assertEquals(0, count("/api/browse/private_feed2/") + count("/api/browse/trending/") + count("/api/browse/nearby/"));
        // turned one by one to Near me and back, each page keeps its rows and loads once
        for (int index : new int[] {1, 2, 3, 2, 1, 0}) {
            loaded(page(activity, index));
        }
        // Back on Public, its rows are still there without another feed2 request.
        assertEquals(15, list(publicFeed).getAdapter().getItemCount());
        assertEquals("Eiffel Tower at dusk", Host.texts(row(publicFeed, 0)).get(0));
        assertEquals(1, count("/api/browse/feed2/"));
        assertEquals(1, count("/api/browse/trending/"));
        assertEquals(1, count("/api/browse/nearby/"));
        assertEquals(1, count("/api/browse/private_feed2/"));
    }

    @Test
    public void nearMeStopsTheSpinnerAndPullsAgainAfterNoFixOrAFailedLoad() throws Exception {
        MainActivity activity = startApp();
        LocationManager manager = locations(activity);
        // Only ACCESS_FINE_LOCATION is refused, which leaves the approximate location.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Fragment page = page(activity, 3);

        // no fix within ten seconds; with the approximate location alone the request ends too
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the location message", () -> "Could not get your location".equals(lastToast()));
        assertFalse(((SwipyRefreshLayout) page.getView()).isRefreshing());
        // After the ten idle seconds and the message, no listener stays registered on the network
        // provider.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

        // the load fails
        pull(page, true);
        // The device goes offline after the pull but before the fix, so the location arrives and
        // the nearby request is what fails.
        offline(true);
        try {
            fix(manager, 48.8566, 2.3522);
            waitFor("the failure message", () -> "Could not refresh, check your internet connection".equals(lastToast()));
            loaded(page);
        } finally {
            // Back online even if a wait fails, so later tests are not left without a network.
            offline(false);
        }

        // A second pull, with a fix and the network back, loads the six rows, showing the page has
        // recovered.
        pull(page, true);
        fix(manager, 48.8566, 2.3522);
        waitFor("nearby rows", () -> list(page).getAdapter().getItemCount() == 6);
        loaded(page);
    }

    @Test
    public void aFailedFavouriteEnablesTheButtonAgain() throws Exception {
        MainActivity activity = startSignedIn("alice");
        Fragment page = page(activity, 0);
        loaded(page);

        offline(true);
        try {
            press(row(page, 0).findViewById(R.id.imageButtonFavoriteFeedItemPanorama));
            // The toast names the panorama whose favourite failed.
            waitFor("the error", () -> "Error adding Eiffel Tower at dusk to your favorites".equals(lastToast()));
        } finally {
            offline(false);
        }
        // The row is looked up again, since its holder may have been rebound.
        View button = row(page, 0).findViewById(R.id.imageButtonFavoriteFeedItemPanorama);
        assertTrue(button.isEnabled());
        assertEquals(1f, button.getAlpha(), 0);
        // After the failed request the button is enabled, fully opaque and shows the fav drawable.
        assertEquals(R.drawable.fav, shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId());
    }
}
