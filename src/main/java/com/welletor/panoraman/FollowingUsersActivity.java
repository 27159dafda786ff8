package com.welletor.panoraman;

/** The users the profile's user ("username") follows. */
public class FollowingUsersActivity extends UserListActivity {
    @Override
    protected String getListUrl() {
        return "https://www.pano-service.example/api/browse/following/" + getIntent().getStringExtra("username") + "/";
    }
}
