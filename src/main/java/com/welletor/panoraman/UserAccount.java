/*
 * Holds one user parsed from a server JSON object. Every field is read with an opt call, so an
 * absent key gives an empty string, 0 or false rather than an error. The picture id, bio, up-vote
 * state, follow flag and favourites count can be changed after parsing; the other counts stay as
 * read.
 */
package com.welletor.panoraman;

import org.json.JSONException;
import org.json.JSONObject;

/** A user as the server sends it; the flags and counts are seen from the signed-in user. */
public class UserAccount {
    private String username;
    private String publicId;
    private String profilePicId;
    private String bio;
    private int upvoteStatus;
    private boolean following;
    private int followingCount;
    private int followersCount;
    private int upvotersCount;
    private int panoCount;
    private int favoritesCount;

    /**
     * No get call is used, so a missing or mistyped key never throws JSONException here, and a
     * count sent as the string "12" still reads as 12.
     */
    public UserAccount(JSONObject json) throws JSONException {
        username = json.optString("username");
        publicId = json.optString("publicid");
        // The same "ppeid" key Panorama reads for its uploader's picture.
        profilePicId = json.optString("ppeid");
        bio = json.optString("bio");
        upvoteStatus = json.optInt("upvoted");
        following = json.optBoolean("following");
        followingCount = json.optInt("following_count");
        followersCount = json.optInt("followers_count");
        upvotersCount = json.optInt("upvoters_count");
        panoCount = json.optInt("pano_count");
        favoritesCount = json.optInt("favorites_count");
    }

    public String getUsername() {
        return username;
    }

    public String getPublicId() {
        return publicId;
    }

    public String getProfilePicId() {
        return profilePicId;
    }

    public void setProfilePicId(String profilePicId) {
        this.profilePicId = profilePicId;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /** 1 when the signed-in user has up-voted this user. */
    public int getUpvoteStatus() {
        return upvoteStatus;
    }

    public void setUpvoteStatus(int upvoteStatus) {
        this.upvoteStatus = upvoteStatus;
    }

    /** True when the signed-in user follows this user. */
    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public int getUpvotersCount() {
        return upvotersCount;
    }

    public int getPanoCount() {
        return panoCount;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }
}
