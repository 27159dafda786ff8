package com.welletor.panoraman;

import com.qj.ipai.camera.R;

/**
 * The drawer's Feed screen: the public feed, the signed-in user's feed, trending and near me.
 */
public class FeedFragment extends PagerFragment {

    public FeedFragment() {
        super(new int[] {R.string.page_public, R.string.page_following, R.string.page_trending, R.string.page_near_me},
                PublicFeedFragment.class, NearmeGalleryFragment2.class, NearmeGalleryFragment.class, NearMeGalleryFragment.class);
    }
}
