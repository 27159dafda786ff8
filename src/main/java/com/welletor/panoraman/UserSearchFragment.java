/*
 * Shows a searchable list of user accounts fetched page by page from a remote search API, and lets
 * the viewer upvote or follow each listed user. A query submitted in the action-bar SearchView
 * goes to requestSearch, which stores it and posts searchRunnable; that runnable starts a
 * UserSearchTask for the first page, and onUsersLoaded parses the JSON reply into UserAccount rows
 * held by UserAdapter. Swiping from the top reloads from the first row, while a swipe from the
 * other edge fetches the next 15 rows after those already shown. The shared loading flag, set
 * before each request and cleared in onUsersLoaded, keeps swipes from starting overlapping
 * searches. Row buttons go through touchListener to buttonClickListener, which starts a VoteTask
 * or FavoriteTask; both post form data with cookies kept in shared preferences and rebind the row
 * when the reply arrives.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.qj.ipai.camera.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be an AppCompatActivity, because onCreateView casts getActivity() to
 * reach the support action bar.
 */
public class UserSearchFragment extends Fragment {

    /**
     * Filled with the user's public id, the profile picture id and a height of 128 in bindUser,
     * and the result is handed to Picasso.
     */
    private String imageUrlFormat = "https://static.pano-gallery.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
    /**
     * Takes the URI-encoded query, a start index and an end index. For example, a query of anna
     * with 15 rows already listed becomes .../user_search/anna/15/30. Each call formats it with
     * Locale.US, so the digits stay ASCII whatever the device locale is.
     */
    private static String searchUrlFormat = "https://www.pano-gallery.example/api/browse/user_search/%s/%d/%d";

