package com.welletor.exif;

import android.media.ExifInterface;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Stand-in for the native EXIF reader: the same static calls, answered by android.media.ExifInterface.
 * allocInit opens one file, the reads answer for it, dealloc releases it.
 */
public class NativeExif {

    private static ExifInterface exif;

    public static void allocInit(String path) {
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            exif = null;
        }
    }

    public static boolean isValid() {
        return exif != null;
    }

    /** The UserComment text without its 8-byte character code, null when absent. */
    public static String readUserComment() {
        byte[] comment = exif == null ? null : exif.getAttributeBytes(ExifInterface.TAG_USER_COMMENT);
        if (comment == null || comment.length < 8)
            return null;
        return new String(comment, 8, comment.length - 8, Charset.forName("UTF-8"));
    }

    /** GPSImgDirection in degrees, -1 when absent. */
    public static double readGPSImageDirectionRaw() {
        return exif == null ? -1 : exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, -1);
    }

    public static void dealloc() {
        exif = null;
    }
}
