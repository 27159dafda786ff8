package com.welletor.panoraman;

/** The users who up-voted the profile's user ("user_public_id"). */
public class UpvoteUsersActivity extends UserListActivity {
    @Override
    protected String getListUrl() {
        return "https://www.pano-service.example/api/browse/upvoters/" + getIntent().getStringExtra("user_public_id") + "/";
    }
}
