/*
 * Runs a named server function over HTTPS with a certificate-pinned SSL context and gives the
 * answer back synchronously. doConnect builds the context from a certificate in the activity's
 * assets through getPinnedSSLContext. It starts a ConnectToWebServiceTask on the shared thread
 * pool with the member number, function name and parameter. It then waits for that task and
 * returns its String result, or null on any failure caught in its try.
 */
package com.eltavo.tintinapp.manager;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.eltavo.tintinapp.service.ConnectToWebServiceTask;
import com.eltavo.tintinapp.service.PinnedSSLContextFactory;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLContext;

public class HTTPSManager {

    private static final String TAG = HTTPSManager.class.getSimpleName();
    /**
     * Asset name of the certificate that getPinnedSSLContext hands to PinnedSSLContextFactory.
     */
    private static final String CERT_FILE = "tintin.crt";
    /**
     * Used only for its assets, so the certificate is read again on every call.
     */
    private final Activity activity;

    public HTTPSManager(Activity activity) {
        this.activity = activity;
    }

    public String doConnect(String mberno, String func, Object obj_param) {
        String ret = null;
        String json_param = "";

        // Every branch yields (String) obj_param, so json_param is obj_param whatever func names.
        // This line runs before the try, so a non-String obj_param or a null func throws to the
        // caller instead of returning null.
        json_param = (func.equalsIgnoreCase("updateDevToken")) ? (String) obj_param :
                ((func.equalsIgnoreCase("searchSalesCatalog")) ? (String) obj_param :
                        ((func.equalsIgnoreCase("unsubscribeDM")) ? (String) obj_param :
                                ((func.equalsIgnoreCase("contactQuestion")) ? (String) obj_param :
                                        ((func.equalsIgnoreCase("login")) ? (String) obj_param :
                                                ((func.equalsIgnoreCase("sync")) ? (String) obj_param :
                                                        ((func.equalsIgnoreCase("update")) ? (String) obj_param :
                                                                (func.equalsIgnoreCase("activate")) ? (String) obj_param :
                                                                        (func.equalsIgnoreCase("insert")) ? (String) obj_param :
                                                                                ((func.equalsIgnoreCase("checkmberno")) ? (String) obj_param :
                                                                                        (func.equalsIgnoreCase("forgetpwd")) ? (String) obj_param :
                                                                                                (func.equalsIgnoreCase("changestatus")) ? (String) obj_param :
                                                                                                        (func.equalsIgnoreCase("checkidno")) ? (String) obj_param :
                                                                                                        (String) obj_param)))))));
        try {
            // get() blocks the calling thread until the task completes. An interruption, a task
            // exception or a certificate load failure is caught below, and the method returns
            // null.
            ret = (String) new ConnectToWebServiceTask(getPinnedSSLContext())
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{mberno, func, json_param})
                    .get();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, (e != null && e.getMessage() != null ? e.getMessage() : "error"));
        }

        return ret;
    }

    private SSLContext getPinnedSSLContext() throws IOException {
        SSLContext sslContext = null;

        // try-with-resources closes the asset stream after the factory has read it. An IOException
        // from opening it goes up to doConnect's catch.
        try (InputStream inputStream = activity.getAssets().open(CERT_FILE)) {
            sslContext = PinnedSSLContextFactory.getSSLContext(inputStream);
        }

        return sslContext;
    }
}
