package com.welletor.panoraman;

import org.json.JSONException;
import org.json.JSONObject;

/** One event of a feed entry: who uploaded or favourited the panorama, or who followed a user. */
public class FeedItem {

    public enum ItemType {
        upl_pan, fav_pan, fav_usr
    }

    private ItemType type;
    private UserAccount user;

    public FeedItem(JSONObject json) throws JSONException {
        type = ItemType.valueOf(json.getString("type"));
        user = new UserAccount(json.getJSONObject("user"));
    }

    public ItemType getType() {
        return type;
    }

    /** The user who did it. */
    public UserAccount getUser() {
        return user;
    }
}
