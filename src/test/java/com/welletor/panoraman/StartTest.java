/*
 * Checks MainActivity's drawer and navigation with no stored session. It checks the six row texts,
 * Feed as the first screen, and the fragment, action bar title and highlight each row brings. It
 * also checks that the signed-out Profile row starts AccountActivity, and that Back returns to
 * Feed before a second Back finishes the activity. rowView drains the main looper before asking
 * the layout manager for a row, because rows not yet laid out give null.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

    /** The drawer rows, Feed shown with its title, and the header settles on "Sign in" without a session. */
    @Test
    public void startShowsFeedAndDrawer() throws Exception {
        MainActivity activity = startApp();
        DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening without animation; the wait still drains any posted work before the rows are
        // read.
        layout.openDrawer(GravityCompat.START, false);
        waitFor("the drawer open", () -> layout.isDrawerOpen(GravityCompat.START));
        RecyclerView drawer = drawerList(activity);
        // Host.texts lists the visible non-empty TextView texts depth-first, so equality means
        // each row shows exactly one text, in this order.
        assertEquals(Arrays.asList("Sign in", "Feed", "Gallery", "Profile", "Search", "Settings"), Host.texts(drawer));
        assertEquals("Feed", activity.getSupportActionBar().getTitle());
        assertTrue(content(activity) instanceof FeedFragment);
    }

    /** Each row shows its screen, title and highlight; Profile signed out asks for an account; Back returns to Feed, then leaves. */
    @Test
    public void drawerRowsAndBack() throws Exception {
        MainActivity activity = startApp();
        // Indexed by row position; rows 0 and 3 hold null because, signed out, they start
        // AccountActivity instead of showing a fragment.
        Class<?>[] screens = {null, FeedFragment.class, GalleryFragment.class, null, SearchFragment.class, SettingsFragment.class};
        // Rows 2, 4 and 5 are tried in turn; Feed (row 1) must lose its highlight each time.
        for (int row : new int[] {2, 4, 5}) {
            tapDrawerRow(activity, row);
            assertTrue(screens[row].isInstance(content(activity)));
            // The title must equal the first text of the tapped row.
            assertEquals(Host.texts(rowView(activity, row)).get(0), activity.getSupportActionBar().getTitle());
            assertTrue(rowView(activity, row).findViewById(R.id.drawer_row_relativelayout).isSelected());
            assertFalse(rowView(activity, 1).findViewById(R.id.drawer_row_relativelayout).isSelected());
        }

        tapDrawerRow(activity, 3);
        assertEquals(AccountActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Settings, the last screen shown, stays in place while AccountActivity starts.
        assertTrue(content(activity) instanceof SettingsFragment);

        // The first Back goes from Settings to Feed without finishing; the second Back finishes
        // the activity.
        activity.onBackPressed();
        Host.waitForIdle();
        assertTrue(content(activity) instanceof FeedFragment);
        assertEquals("Feed", activity.getSupportActionBar().getTitle());
        assertTrue(rowView(activity, 1).findViewById(R.id.drawer_row_relativelayout).isSelected());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static View rowView(MainActivity activity, int position) {
        Host.waitForIdle();
        return drawerList(activity).getLayoutManager().findViewByPosition(position);
    }
}
