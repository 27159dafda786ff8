/*
 * Hosts the navigation drawer: a RecyclerView whose row 0 is an account header and whose rows 1 to
 * 5 swap the matching screen into R.id.content_frame. The fields selectedIndex and previousIndex
 * are shared by row clicks, back handling, sign-in results, drawer callbacks and onResume(). Each
 * of these updates the two indexes, refreshes the affected rows and then calls selectItem(), which
 * replaces the content fragment and sets the toolbar title. setUp() must be called by the host
 * after the view exists, because it supplies the DrawerLayout and the floating button that the
 * click and drawer code use. A background session check fills in the header when the user is not
 * yet signed in.
 */
package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnykov.fab.FloatingActionButton;
import com.qj.ipai.camera.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DrawerFragment extends Fragment {
	private DrawerLayout drawerLayout;
	private FloatingActionButton fab;
	private DrawerAdapter drawerAdapter;
	private RecyclerView drawerView;
	/**
	 * Indexes match adapter positions and selectItem() cases: entry 0 is an empty placeholder for
	 * the header and entries 1 to 5 are Feed, Gallery, Profile, Search and Settings.
	 */
	private ArrayList<MenuItem> menuItems;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * Starts at 1 to match the selectItem(1) call in onCreateView(), so the Feed row is
	 * highlighted on first bind.
	 */
	private int selectedIndex = 1;
	/**
	 * Holds the row that lost the highlight, so only that row and the new one need rebinding.
	 */
	private int previousIndex;
	private Handler handler;
	/**
	 * Read by the header bind to choose between the progress bar and the "Sign in" state.
	 */
	private boolean authenticating;
	/**
	 * Set once the header picture first loads and never cleared here, so the follow-up header
	 * rebind happens at most once per fragment instance.
	 */
	private boolean headerImageLoaded;
	/**
	 * Filled by String.format with the user id, the picture id and a height in pixels; the header
	 * passes 128.
	 */
	private String imageUrlFormat = "https://static.photos.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	private BackHandler backHandler;
	/**
	 * Static request flags, set outside this class, that ask the drawer to switch screens on its
	 * next resume (pendingGallery) or open (pendingFeed, pendingProfile).
	 */
	public static boolean pendingGallery = false;
	public static boolean pendingFeed = false;
	public static boolean pendingProfile = false;
	public Fragment[] fragments = new Fragment[6];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("dbg", "drawer frag oncreate");
		super.onCreate(savedInstanceState);
		fragments[0] = new FeedFragment();
		fragments[1] = new GalleryFragment();
		fragments[2] = new ProfileFragment();
		fragments[3] = new SearchFragment();
		fragments[4] = new SettingsFragment();
		fragments[5] = new UnderConstructionFragment();
		{
			getFragmentManager().beginTransaction().commit();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_fragment, container, false);
		drawerView = (RecyclerView) view.findViewById(R.id.drawerRecyclerView);
		handler = new Handler();
		menuItems = new ArrayList<MenuItem>();
		// Placeholder entry with no icon and an empty title; it keeps list indexes aligned with
		// adapter positions, and row 0 is drawn by the header layout instead.
		menuItems.add(new MenuItem(0, ""));
		menuItems.add(new MenuItem(R.drawable.feed, "Feed"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_gallery, "Gallery"));
		menuItems.add(new MenuItem(R.drawable.profile, "Profile"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_search, "Search"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_preferences, "Settings"));
		drawerAdapter = new DrawerAdapter(getActivity());
		drawerView.setAdapter(drawerAdapter);
		drawerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		drawerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerView, new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Tapping the header opens the account screen for a result with request code 5
				// when signed out; when signed in, the tap does nothing.
				if(position==0)
				{
					if(!AppSettings.signedIn) {
						Intent intent = new Intent(DrawerFragment.this.getActivity(), AccountActivity.class);
						intent.putExtra("started_for_result", true);
						DrawerFragment.this.startActivityForResult(intent, 5);
					}
				} else if(position==3) {
					// The Profile row needs an account: signed-out users get the sign-in screen,
					// and the switch to Profile then happens in onActivityResult() on success.
					if(!AppSettings.signedIn) {
						Intent intent = new Intent(DrawerFragment.this.getActivity(), AccountActivity.class);
						intent.putExtra("started_for_result", true);
						DrawerFragment.this.startActivityForResult(intent, 5);
					} else if (position != selectedIndex) {
						// The old index is saved before it is overwritten, so both the old row and
						// the new row are passed to notifyItemChanged(). Row binding reads the selected state from
						// selectedIndex.
						previousIndex = selectedIndex;
						selectedIndex = position;
						if (previousIndex != selectedIndex)
							drawerAdapter.notifyItemChanged(previousIndex);
						drawerAdapter.notifyItemChanged(selectedIndex);
						selectItem(position);
						drawerLayout.closeDrawers();
					}
				}
				else {
					// A tap on the row already shown is ignored, so its fragment is not rebuilt.
					if (position != selectedIndex) {
						previousIndex = selectedIndex;
						selectedIndex = position;
						if (previousIndex != selectedIndex)
							drawerAdapter.notifyItemChanged(previousIndex);
						drawerAdapter.notifyItemChanged(selectedIndex);
						selectItem(position);
						drawerLayout.closeDrawers();
					}
				}

			}
		}

		));
		selectItem(1);
		// Only a signed-out start triggers the session check; a signed-in user gets the account
		// header on the first bind.
		if(!AppSettings.signedIn)
		{
			SessionCheckTask sessionTask = new SessionCheckTask(getActivity(), new SessionCheckListener() {

				@Override
				public void onSessionChecked(boolean result) {
					authenticating = false;
					if(drawerAdapter != null)
						drawerAdapter.notifyItemChanged(0);
				}
			});
			// While authenticating is true, the header binds the progress bar and the
			// "authenticating" text. The listener clears the flag and passes 0 to notifyItemChanged(),
			// so the header shows the account or "Sign in".
			drawerAdapter.notifyItemChanged(0);
			authenticating = true;
			sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The adapter exists here because onCreateView() runs before onResume();
		// notifyDataSetChanged() rebinds every row, since previousIndex is not used for a targeted
		// refresh.
		if(pendingGallery) {
			pendingGallery = false;
			previousIndex = selectedIndex;
			selectedIndex = 2;
			drawerAdapter.notifyDataSetChanged();
			selectItem(2);
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Request code 5 is the sign-in started from the header or Profile row; on RESULT_OK
			// the drawer moves to Profile, e.g. from Feed (1) to Profile (3), rebinding rows 1 and
			// 3.
			case 5: {
				if (resultCode == Activity.RESULT_OK) {
					// show profile
					previousIndex = selectedIndex;
					selectedIndex = 3;
					if (previousIndex != selectedIndex)
						drawerAdapter.notifyItemChanged(previousIndex);
					drawerAdapter.notifyItemChanged(selectedIndex);
					selectItem(3);
					drawerLayout.closeDrawers();
				}
			}
			// falls through to refresh the drawer header
			case 4:
			{
				if(resultCode == Activity.RESULT_OK)
					drawerAdapter.notifyItemChanged(0);
			}
		}
	}
	/**
	 * Returns the handler the host activity calls on Back. drawerLayout and fab are assigned only
	 * here, so this must run before any row click or sign-in result reaches closeDrawers() or the
	 * drawer callbacks touch the button.
	 */
	public BackHandler setUp(DrawerLayout drawerLayout, Toolbar toolbar, FloatingActionButton fab) {
		this.drawerLayout = drawerLayout;
		this.fab = fab;

		// The toggle links the toolbar icon to the drawer, keeps the button untappable while the
		// drawer is open and fades it while sliding.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
				DrawerFragment.this.getActivity().invalidateOptionsMenu();
				DrawerFragment.this.fab.setClickable(false);
				// Pending requests are applied when the drawer opens; if both flags are set, Feed
				// is selected first and Profile second, so Profile ends up shown.
				if(pendingFeed) {
					pendingFeed = false;
					previousIndex = selectedIndex;
					selectedIndex = 1;
					drawerAdapter.notifyDataSetChanged();
					selectItem(1);
				}
				if(pendingProfile) {
					pendingProfile = false;
					previousIndex = selectedIndex;
					selectedIndex = 3;
					drawerAdapter.notifyDataSetChanged();
					selectItem(3);
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				DrawerFragment.this.getActivity().invalidateOptionsMenu();
				DrawerFragment.this.fab.setClickable(true);
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Fades the button as the drawer opens: offset 0 gives alpha 1.0, 0.5 gives 0.7
				// and a fully open drawer gives 0.4.
				DrawerFragment.this.fab.setAlpha(1.0f - 0.6f * slideOffset);
				// Rebinds the header near the closed position so it reflects any sign-in change by
				// the time the drawer is pulled out.
				if(slideOffset < 0.2f)
					drawerAdapter.notifyItemChanged(0);
			}
		};
		this.drawerLayout.setDrawerListener(drawerToggle);

		// Posted so that drawerToggle.syncState() runs after the current setup pass rather than during it.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
		backHandler = new BackHandler() {
			@Override
			public boolean handleBack() {
				// Any screen other than Feed goes back to Feed and consumes the event, e.g. Search
				// (4) returns to 1 with true; on Feed it returns false so the host handles Back
				// itself.
				if(selectedIndex > 1) {
					previousIndex = selectedIndex;
					selectedIndex = 1;
					if (previousIndex != selectedIndex)
						drawerAdapter.notifyItemChanged(previousIndex);
					drawerAdapter.notifyItemChanged(selectedIndex);
					selectItem(1);
					return true;
				} else {
					return false;
				}
			}
		};
		return backHandler;
	}

	/**
	 * Builds a new fragment on every call, so the shown screen starts with fresh state. Positions
	 * 1 to 5 map to the menu screens; any other value gets UnderConstructionFragment. The title
	 * comes from menuItems, so position must be within that list.
	 */
	private void selectItem(int position) {
		Log.e("dbg", "drawerselectitem: " + position);
		Fragment fragment;
		String tag;
		FragmentTransaction t = getFragmentManager().beginTransaction();
		switch (position) {
			case 1:
				fragment = new FeedFragment();
				tag = "FRAGMENT_FEED";
				break;
			case 2:
				fragment = new GalleryFragment();
				tag = "FRAGMENT_GALLERY";
				break;
			case 3:
				fragment = new ProfileFragment();
				tag = "FRAGMENT_PROFILE";
				break;
			case 4:
				fragment = new SearchFragment();
				tag = "FRAGMENT_SEARCH";
				break;
			case 5:
				fragment = new SettingsFragment();
				tag = "FRAGMENT_SETTING";
				break;
			default:
				fragment = new UnderConstructionFragment();
				tag = "FRAGMENT_CONSTRUCTION";
				break;
		}

        // Screen switches are not put on the back stack; Back navigation goes through handleBack()
        // instead.
        t.disallowAddToBackStack();
		t.replace(R.id.content_frame, fragment, tag);
		t.commit();
		// The cast requires the host activity to be an AppCompatActivity. The title is set
		// only when getSupportActionBar() is non-null.
		if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(menuItems.get(position).title);
	}

	private class DrawerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private LayoutInflater inflater;

		public DrawerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			// Type 0 comes from getItemViewType() for position 0 only, so exactly one header
			// holder exists.
			if(type == 0) {
				View v = inflater.inflate(R.layout.drawer_top_item, viewGroup, false);
				return new TopViewHolder(v);
			} else {
				View v = inflater.inflate(R.layout.drawer_row_item, viewGroup, false);
				return new RowViewHolder(v);
			}
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
			if (getItemViewType(position) == 0) {
				TopViewHolder h = (TopViewHolder) vh;
				// The header has three states: signed in with name and picture, checking the
				// session with a spinner, or signed out with the sign-in image and text.
				if(AppSettings.signedIn) {
					h.profileImage.setVisibility(View.VISIBLE);
					h.loadingBar.setVisibility(View.GONE);
					h.nameText.setText(AppSettings.currentUsername);
					// Only the first callback posts the header rebind through handler instead of
					// calling notifyItemChanged(0) from inside this bind: the rebind loads the picture
					// again, from the memory cache, which calls back at once.
					Picasso.with(DrawerFragment.this.getActivity()).load(String.format(imageUrlFormat, AppSettings.currentUserId, AppSettings.profilePicId, 128)).placeholder(R.drawable.profile).into(h.profileImage, new Callback() {
						@Override
						public void onSuccess() {
							if(drawerAdapter != null && !headerImageLoaded) {
								headerImageLoaded = true;
								handler.post(new Runnable() {
									@Override
									public void run() {
										drawerAdapter.notifyItemChanged(0);
									}
								});
							}
						}
						@Override
						public void onError() {
						}
					});
					h.profileImage.invalidate();
				} else {
					if(authenticating) {
						h.nameText.setText(R.string.authenticating);
						h.profileImage.setVisibility(View.GONE);
						h.loadingBar.setVisibility(View.VISIBLE);
					} else {
						h.nameText.setText(R.string.sign_in);
						h.profileImage.setImageResource(R.drawable.sign_in);
						h.profileImage.setVisibility(View.VISIBLE);
						h.loadingBar.setVisibility(View.GONE);
					}
				}
			} else {
				// Rows read their icon, title and highlight from menuItems and selectedIndex, so
				// changing either needs a notify call for the affected positions.
				MenuItem menuItem = menuItems.get(position);
				((RowViewHolder) vh).icon.setImageResource(menuItem.iconRes);
				((RowViewHolder) vh).label.setText(menuItem.title);
				if (position == selectedIndex)
					((RowViewHolder) vh).container.setSelected(true);
				else
					((RowViewHolder) vh).container.setSelected(false);
			}
		}

		@Override
		public int getItemCount() {
			return menuItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// View type 0 is the header layout and type 1 is a menu row. It must agree with the
			// type check in onCreateViewHolder(ViewGroup, int).
			return (position == 0) ? 0 : 1;
		}
	}

	/**
	 * One drawer entry: a drawable resource id (0 for the header placeholder) and the text used
	 * for both the row label and the toolbar title.
	 */
	private class MenuItem {
		int iconRes;
		String title;

		public MenuItem(int iconRes, String title) {
			this.iconRes = iconRes;
			this.title = title;
		}
	}

	/**
	 * Caches the row's container, icon and label; the container's selected state draws the
	 * highlight.
	 */
	private class RowViewHolder extends RecyclerView.ViewHolder {
		RelativeLayout container;
		ImageView icon;
		TextView label;

		public RowViewHolder(View itemView) {
			super(itemView);
			container = (RelativeLayout)itemView.findViewById(R.id.drawer_row_relativelayout);
			icon = (ImageView) itemView.findViewById(R.id.drawer_row_imageview);
			label = (TextView) itemView.findViewById(R.id.drawer_row_textview);
		}
	}

	/**
	 * Caches the header views so each bind only switches visibility and content.
	 */
	private class TopViewHolder extends RecyclerView.ViewHolder {
		CircularImageView profileImage;
		TextView nameText;
		ProgressBar loadingBar;

		public TopViewHolder(View itemView) {
			super(itemView);
			profileImage = (CircularImageView) itemView.findViewById(R.id.drawer_top_profile);
			nameText = (TextView) itemView.findViewById(R.id.drawer_top_name);
			loadingBar = (ProgressBar) itemView.findViewById(R.id.drawer_top_loading);
		}
	}


	/**
	 * Implemented by setUp(); returns true when the drawer consumed Back by returning to Feed.
	 */
	public static interface BackHandler {
		boolean handleBack();
	}

	/**
	 * Receives the tapped child view and its adapter position, which here indexes menuItems.
	 */
	private static interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	/**
	 * Only single taps reach onItemClick, because onSingleTapUp returns true. onInterceptTouchEvent(RecyclerView,
	 * MotionEvent) always returns false, so the list keeps its normal scrolling.
	 */
	private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

		private GestureDetector gestureDetector;
		private OnItemClickListener listener;

		public RecyclerTouchListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
			this.listener = listener;
			gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
					if (child != null && RecyclerTouchListener.this.listener != null) {
					}
				}
			});
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			View child = rv.findChildViewUnder(e.getX(), e.getY());
			// The gesture detector returns true only when a single tap completes, so press, scroll
			// and long-press events do not trigger a click; the event is still passed through.
			if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
				listener.onItemClick(child, rv.getChildAdapterPosition(child));
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {
		}
	}

}
