/*
 * Shows a pull-to-refresh list of panoramas fetched page by page from a web explore endpoint and
 * filtered by a search query typed in the action bar. Pull gestures and searches start a
 * PanoListTask, whose JSON result is appended to the adapter's panorama list or, after a top pull
 * or a search, replaces it. The shared loading flag makes onRefresh ignore new pulls until the
 * running fetch finishes. Row buttons go through one touch listener to vote, favorite, share or
 * report actions; voting and favoriting run background POST tasks that send stored cookies and
 * then rebind the affected row. While the fragment is resumed, gyroscope readings pan every
 * panorama preview together.
 */
package com.welletor.panoraman;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearmeGalleryFragment3 extends Fragment {

	private SwipyRefreshLayout swipeRefreshLayout;
	private RecyclerView recyclerView;
	private GalleryAdapter adapter;
	private ActionBar supportActionBar;

	private Sensor gyroSensor;
	private SensorManager sensorManager;

	/**
	 * Built once in onCreate with the default locale and used by formatTime for every row's date.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * Set before a list fetch starts and cleared at the end of handleResult. onRefresh ignores
	 * pulls while it is true; searchRunnable sets it without checking it first.
	 */
	private boolean loading;
	/**
	 * Filled with the user id, the profile picture id and a pixel height; onBindViewHolder always
	 * asks for height 256.
	 */
	private String profileImageUrlFormat = "https://static.panoapp.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * FavoriteTask posts to this endpoint or the next one, chosen in onItemButtonListener by
	 * whether the panorama is already a favorite.
	 */
	private String addFavoriteUrl = "https://www.panoapp.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panoapp.example/api/edit/remfav/";

	/**
	 * Opens the detail screen for a remote panorama, passing the whole Panorama object as a
	 * Serializable extra so the detail screen needs no second fetch.
	 */
	private OnItemClickListener onImageClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", (Serializable) adapter.panos.get(position));
			intent.putExtra("show_user_picture", true);
			startActivity(intent);
		}
	};

	/**
	 * Opens the profile browser for the row's author, identified by both username and user id.
	 */
	private OnItemClickListener onUserClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			intent.putExtra("username", adapter.panos.get(position).getUsername());
			intent.putExtra("user_id", adapter.panos.get(position).getUserId());
			startActivity(intent);		}
	};

	// Dims the button while pressed and dispatches the action on release
	private View.OnTouchListener onButtonTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				return true;
			case MotionEvent.ACTION_UP:
				view.setAlpha(1f);
				// The tag is the adapter position stored in onBindViewHolder. Returning true for
				// ACTION_DOWN is what lets the view receive the later UP and CANCEL events.
				onItemButtonListener.onButtonClick(view, view.getId(), (Integer) view.getTag());
				return true;
			case MotionEvent.ACTION_CANCEL:
				view.setAlpha(1f);
				return true;
			}
			return false;
		}
	};

	private OnItemButtonListener onItemButtonListener = new OnItemButtonListener() {
		@Override
		public void onButtonClick(View button, int buttonId, int position) {
			// Branches on the view id, so one listener serves all four buttons of every row.
			switch(button.getId()){
			case R.id.imageButtonUpvoteNearmeGalleryItem:
				// The button stays disabled and dimmed until the task's handler calls
				// notifyItemChanged, which rebinds the row and re-enables it.
				button.setEnabled(false);
				button.setAlpha(0.5f);
				// Arguments follow sendVoteRequest's order. The vote-on-user flag is always false
				// here, and the value flips the current vote: a user vote of 0 sends 1, and any
				// other value sends 0.
				new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.panos.get(position).getPublicId(), false, adapter.panos.get(position).getUserVote() == 0 ? 1 : 0);
				break;
			case R.id.imageButtonFavoriteNearmeGalleryItem:
				if (AppSettings.signedIn){
					button.setEnabled(false);
					button.setAlpha(0.5f);
					// Arguments follow sendFavoriteRequest's order: position, endpoint, public id.
					new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.panos.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl, adapter.panos.get(position).getPublicId());
				} else {
					// The dialog is built on the first signed-out tap and reused afterwards.
					if (signInDialogBuilder == null || signInDialog == null) {
						signInDialogBuilder = new AlertDialog.Builder(getActivity());
						signInDialogBuilder.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								signInDialog.dismiss();
							}
						}).setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = new Intent(getActivity(), AccountActivity.class);
								intent.putExtra("started_for_result", true);
								// Request code 1 identifies the sign-in screen's result to this
								// fragment.
								startActivityForResult(intent, 1);
								signInDialog.dismiss();
							}
						});
						signInDialog = signInDialogBuilder.create();
					}
					signInDialog.show();
					button.setAlpha(1f);
				}
				break;
			case R.id.imageButtonShareNearmeGalleryItem:
				share(adapter.panos.get(position).getPublicId());
				break;
			case R.id.imageButtonReportNearmeGalleryItem:
				// The report screen gets only the panorama's public id.
				Intent intent = new Intent(getActivity(), ReportActivity.class);
				intent.putExtra("pano_id", adapter.panos.get(position).getPublicId());
				startActivity(intent);
				break;
			}
		}
	};

	/**
	 * Internal callbacks that carry a row position, so the click handlers can look up the Panorama
	 * in the adapter's list.
	 */
	private interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	private interface OnItemButtonListener {
		public void onButtonClick(View view, int buttonId, int position);
	}

	/**
	 * Created lazily by the favorite button handler while signed out; its button callbacks dismiss
	 * it through this field.
	 */
	AlertDialog signInDialog;
	AlertDialog.Builder signInDialogBuilder;
	private Handler handler;
	/**
	 * Takes the first index, the end index and the URL-encoded query. Both callers request ten
	 * items, for example start 20 gives 20 and 30.
	 */
	private static String EXPLORE_URL_FORMAT = "https://www.panoapp.example/api/browse/explore/date/%d/%d/%s";
	/**
	 * The last submitted search text, used in every list URL and as the action bar title; null
	 * until search() runs.
	 */
	private String searchQuery;
	private SearchView searchView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		sensorManager = (SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE);
		gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		swipeRefreshLayout = (SwipyRefreshLayout) root.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) root.findViewById(R.id.recyclerViewNearmeGallery);

		// Kept so search() and setUserVisibleHint can change the title later.
		supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		adapter = new GalleryAdapter(getActivity());
		// The full screen width in pixels sets both the preview frame size and the image size
		// requested from the server.
		adapter.setImageWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				// While a fetch is running, further pulls do nothing, and the gesture is disabled
				// until handleResult re-enables it.
				if (!loading) {
					loading = true;
					swipeRefreshLayout.setEnabled(false);
					PanoListTask task = new PanoListTask();
					// A bottom pull asks for the next page starting at the current item count, for
					// example 10 rows loaded gives items 10 to 20.
					int start = adapter.getItemCount();
					if (direction == SwipyRefreshLayoutDirection.TOP) {	
						// A top pull restarts from item 0 and turns bottom pulls back on, because
						// handleResult may have limited the direction to TOP once the result limit
						// was reached.
						swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
						task.setTopRefresh(true);
						start = 0;
					}
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, EXPLORE_URL_FORMAT, start, start + 10, Uri.encode(searchQuery)));
				}
			}
		});
		return root;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes any items already in the menu, so only the search menu is shown.
		menu.clear();
		inflater.inflate(R.menu.menu_search, menu);
		super.onCreateOptionsMenu(menu, inflater);
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		searchView.setQueryHint(getString(R.string.username_email_or_keyword));
		ImageView closeButton = null;
		try {
			// The close button is read from SearchView's private mCloseButton field by reflection.
			// If the lookup fails, the error is logged and the default close behaviour stays.
			Field closeField = SearchView.class.getDeclaredField("mCloseButton");
			closeField.setAccessible(true);
			closeButton = (ImageView) closeField.get(searchView);
		} catch (Exception ex) {
			Log.e("", "Error finding close button", ex);
		}
		if (closeButton != null) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the text without submitting it, then collapses the search view.
					searchView.setQuery("", false);
					searchView.onActionViewCollapsed();
				}
			});
		}
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					String query = searchView.getQuery().toString();
					searchView.setQuery(query, false);
				}
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				search(query);
				return true;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!searchView.hasFocus()) {
					searchView.requestFocusFromTouch();
				}
				// Expanding the search view shows the last submitted query instead of an empty
				// field.
				searchView.setQuery(searchQuery, false);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Rebuilding the menu and hiding the keyboard both happen when the search view
				// closes.
				getActivity().invalidateOptionsMenu();
				if (searchView != null && getActivity() != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				}
				return true;
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the gyroscope listener that onResume() registers.
		sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Sampling at the fastest rate matters because each event adds a fixed pan step, so a
		// faster event rate pans faster.
		sensorManager.registerListener(sensorListener, gyroSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && supportActionBar != null) {
			supportActionBar.setTitle(searchQuery);
		}
	}

	/**
	 * Stores the query first, because searchRunnable reads searchQuery when it runs. The reload is
	 * posted to the handler instead of run here, so the search view collapses and the title
	 * changes in the current pass.
	 */
	public void search(String query) {
		searchQuery = query;
		handler.post(searchRunnable);
		if (searchView != null) {
			searchView.onActionViewCollapsed();
		}
		if (supportActionBar != null) {
			supportActionBar.setTitle(query);
		}
	}

	/**
	 * Starts a fresh search from item 0: it hides the keyboard, shows the spinner, blocks pull
	 * gestures and re-allows bottom pulls before launching a top-refresh fetch.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			loading = true;
			swipeRefreshLayout.setRefreshing(true);
			swipeRefreshLayout.setEnabled(false);
			swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
			PanoListTask task = new PanoListTask();
			task.setTopRefresh(true);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.format(Locale.US, EXPLORE_URL_FORMAT, 0, 10, Uri.encode(searchQuery)));
		}
	};

	/**
	 * Binds the panorama list to the item rows. The list is owned here but read and changed by
	 * position from the click listeners and all three background tasks.
	 */
	private class GalleryAdapter extends RecyclerView.Adapter<GalleryViewHolder> {
		private ArrayList<Panorama> panos;
		private LayoutInflater inflater;
		/**
		 * maxResults stays 0 until a response carries max_results.
		 */
		private int imageWidth, maxResults;

		public GalleryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			panos = new ArrayList<Panorama>();
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}
		public int getMaxResults() {
			return maxResults;
		}

		public void setImageWidth(int imageWidth) {
			this.imageWidth = imageWidth;
		}

		@Override
		public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
			GalleryViewHolder viewHolder = new GalleryViewHolder(view);
			viewHolder.setPanoWidth(imageWidth);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(GalleryViewHolder viewHolder, final int position) {
			Panorama pano = panos.get(position);
			viewHolder.rootLayout.setSelected(false);
			String name = pano.getTitle();
			// A null or empty title is shown as "Untitled".
			if (name == null || name.equals("")){
				name = "Untitled";
			}

			viewHolder.dateView.setText(formatTime(pano.getTimestamp()));
			// Both avatar and username are made INVISIBLE rather than GONE, so the row layout
			// keeps its space. The click listener is removed because a recycled row may still hold
			// one from another panorama.
			if (AppSettings.isEmpty(pano.getUsername())) {
				viewHolder.userImage.setVisibility(View.INVISIBLE);
				viewHolder.usernameView.setVisibility(View.INVISIBLE);
				viewHolder.userImage.setOnClickListener(null);
			} else {
				viewHolder.userImage.setVisibility(View.VISIBLE);
				viewHolder.usernameView.setVisibility(View.VISIBLE);
				viewHolder.usernameView.setText(pano.getUsername());

				// Resetting to the default picture first stops a recycled row from showing the
				// previous user's avatar while Picasso loads the new one.
				viewHolder.userImage.setImageResource(R.drawable.profile);
				Picasso.with(getActivity())
						.load(String.format(profileImageUrlFormat, pano.getUserId(), pano.getProfilePictureId(), 256))
						.placeholder(R.drawable.profile)
						.into(viewHolder.userImage);
				// The position is captured at bind time; the listener is replaced on every bind.
				viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onUserClickListener.onItemClick(v, position);
					}
				});
			}

			// Resets the dimmed and disabled state left by a pending vote or favorite task, since
			// the handlers rebind the row through notifyItemChanged.
			viewHolder.favoriteButton.setEnabled(true);
			viewHolder.favoriteButton.setAlpha(1f);
			viewHolder.favoriteButton.setImageResource(pano.isFavorite() ? R.drawable.favok : R.drawable.fav);
			// The boxed position in each button's tag is read back by onButtonTouchListener with
			// an Integer cast.
			viewHolder.favoriteButton.setTag(new Integer(position));
			viewHolder.favoriteButton.setOnTouchListener(onButtonTouchListener);
			viewHolder.upvoteButton.setEnabled(true);
			viewHolder.upvoteButton.setAlpha(1f);
			viewHolder.upvoteButton.setImageResource(pano.getUserVote() == 1 ? R.drawable.upok : R.drawable.up);
			viewHolder.upvoteButton.setTag(new Integer(position));
			viewHolder.upvoteButton.setOnTouchListener(onButtonTouchListener);
			viewHolder.shareButton.setTag(new Integer(position));
			viewHolder.shareButton.setOnTouchListener(onButtonTouchListener);
			viewHolder.reportButton.setTag(new Integer(position));
			viewHolder.reportButton.setOnTouchListener(onButtonTouchListener);

			viewHolder.nameView.setText(name);

			viewHolder.panoFrame.setVisibility(View.VISIBLE);
			viewHolder.panoFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onImageClickListener.onItemClick(null, position);
				}
			});

			// Passes the screen width and round(width / 2.5) as the requested image size, for
			// example 1080 gives 432, which matches the frame height set by setPanoWidth.
			Picasso.with(getActivity())
					.load(pano.getImageUrl(imageWidth, (int) Math.round(imageWidth / 2.5)))
					.into(viewHolder.panoView);
		}

		@Override
		public int getItemCount() {
			return panos.size();
		}
	}

	/**
	 * Looks up every row view once per holder so binding does not search the layout again.
	 */
	private class GalleryViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout rootLayout;
		FrameLayout panoFrame;
		PartialImageView panoView;
		CircularImageView userImage;
		LinearLayout buttonsLayout;
		TextView usernameView, dateView, nameView;
		ImageButton upvoteButton, favoriteButton, shareButton, reportButton;

		public GalleryViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout) view.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			userImage = (CircularImageView) view.findViewById(R.id.circularImageViewNearmeGalleryItem);
			buttonsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameView = (TextView) view.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateView = (TextView) view.findViewById(R.id.textViewDateNearmeGalleryItem);
			nameView = (TextView) view.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton) view.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton) view.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}

		/**
		 * Keeps a 2.5 to 1 frame, for example width 1080 gives height round(432.0) = 432. The cast
		 * requires the frame's parent to be a RelativeLayout.
		 */
		public void setPanoWidth(int width) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			layoutParams.width = width;
			layoutParams.height = Math.round(width / 2.5f);
			panoFrame.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Loads one page of the explore list. The caller sets topRefresh before execute, and
	 * handleResult on the UI thread applies the JSON and clears the loading flag.
	 */
	private class PanoListTask extends AsyncTask<String, Void, String> {

		/**
		 * True makes handleResult drop the current list before adding the new page.
		 */
		boolean topRefresh;

		public void setTopRefresh(boolean topRefresh) {
			this.topRefresh = topRefresh;
		}

		@Override
		protected void onPreExecute() {
			// Also set here so the flag is true even for callers that did not set it.
			loading = true;
		}

		@Override
		protected String doInBackground(String... params) {
			return fetchPage(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			handleResult(result);
		}	

		/**
		 * Returns the response body as text, or null when the connection or reading fails;
		 * handleResult shows a connection toast for null.
		 */
		protected String fetchPage(String URL) {


			InputStream is = null;
			HttpsURLConnection urlConnection = null;
			String result = "";

			try{		
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME,Context.MODE_PRIVATE);
				// Stored cookies are joined with ";" into a single Cookie header; with none
				// stored, the header is an empty string.
				Set<String> cookies = settings.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				String joined =  TextUtils.join(";",  cookies );


				URL url = new URL(URL);	
				try {
					urlConnection = (HttpsURLConnection) url.openConnection();
					urlConnection.setRequestProperty("Cookie", joined);
				}  catch (Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				}

				is = urlConnection.getInputStream();

			}
			catch(UnsupportedEncodingException uee) {
				// Each catch logs the message, with "null" substituted when there is none, and
				// returns null so the caller reports a failed connection.
				Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
				uee.printStackTrace();
				return null;
			}
			catch(IllegalStateException ise) {
				Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
				ise.printStackTrace();
				return null;
			}
			catch(IOException ioe) {
				Log.e("IOException", ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			}
			catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			//convert response to string
			try{
				// The body is decoded as UTF-8. Every line, including the last, ends with
				// "\n" in the result.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			}
			catch(Exception e){
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				result = null;
			}
			finally {
				// The connection is released whether reading succeeds or fails.
				urlConnection.disconnect();
			}
			return result;	
		}

		/**
		 * Runs on the UI thread. It applies the page to the adapter, tells the RecyclerView which
		 * rows changed, then re-enables pull gestures.
		 */
		protected void handleResult(String result) {
			int startSize = 0;
			// startSize is the list size before this page, so it decides below between a ranged
			// insert and a full refresh.
			if (adapter.panos.size() > 0) {
				startSize = adapter.panos.size();
			}
			int sizeDiff = 0;
			if (result == null) {
				Toast.makeText(getActivity(), R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
			} else {
				// A top refresh clears the list and notifies at once, so no stale rows remain even
				// if parsing fails.
				if(topRefresh) {
					adapter.panos.clear();
					adapter.notifyDataSetChanged();
				}
				try {
					JSONObject resultJson = new JSONObject(result);
					// A missing max_results leaves the previous limit in place.
					if (resultJson.has("max_results")) {
						adapter.setMaxResults(resultJson.getInt("max_results"));
					}
					JSONArray panos = resultJson.getJSONArray("panos");
					// sizeDiff is the count of new items, used for the insert range only when the
					// list was not empty before.
					if (startSize > 0) {
						sizeDiff = panos.length();
					}
					if(panos != null && panos.length() > 0) {
						for(int i = 0; i < panos.length(); i++) {
							JSONObject pano = panos.getJSONObject(i);
							adapter.panos.add(new Panorama(pano));
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			loading = false;
			// Example: 10 rows plus a page of 10 gives 20 rows, so rows 10 to 19 are announced as
			// inserted. When the list started empty, a full refresh is used instead.
			if (startSize > 0) {
				adapter.notifyItemRangeInserted(adapter.panos.size() - sizeDiff, sizeDiff);
			} else {
				adapter.notifyDataSetChanged();
			}
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);
			// Once the list reaches the server's limit, only top pulls stay enabled. While
			// maxResults is still 0 this test always passes.
			if (adapter.panos.size() >= adapter.getMaxResults()) {
				swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			}
		}
	}

	/**
	 * Sends one vote and, on success, updates the panorama's vote state and count locally. The
	 * fields are filled in doInBackground and read later in onPostExecute.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer position;
		Integer value;
		String publicId;
		Boolean voteOnUser;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Object... params) {
			return sendVoteRequest(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleVoteResponse(result);
		}

		protected String sendVoteRequest(Object... params) {
			// Expects the parameters in this order: Integer position, String public id, Boolean
			// vote-on-user flag, Integer vote value.
			position = (Integer) params[0];
			publicId = (String) params[1];
			voteOnUser = (Boolean) params[2];
			value = (Integer) params[3];

			InputStream is = null;
			String result = "";
			String postParameters = "";
			String URL = "https://www.panoapp.example/api/vote/";

			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// The form body names the target with "u" for a user or "p" for a panorama and
				// carries the vote value.
				postParameters = "publicid=" + publicId
						+ "&on=" + (voteOnUser ? "u" : "p")
						+ "&value=" + value.toString(); 

				HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(URL).openConnection();
				urlConnection.setRequestMethod("POST");
				// DataOutputStream.writeBytes writes one byte per char, so the string length
				// equals the number of bytes sent.
				urlConnection.setRequestProperty("Content-length", String.valueOf(postParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				// Sends the same stored cookie set as the list fetch.
				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME,Context.MODE_PRIVATE);
				Set<String> cookies = settings.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				String joined =  TextUtils.join(";",  cookies );
				urlConnection.setRequestProperty("Cookie", joined);

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
				output.writeBytes(postParameters);	
				output.close();

				is = urlConnection.getInputStream();
			}
			catch(UnsupportedEncodingException uee) {
				Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
				uee.printStackTrace();
				return null;
			}
			catch(IllegalStateException ise) {
				Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
				ise.printStackTrace();
				return null;
			}
			catch(IOException ioe) {
				Log.e("IOException", ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			}
			catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			//convert response to string
			try{
				// Vote and favorite responses are decoded as ISO-8859-1, unlike the list, which is
				// read as UTF-8.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			}
			catch(Exception e){
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				result = null;
			}
			return result;
		}

		/**
		 * Only a response whose success is true changes local state. A false success changes
		 * nothing and shows no toast; a missing success key shows the failure toast.
		 */
		protected void handleVoteResponse(String result) {
			if(result != null) {
				try {
					JSONObject voteResult = new JSONObject(result);

					if (voteResult.has("success")) {
						if(voteResult.getBoolean("success")) {
							if(voteOnUser) {
								Log.e("rmh", "roger");
							} else {
								Panorama pano = adapter.panos.get(position);
								if (pano != null) {
									pano.setUserVote(value);
									// Value 1 adds one to the count and any other value removes
									// one, for example a count of 5 becomes 6 on an upvote and 4
									// when it is withdrawn.
									if (value == 1) {
										pano.setVoteCount(pano.getVoteCount() + 1);
									} else {
										pano.setVoteCount(pano.getVoteCount() - 1);
									}
									adapter.panos.set(position, pano);
								}
							}
						}
					} else {
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException jex) {
					jex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}
			// A panorama vote always rebinds its row, whatever the outcome, which restores the
			// button that was disabled on tap.
			if (voteOnUser) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				adapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * Adds or removes a favorite on the server and, on success, toggles the local flag and the
	 * global favorites count.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {

		int position;
		String publicId;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Object... params) {
			return sendFavoriteRequest(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleFavoriteResponse(result);
		}

		/**
		 * Expects position, endpoint URL and public id, in that order, matching the call in
		 * onItemButtonListener.
		 */
		protected String sendFavoriteRequest(Object... params){
			position = (Integer) params[0];
			String URL = (String) params[1];
			publicId = (String) params[2];

			String result = "";
			InputStream is = null;

			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				// The body carries only the panorama's public id; the endpoint alone decides
				// between adding and removing.
				String postParameters = "publicid=" + publicId;
				HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(URL).openConnection();
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-length", String.valueOf(postParameters.length()));
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME,Context.MODE_PRIVATE);
				Set<String> cookies = settings.getStringSet("dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				String joined =  TextUtils.join(";",  cookies );
				urlConnection.setRequestProperty("Cookie", joined);

				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				DataOutputStream output = new DataOutputStream(urlConnection.getOutputStream());
				output.writeBytes(postParameters);	
				output.close();

				is = urlConnection.getInputStream();
			}
			catch(UnsupportedEncodingException uee) {
				Log.e("UnsupportedEncoding", uee.getMessage() == null ? "null" : uee.getMessage());
				uee.printStackTrace();
				return null;
			}
			catch(IllegalStateException ise) {
				Log.e("IllegalStateException", ise.getMessage() == null ? "null" : ise.getMessage());
				ise.printStackTrace();
				return null;
			}
			catch(IOException ioe) {
				Log.e("IOException", ioe.getMessage() == null ? "null" : ioe.getMessage());
				ioe.printStackTrace();
				return null;
			}
			catch(Exception e) {
				Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			//convert response to string
			try{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			}
			catch(Exception e){
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
				result = null;
			}
			return result;
		}

		/**
		 * Runs on the UI thread. Success toggles the favorite; a missing success key or a failed
		 * connection shows an error chosen by the panorama's current state.
		 */
		protected void handleFavoriteResponse(String result){
			if(result != null) {
				try{
					JSONObject resultJson = new JSONObject(result);
					if (resultJson.has("success")) {
						if (resultJson.getBoolean("success")) {
							if (adapter != null) {
								Panorama updatedPano = adapter.panos.get(position);
								if (updatedPano != null) {
									// toggleFavorite's return value is the new state, and it picks
									// both the toast text and whether favoritesCount goes up or
									// down.
									boolean favourite = updatedPano.toggleFavorite();
									adapter.panos.set(position, updatedPano);
									String message;
									if(favourite){
										message = updatedPano.getTitle() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if(AppSettings.signedIn){
											AppSettings.favoritesCount++;
										}
									}
									else{
										message = updatedPano.getTitle() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if(AppSettings.signedIn){
											AppSettings.favoritesCount--;
										}
									}
									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
									}
									// Raised on every successful change so other screens can see
									// that the favorites changed.
									AppSettings.favoritesChanged = true;
								}
							}
						}
					} else {
						// The favorite flag has not changed at this point, so a panorama that is
						// still a favorite means the failed request was a removal.
						if(adapter.panos.get(position) != null){
							if(adapter.panos.get(position).isFavorite()){
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.panos.get(position).getTitle()), Toast.LENGTH_SHORT).show();
							}
							else{
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.panos.get(position).getTitle()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				}catch (JSONException jex) {
					jex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				if(adapter.panos.get(position) != null){
					if(adapter.panos.get(position).isFavorite()){
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.panos.get(position).getTitle()), Toast.LENGTH_SHORT).show();
					}
					else{
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.panos.get(position).getTitle()), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Rebinding re-enables the favorite button and shows the icon for the current state.
			if (adapter != null) {
				adapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * Timestamps are in seconds and are multiplied by 1000 for milliseconds, for example 90
	 * becomes 90000. The output uses dateFormat's pattern and its default locale.
	 */
	private String formatTime(long timestamp) {
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(timestamp * 1000);
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Shares a text link built from the panorama's public id through the system chooser.
	 */
	private void share(String panoId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("target",  "android");

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://pano-link.example/" + panoId);

		startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_url_msg)));
	}

	// Gyroscope rotation pans the partial panorama previews; the first event only records the start time
	private SensorEventListener sensorListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent se) {
			// values[0] and values[1] are the gyroscope's rotation rates in radians per second
			// about the device's x and y axes.
			float x = se.values[0];
			float y = se.values[1];
			if(lastSensorTime == 0)
				lastSensorTime = System.currentTimeMillis();
			else{
				// Rotation rate about the y axis pans horizontally and about the x axis pans
				// vertically. The offsets are static on PartialImageView, so every preview pans
				// together. Each event adds a fixed step that does not depend on elapsed time, so
				// pan speed follows the event rate. For example, y = 1.75 rad/s moves offsetX
				// by -0.01 per event.
				PartialImageView.offsetX += -y / 175f;
				PartialImageView.offsetY += -x / 150f;
			}
		}
	};

	/**
	 * Zero means no gyroscope event has arrived yet. It is not reset in onPause, so only the first
	 * event of this fragment instance is skipped.
	 */
	private long lastSensorTime = 0;
}
