/*
 * Drives the row buttons and taps of the Feed screen's lists against the test server, checking
 * each action's effect on the server's records and on the row's icon, toast, dialog or started
 * Intent. Each test starts the app signed in or signed out, picks a pager page by index, waits for
 * it to load and then acts on a row by position, so the expected titles depend on the server's
 * seeded data and its order. Rows are looked up again after every wait instead of being kept, so
 * each assertion reads whichever view currently shows that position.
 */
package com.welletor.panoraman;

import static com.welletor.panoraman.FeedTest.list;
import static com.welletor.panoraman.FeedTest.loaded;
import static com.welletor.panoraman.FeedTest.page;
import static com.welletor.panoraman.FeedTest.press;
import static com.welletor.panoraman.FeedTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.qj.ipai.camera.R;
import com.welletor.standin.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The row buttons and taps of the Feed screen's lists: vote, favourite, share, report, detail, profile. */
public class RowActionsTest extends AppTest {

    /**
     * Starts the app with a signed-in user and returns the page at index only once it has loaded,
     * so callers can read its rows at once.
     */
    private Fragment signedInPage(int index) throws Exception {
        MainActivity activity = startSignedIn("alice");
        Fragment page = page(activity, index);
        loaded(page);
        return page;
    }

    /**
     * Reads the drawable resource the button's current image was created from, through its
     * Robolectric shadow, telling up apart from upok; the view must be an ImageButton or the cast
     * fails.
     */
    private static int icon(View button) {
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void upVoteTurnsTheIconAndASecondTapTakesItBack() throws Exception {
        Fragment trending = signedInPage(2);
        int up = R.id.imageButtonUpvoteNearmeGalleryItem;
        // Checking the title first ties the vote counts below to this row's panorama id.
        assertEquals("Eiffel Tower at dusk", Host.texts(row(trending, 2)).get(0));

        press(row(trending, 2).findViewById(up));
        // The server's count goes from 2 to 3 on the first tap and back to 2 on the second.
        waitFor("the vote", () -> server.panorama("k3m9x2").getInt("votes") == 3);
        waitFor("the up icon", () -> icon(row(trending, 2).findViewById(up)) == R.drawable.upok);

        press(row(trending, 2).findViewById(up));
        waitFor("the vote taken back", () -> server.panorama("k3m9x2").getInt("votes") == 2);
        waitFor("the plain icon", () -> icon(row(trending, 2).findViewById(up)) == R.drawable.up);

        // The third tap is made offline so it fails; the finally block restores connectivity even
        // if the wait times out, so later tests are not left offline.
        FeedTest.offline(true);
        try {
            press(row(trending, 2).findViewById(up));
            waitFor("the failure", () -> "Could not contact server, please try again".equals(lastToast()));
        } finally {
            FeedTest.offline(false);
        }
        // After the failure the button must be enabled again and still show the plain icon, not an
        // up state.
        View button = row(trending, 2).findViewById(up);
        assertTrue(button.isEnabled());
        assertEquals(R.drawable.up, icon(button));
    }

    @Test
    public void favouriteAddsAndRemovesWhenSignedIn() throws Exception {
        Fragment following = signedInPage(1);
        int fav = R.id.imageButtonFavoriteFeedItemPanorama;

        press(row(following, 0).findViewById(fav));
        waitFor("added", () -> "Eiffel Tower at dusk has been added to your favorites".equals(lastToast()));
        // The favourites array is checked as a string containing the id, so its order and
        // formatting do not matter.
        assertTrue(server.user("alice").getJSONArray("favorites").toString().contains("k3m9x2"));
        waitFor("the favourite icon", () -> icon(row(following, 0).findViewById(fav)) == R.drawable.favok);

        press(row(following, 0).findViewById(fav));
        waitFor("removed", () -> "Eiffel Tower at dusk has been removed from your favorites".equals(lastToast()));
        assertFalse(server.user("alice").getJSONArray("favorites").toString().contains("k3m9x2"));
        waitFor("the plain icon", () -> icon(row(following, 0).findViewById(fav)) == R.drawable.fav);
    }

    @Test
    public void favouriteWhileSignedOutOffersSignIn() throws Exception {
        MainActivity activity = startApp();
        Fragment publicFeed = page(activity, 0);
        loaded(publicFeed);

        press(row(publicFeed, 0).findViewById(R.id.imageButtonFavoriteFeedItemPanorama));
        // Signed out, the press shows a dialog instead of calling the server; the latest
        // AlertDialog shown is the one checked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You must sign in to add a panorama to your favorites", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's handler run before the started Intent is read.
        Host.waitForIdle();

        Intent started = nextStarted(activity);
        assertEquals(AccountActivity.class.getName(), started.getComponent().getClassName());
        // The account screen must be started for a result, and no add-favourite request may have
        // reached the server.
        assertTrue(started.getBooleanExtra("started_for_result", false));
        assertFalse(server.requests().toString().contains("/api/edit/addfav/"));
    }

    @Test
    public void shareOffersTheLinkThroughAChooser() throws Exception {
        MainActivity activity = startApp();
        Fragment nearMe = FeedTest.nearMe(activity);

        press(row(nearMe, 0).findViewById(R.id.imageButtonShareNearmeGalleryItem));
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share link", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send Intent as its EXTRA_INTENT, which carries the link as
        // plain text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://short.galleryhost.example/p4q8r1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportSendsTheReasonToTheServer() throws Exception {
        MainActivity activity = startApp();
        Fragment publicFeed = page(activity, 0);
        loaded(publicFeed);

        press(row(publicFeed, 1).findViewById(R.id.imageButtonReportFeedItemPanorama));
        Intent started = nextStarted(activity);
        assertEquals("p4q8r1", started.getStringExtra("pano_id"));

        // The report screen is built from the very Intent the row started, so it gets the same
        // pano_id extra.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, started).setup().get();
        ((EditText) report.findViewById(R.id.report_reason)).setText("Not a panorama & blurred");
        report.findViewById(R.id.report_send).performClick();
        // The screen finishing marks the send as done; the server then holds the id and the reason
        // joined by a colon, with the ampersand kept as typed.
        waitFor("the report", () -> report.isFinishing());
        assertEquals("p4q8r1: Not a panorama & blurred", server.lastReport());
        assertEquals("Thank you, your report was sent", lastToast());
    }

    @Test
    public void tappingAPictureShowsThePanorama() throws Exception {
        MainActivity activity = startApp();
        Fragment trending = page(activity, 2);
        loaded(trending);

        row(trending, 0).findViewById(R.id.partialImageViewPanoNearmeGalleryItem).performClick();
        ImageView image = showDetail(nextStarted(activity), "Louvre courtyard");
        // A 320 by 128 intrinsic size shows the picture itself was loaded into the detail view.
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        assertEquals(128, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void tappingAUserShowsTheirProfile() throws Exception {
        MainActivity activity = startApp();
        Fragment publicFeed = page(activity, 0);
        loaded(publicFeed);

        // the row "alice followed carol": its second picture is carol
        row(publicFeed, 3).findViewById(R.id.circularImageView2FeedGalleryUserItem).performClick();
        Intent started = nextStarted(activity);
        assertEquals(ProfileBrowserActivity.class.getName(), started.getComponent().getClassName());

        // The profile screen is built from the started Intent; its title and the browse request
        // for that user show which user the tap chose.
        ProfileBrowserActivity profile = Robolectric.buildActivity(ProfileBrowserActivity.class, started).setup().get();
        assertEquals("carol", profile.getSupportActionBar().getTitle().toString());
        View frame = profile.findViewById(R.id.profile_browser_frame);
        waitFor("carol's panoramas", () -> Host.texts(frame).contains("Louvre courtyard"));
        assertTrue(server.requests().toString().contains("GET /api/browse/user/carol/"));
    }
}
