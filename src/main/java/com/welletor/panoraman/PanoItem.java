package com.welletor.panoraman;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a feed: a panorama with its upload and favourite events, or a follow of a user
 * (followed_user, with no panorama).
 */
public class PanoItem {

    public enum ItemKind {
        favorited_panorama, uploaded_panorama, uploaded_favorited_panorama, followed_user
    }

    private String id;
    private ItemKind kind;
    private Panorama panorama;
    private List<FeedItem> events = new ArrayList<FeedItem>();
    private UserAccount user;

    public PanoItem(JSONObject json) throws JSONException {
        id = json.optString("id");
        kind = ItemKind.valueOf(json.getString("kind"));
        if (json.has("panorama"))
            panorama = new Panorama(json.getJSONObject("panorama"));
        JSONArray array = json.optJSONArray("events");
        for (int i = 0; array != null && i < array.length(); i++)
            events.add(new FeedItem(array.getJSONObject(i)));
        if (json.has("user"))
            user = new UserAccount(json.getJSONObject("user"));
    }

    public String getId() {
        return id;
    }

    public ItemKind getKind() {
        return kind;
    }

    public Panorama getPanorama() {
        return panorama;
    }

    /** The event of that type, null when the entry has none. */
    public FeedItem getFeedItem(FeedItem.ItemType type) {
        for (FeedItem event : events) {
            if (event.getType() == type)
                return event;
        }
        return null;
    }

    /** For followed_user: the user who was followed. */
    public UserAccount getUser() {
        return user;
    }
}
