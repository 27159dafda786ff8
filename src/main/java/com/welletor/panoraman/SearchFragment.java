package com.welletor.panoraman;

import com.qj.ipai.camera.R;

/**
 * The drawer's Search screen: panoramas and users, each page with its own search field.
 */
public class SearchFragment extends PagerFragment {

    public SearchFragment() {
        super(new int[] {R.string.page_panoramas, R.string.page_users}, NearmeGalleryFragment3.class, UserSearchFragment.class);
    }
}
