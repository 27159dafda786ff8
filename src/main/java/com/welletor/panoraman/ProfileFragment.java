/*
 * Shows one user's profile: a header row with picture, bio and counters, followed by a paged list
 * of that user's panoramas fetched from the web service, with upvote, favorite, share and edit
 * actions on each row. onCreate decides whose profile it is, either from the arguments or the
 * signed-in user in AppSettings. onCreateView wires ProfileAdapter into the RecyclerView and
 * starts LoadPanosTask, and each pull on the SwipyRefreshLayout requests the next range of ten or
 * restarts from zero. Header and row taps start AsyncTasks that POST with the cookies stored under
 * "dmdcookies". Their onPostExecute updates profileUser, the adapter's items and shared
 * AppSettings values, then rebinds the affected rows. Gyroscope events pan every row's
 * PartialImageView while the fragment is resumed.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import java.net.URLEncoder;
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

public class ProfileFragment extends Fragment {

	/**
	 * Built lazily the first time a signed-out user taps a row's favorite button, then reused on
	 * later taps. Both of its buttons dismiss loginDialog.
	 */
	AlertDialog.Builder loginDialogBuilder;
	AlertDialog loginDialog;

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. An OK edit or detail
	 * result reloads the whole list, and an OK crop result rebinds only the header.
	 */
	private final int REQUEST_EDIT_PANO = 20;
	private final int REQUEST_DETAIL_PANO = 21;
	private final int REQUEST_CROP_IMAGE = 22;
	
	/**
	 * Whose profile is shown, set once in onCreate. It feeds the panoramas URL, the action bar
	 * title and the extras passed to the following, followers and upvoters screens.
	 */
	private String username;
	private String userPublicId;
	/**
	 * Both are seeded from profileUser each time the header binds. After a successful call,
	 * UpvoteUserTask and FollowUserTask move them by one, so the header text changes without
	 * reloading.
	 */
	private int upvoteCount = 0;
	private int followerCount = 0;
	/**
	 * Stays null until a page arrives, then is replaced by every LoadPanosTask reply that parses,
	 * or set to null when the reply has no user. The header therefore checks it before each use.
	 */
	private UserAccount profileUser;
	private ProfileAdapter adapter;
	/**
	 * True when no username came in the arguments. It turns on the options menu, the edit button,
	 * the picture and bio tap handlers, and the local favorite count updates.
	 */
	private boolean isOwnProfile;
	
	// UI elements
	private RecyclerView recyclerView;
	private SwipyRefreshLayout swipeRefresh;
	/**
	 * rotationSensor holds the gyroscope. Its readings reach sensorListener only between onResume
	 * and onPause.
	 */
	private SensorManager sensorManager;
    private Sensor rotationSensor;
    private EditText bioInput;
    /**
     * Created once in onCreate and used by formatTimestamp on the main thread.
     */
    private SimpleDateFormat dateFormat;
    private AlertDialog bioDialog;
    private AlertDialog.Builder bioDialogBuilder;

    // urls
	private String URL_USER_PANOS = "https://www.pano-service.example/api/browse/user/%s/%d/%d/"; // username, from, to
	/**
	 * Filled with the owner's public id, the picture id and a size in pixels; the header asks for
	 * 256. URL_USER_PANOS above takes the username and the from and to indexes in LoadPanosTask.
	 */
	private String URL_PROFILE_IMAGE = "https://static.pano-service.example/php/getimage.php?euid=%s&ppeid=%s&h=%d"; // user public id, picture id, size
	/**
	 * Both take a POST body of publicid=<panorama id>. actionListener picks one from the row's
	 * current favorite state.
	 */
	private String URL_ADD_FAVORITE = "https://www.pano-service.example/api/edit/addfav/";
	private String URL_REMOVE_FAVORITE = "https://www.pano-service.example/api/edit/remfav/";
	/**
	 * FollowUserTask picks one of these from profileUser.isFollowing() at send time.
	 */
	private String URL_ADD_FOLLOW = "https://www.pano-service.example/api/edit/addfavuser/";
	private String URL_REMOVE_FOLLOW = "https://www.pano-service.example/api/edit/remfavuser/";
	/**
	 * UpvoteUserTask posts here with on=u. UpvotePanoTask posts to the same address from its own
	 * literal, with on=p.
	 */
	private String URL_VOTE = "https://www.pano-service.example/api/vote/";
	
	// flags
	private boolean loadingInProgress;
	/**
	 * Starts the image picker, then crop chain that onActivityResult carries on to
	 * REQUEST_CROP_IMAGE.
	 */
	private final int REQUEST_IMPORT_IMAGE = 3321;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called, and it is what adds the sign-out menu
		// on the own profile.
		setHasOptionsMenu(true);
		
		// Only looks the sensor up here. Listening starts in onResume.
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        
        // With no Locale argument, the month abbreviation follows the device's default locale,
        // whatever locale the Calendar in formatTimestamp uses.
        dateFormat = new SimpleDateFormat("HH:mm dd-MMM-yyyy");
		
		// get user
		userPublicId =null;
		username = null;
		
		// A username argument selects someone else's profile. If it comes without current_user_id,
		// userPublicId stays null.
		if(getArguments()!=null){
			username = getArguments().getString("current_username"); 
			userPublicId = getArguments().getString("current_user_id");
		}	
		// No username argument means the signed-in user's own profile, read from AppSettings at
		// this moment. A later sign-in or sign-out does not change it.
		if(username==null){ // own profile
			isOwnProfile = true;
			username = AppSettings.currentUsername;
			userPublicId = AppSettings.currentUserId;
		}else // public profile
			isOwnProfile = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
		      
        // init UI
        swipeRefresh = (SwipyRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayoutProfileFragment);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewProfileFragment);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(username); // title
        
        // adapter
        adapter = new ProfileAdapter(getContext());
        // Rows take the full screen width. setPanoSize and the image request both derive the
        // height as width / 2.5.
        adapter.setImageWidth(getActivity().getResources().getDisplayMetrics().widthPixels);
        
        // recyclerView
		recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // swipeRefreshLayout events
        swipeRefresh.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
            	
            	// A pull from the top re-enables pulling from both ends, undoing the TOP-only mode
            	// that LoadPanosTask sets once every result is loaded.
            	if(direction == SwipyRefreshLayoutDirection.TOP){
            		swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTH);
            		Log.e("trace", "directionnnn^^^^^: "+direction.toString());
            	}
        		
            	// Only one load at a time. The flag is cleared in LoadPanosTask.onPostExecute.
            	if(!loadingInProgress){
            		loadingInProgress = true;
            		// Disabled so no second pull starts while the task runs; onPostExecute
            		// re-enables it.
            		swipeRefresh.setEnabled(false);
            		
            		// A top pull restarts paging. With items emptied, LoadPanosTask requests from
            		// index 0, and the header stays hidden until the reply turns it back on.
            		if(direction == SwipyRefreshLayoutDirection.TOP){
            			adapter.items.clear();
            			adapter.setShowHeader(false);
            			adapter.notifyDataSetChanged();
            		}
            		
            		// A bottom pull keeps the current items, so the task asks for the range just
            		// after them. A fresh task is created each time because an AsyncTask instance
            		// runs only once.
            		new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}
            }
        });

        // first load, shown with the refresh animation
        swipeRefresh.postDelayed(new Runnable() {
            // Runs 300 ms after layout and checks the flag first, so it starts no second load when
            // a pull has already begun one.
            public void run() {
            	if(!loadingInProgress){
            		loadingInProgress = true;
            		// Shows the spinner for this first load, which is not triggered by a user
            		// pull.
            		swipeRefresh.setRefreshing(true);
            		swipeRefresh.setEnabled(false);
            		new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            	}
            }
        }, 300);
        
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_EDIT_PANO:
		case REQUEST_DETAIL_PANO:
			// After an edit or a detail view returns OK, the whole list is reloaded from the first page.
			if(resultCode == Activity.RESULT_OK){
				// Clearing items and hiding the header before the task starts makes it request
				// from index 0, the same as a top pull.
				adapter.items.clear();
    			adapter.setShowHeader(false);
    			adapter.notifyDataSetChanged();
    			
				loadingInProgress = true;
				swipeRefresh.setRefreshing(true);
				swipeRefresh.setEnabled(false);
				
        		new LoadPanosTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;
			
		// The new picture id is read from AppSettings.profilePicId. Copying it into profileUser
		// and rebinding position 0 shows the new picture without reloading.
		case REQUEST_CROP_IMAGE:
			if(resultCode == Activity.RESULT_OK){
				if(profileUser!=null)
					profileUser.setProfilePicId(AppSettings.profilePicId);
				
				if(adapter!=null)
					adapter.notifyItemChanged(0);
			}
			break;
			
		// The picked content Uri becomes a file path handed to CropActivity. A non-OK result or a
		// null path ends the chain with no message.
		case REQUEST_IMPORT_IMAGE:
			if(resultCode == Activity.RESULT_OK){
				String filePath = AppSettings.getPathFromUri(getActivity(), data.getData());
				if(filePath!=null){
					Intent i = new Intent(getActivity(), CropActivity.class);
					i.putExtra("image_path", filePath);
					startActivityForResult(i, REQUEST_CROP_IMAGE);
				}
			}
			break;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Cleared first so the menu holds only this fragment's items. Other profiles get an empty
		// menu.
		menu.clear();
		
		if(isOwnProfile)
			inflater.inflate(R.menu.menu_profile2, menu);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.sign_out:
			// Asks for confirmation. Only "yes" starts LogoutTask, and "no" just closes the
			// dialog.
			new AlertDialog.Builder(getActivity())
	    	.setTitle(R.string.sign_out)
	    	.setMessage(R.string.are_you_sure)
	    	.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			})
			.setNegativeButton(R.string.no, null)
			.create().show();
			break;

		default:
			break;
		}
			
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the register call in onResume(). The listener moves the offsets only while
		// registered.
		sensorManager.unregisterListener(sensorListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// SENSOR_DELAY_FASTEST delivers events as fast as the device allows, and each event after
		// the first moves the shared offsets.
		sensorManager.registerListener(sensorListener, rotationSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	// Pick Profile Image
	private View.OnClickListener pickImageListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Asks for any local image content through a chooser. The result comes back to
			// onActivityResult as REQUEST_IMPORT_IMAGE.
			Intent getIntent = new Intent();
			getIntent.setType("image/*");
			getIntent.setAction(Intent.ACTION_GET_CONTENT);
			getIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

			startActivityForResult(Intent.createChooser(getIntent, getResources().getString(R.string.import_select)), REQUEST_IMPORT_IMAGE);
		}
	};
	
	/**
	 * Builds the EditText and dialog once and reuses them on later calls. BioUpdateTask reads its
	 * text from bioInput, so bioInput must stay the view inside this dialog.
	 */
	private void showBioDialog(){ 
		if(bioDialogBuilder == null || bioDialog == null){
			bioInput = new EditText(getActivity());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			bioInput.setLayoutParams(p);	
			// Caps input at 160 characters, the limit the dialog message states.
			bioInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
			
			bioDialogBuilder = new AlertDialog.Builder(getActivity())
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							bioDialog.dismiss();
						}
					})
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bioDialog.dismiss();
							// Dismissed before the task starts; the task shows its own progress
							// dialog.
							new BioUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					})
					.setView(bioInput);
			bioDialog = bioDialogBuilder.create();
		}
		
		bioDialog.setTitle(R.string.bio);
		bioDialog.setMessage(getString(R.string._160_characters_max));
		
		bioDialog.show();
		
		// Prefills the stored bio and puts the cursor at its end. A null or empty stored bio
		// leaves whatever text the reused field last held.
		if(AppSettings.userBio!=null && !AppSettings.userBio.isEmpty()){
			bioInput.setText(AppSettings.userBio);
			bioInput.setSelection(bioInput.getText().length());
		}
		
		// open keyboard 
		bioInput.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(bioInput, 0);
			}
		}, 100);
	}
	
	private View.OnClickListener bioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showBioDialog();
		}
	};
	
	private View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(AppSettings.signedIn){
				v.setEnabled(false);
				v.setAlpha(0.5f);
				new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, v);
			}
		}
	};

	/**
	 * Two view types: position 0 is the header, and every later position is the panorama at
	 * items[position - 1].
	 */
	private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
		
		private final int TYPE_PANO = 0;
		private final int TYPE_HEADER = 1;
		
		private LayoutInflater inflater;

		/**
		 * Public so the fragment and the tasks can clear, append and index it directly. Each
		 * change must be followed by a notify call on the main thread for the list to stay
		 * consistent.
		 */
		public ArrayList<Panorama> items;

		/**
		 * Total reported by the server as max_results. LoadPanosTask compares items.size() with it
		 * to stop paging from the bottom.
		 */
		private int maxResults;

		private int imageWidth;

		/**
		 * False while the list is empty, so getItemCount is 0 and nothing shows. LoadPanosTask
		 * sets it true after the first page.
		 */
		private boolean showHeader = false;
		
		public ProfileAdapter(Context context) {
			inflater = LayoutInflater.from(context);
			items = new ArrayList<Panorama>();
		}
		
		public void setShowHeader(boolean showHeader){
			this.showHeader = showHeader;
		}
		
		public int getMaxResults(){
			return maxResults;
		}
		
		public void setMaxResults(int max){
			maxResults = max;
		}
		
		public void setImageWidth(int imageWidth) {
			this.imageWidth = imageWidth;
		}

		@Override
		public int getItemCount() {
			// One slot per loaded panorama, plus one when showHeader is set. Panorama rows start
			// at position 1 because the header takes position 0. With 5 items and the header flag
			// set this gives 6 positions: the header and rows 1 to 5.
			return (items.size() + (showHeader ? 1 : 0));
		}
		
		/**
		 * Position 0 is always the header. This agrees with getItemCount only because items are
		 * emptied whenever showHeader is set false.
		 */
		@Override
		public int getItemViewType(int position) {
			int type = TYPE_PANO;
			
			switch (position) {
			case 0:
				type = TYPE_HEADER;
				break;
			}

			return type;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder holder = null;
			View v = null;

			switch (viewType) {
			case TYPE_HEADER:
				v = inflater.inflate(R.layout.profile_fragment_row1, parent, false);
				holder = new ProfileHeaderHolder(v);
				break;
			default:
				v = inflater.inflate(R.layout.profile_fragment_row, parent, false);
				// Each row's frame is sized once, when the holder is created. Rebinding a recycled
				// holder keeps that size.
				holder = new PanoRowHolder(v);
				((PanoRowHolder)holder).setPanoSize(imageWidth);
			}
			
			return holder;
		}

		/**
		 * Holders are recycled, so both branches set text, icons, listeners and visibility
		 * explicitly instead of relying on earlier values.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
			int type = getItemViewType(position);
			// Default upvote icon, shown when the vote value is not 1.
			final int arrow = R.drawable.up;
			
			switch (type) {
			case TYPE_HEADER:
				// The picture loads at 256 px when profileUser has a non-empty picture id, with
				// profile_big as the placeholder; otherwise it shows the plain profile drawable.
				final ProfileHeaderHolder header = (ProfileHeaderHolder)viewHolder;
				
				// profile picture
				if(profileUser!=null && profileUser.getProfilePicId()!=null && !profileUser.getProfilePicId().isEmpty())
					Picasso.with(ProfileFragment.this.getActivity())
					.load(String.format(URL_PROFILE_IMAGE, profileUser.getPublicId(), profileUser.getProfilePicId(), 256))
					.placeholder(R.drawable.profile_big)
					.into(header.profileImage);
				else
					header.profileImage.setImageResource(R.drawable.profile);
				
				// bio 
				if(profileUser!=null && profileUser.getBio()!=null && !profileUser.getBio().isEmpty())
					header.bioText.setText(profileUser.getBio());
				else if(isOwnProfile)
					header.bioText.setText("Tap to set Bio");
				else
					header.bioText.setText("");
				
				// Only the owner can tap the picture to pick a new one or tap the bio to edit it.
				// Other profiles clear both listeners left from a recycled holder.
				if(isOwnProfile){
					header.profileImage.setOnClickListener(pickImageListener);
					header.bioText.setOnClickListener(bioClickListener);
				}else{
					header.profileImage.setOnClickListener(null);
					header.bioText.setOnClickListener(null);
				}
				
				if(profileUser!=null){
					// upvote button
					if(AppSettings.signedIn){
						// Signed in and viewing another user: the icon is upok when
						// getUpvoteStatus() is 1. A tap dims and disables the button, and
						// UpvoteUserTask restores it when it finishes.
						if(!AppSettings.currentUserId.equals(profileUser.getPublicId())){
							header.upvoteUserButton.setImageResource(profileUser.getUpvoteStatus() == 1 ? R.drawable.upok : R.drawable.up);
							header.upvoteUserButton.setVisibility(View.VISIBLE);
							header.upvoteUserButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									v.setEnabled(false);
									v.setAlpha(0.5f);
									
									// The first argument marks a vote on a user. The holder lets
									// the task rewrite the icon and the upvoters text.
									new UpvoteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, header);
								}
							});
						}
					}else{
						header.upvoteUserButton.setImageResource(profileUser.getUpvoteStatus() == 1 ? R.drawable.upok : arrow);
						header.upvoteUserButton.setVisibility(View.VISIBLE);
						header.upvoteUserButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setEnabled(false);
								v.setAlpha(0.5f);
								
								new UpvoteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true, header);
							}
						});
					}
		

					// follow button
					if(AppSettings.signedIn && !AppSettings.currentUserId.equals(profileUser.getPublicId())){
						// Only signed-in users viewing another user get the follow toggle. Its
						// label reads Unfollow when already following.
						header.followButton.setVisibility(View.VISIBLE);
						
						String followBtnText = "Follow";
						if(profileUser.isFollowing())
							followBtnText = "Unfollow";
						
						// The span's click does nothing. A ClickableSpan draws its text underlined
						// in the link color, and the view's own OnClickListener handles the tap.
						SpannableString ss = new SpannableString(followBtnText);
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) {}
						};
						ss.setSpan(span, 0, followBtnText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						header.followButton.setText(ss);
						
						header.followButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if(AppSettings.signedIn){
									v.setEnabled(false);
									v.setAlpha(0.5f);
									
									// The header holder is passed so the task can rewrite the
									// button label and the followers text when it ends.
									new FollowUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, header);
								}else{
									
									if(bioDialogBuilder == null || loginDialog == null){
										bioDialogBuilder = new AlertDialog.Builder(ProfileFragment.this.getActivity())
										.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
										.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												loginDialog.dismiss();
											}
										})
										.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent i = new Intent(ProfileFragment.this.getActivity(), AccountActivity.class);
												i.putExtra("started_for_result", true);
												ProfileFragment.this.startActivityForResult(i, 26);
												loginDialog.dismiss();
											}
										});
										loginDialog = bioDialogBuilder.create();
									}
									
									loginDialog.show();
									
									v.setAlpha(1);
								}
							}
						});
						
					}
						

					// following count
					if(profileUser.getFollowingCount()>0){
						// A count above 0 becomes a link to FollowingUsersActivity. At 0, the
						// plain text gets its listener cleared, in case a recycled holder still
						// has one.
						SpannableString ss = new SpannableString(profileUser.getFollowingCount()+"\nFollowing");
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) {}
						};
						ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
						
						header.followingText.setText(ss);
						
						header.followingText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(ProfileFragment.this.getActivity(), FollowingUsersActivity.class);
								i.putExtra("username", username);
								ProfileFragment.this.startActivity(i);
							}
						});
							
					}else{
						header.followingText.setOnClickListener(null);
						header.followingText.setText(profileUser.getFollowingCount()+"\nFollowing");
					}
				}
				
				// followers count
				if(profileUser!=null){ 
					// Seeds the counter that FollowUserTask adjusts, so its first change starts
					// from the server value.
					followerCount = profileUser.getFollowersCount();
					
					if(profileUser.getFollowersCount()>0){
						SpannableString ss = new SpannableString(profileUser.getFollowersCount()+"\nFollowers");
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) {}
						};
						ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
						header.followersText.setText(ss);
						
						header.followersText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(ProfileFragment.this.getActivity(), FollowerUsersActivity.class);
								i.putExtra("username", username);
								ProfileFragment.this.startActivity(i);
							}
						});
					}else{
						header.followersText.setText(profileUser.getFollowersCount()+"\nFollowers");
						header.followersText.setOnClickListener(null);
					}
				}
				
				// upvoters count
				if(profileUser!=null){
					// Seeds the counter that UpvoteUserTask adjusts after each successful vote.
					upvoteCount = profileUser.getUpvotersCount();
					
					if(profileUser.getUpvotersCount()>0){
						SpannableString ss = new SpannableString(profileUser.getUpvotersCount()+"\nUpvoters");
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) { }
						};
						ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
						
						header.upvotersText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(ProfileFragment.this.getActivity(), UpvoteUsersActivity.class);
								i.putExtra("username", username);
								// Unlike the other list screens, this one also gets the public id.
								i.putExtra("user_public_id", userPublicId);
								ProfileFragment.this.startActivity(i);
							}
						});
						header.upvotersText.setText(ss);
					}else{
						header.upvotersText.setText(profileUser.getUpvotersCount()+"\nUpvoters");
						header.upvotersText.setOnClickListener(null);
					}
				}
				
				// pano count
				int count = 0;
				// Defaults to 0 while profileUser is null, so the text reads 0 followed by the
				// panoramas label.
				if(profileUser!=null)
					count = profileUser.getPanoCount();
				header.publicPanosText.setText(count + "\n" + ProfileFragment.this.getString(R.string.panoramas));

				// favorite count
				if(profileUser!=null){
					if(profileUser.getFavoritesCount()>0){
						// The count is formatted into the _nfavorite_panoramas string resource.
						// Above 0 it links to FavoriteGalleryActivity.
						SpannableString ss = new SpannableString(ProfileFragment.this.getString(R.string._nfavorite_panoramas, profileUser.getFavoritesCount()));
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) {
							}
						};
						ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
						header.favoritedPanosText.setText(ss);
						
						header.favoritedPanosText.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent(ProfileFragment.this.getActivity(), FavoriteGalleryActivity.class);
								i.putExtra("username", username);
								ProfileFragment.this.startActivity(i);
							}
						});
					}else{
						header.favoritedPanosText.setText(ProfileFragment.this.getString(R.string._nfavorite_panoramas, profileUser.getFavoritesCount()));
						header.favoritedPanosText.setOnClickListener(null);
					}
				}
				
				break;
				
			default:
				// Adapter positions are one ahead of items because of the header: position 3 reads
				// items[2].
				int itemPos = position;
				
				final Panorama p = items.get(itemPos - 1);
				final PanoRowHolder row = (PanoRowHolder)viewHolder;

				// The panorama's timestamp is in seconds and becomes text through formatTimestamp.
				row.dateText.setText(formatTimestamp(p.getTimestamp()));
				row.nameText.setText(p.getTitle());
				
				// Requests the image at the row width and width / 2.5 height, so 1080 px gives
				// 1080 × 432, matching the frame from setPanoSize.
				Picasso.with(ProfileFragment.this.getActivity())
				.load(p.getImageUrl(imageWidth, (int)Math.round(imageWidth/2.5)))
				.into(row.partialPanoView);
					
				// upvote button
				row.upvoteButton.setEnabled(true);
				// Rebinding re-enables and un-dims both buttons. The favorite and panorama-vote
				// tasks rebind this row when they end, which undoes the dimming applied at tap
				// time.
				row.upvoteButton.setAlpha(1f);
				// upok marks a vote value of 1; any other value shows the plain arrow.
				row.upvoteButton.setImageResource(p.getUserVote()==1 ? R.drawable.upok : arrow);

				// favorite button
				row.favoriteButton.setEnabled(true);
				row.favoriteButton.setAlpha(1f);
				// favok marks a panorama the current user has favorited.
				row.favoriteButton.setImageResource(p.isFavorite() ? R.drawable.favok : R.drawable.fav);
				
				// The click passes the adapter position captured at bind time; panoClickListener
				// subtracts 1 from it.
				row.partialPanoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						panoClickListener.onPanoClick(v, position);
					}
				});
				
				// Each action button keeps its adapter position as its tag, header included, so
				// rows start at 1. actionListener subtracts 1 to reach items.
				row.upvoteButton.setOnTouchListener(touchListener);
				row.upvoteButton.setTag(new Integer(position));

				row.favoriteButton.setOnTouchListener(touchListener);
				row.favoriteButton.setTag(new Integer(position));
				
				row.shareButton.setOnTouchListener(touchListener);
				row.shareButton.setTag(new Integer(position));
				
				// edit panorama button
				if(isOwnProfile){ // own public profile
					// Edit is offered only on the own profile and reports back through
					// REQUEST_EDIT_PANO.
					row.editButton.setVisibility(View.VISIBLE);
					row.editButton.setOnTouchListener(touchListener);
					row.editButton.setTag(new Integer(position));
				}
				else{
					// On other profiles the button is hidden, and its listener and tag are cleared
					// so a recycled holder keeps no edit handler.
					row.editButton.setVisibility(View.GONE);
					row.editButton.setOnTouchListener(null);
					row.editButton.setTag(null);
				}
				
				break;
			}
		}
	}

	// header row of the profile
	private class ProfileHeaderHolder extends RecyclerView.ViewHolder {
		CircularImageView profileImage;
		TextView bioText;
		TextView followButton;
		TextView followingText;
		TextView followersText;
		TextView upvotersText;
		ImageButton upvoteUserButton;
		TextView publicPanosText;
		TextView favoritedPanosText;

		/**
		 * Looks up each header view once per holder. onBindViewHolder only fills them in.
		 */
		public ProfileHeaderHolder(View v) {
			super(v);
			profileImage = (CircularImageView) v.findViewById(R.id.circularImageViewProfileImage);
			bioText = (TextView)v.findViewById(R.id.textViewProfileBio);
			followButton = (TextView) v.findViewById(R.id.textViewFollowUn);
			followingText = (TextView) v.findViewById(R.id.textViewProfileFollowing);
			followersText = (TextView) v.findViewById(R.id.textViewProfileFollowers);
			upvotersText = (TextView) v.findViewById(R.id.textViewProfileUpvoters);
			publicPanosText = (TextView) v.findViewById(R.id.textViewProfilePublicPanos);
			favoritedPanosText = (TextView) v.findViewById(R.id.textViewProfileFavoritedPanos);
			upvoteUserButton = (ImageButton) v.findViewById(R.id.imageButtProfUpvoteUser);
		}
	}
	
	private class PanoRowHolder extends RecyclerView.ViewHolder {
		
		RelativeLayout rootLayout;
		FrameLayout panoFrame;
		PartialImageView partialPanoView;
		LinearLayout buttonsLayout;
		TextView dateText;
		TextView nameText;

		ImageButton upvoteButton;
		ImageButton favoriteButton;
		ImageButton shareButton;
		ImageButton editButton;

		public PanoRowHolder(View v) {
			super(v);
			
			rootLayout = (RelativeLayout) v.findViewById(R.id.relativeLayoutRootProfileFragmentRow);
			panoFrame = (FrameLayout) v.findViewById(R.id.frameLayoutPanoProfileFragmentRow);
			// The pano view is looked up inside panoFrame, the frame that setPanoSize resizes.
			partialPanoView = (PartialImageView) panoFrame.findViewById(R.id.partialImageViewPanoProfileFragmentRow);
			buttonsLayout = (LinearLayout) v.findViewById(R.id.linearLayoutButtonsProfileFragmentRow);
			dateText = (TextView)v.findViewById(R.id.textViewDateProfileFragmentRow);
			nameText = (TextView)v.findViewById(R.id.textViewNameProfileFragmentRow);
			
			upvoteButton = (ImageButton) v.findViewById(R.id.imageButtonUpvoteProfileFragmentRow);
			favoriteButton = (ImageButton) v.findViewById(R.id.imageButtonFavoriteProfileFragmentRow);
			shareButton = (ImageButton) v.findViewById(R.id.imageButtonShareProfileFragmentRow);
			editButton = (ImageButton) v.findViewById(R.id.imageButtonEditProfileFragmentRow);
		}
		
		/**
		 * Sets the frame to the given width and a height of width / 2.5, rounded: 1080 gives 432
		 * and 1000 gives 400. The cast requires the frame's parent to be a RelativeLayout.
		 */
		public void setPanoSize(int width) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) panoFrame.getLayoutParams();
			p.width = width;
			p.height = (int)Math.round(width/2.5);
			panoFrame.setLayoutParams(p);
		}
	}

	/**
	 * Fetches the next page of this user's panoramas and appends it. The loadingInProgress flag,
	 * set by whoever started the task, stays true until onPostExecute clears it.
	 */
	private class LoadPanosTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
			Log.e("trace", "trace0");
			swipeRefresh.setEnabled(true);
			loadingInProgress = true;
		}

		@Override
		protected Object doInBackground(Object... params) {
			Log.e("trace", "trace2");
			// The range starts at the number already loaded and ends ten later: with 20 items it
			// asks for 20 to 30, and with an empty list for 0 to 10. Locale.US keeps the digits
			// ASCII whatever the device locale.
			String url = String.format(Locale.US, URL_USER_PANOS, username, adapter.items.size(), adapter.items.size()+10);
			
			InputStream is = null;
			
			// HTTP GET
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		
				SharedPreferences settings;
				// Stored cookies are sent as one header, joined with ';'. With no stored set the
				// header value is an empty string.
				settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
				Set<String> set = settings.getStringSet("dmdcookies", null);
				String c = TextUtils.join(";", set == null ? new HashSet<String>() : set);
				
				URL url1 = new URL(url);
				HttpsURLConnection client = null;
		        try {
		            client = (HttpsURLConnection) url1.openConnection();
		            client.setRequestProperty( "Cookie", c);
		        } catch (Exception e) {
		            Log.e("net", "Error !!!: " + e.getMessage());
		        } finally {
		            client.disconnect();
		        }
		        is = client.getInputStream();		
				
			} catch (UnsupportedEncodingException e) {
				// Every failure in this block returns null, which onPostExecute reports with the
				// connection toast.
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
			// Read HTTP Response
			try {
				// Read as UTF-8 line by line. Each line gets "\n" appended, so a non-empty
				// result always ends with a newline.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			Log.e("trace", "trace1");
			
			// Without a reply, the list stays as it was and only the refresh controls are
			// restored.
			if(result==null){
				// inform user about the error
				if(getActivity() != null && !getActivity().isFinishing())
					Toast.makeText(getActivity(), "Could not refresh, check your internet connection", Toast.LENGTH_SHORT).show();
				loadingInProgress = false;
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
			}else{ // has internet
				
				// Captured before appending. It tells a first page, which turns the header on with
				// a full refresh, from a later page, which is a range insert.
				final boolean hasPanos = adapter.items.size() > 0;
				int itemCount = 0;
				
				try {
		
					JSONObject jo = new JSONObject(result.toString());

					// getInt and getJSONArray throw when the key is missing. The catch below then
					// leaves items and profileUser unchanged but still finishes the refresh.
					int maxResults = jo.getInt("max_results");
					
					JSONArray array = jo.getJSONArray("panos");
					
					// Each reply carries the profile's current state, so the header counters
					// follow the server after every page.
					if(jo.has("user"))
						profileUser = new UserAccount(jo.getJSONObject("user"));
					else
						profileUser = null;
					
					// An empty array still counts as loaded when max_results is above 0, so
					// maxResults is recorded and the loop just adds nothing.
					if(array!=null && (array.length()>0 || maxResults>0)){ // new data was loaded
					
						adapter.setMaxResults(maxResults);
						
						// Only a later page counts its new items. A first page leaves this at 0
						// and takes the setShowHeader branch below.
						itemCount = hasPanos ? array.length() : 0; 
						
						for (int i = 0; i < array.length(); i++) {
							JSONObject panoJson = array.getJSONObject(i);
							// getString throws when publicid is missing, which ends the loop
							// through the catch below. Panoramas added before that stay in items.
							panoJson.getString("publicid");
	
							adapter.items.add(new Panorama(panoJson));
						}
					}
					
				} catch (Exception e) {
					Log.e("", "LoadPanosAsyncTask:" + e.getMessage());
					e.printStackTrace();
				} 
	
				loadingInProgress = false;
				
				// notify data set changed
				if(hasPanos){
					// The header sits at 0, so items[k] is at position k + 1. With 10 old and 10
					// new items, size is 20 and the insert starts at 20 - 10 + 1 = 11, covering
					// positions 11 to 20.
					adapter.notifyItemRangeInserted(adapter.items.size()-itemCount+1, itemCount);
				}
				else{
					adapter.setShowHeader(true);
					adapter.notifyDataSetChanged();
				}
					
				swipeRefresh.setRefreshing(false);
				swipeRefresh.setEnabled(true);
				
				Log.e("trace", "max before^^^^^: "+adapter.items.size()+adapter.getMaxResults());
				
				// Once every result is loaded, only top pulls remain. With max 25, 20 loaded keeps
				// both ends, and the next 5 bring 25 ≥ 25, so bottom paging stops. maxResults
				// starts at 0, so a first page that fails to parse also ends here.
				if(adapter.items.size() >= adapter.getMaxResults()){
					Log.e("trace", "max^^^^^: ");
					swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
				}
				
				// Rebuilds the options menu after each successful load.
				if(getActivity() != null)
					getActivity().invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * utc is in seconds, and multiplying by 1000 gives the milliseconds Calendar expects: 1500
	 * becomes 1,500,000. The product is a long, so large timestamps do not wrap.
	 */
	private String formatTimestamp(long utc){
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(utc*1000);
		return dateFormat.format(cal.getTime()).toString();
	}
	
	/**
	 * allow_edit follows isOwnProfile, and an OK result comes back as REQUEST_DETAIL_PANO, which
	 * reloads the list.
	 */
	private ItemClickListener panoClickListener = new ItemClickListener() {
		@Override
		public void onPanoClick(View v, int position) {
			Intent i = new Intent(getActivity(), ImageDetailActivity.class);
			i.putExtra("is_local", false);
			i.putExtra("allow_edit", isOwnProfile);
			i.putExtra("panorama_item", adapter.items.get(position-1));
			i.putExtra("show_user_picture", false);
			startActivityForResult(i, REQUEST_DETAIL_PANO);
		}
	};
	
	/**
	 * Returning true on DOWN claims the gesture, so UP and CANCEL reach this listener. UP
	 * dispatches the action; CANCEL only restores the alpha. Other actions return false.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			boolean v = false;
			
			switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN: {
	            view.setAlpha(0.5f);
	            v = true;
	            break;
	        }
	
	        case MotionEvent.ACTION_CANCEL:
	        	view.setAlpha(1f);
	            v = true;
	            break;
	
	        case MotionEvent.ACTION_UP:
	        {
	            view.setAlpha(1f);
	            
	            // The tag holds the adapter position set in onBindViewHolder. The view id is
	            // passed both as the view and as itemAction.
	            actionListener.onRowAction(view, view.getId(), ((Integer)view.getTag()).intValue());
	            v = true;
	            break;
	        }
	        }
			
			return v;
		}
	};
	
	/**
	 * Switches on the view id, not on itemAction. position is an adapter position, so every case
	 * indexes items at position - 1.
	 */
	private ItemActionListener actionListener = new ItemActionListener() {
		@Override
		public void onRowAction(View view, int itemAction, int position) {
			switch (view.getId()) {
			case R.id.imageButtonEditProfileFragmentRow:
				// The edited panorama goes as an extra. An OK result reloads the list through
				// REQUEST_EDIT_PANO.
				Intent i = new Intent(getActivity(), EditInfoActivity.class);
				i.putExtra("is_local", false);
				i.putExtra("panorama_item", adapter.items.get(position-1));
				startActivityForResult(i, REQUEST_EDIT_PANO);
				break;
				
			case R.id.imageButtonFavoriteProfileFragmentRow:
				// The task gets the items index, the URL chosen from the current state (favorite →
				// remove, otherwise add) and the public id. The dimmed button is restored when the
				// task rebinds the row.
				if(AppSettings.signedIn){
					view.setEnabled(false);
					view.setAlpha(0.5f);
					
					new FavoritePanoTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, (position-1), 
						adapter.items.get(position-1).isFavorite() ? URL_REMOVE_FAVORITE : URL_ADD_FAVORITE,
						adapter.items.get(position-1).getPublicId());
				}else{
					
					// Signed-out users get a prompt to sign in instead of a request. The button's
					// alpha is reset here because no task will rebind the row.
					if(loginDialogBuilder == null || loginDialog == null){
						loginDialogBuilder = new AlertDialog.Builder(getActivity())
						.setMessage(R.string.you_must_sign_in_to_add_a_panorama_to_your_favorites)
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loginDialog.dismiss();
							}
						})
						.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(getActivity(), AccountActivity.class);
								i.putExtra("started_for_result", true);
								startActivityForResult(i, 26);
								loginDialog.dismiss();
							}
						});
						loginDialog = loginDialogBuilder.create();
					}
					
					loginDialog.show();
					
					view.setAlpha(1);
				}
			
				break;
				
			case R.id.imageButtonUpvoteProfileFragmentRow:
				// The value sent is the opposite of the current vote: 1 sends 0 to withdraw, and
				// anything else sends 1. The false marks a panorama vote, posted as on=p.
				view.setEnabled(false);
				view.setAlpha(0.5f);
				
				new UpvotePanoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (position-1),
						adapter.items.get(position-1).getPublicId(), false,
						adapter.items.get(position-1).getUserVote() == 1 ? 0 : 1);
				break;
				
			case R.id.imageButtonShareProfileFragmentRow:
				// Only the panorama's public id goes into the shared link.
				sharePano(adapter.items.get(position-1).getPublicId());
				break;
			}
		}
	};
	
	/**
	 * Sends a plain-text link built from the public id through the system chooser.
	 */
	private void sharePano(String publicId){
		HashMap<String, String> v = new HashMap<String, String>();
		v.put("target", "android");

		Intent myIntent = new Intent(Intent.ACTION_SEND);          
	    myIntent.setType("text/plain");
	    String shareBody = "http://pano-link.example/" + publicId;
	    myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);           
	    startActivity(Intent.createChooser(myIntent, getString(R.string.share_url_msg)));
	}
	
	/**
	 * Row taps on the panorama image; position is the adapter position.
	 */
	private interface ItemClickListener {
		public void onPanoClick(View view, int position);
	}
	
	/**
	 * Button actions dispatched from touchListener with the adapter position.
	 */
	private interface ItemActionListener {
		public void onRowAction(View view, int itemAction, int position);
	}
	
	/**
	 * Pans every PartialImageView together through their static offsetX and offsetY. Gyroscope
	 * values are angular speeds per axis: values[1] moves X and values[0] moves Y, each negated
	 * and scaled. A reading of 0.35 on axis 1 lowers offsetX by 0.35 / 175 = 0.002 per event.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		// Used only as a first-event marker and never reset, so only the very first event after
		// creation is skipped.
		private long sensor_start_time = 0;
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		@Override
		public void onSensorChanged(SensorEvent event) {
			// the first event only records the start time
			if (sensor_start_time == 0)
				sensor_start_time = System.currentTimeMillis();
			else
			{
				float yaw = event.values[0];
				PartialImageView.offsetX += (-event.values[1])/175f;
				PartialImageView.offsetY += (-yaw)/150f;
			}
		}
	};
	
	
	// Logout
	public class LogoutTask extends AsyncTask {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			return requestLogout(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleLogoutResponse((String) result);

		}

		/**
		 * POSTs the logout form to auth.php with the stored cookies and returns the whole reply,
		 * or null on any failure.
		 */
		protected String requestLogout(Object... params) {

			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
				
				String data;
				// When a push notification id is stored, it goes along with the logout so the
				// server can drop it.
				if(AppSettings.notificationId!=null && !AppSettings.notificationId.isEmpty())
					data = "action=logout&params=" + "&notif_type=and" + "&notif_id=" + AppSettings.notificationId;
				else
					data = "action=logout&params=";
				
				HttpsURLConnection client = (HttpsURLConnection) new URL("https://www.pano-service.example/php/auth.php").openConnection();
	            client.setRequestMethod("POST");
	            // data.length() counts characters, and writeBytes writes one byte per character,
	            // so the header matches the body for this ASCII form.
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);
	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    // Output must be enabled before getOutputStream, which turns the request into a
	    	    // body-carrying POST.
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				// Read as ISO-8859-1 line by line; each line gets "\n" appended before JSON
				// parsing.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}

		/**
		 * Only a JSON reply whose error field is exactly 0 counts as signed out. A missing field,
		 * another value, a null reply or an unparsable one returns with nothing changed.
		 */
		protected void handleLogoutResponse(String response) {

			if (response != null) {

				try {
					JSONObject jObject = new JSONObject(response);

					if (!jObject.has("error") || jObject.getInt("error") != 0)
						return;
							
					// Refreshing states
					AppSettings.refreshFeed = true;
					// Sets each refresh flag kept in AppSettings, then clears the signed-in state
					// and every account value and counter below.
					AppSettings.favoritesChanged = true;
					AppSettings.refreshNearby = true;
					AppSettings.refreshProfile = true;
					AppSettings.refreshSearch = true;
					
					AppSettings.signedIn = false;
					
					// user account variables
					AppSettings.currentUsername = "";
					AppSettings.currentUserId = "";
					AppSettings.profilePicId = "";
					AppSettings.userBio = "";
					
					// user account counters
					AppSettings.totalPanoCount = 0;
					AppSettings.publicPanoCount = 0;
					AppSettings.favoritesCount = 0;
					AppSettings.followersCount = 0;
					AppSettings.pendingUploads = 0;
					AppSettings.unreadCount = 0;
					
					// forget the session cookies
					SharedPreferences.Editor editor = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE).edit();
					// Runs only once the server has confirmed the sign-out. From then on, every
					// request here sends an empty Cookie header. Otherwise the stored cookies stay.
					editor.putStringSet("dmdcookies", new HashSet<String>());
					editor.commit();
					
					AppSettings.saveSession(getActivity(), 0);
					
					// Clear push notification settings on server
					if(AppSettings.notificationId!=null && !AppSettings.notificationId.isEmpty()){
						// ClearSyncTask is started before the stored notification id is blanked in
						// memory and in storage.
						new ClearSyncTask(getActivity(), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						
						AppSettings.notificationId = "";
						AppSettings.saveNotificationId(getActivity(), "");
					}

				} catch (JSONException e) {
					Log.e("JSONException", e.getMessage() == null ? "null" : e.getMessage());
					e.printStackTrace();
					return;
				} catch (Exception e) {
					Log.e("Exception", e.getMessage() == null ? "null" : e.getMessage());
					e.printStackTrace();
					return;
				}
				
				// The host is cast to MainActivity. If it is another activity or is gone, the
				// exception is swallowed and nothing more happens.
				try {
					((MainActivity)getActivity()).onLogoutComplete();
				} catch (Exception e) {
					// failures here are ignored
				}
			}
		}
	}
	
	
	public class BioUpdateTask extends AsyncTask {

		/**
		 * A non-cancelable spinner shown while the bio POST runs; handleBioUpdateResponse
		 * dismisses it before anything else.
		 */
		ProgressDialog progressDialog;

		String bioText;
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
			
			// Read here on the main thread before doInBackground starts, since views must not be
			// touched from the background thread.
			bioText = bioInput.getText().toString();

		}

		@Override
		protected Object doInBackground(Object... params) {

			return sendBioUpdate(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleBioUpdateResponse((String) result);

		}

		protected String sendBioUpdate(Object... params) {

			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		        
		        // URL-encodes the bio so spaces and '&' cannot break the form: "a b&c" is sent as
		        // "a+b%26c". The one-argument encode uses the platform default charset.
		        String data = "action=update_user_info&params=&bio=" + URLEncoder.encode(bioText);
				
		        HttpsURLConnection client = (HttpsURLConnection) new URL("https://www.pano-service.example/php/auth.php").openConnection();
	            client.setRequestMethod("POST");
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);
	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}

		protected void handleBioUpdateResponse(String response) {

			// Dismissed first, so the spinner goes away on every outcome, including a null reply.
			progressDialog.dismiss();

			if (response != null) {

				try {
					JSONObject jObject = new JSONObject(response);

					// The bio counts as saved only when success is true. The reply's account
					// object then refreshes the cached values.
					if (jObject.has("success")) {

						boolean success = jObject.getBoolean("success");
						if(success){
							// Copies the account's fields into AppSettings. getPanoCount() fills
							// both the public and the total panorama counts.
							UserAccount account = new UserAccount(jObject.getJSONObject("account"));
							AppSettings.profilePicId = account.getProfilePicId();
							AppSettings.userBio = account.getBio();
							AppSettings.followersCount = account.getFollowersCount();
							AppSettings.upvotesCount = account.getUpvotersCount();
							AppSettings.favoritesCount = account.getFavoritesCount();
							AppSettings.publicPanoCount = account.getPanoCount();
							AppSettings.totalPanoCount = account.getPanoCount();
							
							// Updates the shown profile's bio and rebinds the header at position
							// 0, so the new text appears without reloading.
							if(adapter!=null) {
								if(profileUser!=null)
									profileUser.setBio(AppSettings.userBio);
								adapter.notifyItemChanged(0);
							}
							return;
						}
					}

				} catch (JSONException e) {

				}
			}
			// A missing, malformed or refused reply leaves the bio unsaved.
			if(getActivity()!=null && !getActivity().isFinishing())
				Toast.makeText(getActivity(), "Bio update failed, please try again", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class FavoritePanoTask extends AsyncTask {

		/**
		 * position is the items index, not the adapter position. handleFavoriteResponse rebinds
		 * adapter position position + 1.
		 */
		int position;
		String panoPublicId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			return sendFavoriteRequest(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleFavoriteResponse((String) result);

		}

		protected String sendFavoriteRequest(Object... params) {

			// params: [0] is the items index (already position - 1), [1] the add or remove URL,
			// and [2] the panorama's public id.
			position = (Integer) params[0];
			String url = (String) params[1];
			panoPublicId = (String) params[2];

			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		        
		        // The form carries only the panorama's id; the URL decides between add and remove.
		        String data = "publicid=" + panoPublicId;
		        
	            HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
	            client.setRequestMethod("POST");
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);
	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}
		
		/**
		 * On success, toggleFavorite flips the local state and its result picks the message. True
		 * means added, and on the own profile it raises the favorites count by one; false means
		 * removed, and it lowers it by one.
		 */
		protected void handleFavoriteResponse(String response) {
			if (response != null) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.has("success")) {
						if(jObject.getBoolean("success") && adapter!=null){
							
							Panorama pano = adapter.items.get(position);
							if(pano!=null){
								
								String msg = "";
								
								if(pano.toggleFavorite()){
									msg = pano.getTitle()+" "+getResources().getString(R.string.has_been_added_to_your_favorites);
									
									if(isOwnProfile){
										AppSettings.favoritesCount++;
										
										if(profileUser!=null)
											profileUser.setFavoritesCount(profileUser.getFavoritesCount()+1);
									}
								}
								else{
									msg = pano.getTitle()+" "+getResources().getString(R.string.has_been_removed_from_your_favorites);
									
									if(isOwnProfile){
										AppSettings.favoritesCount--;
										
										if(profileUser!=null)
											profileUser.setFavoritesCount(profileUser.getFavoritesCount()-1);
									}
								}
								
								if(getActivity()!=null && !getActivity().isFinishing())
									Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							
								// Flags the favorites change in AppSettings after each successful
								// toggle, on any profile.
								AppSettings.favoritesChanged = true;
							}
						}
						
					}else{
						// fallback
						if(adapter.items.get(position)!=null){
							// Without a success field, the message depends on the unchanged local
							// state: a panorama still marked favorite reports a failed removal,
							// otherwise a failed add.
							if(adapter.items.get(position).isFavorite())
								Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
							else
								Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
						}	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// A null reply gives the same failure messages as a reply without a success field.
				if(adapter.items.get(position)!=null){
					if(adapter.items.get(position).isFavorite())
						Toast.makeText(getActivity(), getString(R.string.error_removing_from_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(getActivity(), getString(R.string.error_adding_to_your_favorites, adapter.items.get(position).getTitle()), Toast.LENGTH_SHORT).show();
				}
			}
			
			// Both rebinds run on every outcome. The row re-enables its dimmed button, and the
			// header picks up any new favorites count.
			adapter.notifyItemChanged(position+1);
			adapter.notifyItemChanged(0);
		}
	}
	
	private class FollowUserTask extends AsyncTask {

		/**
		 * The header holder passed at tap time. The reply handler writes straight into its views.
		 */
		ProfileHeaderHolder holder;
		
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			return sendFollowRequest(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleFollowResponse((String) result);

		}

		protected String sendFollowRequest(Object... params) {

			// params[0] must be the header holder. profileUser is read here on the background
			// thread, so it must be non-null when the tap happens.
			holder = (ProfileHeaderHolder) params[0];
			
			String userPublicId = profileUser.getPublicId();
			// Already following sends the remove request; otherwise the add request.
			String url = profileUser.isFollowing() ?  URL_REMOVE_FOLLOW : URL_ADD_FOLLOW;
			
			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		        
		        String data = "publicid=" + userPublicId;
		        
	            HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
	            client.setRequestMethod("POST");
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);
	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}
		
		/**
		 * Only a reply with success true flips the follow state. A failure changes nothing but
		 * still re-enables the button.
		 */
		protected void handleFollowResponse(String response) {
			if (response != null) {
				try {
					JSONObject jObject = new JSONObject(response);
					if (jObject.has("success") && jObject.getBoolean("success") && profileUser!=null) {
						
						boolean following = !profileUser.isFollowing();
						profileUser.setFollowing(following);
						
						final String followBtnText = following ? "Unfollow" : "Follow";
						SpannableString ss = new SpannableString(followBtnText);
						ClickableSpan span = new ClickableSpan() {
							@Override
							public void onClick(View widget) {}
						};
						ss.setSpan(span, 0, followBtnText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.followButton.setText(ss);
						
						// Moves the cached count by one: 5 followers become 6 on follow, and 1
						// becomes 0 on unfollow. At 0, the text loses its listener.
						followerCount = following ? followerCount + 1 : followerCount - 1;
						
						if(followerCount>0){
							SpannableString ss1 = new SpannableString(followerCount+"\nFollowers");
							ClickableSpan span1 = new ClickableSpan() {
								@Override
								public void onClick(View widget) {
								}
							};
							ss1.setSpan(span1, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
							holder.followersText.setText(ss1);
						}
						
						else{
							holder.followersText.setText(followerCount+"\nFollowers");
							holder.followersText.setOnClickListener(null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Runs on every outcome and undoes the dimming set when the button was tapped.
			holder.followButton.setAlpha(1f);
			holder.followButton.setEnabled(true);
		}
	}
	
	private class UpvoteUserTask extends AsyncTask {

		/**
		 * Filled in sendVoteRequest and read back in handleVoteResponse to apply the same value
		 * that was sent.
		 */
		Boolean voteOnUser;
		ProfileHeaderHolder holder;
		Integer upvoteValue;
		String userPublicId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			return sendVoteRequest(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handleVoteResponse((String) result);

		}

		/**
		 * The value comes from profileUser at send time: status 1 sends 0, and any other status
		 * sends 1. params[0] is the on-user flag (true → on=u), and params[1] is the header
		 * holder.
		 */
		protected String sendVoteRequest(Object... params) {

			userPublicId = profileUser.getPublicId();
			voteOnUser = (Boolean) params[0];
			upvoteValue = profileUser.getUpvoteStatus()==1 ? 0 : 1;
			holder = (ProfileHeaderHolder) params[1];
			
			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);

				String url = URL_VOTE;
		        
		        // Sends the vote value as text, so 1 goes as "1".
		        String data = "publicid=" + userPublicId + "&on=" + (voteOnUser ? "u" : "p") + "&value=" + upvoteValue.toString();
		        
	            HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
	            client.setRequestMethod("POST");
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);

	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}

		/**
		 * A reply with success true stores the sent value and updates the icon and counter. A
		 * success of false or a missing field shows the vote-failed toast, and a null reply shows
		 * the server toast.
		 */
		protected void handleVoteResponse(String response) {
			if (response != null) {
				try {
					JSONObject jObject = new JSONObject(response);
					
					if (jObject.has("success")) {
						if(jObject.getBoolean("success")){
							// success
							if(profileUser!=null){
								profileUser.setUpvoteStatus(upvoteValue);
								
								holder.upvoteUserButton.setImageResource(profileUser.getUpvoteStatus() == 1 ? R.drawable.upok : R.drawable.up);	
								
								// upvoters count
								upvoteCount = upvoteValue==1 ? upvoteCount + 1 : upvoteCount - 1;
								
								// 12 upvoters become 13 on an upvote. Withdrawing from 1 shows 0
								// as plain text with its listener removed.
								if(upvoteCount>0){
									SpannableString ss = new SpannableString(upvoteCount+"\nUpvoters");
									ClickableSpan span = new ClickableSpan() {
										@Override
										public void onClick(View widget) { }
									};
									ss.setSpan(span, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // underlining only component
									holder.upvotersText.setText(ss);
								}else{
									holder.upvotersText.setText(upvoteCount+"\nUpvoters");
									holder.upvotersText.setOnClickListener(null);
								}									

							}
								
						}else{
							Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
						}
						
					}else{
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}
			
			// Runs on every outcome and undoes the dimming set on tap.
			holder.upvoteUserButton.setAlpha(1f);
			holder.upvoteUserButton.setEnabled(true);
		}
	}
	
	private class UpvotePanoTask extends AsyncTask {

		/**
		 * Filled in sendPanoVoteRequest from the task arguments and read back in
		 * handlePanoVoteResponse.
		 */
		Boolean voteOnUser;
		Integer upvoteValue;
		Integer position;
		String publicId;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground(Object... params) {

			return sendPanoVoteRequest(params);

		}

		@Override
		protected void onPostExecute(Object result) {

			handlePanoVoteResponse((String) result);

		}

		/*
		 * params[0] -> position (Integer)
		 * params[1] -> public id (String)
		 * params[2] -> voteOnUser (Boolean)
		 * params[3] -> value (Integer)
		 */
		protected String sendPanoVoteRequest(Object... params) {

			position = (Integer) params[0];
			publicId = (String) params[1];
			voteOnUser = (Boolean) params[2];
			upvoteValue = (Integer) params[3];
			
			InputStream is = null;
			
			try {
				new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		        
		        // on=p when voteOnUser is false, as actionListener always sends for row buttons.
		        String data = "publicid=" + publicId + "&on=" + (voteOnUser ? "u" : "p") + "&value=" + upvoteValue.toString();

				// Same address as URL_VOTE, written out here.
				String url = "https://www.pano-service.example/api/vote/";
		        
	            HttpsURLConnection client = (HttpsURLConnection) new URL(url).openConnection();
	            client.setRequestMethod("POST");
	            client.setRequestProperty("Content-length", String.valueOf(data.length()));
	            client.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            
	    	    SharedPreferences settings;
	    	    settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
	    	    Set<String> set = settings.getStringSet("dmdcookies", null);
	    	    String c = TextUtils.join(";", set==null ? new HashSet<String>() : set);
	    	    client.setRequestProperty( "Cookie", c);
	    	    
	    	    client.setDoOutput(true);
	    	    client.setDoInput(true);
	    	    
	    	    // Send post request
	    	    DataOutputStream os = new DataOutputStream(client.getOutputStream());
	    	    os.writeBytes(data);
	    	    os.close();
	    	    
	    	    is = client.getInputStream();
		        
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
			// Read HTTP Response
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				if (is != null)
					is.close();
				return sb.toString();
			} catch (Exception e1) {
				Log.e("StringBuilding", "Error converting result " + (e1.getMessage() == null ? "null" : e1.getMessage()));
			}
			return null;
		}

		/**
		 * On success the row's vote flag and count follow the sent value. With 7 votes,
		 * upvoteValue 1 gives 8, and 0 gives 6.
		 */
		protected void handlePanoVoteResponse(String response) {
			
			if (response != null) {
				try {
					JSONObject jObject = new JSONObject(response);

					if (jObject.has("success")) {
						
						if(jObject.getBoolean("success")){
							// success
							
							if(voteOnUser){ // user upvote
								
								if(profileUser!=null)
									profileUser.setUpvoteStatus(upvoteValue);
								
							}else{ // panorama upvote
								Panorama pano = adapter.items.get(position);
								
								if(pano!=null){
									pano.setUserVote(upvoteValue);
									
									if(upvoteValue==1) // just got upvoted
										pano.setVoteCount(pano.getVoteCount()+1);
									else
										pano.setVoteCount(pano.getVoteCount()-1);
									
									adapter.items.set(position, pano);
								}
							}
						}
						
					}else{
						Toast.makeText(getActivity(), "Vote failed, please try again", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				Toast.makeText(getActivity(), "Could not contact server, please try again", Toast.LENGTH_SHORT).show();
			}
			
			
			// For a panorama vote the row is rebound on every outcome. This shows the current icon
			// and re-enables the button dimmed in actionListener.
			if(voteOnUser){
				if(getActivity()!=null)
					getActivity().invalidateOptionsMenu();
			}
			// refresh the voted row
			else{
				adapter.notifyItemChanged(position+1);
			}
		}
	}
	
}
