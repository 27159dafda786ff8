/*
 * Shows a public feed of panoramas and follow events in a RecyclerView, inside a swipe layout that
 * pulls from the top to reload and from the bottom to append. The first load happens once, when
 * the fragment becomes visible: directly if its view exists, or later in onCreateView through
 * loadPending. Every start checks the shared loading flag first. LoadFeedTask fetches JSON with
 * the stored cookies, fills adapter.items and limits swiping to the top once the list reaches the
 * server's max_results. Row buttons go through one touch listener to buttonListener, which starts
 * VoteTask or FavoriteTask; each posts a form, updates the item and rebinds its row. Between
 * onResume and onPause a gyroscope listener shifts the static tilt offsets of PartialImageView.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import com.squareup.picasso.Picasso;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.qj.ipai.camera.R;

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
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state for the adapter, the tasks and the listeners, which all read these fields directly
 * and call getActivity() without a holder of their own.
 */
public class PublicFeedFragment extends Fragment {

	/**
	 * Created in onCreateView. LoadFeedTask changes its items list directly, and the click and
	 * task handlers read rows from it by adapter position.
	 */
	private FeedAdapter adapter;
	private RecyclerView recyclerView;
	/**
	 * Set before any feed load starts and cleared only in LoadFeedTask.onPostExecute. The swipe
	 * listener and both delayed starts check it, so a feed load is not started while another is
	 * running.
	 */
	private boolean loading;
	private SwipyRefreshLayout swipeLayout;
	/**
	 * Every LoadFeedTask requests this address as it is, with the stored cookies as the only
	 * addition, whether it reloads or appends.
	 */
	private String feedUrl = "https://www.panofeed.example/api/browse/feed2/";
	/**
	 * Placeholders in order: user id, profile picture id, height in pixels. Panorama rows ask for
	 * 256 and follow rows for 128.
	 */
	private String imageUrlFormat = "https://static.panofeed.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	private SimpleDateFormat dateFormat;
	private float density;
	private SensorManager sensorManager;
	private Sensor gyroscope;

	/**
	 * Set by setUserVisibleHint when the page becomes visible before its view exists; onCreateView
	 * consumes it and starts the deferred load.
	 */
	private boolean loadPending;
	/**
	 * Makes the first visible call trigger one load. loadPending covers a visible call before the
	 * view exists, and that path clears this flag so the page loads once.
	 */
	private boolean initialLoadPending;
	private String addFavoriteUrl = "https://www.panofeed.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panofeed.example/api/edit/remfav/";
	/**
	 * Built once, on the first favorite tap while signed out, and reused after that; both dialog
	 * buttons dismiss it through this field.
	 */
	AlertDialog loginDialog;
	AlertDialog.Builder favDialogBuilder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e("rmh", "public oncreate");
		// Looked up once per fragment instance; the listener is attached in onResume and detached
		// in onPause.
		sensorManager = ((SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE));
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		// Formats panorama timestamps, which onBindViewHolder turns from seconds into milliseconds
		// first.
		dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		// Used by dpToPx for name margins.
		density = getActivity().getResources().getDisplayMetrics().density;

		// Reset on every onCreate, so each new instance runs its first visible load once.
		initialLoadPending = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.e("rmh", "public oncreate view");
		View view = inflater.inflate(R.layout.nearme_gallery_fragment,
                container, false);

