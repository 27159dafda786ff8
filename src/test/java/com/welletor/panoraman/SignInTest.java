package com.welletor.panoraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import com.qj.ipai.camera.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

public class SignInTest extends AppTest {

    /** From the drawer header, the right password keeps the cookie, signs in and opens Profile; a wrong or empty one says so. */
    @Test
    public void signInFromDrawer() throws Exception {
        MainActivity activity = startApp();
        tapDrawerRow(activity, 0);
        // The Sign in row (row 0) starts AccountActivity rather than switching fragments.
        Intent intent = nextStarted(activity);
        assertEquals(AccountActivity.class.getName(), intent.getComponent().getClassName());

        // Each attempt gets its own activity from the same intent, so a message from an earlier
        // attempt cannot satisfy a later wait.
        AccountActivity refused = signIn(intent, "alice", "wrong");
        waitFor("the refusal", () -> message(refused).length() > 0);
        assertEquals("Wrong user name or password", message(refused));
        AccountActivity empty = signIn(intent, "", "");
        waitFor("the refusal", () -> message(empty).length() > 0);
        assertFalse(refused.isFinishing() || empty.isFinishing() || AppSettings.signedIn);
        // Null rather than an empty set means no cookie set was ever written by the failed
        // attempts.
        assertNull(cookies());

        AccountActivity account = signIn(intent, "alice", "secret");
        waitFor("the sign-in", account::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(account).getResultCode());
        Set<String> cookies = cookies();
        // Exactly one stored cookie, and it is the session one.
        assertEquals(1, cookies.size());
        assertTrue(cookies.iterator().next().startsWith("session="));

        // Robolectric does not hand the finished activity's result back by itself, so the test
        // delivers RESULT_OK to MainActivity, which must then show the user and Profile.
        Shadows.shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("the header", () -> "alice".equals(header(activity)));
        assertTrue(content(activity) instanceof ProfileFragment);
    }

    /** Stored cookies sign in at start (the header says "Authenticating..." meanwhile); stale ones end on "Sign in". */
    @Test
    public void sessionCheckAtStart() throws Exception {
        // The check at start must find a session for bob, or the header would settle on "Sign in".
        storeSession("bob");
        MainActivity activity = startDuringSessionCheck();
        waitFor("the header", () -> "bob".equals(header(activity)));
        assertTrue(AppSettings.signedIn);
        // The id must equal the publicid the server holds for bob, not just any value.
        assertEquals(server.user("bob").getString("publicid"), AppSettings.currentUserId);
        activity.finish();

        // signedIn is static and outlived the first activity, so it is cleared by hand before the
        // second start.
        AppSettings.signedIn = false;
        // Reset drops every session, so the stored cookie now names no session and check_session
        // answers error 1.
        server.reset();
        MainActivity stale = startDuringSessionCheck();
        waitFor("the header", () -> "Sign in".equals(header(stale)));
        assertFalse(AppSettings.signedIn);
    }

    /** Sign out from the own profile clears the session and cookies, returns to Feed and the header says "Sign in". */
    @Test
    public void signOut() throws Exception {
        storeSession("alice");
        MainActivity activity = startApp();
        waitFor("the header", () -> "alice".equals(header(activity)));
        // Row 3 is Profile; while signed in it shows the user's own profile, whose menu holds
        // sign-out.
        tapDrawerRow(activity, 3);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The menu item exists only once the profile has filled the toolbar menu, so the test
        // polls for it.
        waitFor("the profile menu", () -> toolbar.getMenu().findItem(R.id.sign_out) != null);
        toolbar.getMenu().performIdentifierAction(R.id.sign_out, 0);
        waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the header", () -> "Sign in".equals(header(activity)));
        // The request log holds each body as text, so the logout form's action field shows up
        // here.
        assertTrue(server.requests().toString().contains("action=logout"));
        assertFalse(AppSettings.signedIn);
        // After sign-out the name is the empty string, not null.
        assertEquals("", AppSettings.currentUsername);
        // An empty set, unlike the null left after a failed sign-in.
        assertTrue(cookies().isEmpty());
        assertTrue(content(activity) instanceof FeedFragment);
        assertEquals("Feed", activity.getSupportActionBar().getTitle());
    }

    /** Starts the app while the server holds its answer to the session check, until the header says so. */
    private MainActivity startDuringSessionCheck() throws Exception {
        synchronized (server) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the header", () -> "Authenticating...".equals(header(activity)));
            return activity;
        }
    }

    private static AccountActivity signIn(Intent intent, String username, String password) {
        // setup() creates, starts and resumes the activity, so its views exist before the fields
        // are filled.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((EditText) account.findViewById(R.id.account_username)).setText(username);
        ((EditText) account.findViewById(R.id.account_password)).setText(password);
        tap(account.findViewById(R.id.account_sign_in));
        return account;
    }

    private static String message(AccountActivity account) {
        return ((TextView) account.findViewById(R.id.account_message)).getText().toString();
    }

    private static String header(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.drawer_top_name)).getText().toString();
    }

    private static Set<String> cookies() {
        // Null when the key was never written; an empty set when it was written empty.
        return context().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).getStringSet("dmdcookies", null);
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
