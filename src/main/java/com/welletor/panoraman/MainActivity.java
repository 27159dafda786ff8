package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.melnykov.fab.FloatingActionButton;
import com.qj.ipai.camera.R;

/**
 * The launcher screen. DrawerFragment is the navigation drawer and puts the screen of the selected
 * row into content_frame.
 */
public class MainActivity extends AppCompatActivity {
    private DrawerFragment.BackHandler backHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The drawer reads the session when its view is created, which can already happen in
        // super.onCreate when fragments are restored.
        AppSettings.loadSession(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The drawer picks Feed while the layout is inflated, before the toolbar is the action
        // bar, so it cannot set that first title itself.
        getSupportActionBar().setTitle(R.string.main_feed_title);

        DrawerFragment drawerFragment = (DrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawer_fragment);
        backHandler = drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar,
                (FloatingActionButton) findViewById(R.id.fab));
    }

    @Override
    public void onBackPressed() {
        if (!backHandler.handleBack())
            super.onBackPressed();
    }

    /**
     * Called by ProfileFragment after the server confirmed the sign-out: the own profile is left
     * for Feed and the drawer header is bound again, which now shows "Sign in".
     */
    public void onLogoutComplete() {
        backHandler.handleBack();
        // the drawer's list is the fragment's view, which takes the id of the fragment tag
        ((RecyclerView) findViewById(R.id.drawer_fragment)).getAdapter().notifyItemChanged(0);
    }
}
