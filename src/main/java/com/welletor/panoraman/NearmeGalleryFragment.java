/*
 * Shows a scrolling list of trending panoramas fetched page by page from a web service, and lets
 * the user upvote, favorite, share or report each one. LoadPanosTask pulls ten entries per request
 * into GalleryAdapter.items. Pulling up appends the next page, pulling down replaces the list, and
 * the shared isRefreshing flag keeps the fragment's load triggers from overlapping. The first load
 * starts when the fragment becomes visible, through setUserVisibleHint, or from onCreateView if
 * visibility was reported before the view existed. Row buttons go through touchListener to
 * buttonListener, which starts VoteTask or FavoriteTask; both POST with cookies kept in shared
 * preferences, patch the item in place and rebind its row, while a gyroscope listener active
 * between onResume and onPause pans every preview through static offsets on PartialImageView.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs a host activity from onCreate onward: onCreate reads the sensor service and display
 * density from it, and each task reads cookies through getActivity() on its worker thread.
 */
public class NearmeGalleryFragment extends Fragment {

    /**
     * Created in onCreateView. Its items list is the only store of loaded panoramas, and every
     * task, listener and click handler indexes it by adapter position.
     */
    private GalleryAdapter adapter;

    private RecyclerView recyclerView;

    private SwipyRefreshLayout swipeRefresh;

    /**
     * Filled with the current item count and that count plus 10, or with 0 and 10 on a pull-down
     * refresh. With 20 items loaded, the request ends in /20/30.
     */
    private String trendingUrl = "https://www.pano-service.example/api/browse/trending/%d/%d";

    /**
     * Filled in bindItem with a row's user id, profile picture id and 256 to fetch the author
     * avatar.
     */
    private String imageUrlFormat = "https://static.pano-service.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";

    /**
     * Chosen by buttonListener from the item's current favorite state, together with
     * removeFavoriteUrl below. Both take the same publicid form body.
     */
    private String addFavoriteUrl = "https://www.pano-service.example/api/edit/addfav/";

    private String removeFavoriteUrl = "https://www.pano-service.example/api/edit/remfav/";

    /**
     * Built in onCreate without a locale argument, so month abbreviations follow the device
     * default locale. Only formatDate uses it, on the UI thread.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Set before any LoadPanosTask starts and cleared in onPanosLoaded on success or failure.
     * Every trigger checks it first, so pulls and delayed starts do not begin a second load while
     * one is running.
     */
    private boolean isRefreshing;

    /**
     * Display density taken in onCreate, used by dpToPx when bindItem sets title margins.
     */
    private float density;

    /**
     * Set when setUserVisibleHint reports visibility before the view exists. onCreateView then
     * schedules the load itself and clears both this flag and pendingInitialLoad.
     */
    private boolean pendingLoad;

    /**
     * True from onCreate until the first load starts.
     */
    private boolean pendingInitialLoad;

    /**
     * Replaced from the optional user object in each load response, and null when the response has
     * none. Votes with voteOnUser true update its upvote status.
     */
    private UserAccount currentUser;