		swipeLayout = (SwipyRefreshLayout) view
				.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) view
				.findViewById(R.id.recyclerViewNearmeGallery);

		adapter = new FeedAdapter(getActivity());
		// Screen width in pixels. The adapter uses it for both the thumbnail frame size and the
		// image size it requests.
		adapter.setWidth(getActivity().getResources().getDisplayMetrics().widthPixels);

		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		swipeLayout
				.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh(SwipyRefreshLayoutDirection direction) {
						if (!loading) {
							loading = true;
							// Disabled so no second gesture fires while this load runs;
							// onPostExecute enables it again.
							swipeLayout.setEnabled(false);
							LoadFeedTask task = new LoadFeedTask();
							if (direction == SwipyRefreshLayoutDirection.TOP) {
								swipeLayout.setDirection(SwipyRefreshLayoutDirection.BOTH);
								task.setFromTop(true);
							}
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				});

		// Consumes the deferred visible call. Both flags are cleared so setUserVisibleHint does
		// not schedule a second first load.
		if (loadPending) {
            loadPending = initialLoadPending = false;
            Log.e("rmh", "before postDelayed");
            // The load runs 300 ms later on the main thread. The loading check is repeated there,
            // because a swipe may have started a load in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e("rmh", "after postDelayed");
                    if (!loading) {
                        loading = true;
                        // The spinner is shown by hand, since this load does not come from a pull
                        // gesture.
                        swipeLayout.setRefreshing(true);
                        swipeLayout.setEnabled(false);
                        Log.e("rmh", "call load on createview");
                        new LoadFeedTask()
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 300);
        }


		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (getView() != null) {
				if (initialLoadPending) {
					initialLoadPending = false;
					// Posted through the swipe layout so it runs on the main thread after 300 ms,
					// with the same loading check as the onCreateView path.
					swipeLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!loading) {
								loading = true;
								swipeLayout.setRefreshing(true);
								swipeLayout.setEnabled(false);
		                        new LoadFeedTask()
		                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							}
						}
					}, 300);
	                
				}
			} else {
				// the view is not created yet, load once onCreateView runs
				loadPending = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        Log.e("rmh", "public feed pause");
		// Paired with the registration in onResume, so gyroscope events stop while the fragment is
		// paused.
		sensorManager.unregisterListener(sensorListener);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Delivers events at the sensor's fastest rate. Because the drift in sensorListener is
		// applied per event, this rate sets how fast the tilt moves.
		sensorManager.registerListener(sensorListener, gyroscope,
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	/**
	 * Loads one feed page. With fromTop the current rows are replaced; otherwise the received rows
	 * go after the existing ones. Every path through onPostExecute clears loading and enables the
	 * swipe layout again.
	 */
	private class LoadFeedTask extends AsyncTask<Void, Void, String> {
		boolean fromTop;

		public void setFromTop(boolean fromTop) {
			this.fromTop = fromTop;
		}

		// can use UI thread here
		@Override
		protected void onPreExecute() {
			// Cancels when the fragment is detached. Cancelled before it runs, the task calls
			// onCancelled instead of onPostExecute.
			if (getActivity() == null) {
				this.cancel(true);
			} else {
				Log.e("rmh", "onPreExecute publicfeed" + getActivity());
				loading = true;
			}
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final Void... params) {
			InputStream is = null;
			HttpsURLConnection https = null;
			String result;
			try {
				String wsUri = feedUrl;
				CookieManager cookieManager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);
				// Session cookies are read from the app preferences under "dmdcookies"; with no
				// stored set, an empty one is used.
				SharedPreferences pref = getActivity().getSharedPreferences(
						AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) pref.getStringSet(
						"dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}

				// Joins the stored cookies with ";", so a set of "a=1" and "b=2" becomes
				// "a=1;b=2", in the set's iteration order.
				String cookiesStr = TextUtils.join(";", cookies);
				// make URL connection
				URL url = new URL(wsUri);
				try {
					// Open new URL connection channel.
					https = (HttpsURLConnection) url.openConnection();
					https.setRequestProperty("Cookie", cookiesStr);
				} catch (Exception e) {
					Log.e("AMS", "Error !!!: " + e.getMessage());
				}
				is = https.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			// convert response to string
			try {
				// Decodes the body as UTF-8. Each line gets a trailing "\n", which the JSON
				// parser ignores.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
				return null;
			} finally {
				// Runs after the body has been read, or after a read failure, so the connection is
				// released either way.
				https.disconnect();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null result leaves the list as it is. The toast is shown only while the activity
			// is attached and not finishing.
			if (result == null) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					Toast.makeText(getActivity(),
							"Could not refresh, check your internet connection",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// The clear happens before appending is decided, so a top refresh always counts as
				// a fresh list and ends in notifyDataSetChanged.
				if (fromTop) {
					adapter.items.clear();
				}

				boolean appending = false;
				if (adapter.items.size() > 0) {
					appending = true;
				}
				// Stays 0 unless rows already existed and the page was accepted. A failed parse
				// therefore reports an empty inserted range.
				int newCount = 0;
				try {
					JSONObject data = new JSONObject(result);
					int maxResults = data.getInt("max_results");
					JSONArray feed = data.getJSONArray("feed");

					// A page is accepted if it has rows or the server reports a positive total.
					// max_results is stored before the rows are added, and the fullness check at
					// the end compares against it.
					if (feed != null
							&& (feed.length() > 0 || maxResults > 0)) {
						adapter.setMaxResults(maxResults);

						if (appending) {
							newCount = feed.length();
						}

						for (int i = 0; i < feed.length(); i++) {
							JSONObject currentItem = feed.getJSONObject(i);
							PanoItem panoItem = new PanoItem(currentItem);
							adapter.items.add(panoItem);
							// Saves the id of the first row of each received page under
							// "LastPublicFeedID". On an appended page this is that page's first
							// item, not the list's first.
							if (i == 0 && getActivity() != null) {
								SharedPreferences prefs = getActivity()
										.getSharedPreferences(
												"DMDPref",
												Context.MODE_PRIVATE);
								if (prefs != null) {
									SharedPreferences.Editor edit = prefs.edit();
									edit.putString("LastPublicFeedID", panoItem.getId());
									edit.commit();
								}
							}
						}

						// The new-item counter is cleared here for an accepted page, and again
						// below for any non-null result.
						AppSettings.newPublicPanoCount = 0;
					}
				} catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				}

				if (appending) {
					// The range handed over starts at the first appended row. Example: 10
					// rows plus 5 new gives size 15, start 10, count 5.
					adapter.notifyItemRangeInserted(adapter.items.size() - newCount,
							newCount);
				} else {
					adapter.notifyDataSetChanged();
				}
				AppSettings.newPublicPanoCount = 0;
			}

			// Runs for every result, null included, so a failed load still stops the spinner and
			// allows new pulls.
			loading = false;
			swipeLayout.setRefreshing(false);
			swipeLayout.setEnabled(true);

			// Once the list holds at least the server total, only pulling from the top is allowed.
			// Example: total 20 and 20 rows gives TOP. With a total that was never set (0), any
			// size matches.
			if (adapter.items.size() >= adapter.getMaxResults()) {
				swipeLayout.setDirection(SwipyRefreshLayoutDirection.TOP);
			}
		}
	}

	/**
	 * Two row layouts: a panorama card and a follow row with two avatars. The fragment's task
	 * classes and listeners read and change items directly.
	 */
	private class FeedAdapter extends
			RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final int typePano = 0;
		private final int typeUser = 1;

		private LayoutInflater inflater;
		private ArrayList<PanoItem> items;
		private int width;
		private int maxResults;

		public FeedAdapter(Context c) {
			inflater = LayoutInflater.from(c);
			items = new ArrayList<>();
		}

		public void setMaxResults(int maxResults) {
			this.maxResults = maxResults;
		}

		public int getMaxResults() {
			return maxResults;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		/**
		 * The three panorama kinds map to the card layout. Every other kind falls through to the
		 * follow-row layout, which onBindViewHolder reads through its fav_usr entry.
		 */
		@Override
		public int getItemViewType(int position) {
			PanoItem item = items.get(position);

			if (item.getKind() == PanoItem.ItemKind.favorited_panorama
					|| item.getKind() == PanoItem.ItemKind.uploaded_panorama
					|| item.getKind() == PanoItem.ItemKind.uploaded_favorited_panorama) {
				return typePano;
			} else {
				return typeUser;
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			RecyclerView.ViewHolder holder = null;
			View view = null;
			switch (viewType) {
			case typePano:
				view = inflater.inflate(R.layout.feed_gallery_pano_item, parent,
						false);
				// The frame size is set once, when the holder is created, because the adapter
				// width is fixed before rows are built.
				holder = new PanoViewHolder(view);
				((PanoViewHolder) holder).setThumbWidth(width);
				break;
			case typeUser:
				view = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
				holder = new UserViewHolder(view);
				break;
			}			
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder,
				final int position) {
			// The row's values are read from items at bind time. The position captured here is
			// what the click and button listeners use later.
			PanoItem item = items.get(position);

			int type = getItemViewType(position);
			String info = "";
			if (type == typePano) {
				PanoViewHolder h = (PanoViewHolder) holder;
				String name = item.getPanorama().getTitle();
				// A null or empty title is shown as "Untitled".
				if ((name == null) || (name.equals(""))) {
					name = "Untitled";
				}
				// The timestamp is in seconds, so it is multiplied by 1000 into a long of
				// milliseconds before formatting.
				h.dateView.setText(dateFormat.format(item.getPanorama().getTimestamp() * 1000L));
				h.nameView.setText(name);
				h.panoView.setVisibility(View.VISIBLE);
				// Holders are reused, so each branch both adds its own layout rules and removes
				// the other branch's rule by setting it to 0. Without a username the name sits at
				// the left edge with a 14 dp margin; otherwise it sits right of the avatar with a
				// 4 dp margin.
				if (AppSettings.isEmpty(item.getPanorama().getUsername())) {
					h.avatar.setVisibility(View.INVISIBLE);
					// The listener is cleared so a reused row with a hidden avatar does not open
					// the previous row's profile.
					h.avatar.setOnClickListener(null);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.nameView.getLayoutParams();
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					params.addRule(RelativeLayout.RIGHT_OF, 0);
					params.leftMargin = dpToPx(14, density);
					h.nameView.setLayoutParams(params);
				} else {
					h.avatar.setVisibility(View.VISIBLE);
					// The placeholder is set before the Picasso load, so a reused row does not
					// show the previous user's picture while loading.
					h.avatar.setImageResource(R.drawable.profile);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) h.nameView.getLayoutParams();
					params.addRule(RelativeLayout.RIGHT_OF, h.avatar.getId());
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					params.leftMargin = dpToPx(4, density);
					h.nameView.setLayoutParams(params);
					Picasso.with(getActivity()).load(String.format(imageUrlFormat, item.getPanorama().getUserId(), item.getPanorama().getProfilePictureId(), 256))
							.placeholder(R.drawable.profile).into(h.avatar);
					h.avatar.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	// Code 1 tells profileClickListener to take the user from the row's
	                    	// panorama.
	                    	profileClickListener.onProfileClick(v, position, 1);
	                    }
	                });

				}
				// Caption: an upload shows its uploader, and stays empty when that name is empty.
				// A favorite shows who favorited it. The remaining card kind, uploaded and
				// favorited, shows both names.
				if (item.getKind() == PanoItem.ItemKind.uploaded_panorama
						|| item.getKind() == PanoItem.ItemKind.favorited_panorama) {
					if (item.getKind() == PanoItem.ItemKind.uploaded_panorama) {
						String uplBy = item.getFeedItem(FeedItem.ItemType.upl_pan).getUser().getUsername();
						if (!AppSettings.isEmpty(uplBy)) {
							info = getString(R.string.uploaded_by, uplBy);
						}
					} else {
						String favBy = item.getFeedItem(FeedItem.ItemType.fav_pan).getUser().getUsername();
						info = getString(R.string.favorited_by, favBy);
					}
				} else {
					FeedItem upl = item.getFeedItem(FeedItem.ItemType.upl_pan);
					FeedItem fav = item.getFeedItem(FeedItem.ItemType.fav_pan);
					String uplBy = upl.getUser().getUsername();
					String favBy = fav.getUser().getUsername();
					info = getString(R.string.by_favorited_by,
							uplBy, favBy);
				}

				h.usernameView.setText(info);
				// The requested image is the screen width by width / 2.5, rounded: 1080 pixels
				// gives 1080 x 432, which matches the frame from setThumbWidth.
				Picasso.with(getActivity())
						.load(item.getPanorama().getImageUrl(width,
								(int) Math.round(width / 2.5)))
						.into(h.panoView);
				h.panoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panoClickListener.onPanoClick(v, position);
					}
				});
				// Each bind enables and brightens both buttons again, which undoes the disabled,
				// dimmed state set while a vote or favorite request runs. The tasks call
				// notifyItemChanged to get here.
				h.upvoteButton.setEnabled(true);
				h.upvoteButton.setAlpha(1.0f);
				h.upvoteButton.setImageResource(item.getPanorama().getUserVote() == 1 ? 
						R.drawable.upok : R.drawable.up);
				h.favoriteButton.setEnabled(true);
				h.favoriteButton.setAlpha(1.0f);
				h.favoriteButton.setImageResource(item.getPanorama().isFavorite() ? 
						R.drawable.favok : R.drawable.fav);
				
				// The Integer tag carries the row position, which touchListener passes to
				// buttonListener.
				h.upvoteButton.setOnTouchListener(touchListener);
				h.upvoteButton.setTag(new Integer(position));
				h.favoriteButton.setOnTouchListener(touchListener);
				h.favoriteButton.setTag(new Integer(position));
				h.shareButton.setOnTouchListener(touchListener);
				h.shareButton.setTag(new Integer(position));
				h.reportButton.setOnTouchListener(touchListener);
				h.reportButton.setTag(new Integer(position));
				
            } else if (type == typeUser) {
            	UserViewHolder h = (UserViewHolder) holder;
				// The fav_usr entry's user is the one who followed (avatar1, code 3); the item's
				// own user is the one followed (avatar2, code 2). The text reads "<username1>
				// followed" followed by username2.
				FeedItem fav = item.getFeedItem(FeedItem.ItemType.fav_usr);
				String username1 = fav.getUser().getUsername();
				// The format calls below pass the user id first and the picture id second, as the
				// panorama row does.
				String picId1 = fav.getUser().getProfilePicId();
				String userId1 = fav.getUser().getPublicId();
				String username2 = item.getUser().getUsername();
				String picId2 = item.getUser().getProfilePicId();
				String userId2 = item.getUser().getPublicId();

				// Each avatar starts from the placeholder; the picture is requested only when a
				// picture id is present.
				if ((picId1 != null) && (!picId1.isEmpty())) {
					h.avatar1.setImageResource(R.drawable.profile);
					Picasso.with(getActivity())
							.load(String.format(imageUrlFormat,
									userId1, picId1, 128))
							.placeholder(R.drawable.profile).into(h.avatar1);

				} else {
					h.avatar1.setImageResource(R.drawable.profile);
				}
				if ((picId2 != null) && (!picId2.isEmpty())) {
					h.avatar2.setImageResource(R.drawable.profile);
					Picasso.with(getActivity())
							.load(String.format(imageUrlFormat,
									userId2, picId2, 128))
							.placeholder(R.drawable.profile).into(h.avatar2);
				} else {
					h.avatar2.setImageResource(R.drawable.profile);
				}
				
                h.avatar1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	profileClickListener.onProfileClick(v, position, 3);
                    }
                });
                h.avatar2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	profileClickListener.onProfileClick(v, position, 2);
                    }
                });
				h.username1View.setText(username1 + " followed");
				h.username2View.setText(username2);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Adds 0.5 before truncating, which rounds the pixel count to nearest. Example: 4 dp at
	 * density 2.625 gives 10.5 + 0.5 = 11 pixels.
	 */
	private int dpToPx(int dp, float scale) {
		return (int) (dp * scale + 0.5);
	}

	private class UserViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout root;
		CircularImageView avatar1;
		CircularImageView avatar2;
		TextView username1View;
		TextView username2View;
		
		public UserViewHolder(View v) {
			super(v);
			root = (RelativeLayout) v.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
			avatar1 = (CircularImageView) v.findViewById(R.id.circularImageView1FeedGalleryUserItem);
			avatar2 = (CircularImageView) v.findViewById(R.id.circularImageView2FeedGalleryUserItem);
			username1View = (TextView) v.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
			username2View = (TextView) v.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
		}
	}

	private class PanoViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout root;
		FrameLayout frame;
		PartialImageView panoView;
		CircularImageView avatar;
		LinearLayout buttons;
		TextView usernameView;
		TextView dateView;
		TextView nameView;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;

		public PanoViewHolder(View v) {
			super(v);
			root = (RelativeLayout) v.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
			frame = (FrameLayout) v.findViewById(R.id.frameLayoutPanoFeedGalleryPanoItem);
			panoView = (PartialImageView) frame.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);
			avatar = (CircularImageView) v.findViewById(R.id.circularImageViewFeedGalleryPanoItem);
			buttons = (LinearLayout) v.findViewById(R.id.linearLayoutButtonsFeedGalleryPanoItem);
			usernameView = (TextView) v.findViewById(R.id.textViewUsernameFeedGalleryPanoItem);
			dateView = (TextView) v.findViewById(R.id.textViewDateFeedGalleryPanoItem);
			nameView = (TextView) v.findViewById(R.id.textViewNameFeedGalleryPano);
			upvoteButton = (ImageButton) v.findViewById(R.id.imageButtonUpvoteFeedItemPanorama);
			favoriteButton = (ImageButton) v.findViewById(R.id.imageButtonFavoriteFeedItemPanorama);
			shareButton = (ImageButton) v.findViewById(R.id.imageButtonShareFeedItemPanorama);
			reportButton = (ImageButton) v.findViewById(R.id.imageButtonReportFeedItemPanorama);
		}

		/**
		 * Sets the frame to the given width and a height of width / 2.5, rounded. Example: 1080
		 * gives a 1080 x 432 frame.
		 */
		public void setThumbWidth(int width) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frame
					.getLayoutParams();
			params.width = width;
			params.height = Math.round(width / 2.5f);
			frame.setLayoutParams(params);
		}
	}

	private interface PanoClickListener {
		void onPanoClick(View view, int position);
	}

	/**
	 * Opens the detail screen for the tapped row's Panorama, marked as remote and with the user
	 * picture shown.
	 */
	private PanoClickListener panoClickListener = new PanoClickListener() {
		@Override
		public void onPanoClick(View view, int position) {
			Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
			intent.putExtra("is_local", false);
			intent.putExtra("panorama_item", adapter.items.get(position).getPanorama());
			intent.putExtra("show_user_picture", true);
			PublicFeedFragment.this.startActivity(intent);
		}
	};

	private interface ProfileClickListener {
		void onProfileClick(View view, int position, int from);
	}

	/**
	 * The from code picks the user: 1 is the panorama's owner, 2 is the row's own user, and 3 is
	 * the user in the fav_usr entry. Any other code starts the activity with no user extras.
	 */
	private ProfileClickListener profileClickListener = new ProfileClickListener() {
		@Override
		public void onProfileClick(View view, int position, int from) {
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			if (from == 1) {
				intent.putExtra("username", adapter.items.get(position).getPanorama().getUsername());
				intent.putExtra("user_id", adapter.items.get(position).getPanorama().getUserId());
			} else if (from == 2) {
				intent.putExtra("username", adapter.items.get(position).getUser().getUsername());
				intent.putExtra("user_id", adapter.items.get(position).getUser().getPublicId());
			} else if (from == 3) {
				intent.putExtra("username", adapter.items.get(position).getFeedItem(FeedItem.ItemType.fav_usr).getUser().getUsername());
				intent.putExtra("user_id", adapter.items.get(position).getFeedItem(FeedItem.ItemType.fav_usr).getUser().getPublicId());
			}
			PublicFeedFragment.this.startActivity(intent);
    	}
	};
	
	/**
	 * Dims a button on press and restores it on cancel or release; only ACTION_UP runs the action.
	 * Returning true for ACTION_DOWN is what makes the later events of the gesture arrive here.
	 * ACTION_UP makes no bounds check.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
	        boolean handled = false;

	        switch (event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	                v.setAlpha(0.5f);
	                handled = true;
	                break;

	            case MotionEvent.ACTION_CANCEL:
	                v.setAlpha(1.0f);
	                handled = true;
	                break;

	            case MotionEvent.ACTION_UP:
	                v.setAlpha(1.0f);
	                buttonListener.onButtonClick(v, v.getId(),
	                		((Integer) v.getTag()).intValue());
	                handled = true;
	                break;
	        }

	        return handled;
	    }
	};

	private interface ItemButtonListener {
		void onButtonClick(View view, int viewId, int position);
	}

	private ItemButtonListener buttonListener = new ItemButtonListener() {

		@Override
		public void onButtonClick(View view, int viewId, int position) {
			// Dispatches on the view's own id; the position comes from the tag set in
			// onBindViewHolder.
			switch (view.getId()) {
			case R.id.imageButtonUpvoteFeedItemPanorama:
				// The button stays disabled and dimmed until VoteTask rebinds the row, which also
				// blocks a second tap while the request runs.
				view.setEnabled(false);
				view.setAlpha(0.5f);
				// Arguments are position, panorama id, voteOnUser and new value. A current vote of 0
				// sends 1, and any other vote sends 0.
				new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
						position,
						adapter.items.get(position).getPanorama().getPublicId(), 
						false,
						adapter.items.get(position).getPanorama().getUserVote() == 0 ? 1 : 0);
				break;
			case R.id.imageButtonFavoriteFeedItemPanorama:
				// Only signed-in users send a favorite request. The row's current state picks the
				// remove or the add endpoint.
				if (AppSettings.signedIn) {
					view.setEnabled(false);
					view.setAlpha(0.5f);
					FavoriteTask task = new FavoriteTask();
					String url = adapter.items.get(position).getPanorama().isFavorite() ?
							removeFavoriteUrl : addFavoriteUrl;
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
							position, url, adapter.items.get(position).getPanorama().getPublicId());
				} else {
					// The dialog is built on the first need and reused after that.
					if (favDialogBuilder == null || loginDialog == null) {
						favDialogBuilder = new AlertDialog.Builder(getActivity())
								.setMessage(
										R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
								.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										loginDialog.dismiss();
									}
								})
								.setPositiveButton(
										R.string.sign_in,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												Intent intent = new Intent(getActivity(),
														AccountActivity.class);
												intent.putExtra(
														"started_for_result",
														true);
												// Starts the account screen for a result with
												// request code 24, with "started_for_result" set.
												startActivityForResult(intent, 24);
												loginDialog.dismiss();
											}
										});
						
						loginDialog = favDialogBuilder.create();
					}
					loginDialog.show();
					// Restores the brightness, because on this path the button was never disabled.
					view.setAlpha(1.0f);
				}
				break;
			case R.id.imageButtonShareFeedItemPanorama:
				// The share text is built from the panorama's public id.
				sharePanorama(adapter.items.get(position).getPanorama().getPublicId());
				break;
			case R.id.imageButtonReportFeedItemPanorama:
				Intent intent = new Intent(getActivity(),
		                ReportActivity.class);
				intent.putExtra("pano_id", adapter.items.get(position).getPanorama().getPublicId());
		        startActivity(intent);
				break;
			}
		}
	};

	/**
	 * Arguments, in order: Integer position, String panorama id, Boolean voteOnUser and Integer
	 * new vote value. postVote stores them in these fields, and handleVoteResponse uses them on
	 * the main thread.
	 */
	private class VoteTask extends AsyncTask<Object, Void, String> {
		
		Integer position;
		String panoId;
		Boolean voteOnUser;
		Integer voteValue;
		
		// can use UI thread here
		@Override
		protected void onPreExecute() {

		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final Object... args) {
			return postVote(args);
		}

		@Override
		protected void onPostExecute(final String result) {
			handleVoteResponse(result);
		}

		/**
		 * Sends the vote as a form POST with the stored cookies and returns the body, or null on
		 * any failure.
		 */
		protected String postVote(Object... data) {
			position = (Integer) data[0];
			panoId = (String) data[1];
			voteOnUser = (Boolean) data[2];
			voteValue = (Integer) data[3];
			
			InputStream is = null;
			String result;
			try {
				CookieManager cookieManager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);
				// Example body: "publicid=abc&on=p&value=1". "u" is sent only for a vote on a user.
				String postVar = "publicid=" + panoId + "&on="
						+ (voteOnUser ? "u" : "p") + "&value=" + 
						voteValue.toString();

				URL url = new URL("https://www.panofeed.example/api/vote/");
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setRequestMethod("POST");
				// Content-length is the character count. It equals the byte count, because
				// writeBytes writes one byte per char.
				conn.setRequestProperty("Content-length",	String.valueOf(postVar.length()));
				conn.setRequestProperty("Content-Type",	"application/x-www-form-urlencoded");

				SharedPreferences pref = getActivity()
						.getSharedPreferences(AppSettings.PREFS_NAME,
								Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) pref.getStringSet(
						"dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);
				DataOutputStream output = new DataOutputStream(conn
						.getOutputStream());
				output.writeBytes(postVar);
				output.close();

				is = conn.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			// convert response to string
			try {
				// The reply is decoded as ISO-8859-1 and rebuilt line by line with "\n" endings.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding", "Error converting result "
						+ (e.getMessage() == null ? "null" : e.getMessage()));
				return null;
			}

			return result;
		}

		/**
		 * A null result shows a contact toast. A reply without "success" or with bad JSON shows a
		 * failure toast, and "success": false changes nothing. Local vote state changes only on
		 * "success": true.
		 */
		protected void handleVoteResponse(String result) {
			if (result == null) {
				Toast.makeText(
						getActivity(),
						"Could not contact server, please try again",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					JSONObject voteResponse = new JSONObject(result);

					if (voteResponse.has("success")) {
						if (voteResponse.getBoolean("success")) {
							// The local vote and count are updated only for a panorama vote. A value
							// of 1 adds one, and any other value subtracts one.
							if (!voteOnUser) {
								Panorama pano = adapter.items.get(position).getPanorama();
								if (pano != null) {
									pano.setUserVote(voteValue);
									if (voteValue == 1) {
										pano.setVoteCount(pano.getVoteCount() + 1);
									} else {
										pano.setVoteCount(pano.getVoteCount() - 1);
									}								
								}
							}
						}
					} else {
						Toast.makeText(
								getActivity(),
								"Vote failed, please try again",
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(
							getActivity(),
							"Vote failed, please try again",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}

			// A user vote refreshes the options menu. A panorama vote rebinds its row, which shows
			// the new icon and enables the button again.
			if (voteOnUser) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				adapter.notifyItemChanged(position.intValue());
			}
		}
	}
	
	/**
	 * Arguments, in order: Integer position, String endpoint address and String panorama id. The
	 * caller picks the add or remove endpoint from the row's current state.
	 */
	private class FavoriteTask extends AsyncTask<Object, Void, String> {
		
		int position;
		String panoId;
		
		// can use UI thread here
		@Override
		protected void onPreExecute() {
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected String doInBackground(final Object... args) {
			return postFavorite(args);
		}

		@Override
		protected void onPostExecute(final String result) {
			handleFavoriteResponse(result);
		}

		/**
		 * Posts the panorama id as a form to the chosen endpoint with the stored cookies, and
		 * returns the body or null.
		 */
		protected String postFavorite(Object... data) {

			position = (Integer) data[0];
			String url = (String) data[1];
			panoId = (String) data[2];

			InputStream is = null;
			String result;
			try {
				CookieManager cookieManager = new CookieManager(null,
						CookiePolicy.ACCEPT_ALL);
				String postVar = "publicid=" + panoId;

				URL requestUrl = new URL(url);
				HttpsURLConnection conn = (HttpsURLConnection) requestUrl
						.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-length",
						String.valueOf(postVar.length()));
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");

				SharedPreferences pref = getActivity()
						.getSharedPreferences(AppSettings.PREFS_NAME,
								Context.MODE_PRIVATE);
				HashSet<String> cookies = (HashSet<String>) pref.getStringSet(
						"dmdcookies", null);
				if (cookies == null) {
					cookies = new HashSet<String>();
				}
				conn.setRequestProperty("Cookie", TextUtils.join(";", cookies));
				conn.setDoOutput(true);
				conn.setDoInput(true);
				DataOutputStream output = new DataOutputStream(conn
						.getOutputStream());
				output.writeBytes(postVar);
				output.close();

				is = conn.getInputStream();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsupportedEncoding",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IllegalStateException e) {
				Log.e("IllegalStateException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				Log.e("IOException",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				Log.e("Exception",
						e.getMessage() == null ? "null" : e.getMessage());
				e.printStackTrace();
				return null;
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch (Exception e) {
				Log.e("StringBuilding",
						"Error converting result " + (e.getMessage() == null ? "null"
								: e.getMessage()));
				return null;
			}

			return result;
		}

		protected void handleFavoriteResponse(String result) {

			// Only "success": true toggles the local state. A missing "success" or a null result
			// shows an error toast based on the current, unchanged state, while "success": false
			// shows nothing.
			if (result != null) {
				try {
					JSONObject favoriteResponse = new JSONObject(result);

					if (favoriteResponse.has("success")) {
						if (favoriteResponse.getBoolean("success")) {
							if (adapter != null) {
								Panorama pano = adapter.items.get(position).getPanorama();
								if (pano != null) {
									String toast = "";
									// A true result from toggleFavorite leads to the added message
									// and raises the shared favorites count; false leads to the
									// removed message and lowers it.
									if (pano.toggleFavorite()) {
										toast = pano.getTitle()
												+ " "
												+ getResources()
														.getString(
																R.string.has_been_added_to_your_favorites);
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount = AppSettings.favoritesCount + 1;
											
										}
									} else {
										toast = pano.getTitle()
												+ " "
												+ getResources()
														.getString(
																R.string.has_been_removed_from_your_favorites);
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount = AppSettings.favoritesCount - 1;
											
										}
									}
									if ((getActivity() != null)
											&& (!getActivity().isFinishing())) {
										Toast.makeText(getActivity(), toast,
												Toast.LENGTH_SHORT).show();
									}

									// Set after any successful toggle, so other screens that read
									// AppSettings can see that favorites changed.
									AppSettings.favoritesChanged = true;
								}
							}
														
						}
					} else {
						if (adapter.items.get(position) != null) {
							if (adapter.items.get(position).getPanorama().isFavorite()) {
								Toast.makeText(
										getActivity(),
										getString(R.string.error_removing_from_your_favorites,
												adapter.items.get(position).getPanorama()
														.getTitle()), Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										getActivity(),
										getString(R.string.error_adding_to_your_favorites,
												adapter.items.get(position).getPanorama()
														.getTitle()), Toast.LENGTH_SHORT)
										.show();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			} else {
				if (adapter.items.get(position) != null) {
					if (adapter.items.get(position).getPanorama().isFavorite()) {
						Toast.makeText(
								getActivity(),
								getString(R.string.error_removing_from_your_favorites,
										adapter.items.get(position).getPanorama().getTitle()),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getActivity(),
								getString(R.string.error_adding_to_your_favorites,
										adapter.items.get(position).getPanorama().getTitle()),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Rebound in every outcome, so the favorite button is enabled again.
			adapter.notifyItemChanged(position);
		}
	}
	
	/**
	 * Shares a plain-text link built from the panorama id, through the system chooser.
	 */
	private void sharePanorama(String panoId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("target", "android");
		Intent sharingIntent = new Intent(
				Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		String shareBody = "http://share.panofeed.example/" + panoId;
		sharingIntent.putExtra(Intent.EXTRA_TEXT,
				shareBody);
		startActivity(Intent.createChooser(
			sharingIntent, getString(R.string.share_url_msg)));
	}
	
	/**
	 * Turns gyroscope rates into a drift of the static tilt offsets of PartialImageView, shared by
	 * every panorama view.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

		// 0 means no event has arrived yet, so the first event only records the time and moves
		// nothing.
		private long start = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {

			// the first event only records the start time
			if (start == 0) {
				start = System.currentTimeMillis();
			} else {

				// Per the platform's gyroscope convention, values[0] is the rotation rate around
				// the device x axis and values[1] around the y axis, in radians per second.
				float heading = event.values[0];
				float pitch = event.values[1];

				// Each event moves the tilt by the raw rate divided by a fixed factor, with no
				// scaling by the time between events. The drift speed therefore follows the
				// delivery rate, which is the fastest the sensor allows. Example: values[1] = 0.35
				// lowers offsetX by 0.002 per event.
				PartialImageView.offsetX = -(pitch / 175.0f) + PartialImageView.offsetX;
				// The x-axis rate moves offsetY. Example: values[0] = 0.3 lowers offsetY by 0.002
				// per event.
				PartialImageView.offsetY = -(heading / 150.0f) + PartialImageView.offsetY;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {

		}
	};

}
