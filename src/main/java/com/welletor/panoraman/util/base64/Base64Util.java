/*
 * Decodes base64 with Android's default flags, rethrowing malformed-input IllegalArgumentException
 * as the checked PayloadDecodeException.
 */
package com.welletor.panoraman.util.base64;

import android.util.Base64;

public class Base64Util {

    public static byte[] decode(String data) throws PayloadDecodeException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new PayloadDecodeException("bad base64 payload", e);
        }
    }
}
