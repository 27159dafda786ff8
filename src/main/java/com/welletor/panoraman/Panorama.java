package com.welletor.panoraman;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A panorama on the server, read from one "panos" element or a feed entry. Passed to other screens
 * as a Serializable extra, so it keeps only plain fields. Missing fields take defaults.
 */
public class Panorama implements Serializable {
    private String publicId;
    private String title;
    private String description;
    private String tags;
    private long timestamp;
    private String username;
    private String userId;
    private String profilePictureId;
    private int userVote;
    private int voteCount;
    private boolean favorite;

    public Panorama(JSONObject json) throws JSONException {
        publicId = json.getString("publicid");
        title = json.optString("title");
        description = json.optString("description");
        tags = json.optString("tags");
        timestamp = json.optLong("timestamp");
        username = json.optString("username");
        userId = json.optString("userid");
        profilePictureId = json.optString("ppeid");
        userVote = json.optInt("vote");
        voteCount = json.optInt("votes");
        favorite = json.optBoolean("favorite");
    }

    public String getPublicId() {
        return publicId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Comma separated. */
    public String getTags() {
        return tags;
    }

    /** Upload time in seconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getProfilePictureId() {
        return profilePictureId;
    }

    /** 1 when the signed-in user has up-voted it. */
    public int getUserVote() {
        return userVote;
    }

    public void setUserVote(int userVote) {
        this.userVote = userVote;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /** Flips the favourite flag and returns the new state. */
    public boolean toggleFavorite() {
        favorite = !favorite;
        return favorite;
    }

    public String getImageUrl(int width, int height) {
        return "https://static.pano-service.example/php/getpano.php?publicid=" + publicId + "&w=" + width + "&h=" + height;
    }
}
