package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qj.ipai.camera.R;

/**
 * The screen DrawerFragment.selectItem falls back to for a position without a screen.
 */
public class UnderConstructionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.under_construction_fragment, container, false);
    }
}
