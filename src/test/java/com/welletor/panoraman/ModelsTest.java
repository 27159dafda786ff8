/*
 * Unit checks, run under Robolectric, for the models built from feed JSON, the favourite toggle,
 * the tag join and split helpers, the session round trip through AppSettings and the Base64
 * decoder. Each test builds its own input and asserts on what comes out. Only
 * sessionSavedAndReadBack works on shared state: the static AppSettings fields and the
 * application's preferences. It sets the fields, saves them, blanks them and reloads them, so the
 * values it checks must have come from storage.
 */
package com.welletor.panoraman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.welletor.panoraman.util.base64.Base64Util;
import com.welletor.panoraman.util.base64.PayloadDecodeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The rules the models and AppSettings rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Three feed entries, one per ItemKind. The first is a panorama both uploaded and favourited,
     * with two events. The second is an upload whose panorama has only publicid and an empty
     * username. The third is a followed_user entry with no panorama but a top-level user carrying
     * publicid and followers_count; max_results is not read by these tests.
     */
    private static final String FEED = "{\"max_results\":3,\"feed\":["
            + "{\"id\":\"p1-9\",\"kind\":\"uploaded_favorited_panorama\",\"panorama\":{\"publicid\":\"p1\",\"title\":\"Lake\","
            + "\"timestamp\":1500000000,\"username\":\"alice\",\"votes\":2,\"vote\":1,\"favorite\":true},"
            + "\"events\":[{\"type\":\"fav_pan\",\"user\":{\"username\":\"bob\"}},{\"type\":\"upl_pan\",\"user\":{\"username\":\"alice\"}}],"
            + "\"user\":{\"username\":\"alice\"}},"
            + "{\"id\":\"p2-8\",\"kind\":\"uploaded_panorama\",\"panorama\":{\"publicid\":\"p2\",\"username\":\"\"},"
            + "\"events\":[{\"type\":\"upl_pan\",\"user\":{\"username\":\"\"}}]},"
            + "{\"id\":\"f-7\",\"kind\":\"followed_user\",\"events\":[{\"type\":\"fav_usr\",\"user\":{\"username\":\"carol\"}}],"
            + "\"user\":{\"username\":\"bob\",\"publicid\":\"u2\",\"followers_count\":4}}]}";

    /** A device picture that can no longer be opened still loads, dated now, with no EXIF values. */
    @Test
    public void linkedItemOfAnUnreadableFile() {
        // The path names no existing file, so loadExifData must not throw; the test only checks
        // that a date is set afterwards.
        LinkedPanoramaItem item = new LinkedPanoramaItem("gone.jpg", "/nowhere/gone.jpg");
        item.loadExifData();
        assertNotNull(item.getDate());
    }

    /** A feed answer: each kind with its own events, the followed user, and the defaults of missing fields. */
    @Test
    public void feedAnswerToModels() throws Exception {
        // Each feed entry is passed to PanoItem as its own JSONObject, and the constructor reads
        // the kind, panorama, events and user from it.
        JSONArray feed = new JSONObject(FEED).getJSONArray("feed");
        PanoItem both = new PanoItem(feed.getJSONObject(0));
        PanoItem upload = new PanoItem(feed.getJSONObject(1));
        PanoItem follow = new PanoItem(feed.getJSONObject(2));

        assertEquals(PanoItem.ItemKind.uploaded_favorited_panorama, both.getKind());
        // getFeedItem looks an event up by its type, so each of the two events of the combined
        // entry returns its own user: upl_pan gives alice, fav_pan gives bob.
        assertEquals("alice", both.getFeedItem(FeedItem.ItemType.upl_pan).getUser().getUsername());
        assertEquals("bob", both.getFeedItem(FeedItem.ItemType.fav_pan).getUser().getUsername());
        // assertSame requires repeated getPanorama calls to return the very same object.
        assertSame(both.getPanorama(), both.getPanorama());
        assertEquals(1500000000L, both.getPanorama().getTimestamp());

        assertEquals(PanoItem.ItemKind.uploaded_panorama, upload.getKind());
        // The second entry has no fav_pan event, so the lookup is null. Its panorama lacks title,
        // votes and favorite and has an empty username, so the checks pin the defaults: an empty
        // title, zero votes, not favourite, and a name that AppSettings.isEmpty accepts.
        assertNull(upload.getFeedItem(FeedItem.ItemType.fav_pan));
        Panorama anonymous = upload.getPanorama();
        assertTrue(AppSettings.isEmpty(anonymous.getUsername()));
        assertEquals("", anonymous.getTitle());
        assertEquals(0, anonymous.getVoteCount());
        assertFalse(anonymous.isFavorite());

        assertEquals(PanoItem.ItemKind.followed_user, follow.getKind());
        // A followed_user entry has no panorama. The followed user comes from the entry's
        // top-level user (bob, 4 followers), while the fav_usr event carries its own user, carol.
        assertNull(follow.getPanorama());
        assertEquals("carol", follow.getFeedItem(FeedItem.ItemType.fav_usr).getUser().getUsername());
        assertEquals("bob", follow.getUser().getUsername());
        assertEquals(4, follow.getUser().getFollowersCount());

        // publicid is required: building a Panorama without it must fail with JSONException
        // instead of loading defaults.
        try {
            new Panorama(new JSONObject("{\"title\":\"no id\"}"));
            fail("a panorama without publicid");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void toggleFavoriteFlipsAndReturnsTheNewState() throws Exception {
        // Starting from favorite true, two toggles go true to false to true, and each call returns
        // the state after the flip, which isFavorite then reports.
        Panorama panorama = new Panorama(new JSONObject("{\"publicid\":\"p1\",\"favorite\":true}"));
        assertFalse(panorama.toggleFavorite());
        assertFalse(panorama.isFavorite());
        assertTrue(panorama.toggleFavorite());
        assertTrue(panorama.isFavorite());
    }

    @Test
    public void tagsWithNullAndEmptyParts() {
        // joinTags turns null into an empty string and joins with a bare comma. parseTags trims
        // each part and drops empty ones, so " sea, ,sky," yields exactly [sea, sky], while null
        // and "" both give an empty list.
        assertEquals("", AppSettings.joinTags(null));
        assertEquals("sea,sky", AppSettings.joinTags(Arrays.asList("sea", "sky")));
        assertEquals(Collections.emptyList(), AppSettings.parseTags(null));
        assertEquals(Collections.emptyList(), AppSettings.parseTags(""));
        assertEquals(Arrays.asList("sea", "sky"), AppSettings.parseTags(" sea, ,sky,"));
    }

    @Test
    public void sessionSavedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.currentUsername = "alice";
        AppSettings.currentUserId = "u1";
        AppSettings.profilePicId = "pp1";
        AppSettings.userBio = "hi";
        // saveSession takes the pending upload count as its argument; the notification id and the
        // new-feed count have their own savers.
        AppSettings.saveSession(context, 2);
        AppSettings.saveNotificationId(context, "n1");
        AppSettings.saveNewFeedCount(context, 5);

        // Blanking every static field before loadSession proves that each value asserted
        // afterwards was read back from the preferences, not left over in memory.
        AppSettings.currentUsername = AppSettings.currentUserId = AppSettings.profilePicId = AppSettings.userBio = "";
        AppSettings.notificationId = "";
        AppSettings.pendingUploads = AppSettings.newFeedCount = 0;
        AppSettings.loadSession(context);
        assertEquals(Arrays.asList("alice", "u1", "pp1", "hi", "n1"), Arrays.asList(AppSettings.currentUsername,
                AppSettings.currentUserId, AppSettings.profilePicId, AppSettings.userBio, AppSettings.notificationId));
        assertEquals(2, AppSettings.pendingUploads);
        assertEquals(5, AppSettings.newFeedCount);
    }

    @Test
    public void base64GoodAndBad() throws Exception {
        // The good payload ends in a newline, which decode must accept; the result must equal the
        // UTF-8 bytes of the JSON text.
        assertArrayEquals("{\"dmd_details\":{}}".getBytes("UTF-8"), Base64Util.decode("eyJkbWRfZGV0YWlscyI6e319\n"));
        // The first bad input is the good payload with one extra trailing character, and the
        // second has a padding sign inside it; both must raise PayloadDecodeException instead of
        // returning bytes.
        for (String bad : new String[] {"eyJkbWRfZGV0YWlscyI6e319Q", "ey=J"}) {
            try {
                Base64Util.decode(bad);
                fail("decoded " + bad);
            } catch (PayloadDecodeException expected) {
            }
        }
    }
}