    /**
     * Opens the detail screen for the row's panorama, passing the Panorama object itself as an
     * extra and marking it as not local. panoView clicks call this with a null view.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Intent browserIntent = new Intent(getActivity(), ImageDetailActivity.class);
            browserIntent.putExtra("is_local", false);
            browserIntent.putExtra("panorama_item", adapter.items.get(position));
            browserIntent.putExtra("show_user_picture", true);
            startActivity(browserIntent);
        }
    };

    /**
     * Attached only to the avatar on rows by other users, and opens that author's profile by name
     * and id.
     */
    private ItemClickListener profileClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Intent browserIntent = new Intent(getActivity(), ProfileBrowserActivity.class);
            browserIntent.putExtra("username", adapter.items.get(position).getUsername());
            browserIntent.putExtra("user_id", adapter.items.get(position).getUserId());
            startActivity(browserIntent);
        }
    };

    /**
     * Drives the row buttons from raw touches instead of click listeners. A press dims the button,
     * a cancel restores it, and only the release fires buttonListener. Returning true consumes
     * these actions, so the button's own click handling does not run. The position comes from the
     * Integer tag that bindItem stores; a button without that tag would fail the unboxing cast.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    view.setAlpha(0.5f);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    view.setAlpha(1f);
                    return true;
                case MotionEvent.ACTION_UP:
                    view.setAlpha(1f);
                    buttonListener.onButtonClick(view, view.getId(), (int) view.getTag());
                    return true;
            }

            return false;
        }
    };

    /**
     * Dispatches on the pressed view's own id. Upvote and favorite disable and dim their button so
     * a second tap cannot send a duplicate request. The button comes back only when the task's
     * result rebinds the row through notifyItemChanged, because bindItem resets enabled state and
     * alpha.
     */
    private ItemButtonListener buttonListener = new ItemButtonListener() {
        @Override
        public void onButtonClick(View view, int viewId, int position) {
            switch (view.getId()) {
                case R.id.imageButtonUpvoteNearmeGalleryItem:
                    view.setEnabled(false);
                    view.setAlpha(0.5f);
                    // The arguments are position, public id, voteOnUser=false (a vote on the
                    // panorama itself) and the new value. A current vote of 0 sends 1, and any
                    // other value sends 0.
                    new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {position, adapter.items.get(position).getPublicId(), false, adapter.items.get(position).getUserVote() == 0 ? 1 : 0});
                    break;
                // Sends to the remove URL when the item is already a favorite and to the add URL
                // otherwise. The item itself is toggled only after the server reports success.
                case R.id.imageButtonFavoriteNearmeGalleryItem:
                    view.setEnabled(false);
                    view.setAlpha(0.5f);
                    new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] {position, adapter.items.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl, adapter.items.get(position).getPublicId()});
                    break;
                case R.id.imageButtonShareNearmeGalleryItem:
                    shareUrl(adapter.items.get(position).getPublicId());
                    break;
                // Opens the report screen with only the panorama's public id.
                case R.id.imageButtonReportNearmeGalleryItem:
                    Intent browserIntent = new Intent(getActivity(), ReportActivity.class);
                    browserIntent.putExtra("pano_id", adapter.items.get(position).getPublicId());
                    startActivity(browserIntent);
                    break;
                default:
                    break;
            }
        }
    };

    private SensorManager sensorManager;

    private Sensor sensor;

    /**
     * Sets pendingInitialLoad, so the first time the fragment is seen with a view, one initial
     * fetch is scheduled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a gyroscope. Every onResume registers
        // this same sensor object again.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");

        density = getActivity().getResources().getDisplayMetrics().density;

        // Cleared by whichever of setUserVisibleHint and onCreateView schedules the first load.
        pendingInitialLoad = true;
    }

    /**
     * Builds the list with full-width rows. A new adapter is made each time the view is created,
     * so items from an earlier view are not carried over.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);

        swipeRefresh = (SwipyRefreshLayout) layout.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
        recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerViewNearmeGallery);

        adapter = new GalleryAdapter(getActivity());

        // Every preview is as wide as the screen and 2.5 times wider than tall, both here and in
        // the image URL that bindItem requests.
        int displayWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        adapter.setImageWidth(displayWidth);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Ignores pulls while a load runs. Disabling the layout blocks further pulls until
        // onPanosLoaded enables it again.
        swipeRefresh.setOnRefreshListener(
                new SwipyRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh(SwipyRefreshLayoutDirection direction) {
                        if (!isRefreshing) {
                            isRefreshing = true;
                            swipeRefresh.setEnabled(false);

                            LoadPanosTask task = new LoadPanosTask();
                            // TOP means the list was pulled down from its top. The task reloads
                            // the first page and replaces the list, and both directions are
                            // re-enabled because an earlier load may have limited the layout to
                            // TOP. Any other direction appends the next page.
                            if (direction == SwipyRefreshLayoutDirection.TOP) {
                                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
                                task.setRefreshOnly(true);
                            }

                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                        }
                    }
                }
        );

        // Visibility was reported before this view existed, so the initial load starts here
        // instead. The start waits 300 ms and checks isRefreshing again at that point, since a
        // pull may have begun in the meantime. setRefreshing(true) shows the spinner because no
        // pull gesture did.
        if (pendingLoad) {
            pendingLoad = pendingInitialLoad = false;
            swipeRefresh.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (!isRefreshing) {
                                isRefreshing = true;
                                swipeRefresh.setRefreshing(true);
                                swipeRefresh.setEnabled(false);
                                new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                            }
                        }
                    }, 300
            );
        }

        return layout;
    }

    /**
     * Fetches one page on a worker thread and merges it into the adapter on the UI thread.
     * refreshOnly chooses between replacing the list with the first page and appending the next
     * one.
     */
    private class LoadPanosTask extends AsyncTask {
        boolean refreshOnly;

        public void setRefreshOnly(boolean refreshOnly) {
            this.refreshOnly = refreshOnly;
        }

        @Override
        protected void onPreExecute() {
            // Repeats the flag the callers already set, so a task started without them still
            // blocks the other triggers.
            isRefreshing = true;
        }

        /**
         * Returns the response body, or null when opening, requesting or reading fails. Every
         * failure is logged and none is rethrown, so onPanosLoaded needs only a null check. The
         * page offset comes from adapter.items.size() at the moment the worker runs.
         */
        @SuppressWarnings("deprecation")
        protected String fetchPanos(Void... args) {
            InputStream is = null;
            HttpsURLConnection conn = null;
            String result = null;

            // refreshOnly overrides the offset, so a pull-down always asks for the first page.
            String urlString = String.format(Locale.US, trendingUrl, adapter.items.size(), adapter.items.size() + 10);
            if (refreshOnly) {
                urlString = String.format(Locale.US, trendingUrl, 0, 10);
            }

            try {
                // Cookies saved under dmdcookies in the app preferences are sent as one header
                // joined by semicolons; with no saved set the header is empty. Once the fragment
                // is detached, getActivity() returns null, and the resulting exception ends in the
                // generic catch below with a null result.
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                // If opening the connection fails, the error is only logged and conn stays null.
                // The getInputStream call below then throws, and the generic catch turns that into
                // a null result.
                try {
                    conn = (HttpsURLConnection) new URL(urlString).openConnection();
                    conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                }
                catch(Exception e) {
                    Log.e("AMS", "Error !!!: " + e.getMessage());
                }

                is = conn.getInputStream();
            }
            catch(UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }

            try {
                // The body is read as UTF-8 with lines rejoined by "\n", so the returned text
                // always ends with a newline.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            }
            catch(Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                result = null;
            }
            finally {
                // Runs whether the read succeeded or failed, so the connection is released in both
                // cases.
                conn.disconnect();
            }

            return result;
        }

        /**
         * Runs on the UI thread. A null result only shows a toast, and only while the activity is
         * alive. It then falls through to the shared cleanup that ends the spinner and re-enables
         * pulling.
         */
        protected void onPanosLoaded(String result) {
            if (result == null ) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
            else {
                // Clearing before hadItems is computed makes every refresh take the
                // notifyDataSetChanged path below.
                if (refreshOnly) {
                    adapter.items.clear();
                }

                // hadItems picks between an append notification and a full redraw. With 10 items
                // and a page of 10, itemsAdded is 10, the list grows to 20, and rows 10 to 19 are
                // announced as inserted. On a first load itemsAdded stays 0 because
                // notifyDataSetChanged covers everything.
                boolean hadItems = adapter.items.size() > 0;
                int itemsAdded = 0;

                try {
                    // max_results and panos are required keys. A missing one throws, is logged
                    // below, and no entries are added.
                    JSONObject json = new JSONObject(result);
                    int maxResults = json.getInt("max_results");
                    JSONArray panos = json.getJSONArray("panos");

                    if (json.has("user")) {
                        currentUser = new UserAccount(json.getJSONObject("user"));
                    }
                    else {
                        currentUser = null;
                    }

                    // An empty page with max_results 0 leaves maxResults and the list untouched.
                    // Otherwise max_results is stored as the server's total, and each entry
                    // becomes a Panorama appended in server order.
                    if (panos != null && (panos.length() > 0 || maxResults > 0)) {
                        adapter.setMaxResults(maxResults);
                        itemsAdded = hadItems ? panos.length() : 0;
                        for (int i = 0; i < panos.length(); i++) {
                            JSONObject pano = panos.getJSONObject(i);
                            String panoId = pano.getString("publicid");
                            adapter.items.add(new Panorama(pano));
                        }
                    }
                }
                catch(Exception e) {
                    Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
                    e.printStackTrace();
                }

                if (hadItems) {
                    adapter.notifyItemRangeInserted(adapter.items.size() - itemsAdded, itemsAdded);
                }
                else {
                    adapter.notifyDataSetChanged();
                }
            }

            // isRefreshing is cleared only here, so a started load must reach onPostExecute before
            // another can begin.
            isRefreshing = false;
            swipeRefresh.setRefreshing(false);
            swipeRefresh.setEnabled(true);
            // Once the list holds at least maxResults entries, pulling up is switched off by
            // allowing only TOP. With maxResults 25 and 30 items loaded, only TOP remains.
            // maxResults starts at 0, so a first load that fails also leaves only pull-down, and
            // the next pull-down restores both directions.
            if (adapter.items.size() >= adapter.getMaxResults()) {
                swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
            }
        }

        /**
         * Callers always pass an empty Void[], and that is the array that arrives here, so the
         * cast holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPanos((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPanosLoaded((String) o);
        }
    }

    /**
     * Posts one vote and applies it locally once the server confirms. The fields are filled from
     * the argument array on the worker thread and read again by onVoteResult on the UI thread,
     * which AsyncTask runs after doInBackground returns.
     */
    private class VoteTask extends AsyncTask {
        Integer position;
        String publicId;
        Boolean voteOnUser;
        Integer voteValue;

        @Override
        protected void onPreExecute() {

        }

        @SuppressWarnings("deprecation")
        protected String sendVoteRequest(Object... args) {
            position = (Integer) args[0];
            publicId = (String) args[1];
            voteOnUser = (Boolean) args[2];
            voteValue = (Integer) args[3];
            InputStream is = null;
            String result = null;

            try {
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                // The form body looks like publicid=<id>&on=p&value=1. "u" is sent when voteOnUser
                // is true and "p" otherwise.
                String urlParameters  = "publicid=" + publicId + "&on=" + (voteOnUser ? "u" : "p") + "&value=" + voteValue.toString();
                URL voteUrl = new URL("https://www.pano-service.example/api/vote/");
                HttpsURLConnection connection = (HttpsURLConnection) voteUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                connection.setDoOutput(true);
                connection.setDoInput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.close();
                is = connection.getInputStream();
            }
            catch(UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }

            try {
                // The vote response is decoded as ISO-8859-1, unlike the UTF-8 used for pages.
                // onVoteResult reads only its success flag.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            }
            catch(Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                result = null;
            }

            return result;
        }

        /**
         * A missing success key, unparsable JSON or a null result each show a toast. A success
         * flag of false changes nothing and shows no toast. In every case the end of this method
         * rebinds the row or rebuilds the menu, and the row rebind re-enables the upvote button.
         */
        protected void onVoteResult(String result) {
            if (result != null) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("success")) {
                        if (json.getBoolean("success")) {
                            // Votes with voteOnUser true only update currentUser. The list row is
                            // not touched.
                            if (voteOnUser) {
                                if (currentUser != null) {
                                    currentUser.setUpvoteStatus(voteValue);
                                }
                            }
                            else {
                                // Looks the item up again by the position saved when the request
                                // was sent.
                                Panorama pano =  adapter.items.get(position);
                                if (pano != null) {
                                    pano.setUserVote(voteValue);
                                    // Value 1 counts as adding a vote, and anything else as taking
                                    // one back. A count of 5 becomes 6 on an upvote and returns to
                                    // 5 when the vote is withdrawn.
                                    if (voteValue == 1) {
                                        pano.setVoteCount(pano.getVoteCount() + 1);
                                    }
                                    else {
                                        pano.setVoteCount(pano.getVoteCount() - 1);
                                    }
                                    // Writes the same object back. The visible change comes from
                                    // notifyItemChanged at the end.
                                    adapter.items.set(position, pano);
                                }
                            }
                        }
                    }
                    else {
                        Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
            }

            // Votes on a user rebuild the host activity's options menu instead of a row. Panorama
            // votes rebind the row at the saved position.
            if (voteOnUser) {
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }
            else {
                adapter.notifyItemChanged(position);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendVoteRequest(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onVoteResult((String) o);
        }
    }

    /**
     * Adds or removes one favorite through the URL chosen by buttonListener. The item's state
     * flips only after the server reports success.
     */
    private class FavoriteTask extends AsyncTask {
        int position;
        String panoId;

        @Override
        protected void onPreExecute() {

        }

        @SuppressWarnings ("deprecation")
        protected String sendFavoriteRequest(Object... args) {
            position = (int) args[0];
            String url = (String) args[1];
            panoId = (String) args[2];
            InputStream is = null;
            String result = null;

            try {
                CookieManager cm = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
                String urlParameters  = "publicid=" + panoId;
                URL favoriteUrl = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) favoriteUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-length", String.valueOf(urlParameters.length()));
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
                HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
                if (cookies == null) {
                    cookies = new HashSet<String>();
                }
                connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
                connection.setDoOutput(true);
                connection.setDoInput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(urlParameters);
                wr.close();
                is = connection.getInputStream();
            }
            catch(UnsupportedEncodingException e) {
                Log.e("UnsupportedEncoding", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (IOException e) {
                Log.e("IOException", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }
            catch (Exception e) {
                Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
                e.printStackTrace();
                return null;
            }

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                result = sb.toString();
            }
            catch(Exception e) {
                Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
                result = null;
            }

            return result;
        }

        /**
         * On success, toggleFavorite returns the new state. That state picks the toast text and
         * moves AppSettings.favoritesCount up or down by one, but only once that count has been
         * loaded. favoritesChanged is raised for every successful change.
         */
        protected void onFavoriteResult(String result) {
            if (null != result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("success")) {
                        if (jsonObject.getBoolean("success")) {
                            if (adapter != null) {
                                Panorama pano = adapter.items.get(position);
                                if (pano != null) {
                                    boolean isNowFavorite = pano.toggleFavorite();
                                    adapter.items.set(position, pano);

                                    String toastText;
                                    if (isNowFavorite) {
                                        toastText = pano.getTitle() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
                                        if (AppSettings.favoritesCountLoaded) {
                                            AppSettings.favoritesCount++;
                                        }
                                    }
                                    else {
                                        toastText = pano.getTitle() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
                                        if (AppSettings.favoritesCountLoaded) {
                                            AppSettings.favoritesCount--;
                                        }
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
                                    }
                                    AppSettings.favoritesChanged = true;
                                }
                            }
                        }
                    }
                    else {
                        // With no success key nothing was toggled, so the item's current state
                        // tells which request failed: if the item is a favorite, the removal
                        // failed. A false success flag or a JSON error shows nothing.
                        if (adapter.items.get(position) != null) {
                            if (adapter.items.get(position).isFavorite()) {
                                Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // A null result is reported the same way as a missing success key.
                if (adapter.items.get(position) != null) {
                    if (adapter.items.get(position).isFavorite()) {
                        Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Rebinding the row restores the favorite button that buttonListener disabled and
            // draws the icon for the current state.
            if (adapter != null) {
                adapter.notifyItemChanged(position);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendFavoriteRequest(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFavoriteResult((String) o);
        }
    }

    /**
     * Looks up the row's views once per inflated row, so bindItem can refill them on recycling
     * without searching the layout again.
     */
    private class GalleryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        FrameLayout panoFrame;
        PartialImageView panoView;
        CircularImageView userImage;
        LinearLayout buttonsLayout;
        TextView usernameText;
        TextView dateText;
        TextView nameText;
        ImageButton upvoteButton;
        ImageButton favoriteButton;
        ImageButton shareButton;
        ImageButton reportButton;

        public GalleryViewHolder(View itemView) {
            super(itemView);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
            panoFrame = (FrameLayout) itemView.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
            panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
            userImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewNearmeGalleryItem);
            buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
            usernameText = (TextView) itemView.findViewById(R.id.textViewUsernameNearmeGalleryItem);
            dateText = (TextView) itemView.findViewById(R.id.textViewDateNearmeGalleryItem);
            nameText = (TextView) itemView.findViewById(R.id.textViewNameNearmeGallery);
            upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
            favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
            shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareNearmeGalleryItem);
            reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportNearmeGalleryItem);
        }

        /**
         * Sizes the preview frame to the given width and a height 2.5 times smaller, rounded. A
         * width of 1080 px gives a height of 432 px, the same size bindItem requests from the
         * server.
         */
        public void setPanoWidth(int width) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
            params.width = width;
            params.height = Math.round(width / 2.5f);
            panoFrame.setLayoutParams(params);
        }
    }

    /**
     * Holds the loaded panoramas and the server's total for the listing. Rows are full-width
     * previews with author, date and action buttons.
     */
    private class GalleryAdapter extends RecyclerView.Adapter {
        private LayoutInflater inflater;
        /**
         * Appended to by LoadPanosTask and cleared on refresh. The click handlers and tasks read
         * it by list index, which equals the adapter position.
         */
        private ArrayList<Panorama> items;
        private int imageWidth;
        /**
         * Total reported by max_results, 0 until a response sets it. onPanosLoaded compares the
         * list size with it to stop pull-up loading.
         */
        private int maxResults;

        public GalleryAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.items = new ArrayList<Panorama>();
        }

        public void setMaxResults(int maxResults) {
            this.maxResults = maxResults;
        }

        public int getMaxResults() {
            return maxResults;
        }

        public void setImageWidth(int width) {
            this.imageWidth = width;
        }

        public GalleryViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
            GalleryViewHolder viewHolder = new GalleryViewHolder(itemView);
            viewHolder.setPanoWidth(imageWidth);
            return viewHolder;
        }

        /**
         * Rows are recycled, so each branch resets every property the other branch changes:
         * visibility, click listener and the title's layout rules. Click handlers and button tags
         * capture the position at bind time. Appending pages keeps earlier positions valid, and a
         * refresh rebinds everything through notifyDataSetChanged.
         */
        public void bindItem(GalleryViewHolder viewHolder, final int position) {
            Panorama pano = items.get(position);

            viewHolder.rootLayout.setSelected(false);

            String panoName = pano.getTitle();

            // An empty or missing title is shown as Untitled; the item keeps its own value.
            if (panoName == null || panoName.equals("")) {
                panoName = "Untitled";
            }

            viewHolder.dateText.setText(formatDate(pano.getTimestamp()));

            // Own panoramas hide the avatar and name and pull the title to the left edge with a 14
            // dp margin. addRule with 0 removes the RIGHT_OF rule left by the other branch.
            if (AppSettings.isCurrentUser(pano.getUsername())) {
                viewHolder.userImage.setVisibility(View.INVISIBLE);
                viewHolder.userImage.setOnClickListener(null);
                viewHolder.usernameText.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) viewHolder.nameText.getLayoutParams();
                textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textParams.addRule(RelativeLayout.RIGHT_OF, 0);
                textParams.leftMargin = dpToPx(14, density);
                viewHolder.nameText.setLayoutParams(textParams);
            }
            else {
                // Other users' rows show the avatar. It is reset to the placeholder first, so a
                // recycled row does not show the previous author while Picasso loads the new one.
                viewHolder.userImage.setVisibility(View.VISIBLE);
                viewHolder.usernameText.setVisibility(View.VISIBLE);

                viewHolder.usernameText.setText("by " + pano.getUsername());
                viewHolder.userImage.setImageResource(R.drawable.profile);

                RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) viewHolder.nameText.getLayoutParams();
                textParams.addRule(RelativeLayout.RIGHT_OF, viewHolder.userImage.getId());
                // addRule with 0 removes the left-edge rule that an own-row binding may have
                // added.
                textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                textParams.leftMargin = dpToPx(4, density);
                viewHolder.nameText.setLayoutParams(textParams);

                Picasso.with(getActivity())
                        .load(String.format(imageUrlFormat, pano.getUserId(), pano.getProfilePictureId(), 256))
                        .placeholder(R.drawable.profile)
                        .into(viewHolder.userImage);
                viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        profileClickListener.onItemClick(v, position);
                    }
                });
            }

            viewHolder.nameText.setText(panoName);

            viewHolder.panoView.setVisibility(View.VISIBLE);
            viewHolder.panoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick(null, position);
                }
            });

            // Re-enabling here ends the disabled state that buttonListener sets while a vote or
            // favorite request runs.
            viewHolder.upvoteButton.setEnabled(true);
            viewHolder.upvoteButton.setAlpha(1f);
            viewHolder.upvoteButton.setImageResource(pano.getUserVote() == 1 ? R.drawable.upok : R.drawable.up);
            viewHolder.favoriteButton.setEnabled(true);
            viewHolder.favoriteButton.setAlpha(1f);
            viewHolder.favoriteButton.setImageResource(pano.isFavorite() ? R.drawable.favok : R.drawable.fav);

            // Tags carry the row position to touchListener, which passes it on to buttonListener.
            viewHolder.upvoteButton.setOnTouchListener(touchListener);
            viewHolder.upvoteButton.setTag(new Integer(position));
            viewHolder.favoriteButton.setOnTouchListener(touchListener);
            viewHolder.favoriteButton.setTag(new Integer(position));
            viewHolder.shareButton.setOnTouchListener(touchListener);
            viewHolder.shareButton.setTag(new Integer(position));
            viewHolder.reportButton.setOnTouchListener(touchListener);
            viewHolder.reportButton.setTag(new Integer(position));

            // Requests an image sized to the preview frame. At a width of 1080, the URL asks for
            // 1080 by 432.
            Picasso.with(getActivity())
                    .load(pano.getImageUrl(imageWidth, (int) Math.round(imageWidth / 2.5)))
                    .into(viewHolder.panoView);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((GalleryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    }

    /**
     * Adding 0.5 before truncation rounds positive values to the nearest pixel. 14 dp at density
     * 2.625 is 36.75, which gives 37.
     */
    private int dpToPx(int dp, float density) {
        return (int) ((dp * density) + 0.5);
    }

    /**
     * Treats the timestamp as seconds since the epoch and multiplies by 1000 for milliseconds. The
     * ENGLISH locale only shapes the Calendar; the text follows dateFormat and the device default
     * locale.
     */
    private String formatDate(long timestamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp * 1000);
        return dateFormat.format(cal.getTime());
    }

    /**
     * Offers a plain-text short link ending in the panorama's public id through the system share
     * chooser.
     */
    private void shareUrl(String publicId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("target", "android");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://short.pano-service.example/" + publicId);

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
    }

    /**
     * Receives the adapter position of the clicked row. The view may be null.
     */
    private interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * The position comes from the button's tag, while buttonListener picks its action from the
     * view's own id.
     */
    private interface ItemButtonListener {
        public void onButtonClick(View view, int viewId, int position);
    }

    /**
     * The host may call this before the view exists. With a view, the initial load is scheduled
     * once, using the same delayed and guarded start as onCreateView. Without a view, pendingLoad
     * defers the load to onCreateView. Later visibility changes start nothing, because
     * pendingInitialLoad stays false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getView() != null) {
                if (pendingInitialLoad) {
                    pendingInitialLoad = false;
                    swipeRefresh.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (!isRefreshing) {
                                        isRefreshing = true;
                                        swipeRefresh.setRefreshing(true);
                                        swipeRefresh.setEnabled(false);
                                        new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                                    }
                                }
                            },
                            300
                    );
                }
            }
            else {
                pendingLoad = true;
            }
        }
    }

    /**
     * Stays 0 until the first gyroscope event and is never reset in this class, so only the very
     * first event after construction is skipped.
     */
    private long sensorStartTime = 0;

    // Pans the panorama previews by the gyroscope rotation; the first event only starts the clock
    private SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (sensorStartTime == 0) {
                sensorStartTime = System.currentTimeMillis();
            }
            else {
                // Gyroscope values are angular speeds in radians per second about the device axes.
                // Rotation about y pans horizontally and rotation about x pans vertically, divided
                // by 175 and 150. Each event adds its reading without using the elapsed time, so a
                // y reading of 0.35 moves offsetX by -0.002 per event. The offsets are static, so
                // all previews pan together.
                PartialImageView.offsetX += -event.values[1] / 175;
                PartialImageView.offsetY += -event.values[0] / 150;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Stops gyroscope updates while paused. onResume registers the same listener again, so the two
     * calls stay paired.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the fastest update rate, so sensorListener adds readings as often as the sensor
        // reports them.
        sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }
}
