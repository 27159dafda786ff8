package com.welletor.panoraman;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class ExportSupport {

    /** True when the device can encode video ("video/avc"), so a panorama can be exported as a video. */
    public static boolean isSupported() {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder())
                continue;
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc"))
                    return true;
            }
        }
        return false;
    }
}
