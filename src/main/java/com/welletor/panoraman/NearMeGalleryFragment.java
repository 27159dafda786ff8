/*
 * Shows a paged, pull-to-refresh list of panoramas taken near the device, with upvote, favorite,
 * share and report buttons on each row, and shifts the thumbnails as the device turns by feeding
 * gyroscope readings into PartialImageView. A load starts when the page first becomes visible or
 * on a pull: refreshWithLocation gets location permission, startLocationUpdates asks for one fix
 * with a 10-second timeout, and the fix starts LoadPanosTask, which fetches the next ten results
 * over HTTPS with stored cookies and adds them to the adapter. The loading flag is shared by all
 * these steps and blocks overlapping loads. VoteTask and FavoriteTask post one action each and
 * then rebind the row at the position they were given. The sensor listener is registered in
 * onResume and removed in onPause.
 */
package com.welletor.panoraman;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearMeGalleryFragment extends Fragment {
	
	/**
	 * Set when a refresh or page load starts and cleared when it ends by failure, timeout,
	 * disabled providers or a finished fetch; onRefresh and the delayed starters do nothing while
	 * it is true.
	 */
	private boolean loading;
	/**
	 * Stays true until the first visible-time load is scheduled, so later visibility changes do
	 * not reload the list.
	 */
	private boolean initialLoad;
	/**
	 * Set by setUserVisibleHint when the page becomes visible before its view exists; onCreateView
	 * clears it and starts the load itself.
	 */
	private boolean loadOnCreateView;
	private RecyclerView recyclerView;
	private SwipyRefreshLayout swipeRefreshLayout;
	private PanoAdapter adapter;
	private UserAccount userInfo;
	/**
	 * The last fix; fetchPanos reads both values on a pool thread to build the request address.
	 */
	private double longitude;
	private double latitude;
	private Handler handler;
	/**
	 * Arguments are latitude, longitude, start offset and end offset. With latitude 48.85661,
	 * longitude 2.35222 and 20 items loaded, fetchPanos requests .../48.8566/2.3522/20/30/.
	 */
	private String nearbyUrl = "https://www.galleryhost.example/api/browse/nearby/%.4f/%.4f/%d/%d/";
	/**
	 * Filled with a user id, a picture id and a height; onBindViewHolder uses height 64 for
	 * avatars.
	 */
	private String panoImageUrl = "https://static.galleryhost.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * The favorite button sends its request to this address or the next one, chosen by the item's
	 * current favorite state.
	 */
	private String addFavoriteUrl = "https://www.galleryhost.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.galleryhost.example/api/edit/remfav/";
	private SimpleDateFormat dateFormat;
	private float density;
	/**
	 * Built on the first favorite tap made while signed out, then reused for later ones.
	 */
	AlertDialog.Builder loginDialogBuilder;
	AlertDialog loginDialog;
	
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// prepare sensors
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// The readings of this sensor drive the thumbnail offsets in sensorListener.
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		
		// Uses the default locale for month names; onBindViewHolder passes it milliseconds.
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		initialLoad = true;
		density = getResources().getDisplayMetrics().density;
		
		// Created on the main thread here, so locationTimeout also runs on the main thread.
		handler = new Handler();
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Takes a single fix, then unregisters itself and starts the panorama fetch.
		locationListener = new LocationListener() {
			
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			
			@Override
			public void onProviderEnabled(String provider) {
			}
			
			@Override
			public void onProviderDisabled(String provider) {
			}
			
			@Override
			public void onLocationChanged(Location location) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On M and later the fix is dropped if neither location permission is held,
					// and permission is requested with code 1 instead.
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
					}
					else {
						// remove the location request timeout handler
						handler.removeCallbacks(locationTimeout);

						longitude = location.getLongitude();
						latitude = location.getLatitude();

						// Removing updates after the first fix means each refresh uses exactly one
						// location.
						locationManager.removeUpdates(locationListener);

						// start loading panorama list only if we think we are still viewable to user
						if(getView() != null) {
							// A top pull has already cleared the items, so this fetch starts at
							// offset 0.
							new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
						else if (swipeRefreshLayout != null) {
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setEnabled(true);
						}
					}
				}
				else {
					// remove the location request timeout handler
					handler.removeCallbacks(locationTimeout);

					longitude = location.getLongitude();
					latitude = location.getLatitude();

					locationManager.removeUpdates(locationListener);

					// start loading panorama list only if we think we are still viewable to user
					if(getView() != null) {
						new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
					else if (swipeRefreshLayout != null) {
						swipeRefreshLayout.setRefreshing(false);
						swipeRefreshLayout.setEnabled(true);
					}
				}
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("rmh","onRequestPermissionsResult near");
		// Code 1 is the only request code used, by refreshWithLocation and by the location
		// listener.
		switch (requestCode) {
			case 1: {
				// Permissions are requested as fine then coarse, so only the result for
				// ACCESS_FINE_LOCATION decides here.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// startLocationUpdates checks the permissions again before requesting updates.
					startLocationUpdates();
				} else {
					Toast.makeText(getActivity(), "To view nearby taken panoramas, we need access to the location!", Toast.LENGTH_SHORT).show();
					// On denial the load ends and the pull gesture is enabled again, so the user
					// can retry.
					loading = false;
					swipeRefreshLayout.setRefreshing(false);
					swipeRefreshLayout.setEnabled(true);
				}
				return;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		swipeRefreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerViewNearmeGallery);
		// A new adapter is made each time the view is created, so items from an earlier view are
		// not kept.
		adapter = new PanoAdapter(getActivity());
		// Rows are as wide as the screen in pixels; setPanoWidth derives their height, e.g. 1080
		// px wide gives 432 px high.
		adapter.setItemWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		
		swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(SwipyRefreshLayoutDirection direction) {
				if (!loading) {
					// A top pull reloads from scratch; the direction goes back to BOTH because
					// onPostExecute sets it to TOP once every result is loaded.
					if (direction == SwipyRefreshLayoutDirection.TOP) {
						swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
						loading = true;
						// An empty list makes the next fetch start at offset 0 and makes
						// onPostExecute treat the result as a fresh load.
						adapter.items.clear();
						adapter.notifyDataSetChanged();

						// Disabled so no further pull starts while the location and fetch are
						// pending.
						swipeRefreshLayout.setEnabled(false);
						refreshWithLocation();
					}
					else {
						// A bottom pull keeps the last coordinates and fetches the page that
						// starts at the current item count.
						loading = true;
						swipeRefreshLayout.setEnabled(false);
						new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
			
		});
		
		if (loadOnCreateView) {
			loadOnCreateView = initialLoad = false;
			// The 300 ms delay runs after the view is laid out; the runnable checks loading again,
			// because a pull may have started in the meantime.
			swipeRefreshLayout.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!loading) {
						loading = true;
						swipeRefreshLayout.setRefreshing(true);
						swipeRefreshLayout.setEnabled(false);
						refreshWithLocation();
					}
				}
			}, 300);
		}
		return layout;
	}
	
	/**
	 * Requests location permission on M and later if neither permission is held, with the answer
	 * going to onRequestPermissionsResult; otherwise it starts location updates at once.
	 */
	private void refreshWithLocation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			}
			else {
				startLocationUpdates();
			}
		}
		else {
			startLocationUpdates();
		}
	}

	/**
	 * Prefers the network provider and falls back to GPS; with neither enabled it ends the load
	 * without a message.
	 */
	private void startLocationUpdates() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Returns without touching loading or the refresh indicator.
				return;
			}
		}

		if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			loading = true;

			// arg2: minTime(in milliseconds)
			// arg3: minDistance (meters)
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 10, locationListener);
			// After 10 seconds without a fix, locationTimeout ends the load; onLocationChanged
			// cancels it.
			handler.postDelayed(locationTimeout, 10000);
		}
		else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			loading = true;

			// A cached GPS fix goes straight to the listener, which loads from it without waiting
			// for a new one.
			if(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
				locationListener.onLocationChanged(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			}
			else {
				// arg2: minTime(in milliseconds)
				// arg3: minDistance (meters)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 10, locationListener);
				handler.postDelayed(locationTimeout, 10000);
			}
		}
		else {
			// Neither provider is enabled, so the load ends and the pull gesture is enabled again.
			loading = false;
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.setEnabled(true);
		}
	}
	
	/**
	 * Shares a short link made by appending the panorama's public id to the base address, through
	 * the system chooser.
	 */
	private void sharePano(String panoID) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("target", "android");
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "http://short.galleryhost.example/" + panoID);
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_url_msg)));
	}
	
	/**
	 * Runs 10 seconds after updates are requested if no fix came; it does nothing when the
	 * fragment has no activity.
	 */
	private Runnable locationTimeout = new Runnable() {
		
		@Override
		public void run() {
			if (getActivity() != null) {
				// removeUpdates is called only when a location permission is held or the device is
				// older than M.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					locationManager.removeUpdates(locationListener);
				}

				loading = false;
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
				Toast.makeText(getActivity(), R.string.could_not_get_your_location, Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Interface for notifying when user has clicked an item
	 */
	private interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	
	private OnItemClickListener onPanoClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(View view, int position) {
			// start image detail activity
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			// The Panorama object itself goes in as an extra, and is_local false marks it as a
			// server item.
			intent.putExtra("panorama_item", adapter.items.get(position));
			intent.putExtra("show_user_picture", true);
			startActivity(intent);
		}
	};
	
	private OnItemClickListener onUserClickListener = new OnItemClickListener() {
		
		@Override
		public void onItemClick(View view, int position) {
			// start user activity
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			// The profile screen receives both the username and the user id of the row's author.
			intent.putExtra("username", adapter.items.get(position).getUsername());
			intent.putExtra("user_id", adapter.items.get(position).getUserId());
			startActivity(intent);
		}
	};
	
	/**
	 * Handles button presses as raw touches: the view is dimmed to half on press, restored on
	 * cancel or release, and the release starts the action.
	 */
	private View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean retval;
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				view.setAlpha(0.5f);
				// Returning true for ACTION_DOWN is what makes the view receive the later UP or
				// CANCEL.
				retval = true;
				break;
			case MotionEvent.ACTION_CANCEL:
				view.setAlpha(1.0f);
				retval = true;
				break;
			case MotionEvent.ACTION_UP:
				view.setAlpha(1.0f);
				// The tag is the Integer position set in onBindViewHolder.
				buttonActionListener.onItemAction(view, view.getId(), (Integer) view.getTag());
				retval = true;
				break;
			default:
				retval = false;
			}
			
			return retval;
		}
	};
	
	/**
	 * Interface for notifying when user has pressed an item's button
	 */
	private interface OnItemActionListener {
		public void onItemAction(View view, int buttonId, int position);
	}
	
	private OnItemActionListener buttonActionListener = new OnItemActionListener() {
		
		@SuppressWarnings("deprecation")
		@Override
		public void onItemAction(View view, int buttonID, int position) {
			// handle the pressed button; favorites require the user to be signed in
			switch (view.getId()) {
			case R.id.imageButtonUpvoteNearmeGalleryItem:
				// The button stays disabled and dimmed until the task's notifyItemChanged rebinds
				// the row, which re-enables it.
				view.setEnabled(false);
				view.setAlpha(0.5f);
				// execute appropriate vote task
				new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, adapter.items.get(position).getPublicId(),
						false, adapter.items.get(position).getUserVote() == 0 ? 1 : 0);
				break;
			case R.id.imageButtonFavoriteNearmeGalleryItem:
				if (AppSettings.signedIn) {
					// if pano is already in favorites, we must remove
					
					// disable button
					view.setEnabled(false);
					view.setAlpha(0.5f);
					
					// start favorite task
					new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							position,
							adapter.items.get(position).isFavorite() ? removeFavoriteUrl : addFavoriteUrl,
									adapter.items.get(position).getPublicId()
							);
				}
				else {
					// create login dialog
					if (loginDialogBuilder == null || loginDialog == null) {
						loginDialogBuilder = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								loginDialog.dismiss();
							}

						})
						.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(getActivity(), AccountActivity.class);
								intent.putExtra("started_for_result", true);
								// AccountActivity is started with request code 25, and
								// started_for_result is set to true.
								startActivityForResult(intent, 25);
								loginDialog.dismiss();
							}
						});

						loginDialog = loginDialogBuilder.create();
					}
					loginDialog.show();
					view.setAlpha(1f);
				}
				break;
			case R.id.imageButtonShareNearmeGalleryItem:
				sharePano(adapter.items.get(position).getPublicId());
				break;
			case R.id.imageButtonReportNearmeGalleryItem:
				// start report activity
				Intent intent = new Intent(getActivity(), ReportActivity.class);
				// The report screen gets only the panorama's public id.
				intent.putExtra("pano_id", adapter.items.get(position).getPublicId());
				startActivity(intent);
				break;
			}
		}
	};
	
	/**
	 * Adding 0.5 before the int cast rounds to the nearest pixel: 14 dp at density 2.625 is 36.75
	 * + 0.5 = 37.25, which gives 37.
	 */
	private int dpToPx(int dp, float density) {
		return (int) (dp * density + 0.5);
	}
	
	/**
	 * The items list is the one store of loaded panoramas; click listeners and both tasks index it
	 * by adapter position.
	 */
	private class PanoAdapter extends RecyclerView.Adapter<PanoViewHolder> {
		
		private LayoutInflater inflater;
		private ArrayList<Panorama> items;
		private int itemWidth;
		/**
		 * The server's total result count; onPostExecute compares it with the item count to stop
		 * bottom-pull paging.
		 */
		private int maxResults;
		
		public PanoAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<Panorama>();
		}
		
		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}
		
		public int getMaxResults() {
			return maxResults;
		}

		public void setItemWidth(int width) {
			itemWidth = width;
		}

		@Override
		public PanoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View layout = inflater.inflate(R.layout.nearme_gallery_item, parent, false);
			PanoViewHolder holder = new PanoViewHolder(layout);
			// Each new holder sizes its frame once from the width set in onCreateView.
			holder.setPanoWidth(itemWidth);
			return holder;
		}

		@Override
		public void onBindViewHolder(PanoViewHolder holder, final int position) {
			Panorama item = items.get(position);
			holder.rootLayout.setSelected(false);

			String panoTitle = item.getTitle();

			// if name is null or empty, replace with a default one
			if (panoTitle == null || panoTitle.equals("")) {
				// The placeholder title is only for display; the item's own title stays unchanged
				// and is used in the favorite toasts.
				panoTitle = "Untitled";
			}
			
			// Timestamps are in seconds, so they are multiplied by 1000 before formatting.
			holder.dateView.setText(dateFormat.format(item.getTimestamp() * 1000L));

			if (AppSettings.isEmpty(item.getUsername())) {
				// hide user picture and name view
				holder.avatarView.setVisibility(View.INVISIBLE);
				holder.avatarView.setOnClickListener(null);
				holder.usernameView.setVisibility(View.INVISIBLE);

				// align name view with the parent's left
				RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
				relative.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				// Passing 0 clears a RIGHT_OF rule left over from a recycled row that showed a
				// user.
				relative.addRule(RelativeLayout.RIGHT_OF, 0);
				relative.leftMargin = dpToPx(14, density);
				holder.titleView.setLayoutParams(relative);
			}
			else {
				// show user picture and name, place name view right of the picture
				holder.avatarView.setVisibility(View.VISIBLE);
				holder.usernameView.setVisibility(View.VISIBLE);
				holder.usernameView.setText("by " + item.getUsername());
				holder.avatarView.setImageResource(R.drawable.profile);
				RelativeLayout.LayoutParams relative = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
				relative.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
				// Passing 0 clears ALIGN_PARENT_LEFT from a recycled row that had no user.
				relative.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				relative.leftMargin = dpToPx(4, density);
				holder.titleView.setLayoutParams(relative);

				// load user image
				Picasso.with(getActivity()).load(
						String.format(panoImageUrl, item.getUserId(), item.getProfilePictureId(), 64)
						).placeholder(R.drawable.profile).into(holder.avatarView);

				// A listener is set on every bind; the branch above clears it for rows without a
				// user.
				holder.avatarView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// notify that user has clicked here
						onUserClickListener.onItemClick(v, position);

					}
				});
			}

			// set name
			holder.titleView.setText(panoTitle);
			
			holder.panoView.setVisibility(View.VISIBLE);
			holder.panoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// notify that user has clicked here
					onPanoClickListener.onItemClick(null, position);
				}
			});

			// reset up vote button status and bind clicker
			holder.upvoteButton.setEnabled(true);
			// Enabled and alpha are reset because holders are reused and an earlier tap may have
			// disabled or dimmed the button.
			holder.upvoteButton.setAlpha(1.0f);
			// The filled icon shows only for a user vote of 1.
			holder.upvoteButton.setImageResource(item.getUserVote() == 1 ? R.drawable.upok : R.drawable.up);

			// reset favorite button status and bind clicker
			holder.favoriteButton.setEnabled(true);
			holder.favoriteButton.setAlpha(1.0f);
			holder.favoriteButton.setImageResource(item.isFavorite() ? R.drawable.favok : R.drawable.fav);

			holder.upvoteButton.setOnTouchListener(buttonTouchListener);
			// The tag holds the position that buttonTouchListener reads.
			holder.upvoteButton.setTag(new Integer(position));

			holder.favoriteButton.setOnTouchListener(buttonTouchListener);
			holder.favoriteButton.setTag(new Integer(position));

			// bind share button
			holder.shareButton.setOnTouchListener(buttonTouchListener);
			holder.shareButton.setTag(new Integer(position));

			// bind report button
			holder.reportButton.setOnTouchListener(buttonTouchListener);
			holder.reportButton.setTag(new Integer(position));
			
			// load panorama thumbnail
			Picasso.with(getActivity()).load(item.getImageUrl(itemWidth, Math.round(itemWidth / 2.5F))).into(holder.panoView);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
		
	}
	
	private class PanoViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout rootLayout;
		FrameLayout panoFrame;
		PartialImageView panoView;
		CircularImageView avatarView;
		LinearLayout buttonsLayout;
		TextView usernameView;
		TextView dateView;
		TextView titleView;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;
		
		public PanoViewHolder(View view) {
			super(view);
			rootLayout = (RelativeLayout) view.findViewById(R.id.relativeLayoutRootNearmeGalleryItem);
			panoFrame = (FrameLayout) view.findViewById(R.id.frameLayoutPanoNearmeGalleryItem);
			// The panorama view is looked up inside its frame, which setPanoWidth sizes.
			panoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoNearmeGalleryItem);
			avatarView = (CircularImageView) view.findViewById(R.id.circularImageViewNearmeGalleryItem);
			buttonsLayout = (LinearLayout) view.findViewById(R.id.linearLayoutButtonsNearmeGalleryItem);
			usernameView = (TextView) view.findViewById(R.id.textViewUsernameNearmeGalleryItem);
			dateView = (TextView) view.findViewById(R.id.textViewDateNearmeGalleryItem);
			titleView = (TextView) view.findViewById(R.id.textViewNameNearmeGallery);
			upvoteButton = (ImageButton) view.findViewById(R.id.imageButtonUpvoteNearmeGalleryItem);
			favoriteButton = (ImageButton) view.findViewById(R.id.imageButtonFavoriteNearmeGalleryItem);
			shareButton = (ImageButton) view.findViewById(R.id.imageButtonShareNearmeGalleryItem);
			reportButton = (ImageButton) view.findViewById(R.id.imageButtonReportNearmeGalleryItem);
		}

		/**
		 * Fixes a 2.5:1 aspect ratio: 720 px wide gives a height of 288 px.
		 */
		public void setPanoWidth(int width) {
			RelativeLayout.LayoutParams params;
			params = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			params.width = width;
			params.height = Math.round(width / 2.5F);
			panoFrame.setLayoutParams(params);
		}
	}
	
	/**
	 * Fetches one page on the pool thread and merges it into the adapter on the main thread.
	 */
	private class LoadPanosTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			loading = true;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			return fetchPanos();
		}
		
		@Override
		protected void onPostExecute(String result) {
			// check if no response has been received
			if (result == null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				}
				loading = false;
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
			}
			else {
				// Decided before parsing: an empty list, as after a top pull, counts as a fresh
				// load.
				boolean appending = adapter.items.size() > 0;
				int loaded = 0;
				try {
					JSONObject responseObject = new JSONObject(result);
					// max_results and panos must both be present; otherwise a JSONException goes
					// to the catch below.
					int maxResults = responseObject.getInt("max_results");
					JSONArray jArray = responseObject.getJSONArray("panos");
					
					// save user info if the response contains it
					if (responseObject.has("user")) {
						userInfo = new UserAccount(responseObject.getJSONObject("user"));
					}
					else {
						userInfo = null;
					}
					
					// Items are added only if the array has entries or the server reports a total
					// above zero.
					if (jArray != null && (jArray.length() > 0 || maxResults > 0)) {
						adapter.setMaxResults(maxResults);
						// if adding new items to data, we must save how many items we have loaded
						if (appending) {
							// loaded stays 0 on a fresh load, because notifyDataSetChanged covers
							// that case.
							loaded = jArray.length();
						}
						
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject jObject = jArray.getJSONObject(i);
							// getString throws when publicid is missing, which stops the loop at
							// that entry; entries added before it stay in the list.
							String panoID = jObject.getString("publicid");
							// create panorama item
							Panorama item = new Panorama(jObject);
							// add it to the list
							adapter.items.add(item);
						}
					}
				}
				catch (Exception e) {
					// Parse errors are only logged; the list refresh and indicator reset below
					// still run.
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}
				
				loading = false;
				
				if (appending) {
					// The first argument is the index of the first row of this page. With 20
					// rows before and 10 loaded, size is 30 and the call gets (20,
					// 10).
					adapter.notifyItemRangeInserted(adapter.items.size() - loaded, loaded);
				}
				else {
					adapter.notifyDataSetChanged();
				}
				
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setEnabled(true);
				
				// Once the list holds the full total, only a top pull remains. With max_results 25
				// and 30 items, the direction becomes TOP; with 0 and no items it also becomes
				// TOP.
				if (adapter.items.size() >= adapter.getMaxResults()) {
					swipeRefreshLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
				}
			}
		}
		
		protected String fetchPanos(Void... params) {
			// Requests results from the current count to ten more. Locale.US keeps a dot as the
			// decimal separator whatever the device locale.
			String address = String.format(Locale.US, nearbyUrl, latitude, longitude, adapter.items.size(), adapter.items.size() + 10);
			StringBuilder response;
			InputStream streamReader;
			HttpsURLConnection connection = null;
			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
				// Cookies stored under dmdcookies become one Cookie header joined by ";", e.g. a=1
				// and b=2 give a=1;b=2 in set order; with no stored set the header is empty.
				String mCookieString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
				
				//Create a URL object holding our url
				URL myUrl = new URL(address);
				//Create a connection
				try {
					connection = (HttpsURLConnection)myUrl.openConnection();
					connection.setRequestProperty("Cookie", mCookieString);
				} catch (Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				}
				// The request is sent here; HttpURLConnection throws an IOException for error
				// statuses, and this method then returns null.
				streamReader = connection.getInputStream();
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
				// The body is decoded as UTF-8 and read line by line, with "\n" appended to each
				// line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(streamReader, "UTF-8"), 8);

				response = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					response.append(line + "\n");
				}
				streamReader.close();
				return response.toString();
			}
			catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}
			finally {
				// The finally block disconnects after a successful return as well.
				connection.disconnect();
			}
			return null;
		}
	}

	/**
	 * Receives position, address and public id; the position is kept so the result handler can
	 * update that row.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {

		int position;
		String panoID;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			return postFavorite(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleFavoriteResponse(result);
		}

		/**
		 * Posts publicid=<id> as a form with the stored cookies; Content-length is the string
		 * length, which matches the byte count because writeBytes writes one byte per character.
		 */
		protected String postFavorite(Object... params) {
			position = (Integer) params[0];
			String address = (String) params[1];
			panoID = (String) params[2];

			StringBuilder response;
			InputStream streamReader;
			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String data = "";
				data += "publicid=" + panoID;

				URL url = new URL(address);
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-length", String.valueOf(data.length()));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
				String mCookieString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
				con.setRequestProperty("Cookie", mCookieString);
				con.setDoOutput(true);
				con.setDoInput(true);

				// The body is written and closed before getInputStream reads the response.
				DataOutputStream output = new DataOutputStream(con.getOutputStream());
				// ---- POST data
				output.writeBytes(data);
				output.close();

				streamReader = con.getInputStream();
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
				BufferedReader reader;
				String line = null;
				// The reply is read as ISO-8859-1, whereas fetchPanos reads UTF-8.
				reader = new BufferedReader(new InputStreamReader(streamReader, "iso-8859-1"), 8);
				response = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					response.append(line + "\n");
				}
				streamReader.close();

				return response.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return null;
		}

		/**
		 * Only success true changes the item; success false shows nothing; a reply with no success
		 * key, or no reply at all, shows an error toast. The row is always rebound at the end,
		 * which re-enables the button.
		 */
		protected void handleFavoriteResponse(String result) {
			if (result != null) {
				try {
					JSONObject returnObject = new JSONObject(result);
					if (returnObject.has("success")) {
						if (returnObject.getBoolean("success")) {
							if (adapter != null) {
								// get appropriate message depending on action
								String text = "";

								Panorama item = adapter.items.get(position);

								if (item != null) {
									// The branch is chosen by the return of toggleFavorite: true
									// is treated as added and raises favoritesCount, false as
									// removed and lowers it.
									if (item.toggleFavorite()) {
										text = item.getTitle() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount++;
										}
									}
									else {
										text = item.getTitle() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount--;
										}
									}

									if(getActivity() != null) {
										if(!getActivity().isFinishing()) {
											Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
										}
									}

									// Set on every successful toggle.
									AppSettings.favoritesChanged = true;
								}
							}
						}
					}
					else {
						// check if there is an appropriate item
						if (adapter.items.get(position) != null) {
							if (adapter.items.get(position).isFavorite()) {
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				// check if there is an appropriate item
				if (adapter.items.get(position) != null) {
					if (adapter.items.get(position).isFavorite()) {
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
					}
					else {
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
					}
				}
			}

			// Rebinding restores the button's enabled state and alpha and picks the icon from the
			// current favorite state.
			adapter.notifyItemChanged(position);
		}
	}

	/**
	 * Arguments are position, public id, a profile-vote flag and the vote value; this file only
	 * ever passes false for the flag.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {

		Integer position;
		String panoID;
		Integer voteValue;
		Boolean voteOnUser;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(Object... params) {
			return postVote(params);
		}

		@Override
		protected void onPostExecute(String result) {
			handleVoteResponse(result);
		}

		protected String postVote(Object... params) {
			// 0: position
			// 1: pano ID
			// 2: true if profile vote, false if pano vote
			// 3: vote value
			position = (Integer) params[0];
			panoID = (String) params[1];
			voteOnUser = (Boolean) params[2];
			voteValue = (Integer) params[3];

			StringBuilder response;
			InputStream streamReader;
			try {
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String data = "";
				// E.g. id abc with a panorama vote of 1 gives publicid=abc&on=p&value=1.
				data += "publicid=" + panoID + "&on=" + (voteOnUser ? "u" : "p") + "&value=" + voteValue.toString();

				URL url = new URL("https://www.galleryhost.example/api/vote/");
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-length", String.valueOf(data.length()));
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) settings.getStringSet("dmdcookies", null);
				String mCookieString = TextUtils.join(";", cookies == null ? new HashSet<String>() : cookies);
				con.setRequestProperty("Cookie", mCookieString);
				con.setDoOutput(true);
				con.setDoInput(true);

				DataOutputStream output = new DataOutputStream(con.getOutputStream());
				// ---- POST data
				output.writeBytes(data);
				output.close();

				streamReader = con.getInputStream();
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
				BufferedReader reader;
				String line = null;
				// Like the favorite reply, the body is decoded as ISO-8859-1.
				reader = new BufferedReader(new InputStreamReader(streamReader, "iso-8859-1"), 8);
				response = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					response.append(line + "\n");
				}
				streamReader.close();

				return response.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result " + (e.getMessage() == null ? "null" : e.getMessage()));
			}

			return null;
		}

		/**
		 * Only success true changes state; a reply without a success key, a JSON error or no reply
		 * shows a failure toast.
		 */
		protected void handleVoteResponse(String result) {
			if (result != null) {
				try {
					JSONObject returnObject = new JSONObject(result);
					if (returnObject.has("success")) {
						if (returnObject.getBoolean("success")) {
							// if profile upvote, ensure we have user info
							if (voteOnUser) {
								if (userInfo != null) {
									userInfo.setUpvoteStatus(voteValue);
								}
							}
							else {
								// update the vote state and count of the pano
								Panorama item = adapter.items.get(position);
								if (item != null) {
									item.setUserVote(voteValue);
									// A value of 1 adds one vote and any other value removes one:
									// a count of 7 with value 0 becomes 6.
									if (voteValue == 1) {
										item.setVoteCount(item.getVoteCount() + 1);
									}
									else {
										item.setVoteCount(item.getVoteCount() - 1);
									}
								}
							}
						}
					}
					else {
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}

			// if this is a profile vote, update the options menu, otherwise update the pano item
			if (voteOnUser) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			}
			else {
				adapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * Adds the gyroscope's x and y readings to static offsets on PartialImageView, which all of
	 * its instances share.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		private long firstSensorTime = 0;

		public void onSensorChanged(SensorEvent event) {

			// The first event only records its time and moves nothing; the time is not reset after
			// a pause.
			if (firstSensorTime == 0) {
				firstSensorTime = System.currentTimeMillis();
			}
			else {
				float x = event.values[0];
				float y = event.values[1];

				// Rotation about y moves the X offset and rotation about x moves the Y offset,
				// both inverted. A y reading of 0.35 lowers offsetX by 0.002 per event, so the
				// speed depends on the event rate.
				PartialImageView.offsetX += (-y)/175F;
				PartialImageView.offsetY += (-x)/150F;
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	/**
	 * Called by a pager when the page becomes visible. The first visible time starts one load. If
	 * the view does not exist yet, onCreateView runs the load through loadOnCreateView.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (getView() != null) {
				// initialLoad makes only the first visible time start a load.
				if (initialLoad) {
					initialLoad = false;
					swipeRefreshLayout.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!loading) {
								loading = true;
								swipeRefreshLayout.setRefreshing(true);
								swipeRefreshLayout.setEnabled(false);
								refreshWithLocation();
							}
						}
					}, 300);
				}
			}
			else {
				// onCreateView reads this flag and starts the load once the view exists.
				loadOnCreateView = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistered on pause and registered again in onResume at the fastest rate, so the
		// offsets change only while the fragment is resumed.
		sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();

		sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
}
