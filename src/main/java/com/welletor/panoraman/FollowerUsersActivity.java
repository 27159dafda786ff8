package com.welletor.panoraman;

/** The users who follow the profile's user ("username"). */
public class FollowerUsersActivity extends UserListActivity {
    @Override
    protected String getListUrl() {
        return "https://www.pano-service.example/api/browse/followers/" + getIntent().getStringExtra("username") + "/";
    }
}
