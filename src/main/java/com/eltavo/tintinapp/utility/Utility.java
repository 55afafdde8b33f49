package com.eltavo.tintinapp.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.eltavo.tintinapp.dao.EcmemberDao;
import com.eltavo.tintinapp.manager.FcmManager;
import com.eltavo.tintinapp.manager.SessionManager;
import com.eltavo.tintinapp.model.Ecmember;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers shared by the screens and managers.
 */
public class Utility {

    private static final String TAG = Utility.class.getSimpleName();

    // toolbar icons are drawn 24dp wide and high
    private static final int ICON_LENGTH_DP = 24;
    private static final int RANDOM_NUM_LENGTH = 8;
    private static final int BUFFER_SIZE = 1024;

    private static final SecureRandom random = new SecureRandom();

    /**
     * Pixel length of a toolbar icon on this screen (24dp).
     */
    public static int getSuitableIconLength(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(ICON_LENGTH_DP * density);
    }

    /**
     * The same day at 23:59:59.999 local time.
     */
    public static Date getEndOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    /**
     * Unsubscribes the member-number FCM topic of the member still stored on the device. Callers
     * that have already deleted the member row have no topic left to name, so nothing is done.
     */
    public static void unregMberTopic(Context context) {
        try {
            Ecmember ecmember = new EcmemberDao(context).getAllEcmember();
            String mberno = (ecmember != null) ? ecmember.getMberno() : null;
            if (mberno != null && !mberno.isEmpty()) {
                FcmManager.getInstance().unSubscribeFcmTopic(mberno);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }

    /**
     * Random decimal nonce for signed requests.
     */
    public static String genRandomNum() {
        StringBuilder sb = new StringBuilder(RANDOM_NUM_LENGTH);
        for (int i = 0; i < RANDOM_NUM_LENGTH; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * SHA-256 (hex) over the values concatenated in key order; null when it cannot be computed.
     */
    public static String genCheckSum(Map<String, ?> map) {
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(map).entrySet()) {
                sb.append(entry.getValue() == null ? "" : entry.getValue().toString());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return null;
        }
    }

    /**
     * True when the text is a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String text) {
        if (text == null)
            return false;
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                new JSONArray(text);
            } catch (JSONException e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Seconds as "mm:ss" (or "h:mm:ss" from one hour on).
     */
    public static String getDurationString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0)
            return String.format(Locale.TAIWAN, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.TAIWAN, "%02d:%02d", minutes, secs);
    }

    /**
     * Member number of the logged-in member, "" when not logged in or no member is stored.
     */
    public static String checkIsLogin(SessionManager session, EcmemberDao ecmemberDao) {
        String mberno = "";
        if (session.isLoggedIn()) {
            try {
                mberno = ecmemberDao.getAllEcmember().getMberno();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            }
        }
        return (mberno == null) ? "" : mberno;
    }

    /**
     * URL-encodes (UTF-8) a value that is later put into a form body.
     */
    public static String quote(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            return value;
        }
    }

    /**
     * Screen size class of the device, for logging.
     */
    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    /**
     * Copies the input stream to the output stream; a read or write error is logged.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[BUFFER_SIZE];
            int count;
            while ((count = is.read(bytes, 0, BUFFER_SIZE)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        }
    }
}
