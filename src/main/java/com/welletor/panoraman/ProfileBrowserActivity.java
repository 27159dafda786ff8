package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.qj.ipai.camera.R;

/**
 * Shows the profile of the user in the "username" and "user_id" extras.
 */
public class ProfileBrowserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_browser);
        // ProfileFragment puts the user name in the action bar's title
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putString("current_username", getIntent().getStringExtra("username"));
            arguments.putString("current_user_id", getIntent().getStringExtra("user_id"));
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.profile_browser_frame, fragment).commit();
        }
    }
}
