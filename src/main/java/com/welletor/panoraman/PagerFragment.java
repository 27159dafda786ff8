package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qj.ipai.camera.R;

/**
 * A drawer screen made of titled pages in a ViewPager. The pages live on the child fragment
 * manager, and the adapter calls setUserVisibleHint on them, so each list loads when it is first
 * shown and only the shown page's options menu is visible.
 */
public abstract class PagerFragment extends Fragment {
    private final int[] titles;
    private final Class<?>[] pages;

    protected PagerFragment(int[] titles, Class<?>... pages) {
        this.titles = titles;
        this.pages = pages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_fragment, container, false);
        ViewPager pager = view.findViewById(R.id.pager);
        // The pages keep their rows in their views' adapters, so every page's view is kept.
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return Fragment.instantiate(getContext(), pages[position].getName());
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        return view;
    }
}
