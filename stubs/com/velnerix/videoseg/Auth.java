/*
 * Stand-in for the videoseg SDK's licence check, which can't be had here. It accepts no
 * licence: setLicense always refuses, and the getters give what there is without one.
 */
package com.velnerix.videoseg;

import android.content.Context;

public class Auth {

    /** The code that setLicense returns: no licence is accepted by this stand-in. */
    public static final int ERROR_LICENSE_REFUSED = 1;

    public static int setLicense(Context context, byte[] license) {
        return ERROR_LICENSE_REFUSED;
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }

    public static String getDeviceId() {
        return "";
    }

    public static String getLicenseId() {
        return "";
    }

    public static long[] getValidTime() {
        return new long[0];
    }
}
