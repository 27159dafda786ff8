/*
 * Lists the favourite panoramas of the user named by the "username" extra. It relies on
 * UserListActivity, which uses this URL and the list key "panos". Each entry passed to addItem
 * becomes a Panorama in the shared items list. A tap opens that Panorama in ImageDetailActivity.
 */
package com.welletor.panoraman;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONException;
import org.json.JSONObject;

/** The favourite panoramas of the profile's user ("username"); a tap opens the panorama. */
public class FavoriteGalleryActivity extends UserListActivity {
    @Override
    protected String getListUrl() {
        return "https://www.pano-service.example/api/browse/favorites/" + getIntent().getStringExtra("username") + "/";
    }

    @Override
    protected String getListKey() {
        return "panos";
    }

    @Override
    protected String addItem(JSONObject json) throws JSONException {
        Panorama panorama = new Panorama(json);
        // onItemClick casts items.get(position) back to Panorama, so every entry this class adds
        // must be a Panorama.
        items.add(panorama);
        return panorama.getTitle();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ImageDetailActivity.class);
        intent.putExtra("is_local", false);
        intent.putExtra("panorama_item", (Panorama) items.get(position));
        // Asks the detail screen to show the uploader's picture, since favourites can belong to
        // other users.
        intent.putExtra("show_user_picture", true);
        startActivity(intent);
    }
}
