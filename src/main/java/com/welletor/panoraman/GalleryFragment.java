package com.welletor.panoraman;

import com.qj.ipai.camera.R;

/**
 * The drawer's Gallery screen: the app's own panoramas and the wide pictures on the device.
 */
public class GalleryFragment extends PagerFragment {

    public GalleryFragment() {
        super(new int[] {R.string.page_local, R.string.page_device}, LocalGalleryFragment.class, DeviceGalleryFragment.class);
    }
}
