/*
 * Shows a swipe-refreshable list of feed entries fetched over HTTPS with cookies stored in shared
 * preferences, and lets the user upvote, favorite, share, report and open panoramas or profiles
 * from it. A LoadFeedTask fetches the body in the background, and handleFeedResult parses it into
 * FeedAdapter.items, which every listener and task then indexes by adapter position. The loading
 * flag and the swipe layout's enabled state are set on the main thread before each load and
 * cleared together when it ends, so only one feed load runs at a time. The first load is deferred
 * until the fragment is visible, by way of initialLoadPending and refreshPending, whether or not
 * the view exists yet. Gyroscope events registered between onResume and onPause shift the static
 * pan offsets used by the panorama images.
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
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing the private feed (panoramas and follow events) in a list
 * that is refreshed by swiping.
 */
public class NearmeGalleryFragment2 extends Fragment {

	/**
	 * Disabled while a load runs and re-enabled in handleFeedResult; its direction switches
	 * between BOTH after a top pull and TOP once all results are loaded.
	 */
	private SwipyRefreshLayout swipeRefresh;
	private RecyclerView recyclerView;
	/**
	 * Its items list is read by the adapter, the click listeners and the vote and favorite tasks,
	 * all of which index it by adapter position.
	 */
	private FeedAdapter feedAdapter;
	/**
	 * Requested with a plain GET, with no paging parameter. A top pull and a bottom pull use the
	 * same URL and differ only in whether existing items are cleared first.
	 */
	private String feedUrl = "https://www.panoshare.example/api/browse/private_feed2/";
	/**
	 * Filled with a user id, a picture id and a height: 256 for the picture beside a panorama
	 * title and 128 for the avatars in follow rows.
	 */
	private String imageUrlFormat = "https://static.panoshare.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	/**
	 * The favorite button picks this URL or removeFavoriteUrl from the panorama's current
	 * isFavorite state.
	 */
	private String addFavoriteUrl = "https://www.panoshare.example/api/edit/addfav/";
	private String removeFavoriteUrl = "https://www.panoshare.example/api/edit/remfav/";
	/**
	 * Applied to panorama timestamps after multiplying by 1000, so those timestamps are treated as
	 * seconds.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * True from onCreate until a first visible load is scheduled, either by setUserVisibleHint or
	 * by onCreateView consuming refreshPending.
	 */
	private boolean initialLoadPending;
	/**
	 * Set when the fragment becomes visible before its view exists; onCreateView then schedules
	 * the load and clears both flags.
	 */
	private boolean refreshPending;
	/**
	 * Guards against overlapping feed loads. It is set before a task starts and cleared only at
	 * the end of handleFeedResult, and all these accesses are on the main thread.
	 */
	private boolean loading;
	private float density;
	private SensorManager sensorManager;
    private Sensor gyroscope;
    /**
     * Stays zero until the first gyroscope event arrives; that first event only records the time
     * and does not move the pan.
     */
    private long sensorStartTime = 0;
	
    /**
     * Only looks up system services and display density and marks the first load as pending. No
     * view or network work happens here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Initialize state
    	sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    	gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
	    // Produces hour:minute followed by day, abbreviated month name and four-digit year.
	    dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
	    density = getActivity().getResources().getDisplayMetrics().density;
    	initialLoadPending = true;
    }
    
	/**
	 * Builds the list with one row per feed item at full screen width and wires the
	 * pull-to-refresh listener. If the fragment was shown before this view existed, it also
	 * schedules the deferred first load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.nearme_gallery_fragment, container, false);
		swipeRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipeRefreshLayoutNearmeGallery);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewNearmeGallery);
		
		feedAdapter = new FeedAdapter(getActivity());
		// Screen width in pixels becomes each panorama frame's width; the height is that width
		// divided by 2.5, so 1080 gives 432.
		feedAdapter.setItemWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
		recyclerView.setAdapter(feedAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Pulls that arrive while a load is running are ignored, so a pull cannot start a second
		// task.
		swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

			public void onRefresh(SwipyRefreshLayoutDirection direction) {
			    if (!loading) {
			    	loading = true;
		        	swipeRefresh.setEnabled(false);
		        	LoadFeedTask loadFeedTask = new LoadFeedTask();
		        	// A top pull replaces the list rather than appending to it, and it allows
		        	// pulls from both ends again because handleFeedResult may have narrowed the
		        	// layout to TOP.
		        	if (direction == SwipyRefreshLayoutDirection.TOP) {
		        		swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
		        		loadFeedTask.setReplaceExisting(true);
		        	}
		        	// THREAD_POOL_EXECUTOR runs the task in parallel with other AsyncTasks instead
		        	// of queuing it behind them on the default serial executor.
		        	loadFeedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		        }
			}
		});
		
		if (refreshPending) {
			// Clearing initialLoadPending here keeps setUserVisibleHint from scheduling a second
			// first load later.
			refreshPending = initialLoadPending = false;
			// The loading check runs when the delayed runnable fires 300 ms later, so a manual
			// pull started in between takes precedence and this load is skipped.
			swipeRefresh.postDelayed(new Runnable() {
		        public void run() {
		        	// Show swipe refresh and load new data
		        	if (!loading) {
		        		loading = true;
			        	// Shows the spinner without a user pull. replaceExisting stays false, and
			        	// the list is empty at this point anyway.
			        	swipeRefresh.setRefreshing(true);
			        	swipeRefresh.setEnabled(false);
			        	new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		        	}
		        }
			}, 300);
		}

		return view;
	}
	
	/**
	 * The visibility hint can arrive before onCreateView, so the code branches on whether
	 * getView() exists and, if it does not, defers the load through refreshPending.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		
		// If initial load is pending, do it only when first visible
		if (isVisibleToUser) {
			if (getView() != null) {
				// Only the first visible moment triggers a load; later visibility changes leave
				// the list unchanged.
				if (initialLoadPending) {
					initialLoadPending = false;
					swipeRefresh.postDelayed(new Runnable() {
				        public void run() {
				        	// Show swipe refresh and load new data
				        	if (!loading) {
				        		loading = true;
					        	swipeRefresh.setRefreshing(true);
					        	swipeRefresh.setEnabled(false);
					        	new LoadFeedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				        	}
				        }
					}, 300);
				}
			} else {
				// View is not created yet - refresh once it is
				refreshPending = true;
			}
		}
	}
	
    /**
     * Paired with the registration in onResume, so the pan offsets stop moving while the fragment
     * is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // SENSOR_DELAY_FASTEST delivers events as often as the device allows, and each event moves
        // the pan. Registration here must stay paired with unregistration in onPause().
        sensorManager.registerListener(sensorListener, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
    }
	
	/**
	 * Supplies two row kinds from one items list: panorama rows with action buttons, and rows
	 * showing two users.
	 */
	private class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	    private LayoutInflater inflater;
	    private ArrayList<PanoItem> items;
	    /**
	     * The server's max_results value; handleFeedResult compares it with items.size() to decide
	     * whether pulling from the bottom stays possible.
	     */
	    private int totalCount;
	    private int itemWidth;
	    private final int TYPE_PANO = 0;
	    private final int TYPE_USER = 1;

