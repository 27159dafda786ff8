/*
 * Shows two switches bound to boolean keys in the app's shared preferences. Each switch starts
 * from the stored value and writes every toggle straight back under the same key.
 */
package com.welletor.panoraman;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.qj.ipai.camera.R;

/**
 * The drawer's Settings screen. The galleries read both switches from DMDPref when they scan or
 * upload.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        // The same preferences file ServerRequest reads its session cookies from.
        SharedPreferences settings = getActivity().getSharedPreferences(AppSettings.PREFS_NAME, Context.MODE_PRIVATE);
        bindSwitch((SwitchCompat) view.findViewById(R.id.settings_private_uploads), settings, "UploadedPanosPrivate");
        bindSwitch((SwitchCompat) view.findViewById(R.id.settings_external_sd_card), settings, "UseExternalSdCard");
        return view;
    }

    private void bindSwitch(SwitchCompat view, final SharedPreferences settings, final String key) {
        // Keys never written read as false. The state is set before the listener is attached, so
        // showing it does not write it back.
        view.setChecked(settings.getBoolean(key, false));
        view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // commit writes to disk synchronously, and its success result is not checked.
                settings.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