    private RecyclerView recyclerView;
    private UserAdapter adapter;
    /**
     * VoteTask posts every vote here. The two favorite URLs below are picked in FavoriteTask from
     * the user's current following flag.
     */
    private String voteUrl = "https://www.pano-gallery.example/api/vote/";
    private String addFavoriteUrl = "https://www.pano-gallery.example/api/edit/addfavuser/";
    private String removeFavoriteUrl = "https://www.pano-gallery.example/api/edit/remfavuser/";
    private ActionBar actionBar;
    /**
     * The last submitted query. It is null until requestSearch runs, and it is reused by later
     * swipe requests and as the action bar title.
     */
    private String searchQuery;
    private SwipyRefreshLayout refreshLayout;
    private SearchView searchView;
    private Handler handler;
    /**
     * True while a search request is outstanding. It is set by the refresh listener,
     * searchRunnable and onPreExecute, and cleared in onUsersLoaded. Only the swipe listener
     * checks it, so searchRunnable starts a task even when one is already running.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment is not asked to build options, so onCreateOptionsMenu and the
        // SearchView setup would never run.
        setHasOptionsMenu(true);
        // onCreate runs on the main thread, so this Handler is bound to it and searchRunnable
        // later runs there, where touching views is allowed.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
        // The refresh layout and the list reuse view ids from the near-me gallery layout that is
        // inflated above.
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewNearmeGallery);
        // The action bar may be null, so every later use is guarded.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        adapter = new UserAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                if(!loading) {
                    loading = true;
                    // Swipes stay disabled until onUsersLoaded enables the layout again, which the
                    // loading check above also relies on.
                    refreshLayout.setEnabled(false);
                    UserSearchTask task = new UserSearchTask();
                    // The next page starts right after the rows already listed. With 15 rows
                    // shown, the request asks for 15 to 30.
                    int start = adapter.getItemCount();
                    // A swipe from the top marks the task as a refresh, so the result replaces the
                    // list from the first user instead of being appended to it.
                    if(direction == SwipyRefreshLayoutDirection.TOP) {
                        // onUsersLoaded limits the direction to TOP once every result is listed,
                        // so a reload has to allow both edges again.
                        refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
                        task.setRefresh(true);
                        start = 0;
                    }
                    // Pages are 15 rows wide, and the end index is passed as start plus 15.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrlFormat, Uri.encode(searchQuery), start, start + 15));
                }
            }
        });
        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser && actionBar != null) {
            actionBar.setTitle(searchQuery);
        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items added by the activity or earlier calls from appearing next to
        // this fragment's search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItemSearch = menu.findItem(R.id.search);
        // The menu's action view is a support-library SearchView, so the reflection below looks up
        // its field on that class.
        searchView = (SearchView) MenuItemCompat.getActionView(menuItemSearch);
        searchView.setQueryHint(getString(R.string.username_email_or_keyword));
        ImageView closeButton = null;
        // The close button is private in SearchView, so it is reached by reflection
        try {
            Field field = SearchView.class.getDeclaredField("mCloseButton");
            field.setAccessible(true);
            closeButton = (ImageView) field.get(searchView);
        } catch (Exception e) {
            // If reflection fails, closeButton stays null and the SearchView keeps its default
            // close behavior.
            Log.e("", "Error finding close button", e);
        }
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Empties the field without submitting, so no search starts, then collapses
                    // the view.
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                }
            });
        }
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // Putting the current text back without submitting, so gaining focus never
                    // starts a search.
                    String query = searchView.getQuery().toString();
                    searchView.setQuery(query, false);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves typing to the SearchView. Nothing is searched until the
                // query is submitted.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true after starting the search tells the SearchView the submit is
                // fully handled.
                requestSearch(s);
                return true;
            }

        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchView.hasFocus()) searchView.requestFocusFromTouch();
                // Opening the search field fills it again with the last submitted query instead of
                // leaving it empty.
                searchView.setQuery(searchQuery, false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Rebuilds the options menu, then hides the keyboard if the view and activity
                // still exist. Returning true replaces the SearchView's default clear-and-dismiss
                // step.
                getActivity().invalidateOptionsMenu();
                if (searchView != null && getActivity() != null) {
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                }
                return true;
            }
        });
    }
    /**
     * Clears the list, stores the query and starts the search through the handler. The handler is
     * only created in onCreate(Bundle), so that must have run before this is called.
     */
    public void requestSearch(String searchQuery) {
        Log.e("","requestSearch "+searchQuery);
        // Emptied at once so old results disappear before the new search starts. searchRunnable
        // clears the list again when it runs.
        adapter.items.clear();
        adapter.notifyDataSetChanged();
        // Set before the post, because searchRunnable reads this field only when it runs.
        this.searchQuery = searchQuery;
        handler.post(searchRunnable);
        if(searchView != null) {
            // Collapsing also drops the typed text from the field. Reopening it brings the query
            // back through the search click listener.
            searchView.onActionViewCollapsed();
        }
        if(actionBar != null) {
            actionBar.setTitle(searchQuery);
        }
    }
    /**
     * Runs on the main thread after requestSearch. It needs an attached fragment with a view,
     * since it dereferences getActivity() and getView(). Because it clears the list first,
     * getItemCount() is 0 and the request always covers rows 0 to 15. Setting the direction to
     * BOTH undoes an earlier TOP limit, so the new results can be paged again.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            loading = true;
            refreshLayout.setRefreshing(true);
            refreshLayout.setEnabled(false);
            refreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
            adapter.items.clear();
            adapter.notifyDataSetChanged();
            new UserSearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, searchUrlFormat, Uri.encode(searchQuery), adapter.getItemCount(), adapter.getItemCount() + 15));
        }
    };
    /**
     * Opens the profile screen for the row's user, passing the username and public id as extras.
     * The position comes from the listeners bound in bindUser.
     */
    private UserItemClickListener userClickListener = new UserItemClickListener() {

        @Override
        public void onItemClick(View v, int position) {
            Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
            intent.putExtra("username", adapter.items.get(position).getUsername());
            intent.putExtra("user_id", adapter.items.get(position).getPublicId());
            startActivity(intent);
        }

    };
    private UserButtonClickListener buttonClickListener = new UserButtonClickListener() {

        @Override
        public void onButtonClick(View buttonView, int buttonId, int position) {
            // Dispatches on the view's own id. touchListener passes the same value as buttonId.
            switch (buttonView.getId()) {
                case R.id.imageButtonUserGalleryItemUpvote:
                    // The button stays dimmed and disabled until the row is rebound by
                    // adapter.notifyItemChanged(position) in the task's result handler.
                    buttonView.setEnabled(false);
                    buttonView.setAlpha(0.5f);
                    // Argument order must match VoteTask.sendVote: position, user id, vote-on-user flag,
                    // value. The value toggles, so 0 sends 1 and any other state sends 0.
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(), true, adapter.items.get(position).getUpvoteStatus() == 0 ? 1 : 0);
                    break;
                case R.id.imageButtonUserGalleryItemFollow:
                    // Following needs a signed-in account. Otherwise only a toast is shown and the
                    // button keeps its normal state.
                    if(AppSettings.signedIn) {
                        buttonView.setEnabled(false);
                        buttonView.setAlpha(0.5f);
                        // FavoriteTask reads the user and its following flag from the adapter
                        // itself, so only the position is passed.
                        new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
                    } else {
                        Toast.makeText(getActivity(), R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

        }
    };
    /**
     * Used instead of click listeners on the row buttons. The button dims on press and returns to
     * full opacity on release or cancel. Release also triggers the action, using the Integer
     * position that bindUser stored as the view's tag. Returning true consumes the gesture, so the
     * button's own click handling does not run.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View buttonView, MotionEvent e) {
            switch(e.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                    buttonView.setAlpha(1.0f);
                    return true;
                case MotionEvent.ACTION_DOWN:
                    buttonView.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_UP:
                    buttonView.setAlpha(1.0f);
                    buttonClickListener.onButtonClick(buttonView, buttonView.getId(), (Integer)buttonView.getTag());
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        }
    };
    /**
     * Zero means no sensor event has been seen yet. It is set only on the first event, which moves
     * nothing.
     */
    private long lastSensorTime = 0;
    /**
     * After the first event, the two axes are swapped and scaled before being subtracted from the
     * PartialImageView static offsets. For values of 3 and 7, offsetX drops by 7/175 = 0.04 and
     * offsetY by 3/150 = 0.02.
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if(lastSensorTime == 0) {
                lastSensorTime = System.currentTimeMillis();
            } else {
                float dx = event.values[0];
                float dy = event.values[1];
                PartialImageView.offsetX -= dy/175f;
                PartialImageView.offsetY -= dx/150f;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    /**
     * The items list is changed directly by the fragment and the tasks, so each change must be
     * followed by a notify call to keep the RecyclerView in step. maxResults holds the server's
     * total count for the query, which onUsersLoaded compares with items.size() to tell whether
     * more pages exist.
     */
    private class UserAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;
        private ArrayList<UserAccount> items;
        /**
         * Starts at 0 and is replaced only when a reply containing max_results is parsed.
         */
        private int maxResults;

        public UserAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            items = new ArrayList<UserAccount>();
        }
        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }
        public int getMaxResults() {
            return maxResults;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindUser((UserViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createUserViewHolder(parent, viewType);
        }

        public UserViewHolder createUserViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.user_gallery_item, parent, false);
            return new UserViewHolder(itemView);
        }

