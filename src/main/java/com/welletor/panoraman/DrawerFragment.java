package com.welletor.panoraman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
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

import java.util.ArrayList;

/**
 * Hosts the navigation drawer. Position 0 is the account header and positions 1 to 5 are menu
 * rows, and the same number picks the screen in selectItem and the title in menuItems.
 */
public class DrawerFragment extends Fragment {
	private DrawerLayout drawerLayout;
	private FloatingActionButton fab;
	private DrawerAdapter drawerAdapter;
	private RecyclerView drawerView;
	private ArrayList<MenuItem> menuItems;
	private android.support.v7.app.b drawerToggle;
	/**
	 * Starts at 1 (Feed) to match the selectItem(1) call in the view setup. Position 0 is the
	 * header and is never treated as a selected row.
	 */
	private int selectedIndex = 1;
	private int previousIndex;
	private Handler handler;
	private boolean authenticating;
	private String imageUrlFormat = "https://static.photos.example/php/getimage.php?euid=%s&ppeid=%s&h=%d";
	private BackHandler backHandler;
	public static boolean pendingGallery = false;
	public static boolean pendingFeed = false;
	public static boolean pendingProfile = false;
	public Fragment[] fragments = new Fragment[6];

	@Override
	public void a(Bundle savedInstanceState) {
		Log.e("dbg", "drawer frag oncreate");
		super.a(savedInstanceState);
		fragments[0] = new FeedFragment();
		fragments[1] = new GalleryFragment();
		fragments[2] = new ProfileFragment();
		fragments[3] = new SearchFragment();
		fragments[4] = new SettingsFragment();
		fragments[5] = new UnderConstructionFragment();
		{
			k().a().b();
		}

	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.drawer_fragment, container, false);
		drawerView = (RecyclerView) view.findViewById(R.id.drawerRecyclerView);
		handler = new Handler();
		menuItems = new ArrayList<MenuItem>();
		// Placeholder so that list indexes equal adapter positions and selectItem cases. Removing
		// it would shift every title by one.
		menuItems.add(new MenuItem(0, ""));
		menuItems.add(new MenuItem(R.drawable.feed, "Feed"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_gallery, "Gallery"));
		menuItems.add(new MenuItem(R.drawable.profile, "Profile"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_search, "Search"));
		menuItems.add(new MenuItem(android.R.drawable.ic_menu_preferences, "Settings"));
		drawerAdapter = new DrawerAdapter(i());
		drawerView.setAdapter(drawerAdapter);
		drawerView.setLayoutManager(new LinearLayoutManager(i()));
		drawerView.a(new RecyclerTouchListener(i(), drawerView, new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// A header tap opens the account screen only when signed out. When signed in, the
				// tap does nothing.
				if(position==0)
				{
					if(!AppSettings.signedIn) {
						Intent intent = new Intent(DrawerFragment.this.i(), AccountActivity.class);
						intent.putExtra("started_for_result", true);
						DrawerFragment.this.a(intent, 5);
					}
				} else if(position==3) {
					// Profile needs an account. A signed-out tap goes to the account screen with
					// request code 5, and a successful result there shows the profile.
					if(!AppSettings.signedIn) {
						Intent intent = new Intent(DrawerFragment.this.i(), AccountActivity.class);
						intent.putExtra("started_for_result", true);
						DrawerFragment.this.a(intent, 5);
					} else if (position != selectedIndex) {
						// The old index is saved before it is overwritten, so both the old row and
						// the new row are passed to c(). Row binding reads the selected state from
						// selectedIndex.
						previousIndex = selectedIndex;
						selectedIndex = position;
						if (previousIndex != selectedIndex)
							drawerAdapter.c(previousIndex);
						drawerAdapter.c(selectedIndex);
						selectItem(position);
						drawerLayout.b();
					}
				}
				else {
					if (position != selectedIndex) {
						previousIndex = selectedIndex;
						selectedIndex = position;
						if (previousIndex != selectedIndex)
							drawerAdapter.c(previousIndex);
						drawerAdapter.c(selectedIndex);
						selectItem(position);
						drawerLayout.b();
					}
				}

			}
		}

		));
		selectItem(1);
		if(!AppSettings.signedIn)
		{
			SessionCheckTask sessionTask = new SessionCheckTask(i(), new SessionCheckListener() {

				@Override
				public void onSessionChecked(boolean result) {
					authenticating = false;
					if(result && drawerAdapter != null)
						drawerAdapter.c(0);
				}
			});
			// While authenticating is true, the header binds the progress bar and the
			// "authenticating" text. The listener clears the flag and passes 0 to c() only when
			// the check succeeded.
			drawerAdapter.c(0);
			authenticating = true;
			sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return view;
	}
	@Override
	public void r() {
		super.r();
		// The static flag is consumed once, here on resume, so the gallery opens a single time per
		// request.
		if(pendingGallery) {
			pendingGallery = false;
			previousIndex = selectedIndex;
			selectedIndex = 2;
			drawerAdapter.e();
			selectItem(2);
		}
	}
	@Override
	public void a(int requestCode, int resultCode, Intent data) {
		super.a(requestCode, resultCode, data);
		switch (requestCode) {
			case 5: {
				if (resultCode == Activity.RESULT_OK) {
					// show profile
					previousIndex = selectedIndex;
					selectedIndex = 3;
					if (previousIndex != selectedIndex)
						drawerAdapter.c(previousIndex);
					drawerAdapter.c(selectedIndex);
					selectItem(3);
					drawerLayout.b();
				}
			}
			// falls through to refresh the drawer header
			case 4:
			{
				if(resultCode == Activity.RESULT_OK)
					drawerAdapter.c(0);
			}
		}
	}
	/**
	 * Must run before any row click or activity result, because both of those use drawerLayout.
	 * The returned handler is for the host's back key.
	 */
	public BackHandler setUp(DrawerLayout drawerLayout, Toolbar toolbar, FloatingActionButton fab) {
		this.drawerLayout = drawerLayout;
		this.fab = fab;

		drawerToggle = new android.support.v7.app.b(i(), this.drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void a(View view) {
				super.a(view);
				DrawerFragment.this.i().invalidateOptionsMenu();
				DrawerFragment.this.fab.setClickable(false);
				// Both pending flags are static and are consumed when this callback runs.
				if(pendingFeed) {
					pendingFeed = false;
					previousIndex = selectedIndex;
					selectedIndex = 1;
					drawerAdapter.e();
					selectItem(1);
				}
				if(pendingProfile) {
					pendingProfile = false;
					previousIndex = selectedIndex;
					selectedIndex = 1;
					drawerAdapter.e();
					selectItem(3);
				}
			}

			@Override
			public void b(View view) {
				super.b(view);
				DrawerFragment.this.i().invalidateOptionsMenu();
				DrawerFragment.this.fab.setClickable(true);
			}

			@Override
			public void a(View drawerView, float slideOffset) {
				super.a(drawerView, slideOffset);
				// Fades the button as the drawer opens. At offset 0 alpha is 1.0, at 0.5 it is
				// 0.7, and at 1 it is 0.4.
				DrawerFragment.this.fab.setAlpha(1.0f - 0.6f * slideOffset);
				if(slideOffset < 0.2f)
					drawerAdapter.c(0);
			}
		};
		this.drawerLayout.setDrawerListener(drawerToggle);

		// Posted so that drawerToggle.a() runs after the current setup pass rather than during it.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.a();
			}
		});
		backHandler = new BackHandler() {
			@Override
			public boolean handleBack() {
				// Any screen past Feed goes back to Feed and consumes the key. On Feed, false is
				// returned so the host handles back.
				if(selectedIndex > 1) {
					previousIndex = selectedIndex;
					selectedIndex = 1;
					if (previousIndex != selectedIndex)
						drawerAdapter.c(previousIndex);
					drawerAdapter.c(selectedIndex);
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
	 * Replaces content_frame with a new fragment instance on every call. Position must be 0 to 5,
	 * because the title is read from menuItems.get(position).
	 */
	private void selectItem(int position) {
		Log.e("dbg", "drawerselectitem: " + position);
		Fragment fragment;
		String tag;
		android.support.v4.app.w t = k().a();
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

        t.a();
		t.b(R.id.content_frame, fragment, tag);
		t.b();
		// The cast requires the host activity to be an android.support.v7.app.e. The title is set
		// only when g() is non-null.
		if (((android.support.v7.app.e)i()).g() != null)
			((android.support.v7.app.e)i()).g().a(menuItems.get(position).title);
	}

	private class DrawerAdapter extends RecyclerView.a_2<RecyclerView.v> {
		private LayoutInflater inflater;

		public DrawerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public RecyclerView.v b(ViewGroup viewGroup, int type) {
			if(type == 0) {
				View v = inflater.inflate(R.layout.drawer_top_item, viewGroup, false);
				return new TopViewHolder(v);
			} else {
				View v = inflater.inflate(R.layout.drawer_row_item, viewGroup, false);
				return new RowViewHolder(v);
			}
		}

		@Override
		public void a(RecyclerView.v vh, int position) {
			if (b(position) == 0) {
				TopViewHolder h = (TopViewHolder) vh;
				if(AppSettings.signedIn) {
					h.profileImage.setVisibility(View.VISIBLE);
					h.loadingBar.setVisibility(View.GONE);
					h.nameText.setText(AppSettings.userName);
					// The first callback posts the header rebind through handler instead of
					// calling c(0) from inside this bind.
					com.c.a.t.a(DrawerFragment.this.i()).a(String.format(imageUrlFormat, AppSettings.euid, AppSettings.ppeid, 128)).a(R.drawable.profile).a(h.profileImage, new com.c.a.e() {
						@Override
						public void a() {
							if(drawerAdapter != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										drawerAdapter.c(0);
									}
								});
							}
						}
						@Override
						public void b() {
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
		public int a() {
			return menuItems.size();
		}

		@Override
		public int b(int position) {
			// View type 0 is the header layout and type 1 is a menu row. It must agree with the
			// type check in b(ViewGroup, int).
			return (position == 0) ? 0 : 1;
		}
	}

	private class MenuItem {
		int iconRes;
		String title;

		public MenuItem(int iconRes, String title) {
			this.iconRes = iconRes;
			this.title = title;
		}
	}

	private class RowViewHolder extends RecyclerView.v {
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

	private class TopViewHolder extends RecyclerView.v {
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


	public static interface BackHandler {
		boolean handleBack();
	}

	private static interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}
	/**
	 * Only single taps reach onItemClick, because onSingleTapUp returns true. a(RecyclerView,
	 * MotionEvent) always returns false, so the list keeps its normal scrolling.
	 */
	private class RecyclerTouchListener implements RecyclerView.l {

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
					View child = recyclerView.a(e.getX(), e.getY());
					if (child != null && RecyclerTouchListener.this.listener != null) {
					}
				}
			});
		}

		@Override
		public void a(boolean disallowIntercept) {
		}

		@Override
		public boolean a(RecyclerView rv, MotionEvent e) {
			View child = rv.a(e.getX(), e.getY());
			if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
				listener.onItemClick(child, rv.f(child));
			}
			return false;
		}

		@Override
		public void b(RecyclerView rv, MotionEvent e) {
		}
	}

}
