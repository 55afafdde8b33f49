package com.eltavo.tintinapp.utility;

/**
 * App-wide settings; the two strings are filled from remote config at start.
 */
public class Constant {

    private static final String TAG = Constant.class.getSimpleName();

    // remote config "gcm_api_key"
    public static String GOOGLEMAP_APIKEY = "";
    // remote config "need_epayrule" ("true" shows the e-pay terms)
    public static String ISNEEDREAD_EPAYROLE = "";

    // delay (ms) before BGJobService fetches today's messages again
    public static final long REFRESH_GETFCM_INTERVAL = 60 * 60 * 1000L;
    // gap (seconds) between the local notifications of fetched messages
    public static final long PUSH_NOTIFICATION_INTERVAL = 60L;
}