        /**
         * The follower count is appended when it is positive, so a user with 12 followers shows as
         * "anna (12)". Enabling both buttons and resetting their alpha here undoes the dimming
         * done when a button was pressed. This is how VoteTask and FavoriteTask restore the button
         * through notifyItemChanged.
         */
        public void bindUser(UserViewHolder holder, int position) {
            UserAccount user = items.get(position);
            String username = user.getUsername();
            if(user.getFollowersCount() > 0) {
                username += " ("+user.getFollowersCount()+")";
            }
            holder.usernameText.setText(username);
            holder.bioText.setText(user.getBio());
            if(AppSettings.signedIn) {
                // The signed-in user's own row hides both buttons, so no one can vote for or
                // follow themselves.
                if(!AppSettings.currentUserId.equals(user.getPublicId())) {
                    holder.followButton.setEnabled(true);
                    holder.followButton.setAlpha(1.0f);
                    holder.followButton.setImageResource(user.isFollowing() ? R.drawable.favok : R.drawable.fav);
                    // touchListener reads this tag back as the row position. That position is also
                    // what VoteTask and FavoriteTask use to index items.
                    holder.followButton.setTag(new Integer(position));
                    holder.followButton.setOnTouchListener(touchListener);
                    holder.upvoteButton.setEnabled(true);
                    holder.upvoteButton.setAlpha(1.0f);
                    // Only an upvote status of 1 shows the filled icon. Any other value shows the
                    // plain one.
                    holder.upvoteButton.setImageResource(user.getUpvoteStatus() == 1 ? R.drawable.upok : R.drawable.up);
                    holder.upvoteButton.setTag(new Integer(position));
                    holder.upvoteButton.setOnTouchListener(touchListener);
                    holder.followButton.setVisibility(View.VISIBLE);
                    holder.upvoteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.followButton.setVisibility(View.GONE);
                    holder.upvoteButton.setVisibility(View.GONE);
                }
            } else {
                holder.followButton.setEnabled(true);
                holder.followButton.setAlpha(1.0f);
                holder.followButton.setImageResource(user.isFollowing() ? R.drawable.favok : R.drawable.fav);
                holder.followButton.setTag(new Integer(position));
                holder.followButton.setOnTouchListener(touchListener);
                holder.upvoteButton.setEnabled(true);
                holder.upvoteButton.setAlpha(1.0f);
                holder.upvoteButton.setImageResource(user.getUpvoteStatus() == 1 ? R.drawable.upok : R.drawable.up);
                holder.upvoteButton.setTag(new Integer(position));
                holder.upvoteButton.setOnTouchListener(touchListener);
            }
            // Without a picture id, the default profile drawable is set directly. With one, the
            // same drawable is shown as a placeholder while Picasso loads the 128-high image.
            if((user.getProfilePicId() != null) && (!user.getProfilePicId().isEmpty())) {
                Picasso.with(getActivity()).load(String.format(imageUrlFormat, user.getPublicId(), user.getProfilePicId(), 128)).placeholder(R.drawable.profile).into(holder.profileImage);
            } else {
                holder.profileImage.setImageResource(R.drawable.profile);
            }

            // The name, the bio and the picture all open the same profile, using the position this
            // row was bound with.
            holder.usernameText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userClickListener.onItemClick(v, position);

                }

            });
            holder.bioText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userClickListener.onItemClick(v, position);

                }

            });
            holder.profileImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userClickListener.onItemClick(v, position);

                }

            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }
    /**
     * Fetches one page of search results on a pool thread and returns the body as a string, or
     * null on failure. onPostExecute then hands it to onUsersLoaded on the main thread.
     */
    private class UserSearchTask extends AsyncTask<String, Integer, String> {

        /**
         * When true, the parsed page replaces the current rows instead of being appended.
         */
        boolean refresh;

        @Override
        protected void onPreExecute() {
            loading = true;
        }
        protected void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }
        /**
         * A null result only shows a toast, and only while the activity is alive. Otherwise
         * loadingMore is worked out after any refresh clearing, so a refresh always takes the full
         * notifyDataSetChanged path. For example, with 15 rows shown and a page of 15 users where
         * one has an empty name, 14 are added and rows 15 to 28 are reported as inserted. A parse
         * error part-way keeps the rows already added, and they are still counted and reported.
         */
        protected void onUsersLoaded(String result) {
            if(result == null) {
                if(getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                }
            } else {
                if(refresh) {
                    adapter.items.clear();
                }
                boolean loadingMore = false;
                if(adapter.items.size() > 0) {
                    loadingMore = true;
                }
                int added = 0;
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // getInt throws when max_results is missing. The catch below then leaves the
                    // rows and maxResults as they were.
                    int maxResults = resultObject.getInt("max_results");
                    JSONArray users = resultObject.getJSONArray("users");
                    adapter.setMaxResults(maxResults);
                    // Users with an empty name (AppSettings.isEmpty) are skipped, so fewer rows than
                    // the server returned may be added; only the added ones are counted.
                    if(users != null && (users.length() > 0 || maxResults > 0)) {
                        for(int i = 0; i < users.length(); i++) {
                            JSONObject userObject = users.getJSONObject(i);
                            UserAccount user = new UserAccount(userObject);
                            if(!AppSettings.isEmpty(user.getUsername())) {
                                adapter.items.add(user);
                                added++;
                            }
                        }

                    }
                } catch (Exception e) {
                    Log.e("", e.getMessage() == null ? "null" : e.getMessage());
                    e.printStackTrace();
                }
                if(loadingMore) {
                    adapter.notifyItemRangeInserted(adapter.items.size() - added, added);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // Once every result is listed, only a swipe from the top is allowed. If maxResults
                // is still its initial 0, this holds even with an empty list.
                if(adapter.items.size() >= adapter.getMaxResults()) {
                    refreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
                }
            }
            // Cleared in every case, so later swipes can still start requests.
            loading = false;
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(true);
        }

        @Override
        protected String doInBackground(String... params) {

            // The URL comes fully built from the caller, with the query already encoded.
            String url = params[0];
            String result = null;
            InputStream is = null;

            try {
                CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

                // Stored cookies are joined with ";", so a set of a=1 and b=2 becomes "a=1;b=2" or
                // "b=2;a=1", since the set has no order. A missing set gives an empty Cookie
                // header.
                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                String cookie = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
                URL urlObj = new URL(url);
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) urlObj.openConnection();
                    urlConnection.setRequestProperty("Cookie", cookie);
                } catch (Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                } finally {
                    urlConnection.disconnect();
                }
                is = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
            }

            // If no stream was obtained above, is is null and building the reader throws. The
            // catch then leaves result null, which onUsersLoaded reports as a connection problem.
            try {
                // The response is decoded as UTF-8 and a "\n" is appended after each line,
                // including the last.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result ");
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            onUsersLoaded(result);
        }

    }
    /**
     * Posts the user's public id to the add or remove favorite endpoint, depending on the current
     * following flag. The flag changes only after the server reports success. position is set in
     * doInBackground and read in onPostExecute, and AsyncTask makes fields written in the
     * background visible there.
     */
    private class FavoriteTask extends AsyncTask<Object, Integer, String> {

        int position;
        @Override
        protected void onPreExecute() {

        }
        /**
         * A reply without "success", a false value or a parse error leaves the user unchanged.
         * notifyItemChanged runs in every case, so the row is rebound and the button dimmed on
         * press is enabled again.
         */
        protected void onFavoriteResult(String result) {
            if(result != null) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if(resultObject.has("success")) {
                        boolean success = resultObject.getBoolean("success");
                        if(success) {
                            UserAccount user = adapter.items.get(position);
                            if(user != null) {
                                // Flips the flag the request was based on, so the icon and the
                                // next toggle's endpoint follow the server's new state.
                                user.setFollowing(!user.isFollowing());
                                adapter.items.set(position, user);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyItemChanged(position);
        }

        protected String sendFavoriteToggle(Object... params) {

            position = (Integer)params[0];
            String input = null;
            String url = null;
            UserAccount user = adapter.items.get(position);
            String userId = user.getPublicId();
            // A followed user is sent to the remove endpoint and any other to the add endpoint.
            url = user.isFollowing() ? removeFavoriteUrl : addFavoriteUrl;
            InputStream is = null;
            String result = null;
            try {

                CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // For a public id of abc the body is "publicid=abc", 12 characters. writeBytes
                // sends one byte per character, so the Content-length below matches the bytes
                // written as long as the id is ASCII.
                input = "publicid="+userId;
                URL urlObj = new URL(url);
                HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-length", String.valueOf(input.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Sends the same cookie string as the search request, built from the same
                // preference set.
                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                String cookie = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
                urlConnection.setRequestProperty("Cookie", cookie);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.writeBytes(input);
                out.close();
                is = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            try {
                // This reply is decoded as ISO-8859-1, unlike the search reply, and only its
                // success field is read.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                return null;
            }

            return result;
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendFavoriteToggle(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onFavoriteResult(result);
        }

    }
    /**
     * Sends a vote for the user at the given position. Parameters are position, user id, vote-on-user
     * flag and value, in that order.
     */
    private class VoteTask extends AsyncTask<Object, Integer, String> {

        /**
         * Filled by sendVote on the pool thread and read by onVoteResult on the main thread. value
         * becomes the user's new upvote status.
         */
        Integer position;
        String userId;
        Boolean voteOnUser;
        Integer value;
        @Override
        protected void onPreExecute() {

        }
        /**
         * On success the sent value becomes the row's upvote status. A false or missing "success"
         * shows a retry toast, a null result shows a connection toast, and parse errors are only
         * printed. The row is always rebound, which enables the vote button again.
         */
        protected void onVoteResult(String result) {
            if(result != null) {
                try {
                    JSONObject resultObject = new JSONObject(result);
                    if(resultObject.has("success")) {
                        boolean success = resultObject.getBoolean("success");
                        if(success) {
                            UserAccount user = adapter.items.get(position);
                            if(user != null) {
                                user.setUpvoteStatus(value);
                                adapter.items.set(position, user);
                            }
                        } else {
                            Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }
            adapter.notifyItemChanged(position);
        }

        protected String sendVote(Object... params) {

            position = (Integer)params[0];
            userId = (String)params[1];
            voteOnUser = (Boolean)params[2];
            value = (Integer)params[3];
            String input = null;
            String url = null;
            url = voteUrl;
            InputStream is = null;
            String result = null;
            try {

                CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // With user id 7, voteOnUser true and value 1, the body is "publicid=7&on=u&value=1".
                // The only caller always passes true, so "on" is always "u" there.
                input = "publicid="+userId+"&on="+(voteOnUser ? "u" : "p")+"&value="+value.toString();
                URL urlObj = new URL(url);
                HttpsURLConnection urlConnection = (HttpsURLConnection) urlObj.openConnection();
                urlConnection.setRequestMethod("POST");
                // As in FavoriteTask, the length is the character count, which equals the bytes
                // that writeBytes sends for ASCII input.
                urlConnection.setRequestProperty("Content-length", String.valueOf(input.length()));
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) prefs.getStringSet("dmdcookies", null);
                String cookie = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
                urlConnection.setRequestProperty("Cookie", cookie);
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                out.writeBytes(input);
                out.close();
                is = urlConnection.getInputStream();
            } catch (UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            try {
                // Read fully before returning, so onVoteResult gets the whole reply or null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                return null;
            }

            return result;
        }

        @Override
        protected String doInBackground(Object... params) {
            return sendVote(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onVoteResult(result);
        }

    }
    /**
     * Reports a tap on any of a row's three views together with the adapter position it was bound
     * with.
     */
    private interface UserItemClickListener {
        public void onItemClick(View view, int position);
    }
    /**
     * buttonId carries the same value as the view's own id when called from touchListener.
     */
    private interface UserButtonClickListener {
        public void onButtonClick(View buttonView, int buttonId, int position);
    }
    /**
     * Looks up the five row views once per inflated row, so bindUser can set them directly each
     * time the row is rebound.
     */
    private class UserViewHolder extends RecyclerView.ViewHolder {

        CircularImageView profileImage;
        TextView usernameText;
        TextView bioText;
        ImageButton followButton;
        ImageButton upvoteButton;

        public UserViewHolder(View itemView) {
            super(itemView);
            profileImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewUserGalleryItem);
            usernameText = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemUsername);
            bioText = (TextView) itemView.findViewById(R.id.textViewUserGalleryItemBio);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemUpvote);
            followButton = (ImageButton) itemView.findViewById(R.id.imageButtonUserGalleryItemFollow);
        }

    }

}
