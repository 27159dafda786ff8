package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;
import com.welletor.standin.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

/** What every app test shares: a fresh device and server, the app started as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandInServer server;

    @Before
    public void bootHost() throws Exception {
        Host.boot();
        server = Host.server;
        AppSettings.signedIn = false;
        AppSettings.currentUsername = "";
        AppSettings.currentUserId = "";
        AppSettings.profilePicId = "";
        AppSettings.userBio = "";
        AppSettings.notificationId = "";
        AppSettings.favoritesCount = 0;
        AppSettings.favoritesCountLoaded = false;
    }

    /** Stores a session cookie of the stand-in server for the user, as a sign-in on an earlier run left it. */
    protected void storeSession(String username) {
        context().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putStringSet("dmdcookies", Collections.singleton(server.newSession(username))).commit();
    }

    /** Starts the app from the launcher and waits until the drawer header has settled. */
    protected MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the first screen", () -> activity.findViewById(R.id.recyclerViewNearmeGallery) != null);
        return activity;
    }

    /** Starts the app with a stored session of the user and waits until the session check signed in. */
    protected MainActivity startSignedIn(String username) throws Exception {
        storeSession(username);
        MainActivity activity = startApp();
        waitFor("the session check", () -> AppSettings.signedIn);
        return activity;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Host.waitFor(what, condition);
    }

    protected static Intent nextStarted(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void tap(View view) {
        view.performClick();
        Host.waitForIdle();
    }

    /** The drawer's list; its view takes the id of the fragment tag. */
    protected static RecyclerView drawerList(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.drawer_fragment);
    }

    /** Taps a row of the drawer's list (0 the header, 1 Feed ... 5 Settings) as a finger does: down, then up. */
    protected static void tapDrawerRow(Activity activity, int position) {
        RecyclerView list = drawerList(activity);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.waitForIdle();
    }

    /** The viewer started with the intent shows the item's title, then its picture. */
    protected static ImageView showDetail(Intent started, String title) throws Exception {
        assertEquals(ImageDetailActivity.class.getName(), started.getComponent().getClassName());
        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, started).setup().get();
        assertEquals(title, ((TextView) detail.findViewById(R.id.image_detail_title)).getText().toString());
        ImageView image = detail.findViewById(R.id.image_detail_image);
        waitFor("the picture", () -> image.getDrawable() != null);
        return image;
    }
}
