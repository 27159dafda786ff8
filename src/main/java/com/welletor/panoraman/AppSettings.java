package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Session state and flags shared by every screen. The session fields are kept in the "DMDPref"
 * preferences together with the session cookies ("dmdcookies"); signedIn is not stored, it is set
 * again by SessionCheckTask or AccountActivity through setAccount.
 */
public class AppSettings {

    public static final String PREFS_NAME = "DMDPref";

    public static boolean signedIn;
    public static String currentUsername = "";
    public static String currentUserId = "";
    public static String profilePicId = "";
    public static String userBio = "";
    public static String notificationId = "";

    // screens reload their lists when these are set
    public static boolean favoritesChanged;
    public static boolean refreshFeed;
    public static boolean refreshNearby;
    public static boolean refreshProfile;
    public static boolean refreshSearch;

    public static int favoritesCount;
    public static boolean favoritesCountLoaded;
    public static int totalPanoCount;
    public static int publicPanoCount;
    public static int followersCount;
    public static int upvotesCount;
    public static int pendingUploads;
    public static int unreadCount;
    public static int newFeedCount;
    public static int newPublicPanoCount;

    /** Signs in with the account the server sent and stores it. */
    public static void setAccount(Context context, UserAccount account) {
        signedIn = true;
        currentUsername = account.getUsername();
        currentUserId = account.getPublicId();
        profilePicId = account.getProfilePicId();
        userBio = account.getBio();
        followersCount = account.getFollowersCount();
        upvotesCount = account.getUpvotersCount();
        favoritesCount = account.getFavoritesCount();
        favoritesCountLoaded = true;
        publicPanoCount = account.getPanoCount();
        totalPanoCount = account.getPanoCount();
        saveSession(context, pendingUploads);
    }

    /** Stores the session fields; the int is the number of pending uploads. */
    public static void saveSession(Context context, int pending) {
        pendingUploads = pending;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("Username", currentUsername)
                .putString("UserId", currentUserId)
                .putString("ProfilePicId", profilePicId)
                .putString("UserBio", userBio)
                .putInt("PendingUploads", pendingUploads)
                .commit();
    }

    public static void saveNotificationId(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("NotificationId", id).commit();
    }

    public static void saveNewFeedCount(Context context, int count) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("NewFeedCount", count).commit();
    }

    public static void loadSession(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        currentUsername = settings.getString("Username", "");
        currentUserId = settings.getString("UserId", "");
        profilePicId = settings.getString("ProfilePicId", "");
        userBio = settings.getString("UserBio", "");
        pendingUploads = settings.getInt("PendingUploads", 0);
        notificationId = settings.getString("NotificationId", "");
        newFeedCount = settings.getInt("NewFeedCount", 0);
    }

    /** The file path of a file: or content: Uri, null when it has none. */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if (!"content".equals(uri.getScheme()))
            return null;
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null)
            return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public static String joinTags(List<String> tags) {
        return tags == null ? "" : TextUtils.join(",", tags);
    }

    public static List<String> parseTags(String tags) {
        List<String> list = new ArrayList<String>();
        if (tags == null)
            return list;
        for (String tag : tags.split(",")) {
            if (!tag.trim().isEmpty())
                list.add(tag.trim());
        }
        return list;
    }

    /** True for a null or blank string, e.g. the username of an anonymous upload. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isCurrentUser(String username) {
        return signedIn && username.equals(currentUsername);
    }
}