	    public FeedAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	        items = new ArrayList<PanoItem>();
	    }
	    
	    public void setTotalCount(int totalCount) {
	    	this.totalCount = totalCount;
	    }
	    
	    public int getTotalCount() {
	    	return totalCount;
	    }
	    
	    public void setItemWidth(int itemWidth) {
	    	this.itemWidth = itemWidth;
	    }
	    
	    /**
	     * The three panorama kinds map to TYPE_PANO; every other kind maps to TYPE_USER.
	     */
	    @Override
	    public int getItemViewType(int position) {
	    	PanoItem item = items.get(position);
	        if (item.getKind() == PanoItem.ItemKind.favorited_panorama || item.getKind() == PanoItem.ItemKind.uploaded_panorama || item.getKind() == PanoItem.ItemKind.uploaded_favorited_panorama) {
	        	return TYPE_PANO;
	        } else {
	        	return TYPE_USER;
	        }
	    }
	    
	    /**
	     * itemWidth is set before the adapter is attached, so each panorama holder's frame is
	     * sized once here rather than on every bind.
	     */
	    @Override
	    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        // Only getItemViewType() produces view types, so viewType is always TYPE_PANO or TYPE_USER here.
	        RecyclerView.ViewHolder viewHolder = null;
	        View view;
	        switch (viewType) {
	            case TYPE_PANO:
	        		view = inflater.inflate(R.layout.feed_gallery_pano_item, parent, false);
	        		viewHolder = new PanoViewHolder(view);
	        		
	        		((PanoViewHolder)viewHolder).setFrameWidth(itemWidth);
	                break;
	            case TYPE_USER:
	        		view = inflater.inflate(R.layout.feed_gallery_user_item, parent, false);
	        		viewHolder = new UserViewHolder(view);
	        		
	                break;
	        }
	        return viewHolder;
	    }
	    
	    /**
	     * Rows are recycled, so every branch below sets visibility, layout rules, text and
	     * listeners explicitly; otherwise a row would keep state from the item it showed before.
	     * Click listeners capture the bound position, and the button tags store it.
	     */
	    @Override
	    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
	    	
	    	final PanoItem item = items.get(position);
	        int viewType = getItemViewType(position);
	        if (viewType == TYPE_PANO) {
	        	PanoViewHolder holderToUse = (PanoViewHolder) holder;
	        	
	        	// Set content
	        	String title = item.getPanorama().getTitle();
	        	// A null or empty title is shown as "Untitled".
	        	if (title == null || title.equals("")) {
	        		title = "Untitled";
	        	}
	        	// The 1000L literal makes the product a long, so 1,500,000,000 seconds becomes
	        	// 1,500,000,000,000 milliseconds without int overflow.
	        	holderToUse.dateText.setText(dateFormat.format(item.getPanorama().getTimestamp() * 1000L));    	
	        	holderToUse.titleText.setText(title);
	        	holderToUse.panoImage.setVisibility(View.VISIBLE);
	        	
	        	// With no username, the picture is hidden and the title is anchored to the
	        	// parent's left edge. Removing the click listener stops the invisible picture from
	        	// opening a profile.
	        	if (AppSettings.isEmpty(item.getPanorama().getUsername())) {
	        		// Hide user picture and its interactions, left-align title
	        		holderToUse.userImage.setVisibility(View.INVISIBLE);
		        	RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) holderToUse.titleText.getLayoutParams();
		        	lpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		        	// Passing 0 as the anchor clears RIGHT_OF, so it does not conflict with
		        	// ALIGN_PARENT_LEFT on a recycled row.
		        	lpTitle.addRule(RelativeLayout.RIGHT_OF, 0);
		        	// Converts 14 dp to pixels for this screen's density.
		        	lpTitle.leftMargin = toPixels(14, density);
		        	holderToUse.userImage.setOnClickListener(null);
	        	} else {
		        	// Show user picture and place title next to it
	        		holderToUse.userImage.setVisibility(View.VISIBLE);
		        	// The local profile drawable is set first so the previous user's picture does
		        	// not show while Picasso loads the new one.
		        	holderToUse.userImage.setImageResource(R.drawable.profile);
		        	RelativeLayout.LayoutParams lpTitle = (RelativeLayout.LayoutParams) holderToUse.titleText.getLayoutParams();
		        	lpTitle.addRule(RelativeLayout.RIGHT_OF, holderToUse.userImage.getId());
		        	lpTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		        	lpTitle.leftMargin = toPixels(4, density);
		        	holderToUse.titleText.setLayoutParams(lpTitle);
                    Picasso.with(NearmeGalleryFragment2.this.getActivity()).load(String.format(imageUrlFormat, item.getPanorama().getUserId(), item.getPanorama().getProfilePictureId(), 256))
                    	.placeholder(R.drawable.profile).into(holderToUse.userImage);
	        		holderToUse.userImage.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	// userCode 1 makes profileClickListener open the panorama owner's
		                	// profile.
		                	profileClickListener.onProfileClick(v, position, 1);
		                }
		            });
	        	}
	        	
	        	// Compose header info
	        	String headerInfo = "";
	        	// A plain upload or a plain favorite gets a one-name header; the combined
	        	// uploaded_favorited kind names both the uploader and the favoriter.
	        	if (item.getKind() == PanoItem.ItemKind.uploaded_panorama || item.getKind() == PanoItem.ItemKind.favorited_panorama) {
	        		if (item.getKind() == PanoItem.ItemKind.uploaded_panorama) {
	        			String uploaderName = item.getFeedItem(FeedItem.ItemType.upl_pan).getUser().getUsername();
	        			// For uploads, the header stays empty when the uploader name is empty; the
	        			// favorited branch does not check its name.
	        			if (!AppSettings.isEmpty(uploaderName)) {
	        				headerInfo = NearmeGalleryFragment2.this.getString(R.string.uploaded_by, new Object[]{uploaderName});
	        			}
	        		} else {
	        			String favoriterName = item.getFeedItem(FeedItem.ItemType.fav_pan).getUser().getUsername();
	        			headerInfo = NearmeGalleryFragment2.this.getString(R.string.favorited_by, new Object[]{favoriterName});
	        		}
	        	} else {
	        		// The combined kind expects the item to carry both an upl_pan and a fav_pan
	        		// feed entry.
	        		FeedItem uploadedItem = item.getFeedItem(FeedItem.ItemType.upl_pan);
		        	FeedItem favoritedItem = item.getFeedItem(FeedItem.ItemType.fav_pan);
		        	String uploaderName = uploadedItem.getUser().getUsername();
		        	String favoriterName = favoritedItem.getUser().getUsername();
		        	headerInfo = NearmeGalleryFragment2.this.getString(R.string.by_favorited_by, new Object[]{uploaderName, favoriterName});
	        	}
	        	holderToUse.usernameText.setText(headerInfo);
	        	
	        	// Set image
				Picasso.with(NearmeGalleryFragment2.this.getActivity()).load(item.getPanorama().getImageUrl(itemWidth, Math.round(itemWidth / 2.5f))).into(holderToUse.panoImage);
	            
	            // Set listeners
	            holderToUse.panoImage.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	itemClickListener.onItemClick(v, position);
	                }
	            });
	            
	            // The click handler disables and dims the button while a request runs; re-enabling
	            // it on every bind is how notifyItemChanged from VoteTask or FavoriteTask restores
	            // it.
	            holderToUse.upvoteButton.setEnabled(true);
	            holderToUse.upvoteButton.setAlpha(1.0f);
	            // A user vote of 1 shows the voted icon; any other value shows the plain one.
	            holderToUse.upvoteButton.setImageResource(item.getPanorama().getUserVote() == 1 ? R.drawable.upok : R.drawable.up);
	            
	            holderToUse.favoriteButton.setEnabled(true);
	            holderToUse.favoriteButton.setAlpha(1.0f);
	            holderToUse.favoriteButton.setImageResource(item.getPanorama().isFavorite() ? R.drawable.favok : R.drawable.fav);
	            
	            // These buttons are driven by touchListener rather than click listeners. The
	            // Integer tag carries the row position that touchListener reads back.
	            holderToUse.upvoteButton.setOnTouchListener(touchListener);
	            holderToUse.upvoteButton.setTag(new Integer(position));
	            holderToUse.favoriteButton.setOnTouchListener(touchListener);
	            holderToUse.favoriteButton.setTag(new Integer(position));
	            holderToUse.shareButton.setOnTouchListener(touchListener);
	            holderToUse.shareButton.setTag(new Integer(position));
	            holderToUse.reportButton.setOnTouchListener(touchListener);
	            holderToUse.reportButton.setTag(new Integer(position));
	        	
	        } else if (viewType == TYPE_USER) {
	        	UserViewHolder holderToUse = (UserViewHolder) holder;
	        	
	        	// Set content
	        	FeedItem firstUser = item.getFeedItem(FeedItem.ItemType.fav_usr);
	        	String firstUserName = firstUser.getUser().getUsername();
	        	String firstUserPicId = firstUser.getUser().getProfilePicId();
	        	String firstUserId = firstUser.getUser().getPublicId();
	        	
	        	String secondUserName = item.getUser().getUsername();
	        	String secondUserPicId = item.getUser().getProfilePicId();
	        	String secondUserId = item.getUser().getPublicId();
	        	
        		// Both branches set the local drawable first, so a recycled row never shows
        		// another user's avatar; Picasso replaces it only when a picture id exists.
        		if (firstUserPicId == null || firstUserPicId.isEmpty()) {
        			holderToUse.firstAvatar.setImageResource(R.drawable.profile);
        		} else {
        			holderToUse.firstAvatar.setImageResource(R.drawable.profile);
                    Picasso.with(NearmeGalleryFragment2.this.getActivity()).load(String.format(imageUrlFormat, firstUserId, firstUserPicId, 128))
                    	.placeholder(R.drawable.profile).into(holderToUse.firstAvatar);
        		}
        		
        		if (secondUserPicId == null || secondUserPicId.isEmpty()) {
        			holderToUse.secondAvatar.setImageResource(R.drawable.profile);
        		} else {
        			holderToUse.secondAvatar.setImageResource(R.drawable.profile);
                    Picasso.with(NearmeGalleryFragment2.this.getActivity()).load(String.format(imageUrlFormat, secondUserId, secondUserPicId, 128))
                    	.placeholder(R.drawable.profile).into(holderToUse.secondAvatar);
        		}
        		
	            holderToUse.firstAvatar.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	// userCode 3 opens the fav_usr feed entry's user, and userCode 2 below
	                	// opens the item's own user.
	                	profileClickListener.onProfileClick(v, position, 3);
	                }
	            });
	            
	            holderToUse.secondAvatar.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                	profileClickListener.onProfileClick(v, position, 2);
	                }
	            });
	    	
	        	holderToUse.firstNameText.setText(firstUserName + " followed");
	        	holderToUse.secondNameText.setText(secondUserName);
	        }
	    }

	    @Override
	    public int getItemCount() {
	        return items.size();
	    }
	}
	
	/**
	 * Looks up every child view once when the row is created, so binding does no view searches.
	 */
	private class PanoViewHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout rootLayout;
		PartialImageView panoImage;
		FrameLayout panoFrame;
		CircularImageView userImage;
		TextView usernameText;
		TextView dateText;
		TextView titleText;
		LinearLayout buttonsLayout;
		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton reportButton;
		
	    public PanoViewHolder(View itemView) {
	        super(itemView);
	        
	        rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
	        panoFrame = (FrameLayout)itemView.findViewById(R.id.frameLayoutPanoFeedGalleryPanoItem);
	        panoImage = (PartialImageView)panoFrame.findViewById(R.id.partialImageViewPanoFeedGalleryPanoItem);
	        userImage = (CircularImageView) itemView.findViewById(R.id.circularImageViewFeedGalleryPanoItem);
	        buttonsLayout = (LinearLayout) itemView.findViewById(R.id.linearLayoutButtonsFeedGalleryPanoItem);
	        usernameText = (TextView) itemView.findViewById(R.id.textViewUsernameFeedGalleryPanoItem);
	        dateText = (TextView) itemView.findViewById(R.id.textViewDateFeedGalleryPanoItem);
	        titleText = (TextView) itemView.findViewById(R.id.textViewNameFeedGalleryPano);
	        upvoteButton = (ImageButton) itemView.findViewById(R.id.imageButtonUpvoteFeedItemPanorama);
	        favoriteButton = (ImageButton) itemView.findViewById(R.id.imageButtonFavoriteFeedItemPanorama);
	        shareButton = (ImageButton) itemView.findViewById(R.id.imageButtonShareFeedItemPanorama);
	        reportButton = (ImageButton) itemView.findViewById(R.id.imageButtonReportFeedItemPanorama);
	    }
	    
	    /**
	     * Sets the frame to the given width and a height rounded from width / 2.5, so 720 gives
	     * 288.
	     */
	    public void setFrameWidth(int width) {
	        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
	        lp.width = width;
	        lp.height = Math.round(width / 2.5f);
	        panoFrame.setLayoutParams(lp);
	    }
	}
	
	private class UserViewHolder extends RecyclerView.ViewHolder {

		RelativeLayout rootLayout;
		CircularImageView firstAvatar;
		CircularImageView secondAvatar;
		TextView firstNameText;
		TextView secondNameText;

	    public UserViewHolder(View itemView) {
	        super(itemView);
	        
	        rootLayout = (RelativeLayout) itemView.findViewById(R.id.relativeLayoutRootFeedGalleryPanoItem);
	        firstAvatar = (CircularImageView) itemView.findViewById(R.id.circularImageView1FeedGalleryUserItem);
	        secondAvatar = (CircularImageView) itemView.findViewById(R.id.circularImageView2FeedGalleryUserItem);
	        firstNameText = (TextView) itemView.findViewById(R.id.textViewUsername1FeedGalleryUserItem);
	        secondNameText = (TextView) itemView.findViewById(R.id.textViewUsername2FeedGalleryUserItem);
	    }
	}
	
	/**
	 * Fetches the body on a background thread and hands the string, or null on failure, to
	 * handleFeedResult on the main thread.
	 */
	private class LoadFeedTask extends AsyncTask {
		
		/**
		 * Set by the refresh listener before execution, and true only for a pull from the top.
		 */
		boolean replaceExisting;
		
		public void setReplaceExisting(boolean value) {
			replaceExisting = value;
		}

	    @Override
	    protected void onPreExecute() {
	    	// Callers have already set loading; setting it again here also covers any start path
	    	// that did not.
	    	loading = true;
	    }
	    
	    @Override
	    protected String doInBackground(Object[] params) {
	        return fetchFeed((Void[]) params);
	    }
	    
	    @Override
	    protected void onPostExecute(Object result) {
	        handleFeedResult((String) result);
	    }

	    /**
	     * Sends a GET with a Cookie header joined from the saved "dmdcookies" set with ";", so
	     * {"a=1","b=2"} gives "a=1;b=2" in the set's iteration order. Any caught exception leaves
	     * the result null.
	     */
	    protected String fetchFeed(Void... value) {
	    	String feedResponse = null;
	    	try {
	    		String url = feedUrl;
				CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				Set<String> defaultSet = new HashSet<String>();
				// With nothing saved, the empty default set yields an empty Cookie header value.
				Set<String> cookieSet = prefs.getStringSet("dmdcookies", defaultSet);
				String cookieValue = TextUtils.join(";", cookieSet);
				URL httpUrl = new URL(url);
				HttpsURLConnection conn = null;
				try {
					conn = (HttpsURLConnection) httpUrl.openConnection();
					conn.setRequestProperty("Cookie", cookieValue);
				} catch (Exception ex) {
					Log.e("AMS", "Error !!!: " + ex.getMessage());
				}
				InputStream is = null;
				is = conn.getInputStream();
	            if (is != null) {
	                BufferedReader reader;
	                try {
	                    // The body is decoded as UTF-8 with an 8-character buffer. Each line gets
	                    // "\n" appended, so a non-null result always ends with a newline.
	                    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
	                    StringBuilder sb = new StringBuilder();
	                    String line = null;

	                    while ((line = reader.readLine()) != null) {
	                        sb.append(line + "\n");
	                    }
	                    is.close();
	                    feedResponse = sb.toString();
	                } catch (Exception ex) {
	                    Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
	                } finally {
	                    // The connection is released once reading ends, whether or not reading
	                    // failed.
	                    conn.disconnect();
	                }
	            }
	    	}catch (UnsupportedEncodingException ex) {
	    		Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }catch (IllegalStateException ex) {
	    		Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }catch (IOException ex) {
	    		Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }catch(Exception ex){
	    		Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }
	    	// A null return is the failure signal that makes handleFeedResult show the connection
	    	// toast.
	    	return feedResponse;
	    }
	    
	    /**
	     * Runs on the main thread. A null body shows a toast; otherwise the result is parsed into
	     * items, the adapter is notified, and the new-feed counter is reset. Either way, when an
	     * activity exists, the loading flag and the swipe control are restored.
	     */
	    protected void handleFeedResult(String feed) {
	    	// When getActivity() is null, nothing is parsed or shown and the task is cancelled.
	    	if (getActivity() == null) {
	    		this.cancel(true);
	    		return;
	    	}
	    	
	    	if (feed == null) {
	    		if (getActivity() != null && !getActivity().isFinishing()) {
		    		Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
	    		}
	    	} else {
	    		if (replaceExisting) {
	    			// Clearing before hasPreviousItems is computed means a top refresh counts as
	    			// having no previous items, so it takes the notifyDataSetChanged path.
	    			feedAdapter.items.clear();
	    		}
	        	int addedItemCount = 0;
	    		boolean hasPreviousItems = false;
	        	if (feedAdapter.items.size() > 0) {
	        		hasPreviousItems = true;
	        	}
	            JSONObject json_data = null;
	            try {
	            	json_data = new JSONObject(feed);
	            	int totalCount = json_data.getInt("max_results");
	            	JSONArray jsonArray = json_data.getJSONArray("feed");
	            	// totalCount is updated, and items are added, only when the array has entries
	            	// or max_results is positive; an empty response with zero results leaves both
	            	// as they were.
	            	if (jsonArray != null && (jsonArray.length() > 0 || totalCount > 0)) {
	            		feedAdapter.setTotalCount(totalCount);
	            		// Used only for the range insert: with 10 existing items and 5 parsed
	            		// ones, the call becomes notifyItemRangeInserted(10, 5).
	            		addedItemCount = hasPreviousItems ? jsonArray.length() : 0;
		            	JSONObject jsonObject;
		            	for (int i = 0; i < jsonArray.length(); i++) {
		                    jsonObject = jsonArray.getJSONObject(i);
		                    PanoItem item = new PanoItem(jsonObject);
		                    feedAdapter.items.add(item);
		            	}
	            	}
	            } catch (Exception ex) {
	                Log.e("", "LoadPanosAsyncTask:" + ex.getMessage());
	                ex.printStackTrace();
	            }
	            // Appending keeps the existing rows and animates only the new ones; a first or
	            // replacing load redraws the whole list.
	            if (hasPreviousItems) {
	            	feedAdapter.notifyItemRangeInserted(feedAdapter.items.size() - addedItemCount, addedItemCount);
	        	} else {
	        		feedAdapter.notifyDataSetChanged();
	        	}
	            
	    		// Resets the count both in memory and in saved settings after any non-null
	    		// response.
	    		AppSettings.newFeedCount = 0;
	    		AppSettings.saveNewFeedCount(getActivity(), 0);
	    	}
	    	loading = false;
        	swipeRefresh.setRefreshing(false);
        	swipeRefresh.setEnabled(true);
        	// Once every item up to max_results is loaded, only a top pull remains, until it starts
        	// the list over.
        	if (feedAdapter.items.size() >= feedAdapter.getTotalCount()) {
        		swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
        	}
	        return;
	    }
	}
	
	/**
	 * Parameters in order: position (Integer), public id (String), voteOnUser (Boolean), vote value
	 * (Integer).
	 */
	private class VoteTask extends AsyncTask {
		
		/**
		 * Filled by requestVote on the background thread and read back by handleVoteResult on the
		 * main thread.
		 */
		Integer position;
		String publicId;
		Boolean voteOnUser;
		Integer voteValue;

	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected String doInBackground(Object[] params) {
	        return requestVote(params);
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	        handleVoteResult((String) result);
	    }

		/**
		 * Posts a form body with the saved cookies. writeBytes sends each char's low 8 bits, so
		 * Content-length set to data.length() matches the number of bytes written. Any caught
		 * exception leaves the result null.
		 */
		protected String requestVote(Object... params) {
			position = (Integer) params[0];
			publicId = (String) params[1];
			voteOnUser = (Boolean) params[2];
			voteValue = (Integer) params[3];
			
			String output = null;
			
	    	try {
	    		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		String voteUrl = "https://www.panoshare.example/api/vote/";
	    		// on is "u" for a vote on a user and "p" otherwise. For example,
	    		// "publicid=X&on=p&value=1".
	    		String data = "publicid=" + publicId + "&on=" + (voteOnUser ? "u" : "p") + "&value=" + voteValue.toString();
	            URL url = new URL(voteUrl);
	            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-length", String.valueOf(data.length()));
	            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				Set<String> defaultSet = new HashSet<String>();
				Set<String> cookieSet = prefs.getStringSet("dmdcookies", defaultSet);
				String cookieString = TextUtils.join(";", cookieSet);
		        conn.setRequestProperty("Cookie", cookieString);
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); 
	            wr.writeBytes(data);
	            wr.close();
	    		InputStream is = null;
	            is = conn.getInputStream();
	            if (is != null) {
	                BufferedReader reader;
	                try {
	                    // Responses here are decoded as ISO-8859-1, unlike the feed body, which is
	                    // decoded as UTF-8.
	                    reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	                    StringBuilder sb = new StringBuilder();
	                    String line = null;
	        
	                    while ((line = reader.readLine()) != null) {
	                        sb.append(line + "\n");
	                    }
	                    is.close();
	                    output = sb.toString();
	                } catch (Exception ex) {
	                    Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
	                }
	            }
	    	} catch (UnsupportedEncodingException ex) {
	    		Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch (IllegalStateException ex) {
	    		Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch (IOException ex) {
	    		Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch(Exception ex) {
	    		Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }
	    	return output;
		}
	    
		/**
		 * A body without a "success" key, or one that fails to parse as JSON, shows the failure
		 * toast. A "success" of false changes nothing locally and shows no toast.
		 */
		protected void handleVoteResult(String output) {
			if (output != null) {
				try {
					JSONObject json_data = new JSONObject(output);
					if (json_data.has("success")) {
						// The local vote is updated only on success and never for a user vote. value
						// 1 adds one to the count, and any other value subtracts one.
						if (json_data.getBoolean("success") && !voteOnUser) {
							// position is the row index captured when the button was pressed; it
							// is used as-is against the current items list.
							Panorama pano = feedAdapter.items.get(position).getPanorama();
							if (pano != null) {
								pano.setUserVote(voteValue);
								if (voteValue == 1) {
									pano.setVoteCount(pano.getVoteCount() + 1);
			    				} else {
									pano.setVoteCount(pano.getVoteCount() - 1);
			                    }
							}
						}
					} else {
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
					Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}
			// A user vote refreshes the options menu when getActivity() is not null. A vote notifies the row
			// at position instead.
			if (voteOnUser) {
				if (getActivity() != null) {
					getActivity().invalidateOptionsMenu();
				}
			} else {
				// Rebinding the row re-enables the upvote button that the click handler dimmed and
				// shows the icon for the new vote.
				feedAdapter.notifyItemChanged(position);
			}
		}
	}
	
	/**
	 * Parameters in order: position (Integer), endpoint URL (String), public id (String). The
	 * endpoint decides whether the favorite is added or removed.
	 */
	private class FavoriteTask extends AsyncTask {
		
		int position;
		String publicId;

	    @Override
	    protected void onPreExecute() {
	    	
	    }

	    @Override
	    protected String doInBackground(Object[] params) {
	        return requestFavorite(params);
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	        handleFavoriteResult((String) result);
	    }

	    /**
	     * Same request flow as requestVote, but the body is only "publicid=<id>" and the URL is
	     * chosen by the caller.
	     */
	    protected String requestFavorite(Object... params) {
	    	position = (Integer) params[0];
	    	String urlString = (String) params[1];
	    	publicId = (String) params[2];
			
			String output = null;
	    	try {
	    		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
	    		String data = "publicid=" + publicId;
	            URL url = new URL(urlString);
	            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Content-length", String.valueOf(data.length()));
	            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				SharedPreferences prefs = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				Set<String> defaultSet = new HashSet<String>();
				Set<String> cookieSet = prefs.getStringSet("dmdcookies", defaultSet);
				String cookieString = TextUtils.join(";", cookieSet);
		        conn.setRequestProperty("Cookie", cookieString);
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            DataOutputStream wr = new DataOutputStream(conn.getOutputStream()); 
	            wr.writeBytes(data);
	            wr.close();
	    		InputStream is = null;
	            is = conn.getInputStream();
	            if (is != null) {
	                BufferedReader reader;
	                try {
	                    reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
	                    StringBuilder sb = new StringBuilder();
	                    String line = null;
	        
	                    while ((line = reader.readLine()) != null) {
	                        sb.append(line + "\n");
	                    }
	                    is.close();
	                    output = sb.toString();
	                } catch (Exception ex) {
	                    Log.e("StringBuilding", "Error converting result " + (ex.getMessage() == null ? "null" : ex.getMessage()));
	                }
	            }
	    	} catch (UnsupportedEncodingException ex) {
	    		Log.e("UnsupportedEncoding", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch (IllegalStateException ex) {
	    		Log.e("IllegalStateException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch (IOException ex) {
	    		Log.e("IOException", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        } catch(Exception ex) {
	    		Log.e("Exception", ex.getMessage() == null ? "null" : ex.getMessage());
	            ex.printStackTrace();
	        }
	    	return output;
	    }
	    
		/**
		 * On success, toggles the local favorite state and uses toggleFavorite's return to pick
		 * the added or removed toast. A missing "success" key or a null body shows an error toast
		 * chosen by the unchanged isFavorite state.
		 */
		protected void handleFavoriteResult(String output) {
			// Handle response
			if (output != null) {
				try {
					JSONObject json_data = new JSONObject(output);
					if (json_data.has("success")) {
						if (json_data.getBoolean("success")) {
							if (feedAdapter != null) {
								Panorama panorama = feedAdapter.items.get(position).getPanorama();
								if (panorama != null) {
									String toastMessage = "";
									if (panorama.toggleFavorite()) {
										toastMessage = panorama.getTitle() + " " + getResources().getString(R.string.has_been_added_to_your_favorites);
										// The favorites count changes only while signed in;
										// favoritesChanged is set on every successful toggle.
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount++;
										}
				                    } else {
										toastMessage = panorama.getTitle() + " " + getResources().getString(R.string.has_been_removed_from_your_favorites);
										if (AppSettings.signedIn) {
											AppSettings.favoritesCount--;
										}
				                    }
									if (getActivity() != null && !getActivity().isFinishing()) {
										Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
									}
									AppSettings.favoritesChanged = true;
								}
							}
						}
					} else {
						// The panorama's favorite state is unchanged on failure, so isFavorite
						// tells which action was attempted.
						if (feedAdapter.items.get(position) != null) {
							if (feedAdapter.items.get(position).getPanorama().isFavorite()) {
							    Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[] {feedAdapter.items.get(position).getPanorama().getTitle()}), Toast.LENGTH_SHORT).show();
							} else {
							    Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[] {feedAdapter.items.get(position).getPanorama().getTitle()}), Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (JSONException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// A null body means the server was not reached; the same error toast as a missing
				// "success" key is shown.
				if (feedAdapter.items.get(position) != null) {
					if (feedAdapter.items.get(position).getPanorama().isFavorite()) {
					    Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, new Object[] {feedAdapter.items.get(position).getPanorama().getTitle()}), Toast.LENGTH_SHORT).show();
					} else {
					    Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, new Object[] {feedAdapter.items.get(position).getPanorama().getTitle()}), Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Rebound in every outcome, so the favorite button is enabled again.
			feedAdapter.notifyItemChanged(position);
		}
	}
	
    /**
     * Implemented once below; receives the row position captured at bind time.
     */
    private interface ItemClickListener {
        void onItemClick(View v, int position);
    }
    
    /**
     * userCode selects whose profile opens: 1 the panorama owner, 2 the item's user, 3 the fav_usr
     * entry's user.
     */
    private interface ProfileClickListener {
        void onProfileClick(View v, int position, int userCode);
    }
    
    /**
     * Called by touchListener with the pressed view, its id, and the position from the view's tag.
     */
    private interface ButtonClickListener {
        void onButtonClick(View v, int buttonId, int position);
    }
    
    /**
     * Opens the detail screen with the row's panorama as an extra, flagged as remote and with the
     * user picture shown.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
		
		@Override
		public void onItemClick(View v, int position) {
        	Intent intent = new Intent(getActivity(), ImageDetailActivity.class);
        	intent.putExtra("is_local", false);
        	intent.putExtra("panorama_item", feedAdapter.items.get(position).getPanorama());
        	intent.putExtra("show_user_picture", true);
        	startActivity(intent);
		}
	};
    
    /**
     * Any userCode other than 1 to 3 starts the profile screen with no username or id extras.
     */
    private ProfileClickListener profileClickListener = new ProfileClickListener() {
		@Override
		public void onProfileClick(View v, int position, int userCode) {
			Intent intent = new Intent(getActivity(), ProfileBrowserActivity.class);
			
			if (userCode == 1) {
				intent.putExtra("username", feedAdapter.items.get(position).getPanorama().getUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getPanorama().getUserId());
			} else if (userCode == 2) {
				intent.putExtra("username", feedAdapter.items.get(position).getUser().getUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getUser().getPublicId());
			} else if (userCode == 3) {
				intent.putExtra("username", feedAdapter.items.get(position).getFeedItem(FeedItem.ItemType.fav_usr).getUser().getUsername());
				intent.putExtra("user_id", feedAdapter.items.get(position).getFeedItem(FeedItem.ItemType.fav_usr).getUser().getPublicId());
			}
        	startActivity(intent);
		}
	};
	
    /**
     * Dispatches on the view id. Vote and favorite requests disable and dim the button, and the
     * row rebind in the task's result handler restores it.
     */
    private ButtonClickListener buttonClickListener = new ButtonClickListener() {
		@Override
		public void onButtonClick(View v, int buttonId, int position) {
			
			switch (v.getId()) {
				
				case R.id.imageButtonUpvoteFeedItemPanorama:
					v.setEnabled(false);
					v.setAlpha(0.5f);
					// The vote toggles: a current vote of 0 sends 1, and anything else sends 0.
					// voteOnUser is always false from here.
					new VoteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position, feedAdapter.items.get(position).getPanorama().getPublicId(), Boolean.FALSE, feedAdapter.items.get(position).getPanorama().getUserVote() == 0 ? 1 : 0);
					break;
					
				case R.id.imageButtonFavoriteFeedItemPanorama:
					// Favoriting requires sign-in; otherwise a prompt is shown and no request is
					// sent.
					if (AppSettings.signedIn) {
						v.setEnabled(false);
						v.setAlpha(0.5f);
						new FavoriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				    			position,
				    			feedAdapter.items.get(position).getPanorama().isFavorite() ? removeFavoriteUrl : addFavoriteUrl,
				    			feedAdapter.items.get(position).getPanorama().getPublicId());
					} else {
						// The dialog is built on first use and reused for later prompts.
						if (loginDialogBuilder == null || loginDialog == null) {
					    	loginDialogBuilder = new AlertDialog.Builder(getActivity())
					    	    .setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
					    	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    	        public void onClick(DialogInterface dialog, int id) {
					    	        	loginDialog.dismiss();
					    	        }
					    	    })
					    	    .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					    	        public void onClick(DialogInterface dialog, int id) {
					    	        	Intent intent = new Intent(getActivity(), AccountActivity.class);
					    	        	intent.putExtra("started_for_result", true);
					    	        	// Starts the account screen for a result with request code
					    	        	// 23 and the started_for_result extra set.
					    	        	startActivityForResult(intent, 23);
					    	        	loginDialog.dismiss();
					    	        }
					    	    });
					    	loginDialog = loginDialogBuilder.create();
						}
						loginDialog.show();
						// The button was never disabled on this path, so only its alpha is
						// restored.
						v.setAlpha(1.0f);
					}
					break;
					
				case R.id.imageButtonShareFeedItemPanorama:
					shareUrl(feedAdapter.items.get(position).getPanorama().getPublicId());
					break;
					
				case R.id.imageButtonReportFeedItemPanorama:
			    	Intent intent = new Intent(getActivity(), ReportActivity.class);
		        	intent.putExtra("pano_id", feedAdapter.items.get(position).getPanorama().getPublicId());
		        	startActivity(intent);
		        	break;
			}
		}
	};
    
	/**
	 * A press dims the view; a release restores it and triggers the action, and a cancel restores
	 * it without triggering anything. Returning true for these three actions consumes them, and
	 * other actions such as moves return false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
	    public boolean onTouch(View v, MotionEvent event) {
	        switch (event.getAction()) {
	        
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                return true;
                
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1);
                return true;
                
            case MotionEvent.ACTION_UP:
            	v.setAlpha(1);
            	// The tag is the Integer position stored in onBindViewHolder and is unboxed here.
            	buttonClickListener.onButtonClick(v, v.getId(), (Integer) v.getTag());
                return true;
	        }
	        return false;
	    }
	};
	
	/**
	 * Offers the link with the public id appended as plain text through the system chooser.
	 */
	private void shareUrl(String id) {
	    HashMap<String,String> parms = new HashMap<String, String>();
	    parms.put("target", "android");
	    
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    sharingIntent.setType("text/plain");
	    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://pano-link.example/"+id);
	    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_url_msg)));
	}
	
	/**
	 * Moves every panorama image's pan together, because the offsets it changes are static fields
	 * of PartialImageView.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
		    // The first event only records a start time and leaves the pan unchanged.
		    if (sensorStartTime == 0){
		        sensorStartTime = System.currentTimeMillis();
		    } else {
			    float yaw = event.values[0];
			    float pitch = event.values[1];
		        // Each event shifts the static pan offsets shared by every PartialImageView:
		        // values[1] moves X and values[0] moves Y. For example, values[1] = 1.75 subtracts
		        // 0.01 from offsetX.
		        PartialImageView.offsetX  = PartialImageView.offsetX - (pitch/175);
			    PartialImageView.offsetY = PartialImageView.offsetY - (yaw/150);
		    }
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
	
	/**
	 * Created together on first use by buttonClickListener and then reused.
	 */
	AlertDialog loginDialog;
	AlertDialog.Builder loginDialogBuilder;
	
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values: 3 dp at
     * density 1.5 gives 4.5 + 0.5 = 5.
     */
    private int toPixels(int dp, float density) {
        return (int) (dp * density + 0.5);
    }

}
