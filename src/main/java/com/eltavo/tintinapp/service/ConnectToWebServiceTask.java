/*
 * Runs an HTTPS POST off the main thread through AsyncTask and returns the response body as a
 * string. doInBackground checks the URL scheme and passes the URL, a function id and a message
 * body to sendPostReq. sendPostReq configures the connection with the supplied SSLContext, builds
 * the body, writes it and reads the reply through getContent. For the listed function ids the body
 * is parsed as JSON and tagged with a request field, while any other id sends the body untouched.
 * The connection is kept in a field so onPostExecute can close its stream and disconnect after the
 * background work ends.
 */
package com.eltavo.tintinapp.service;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * The three type arguments are the string inputs, the progress type and the response text that
 * doInBackground hands to onPostExecute.
 */
public class ConnectToWebServiceTask extends AsyncTask<String, String, String> {
    private static final String TAG = ConnectToWebServiceTask.class.getSimpleName();
    /**
     * URL fragments matched by substring in sendPostReq; a URL containing any of them turns off
     * response caching for that request.
     */
    private static final String EPAY_URL = "TinTinAppServlet/epay/";
    private static final String ECHEALTH_URL = "TinTinAppServlet/echealth/";
    private static final String MEMBER_LOGIN_URL ="TinTin/ECmemberLoginAction.do";
    private static final String MEMBER_LOGOUT_URL = "TinTin/ECmemberLogoutAction.do";
    private static final String ECMEMBER_URL ="TinTinAppServlet/ecmember/";
    private static final String ECECOUNPON_URL ="TinTinAppServlet/ececoupon/";
    /**
     * Both timeouts are in milliseconds, so each wait is capped at ten seconds.
     */
    private static final int READ_TIME_OUT = 10000;
    private static final int CONNECT_TIME_OUT = 10000;
    /**
     * Set in sendPostReq on the worker thread and read again in onPostExecute; it is reset to null
     * only when the body was never written.
     */
    private HttpsURLConnection con;
    private final SSLContext sslContext;

    /**
     * sslContext supplies the socket factory for each request and must be non-null, otherwise
     * sendPostReq fails inside its try and returns an empty string.
     */
    public ConnectToWebServiceTask(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(String... params) {
        if (URLUtil.isHttpUrl(params[0])) {
            return "{ \"error\":\"500\",\n"
                    + " \"description\":\"only https url can support \"\n }";
        } else if (URLUtil.isHttpsUrl(params[0]))
            return sendPostReq(params[0], params[1], params[2]);
        else
            return "{ \"error\":\"500\",\n"
                    + " \"description\":\"illegal url format\"\n }";
    }

    /**
     * Returns the response text, or an empty string when any step throws, because every exception
     * is logged and swallowed.
     */
    private String sendPostReq(String url, String funcId, String msgBody) {
        String lsRespJson = "";
        boolean requestSent = false;
        try {
            this.con = (HttpsURLConnection) new URL(url).openConnection();
            this.con.setReadTimeout(READ_TIME_OUT);
            this.con.setConnectTimeout(CONNECT_TIME_OUT);

            // loginByXMLReq posts a form-encoded body; it has no branch in the JSON chain below,
            // so its msgBody is sent raw.
            if (funcId.equalsIgnoreCase("loginByXMLReq")) {
                this.con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                this.con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                this.con.setRequestProperty("accept", "*/*");
            } else {
                this.con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                this.con.setRequestProperty("accept", "*/*");
            }
            this.con.setRequestMethod("POST");
            this.con.setDoOutput(true);
            this.con.setDoInput(true);
            if (url.contains(EPAY_URL) || url.contains(ECHEALTH_URL) || url.contains(MEMBER_LOGIN_URL) || url.contains(MEMBER_LOGOUT_URL) || url.contains(ECMEMBER_URL) || url.contains(ECECOUNPON_URL)) {
                this.con.setUseCaches(false);
            }
            // Certificate and host handling come from how the injected SSLContext was initialised,
            // since its factory replaces the default one.
            this.con.setSSLSocketFactory(sslContext.getSocketFactory());

            JSONObject jsonObject = null;
            // Each listed id parses msgBody as JSON and adds a request key, and contactQuestion
            // maps to the value ecquestion. A body that is not valid JSON throws JSONException,
            // which the generic catch turns into an empty result.
            if (funcId.equalsIgnoreCase("updateDevToken")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","updateDevToken");
            } else if (funcId.equalsIgnoreCase("searchSalesCatalog")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","searchSalesCatalog");
            } else if (funcId.equalsIgnoreCase("unsubscribeDM")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","unsubscribeDM");
            } else if (funcId.equalsIgnoreCase("contactQuestion")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","ecquestion");
            } else if (funcId.equalsIgnoreCase("login")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","login");
            } else if (funcId.equalsIgnoreCase("sync")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","sync");
            } else if (funcId.equalsIgnoreCase("update")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","update");
            } else if (funcId.equalsIgnoreCase("insert")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","insert");
            } else if (funcId.equalsIgnoreCase("activate")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","activate");
            } else if (funcId.equalsIgnoreCase("checkmberno")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","checkmberno");
            } else if (funcId.equalsIgnoreCase("forgetpwd")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","forgetpwd");
            } else if (funcId.equalsIgnoreCase("changestatus")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","changestatus");
            } else if (funcId.equalsIgnoreCase("checkidno")) {
                jsonObject = new JSONObject(msgBody);
                jsonObject.put("request","checkidno");
            } else {
                jsonObject = new JSONObject();
            }

            // Unknown function ids send the raw message body as is
            byte[] bodyByte = null;
            // Only the fallback empty object can print as {}, because every other branch adds a
            // request key. For instance funcId "other" with body "a=1" sends the bytes of "a=1",
            // and a null body sends zero bytes.
            if (jsonObject.toString().equalsIgnoreCase("{}")) {
                if (msgBody != null) {
                    bodyByte = msgBody.getBytes(StandardCharsets.UTF_8);
                } else {
                    bodyByte = "".getBytes(StandardCharsets.UTF_8);
                }
            } else {
                bodyByte = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            }

            Log.d(TAG, "POST URL: " + url);
            // Getting the output stream opens the connection, so the flag is set only after that
            // succeeds; if the connection fails here, the finally block skips reading the input
            // stream.
            OutputStream outputStream = this.con.getOutputStream();
            requestSent = true;
            outputStream.write(bodyByte);
            outputStream.close();
            Log.i(TAG, "****** Connect  ********");
            // The connection is already open once the output stream was obtained, so this call is
            // ignored by HttpURLConnection.
            this.con.connect();

            // con is typed HttpsURLConnection, so Java picks the more specific overload and the
            // whole multi-line body is returned rather than only its last line.
            lsRespJson = getContent(con);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : " ERROR: Connection to server Failed!!");
        } finally {
            // When the body was sent, the input stream is closed before disconnecting; con keeps
            // its reference in that case, so onPostExecute repeats the close and disconnect.
            if (this.con != null) {
                if (requestSent) {
                    try {
                        this.con.getInputStream().close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
                this.con.disconnect();
                if (!requestSent) {
                    this.con = null;
                }
            }
        }
        return lsRespJson;
    }

    /**
     * Logs the response code, cipher suite and each server certificate's type, hash code and key
     * details; an IOException is logged rather than thrown.
     */
    private void printHttpsCert(HttpsURLConnection con) {
        if (con != null) {
            try {
                Log.d(TAG, "Response Code : " + con.getResponseCode());
                Log.d(TAG, "Cipher Suite : " + con.getCipherSuite());
                Log.d(TAG, "ERROR : " + con.getErrorStream());
                Certificate[] certs = con.getServerCertificates();
                for (Certificate cert : certs) {
                    Log.d(TAG, "Cert Type : " + cert.getType());
                    Log.d(TAG, "Cert Hash Code : " + cert.hashCode());
                    Log.d(TAG, "Cert Public Key Algorithm : " + cert.getPublicKey().getAlgorithm());
                    Log.d(TAG, "Cert Public Key Format : " + cert.getPublicKey().getFormat());
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : " ERROR: Connection to server Failed!!");
            }
        }
    }


    // Returns the last line of the response body
    private String getContent(HttpURLConnection con) {
        BufferedReader br = null;
        String strInput = "";
        InputStream isErrorInputStream = null;
        String str = null;

        if(con != null) {

            try {

                str = "";
                isErrorInputStream = con.getInputStream();

                br = new BufferedReader(new InputStreamReader(isErrorInputStream, StandardCharsets.UTF_8), 8);

                // The reader buffer is only 8 chars, and each readLine overwrites str, so a body
                // of lines "a" then "b" returns "b" and an empty body returns "". An error status
                // makes getInputStream throw, which also yields "".
                while ((strInput = br.readLine())!= null) {
                    str = strInput;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
                if (isErrorInputStream != null) {
                    try {
                        isErrorInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
            }
            return str;
        } else {
            return null;
        }
    }

    // Returns the response body with its lines joined by '\n'
    private String getContent(HttpsURLConnection con){
        BufferedReader br = null;
        String strInput = "";
        InputStream isErrorInputStream = null;
        String str = null;
        if(con != null){
            try {
                str = "";
                isErrorInputStream = con.getInputStream();
                br = new BufferedReader(new InputStreamReader(isErrorInputStream, StandardCharsets.UTF_8), 8);
                while ((strInput = br.readLine())!= null) {
                    // Lines are joined without a trailing newline, so "a" and "b" give "a\nb";
                    // readLine drops the original line endings, so \r\n in the body becomes \n. A
                    // read error midway returns the lines read so far.
                    str = str.isEmpty() ? strInput : str + "\n" + strInput;
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
                if (isErrorInputStream != null) {
                    try {
                        isErrorInputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
                    }
                }
            }
            return str;
        }
        else {
            return null;
        }
    }

    protected void onProgressUpdate(Void... values) {}

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread after doInBackground; con is non-null here only when the body
        // was written, and a failure while closing its input stream again is logged before
        // disconnecting.
        try {
            if (this.con != null)
                this.con.getInputStream().close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            if (this.con != null)
                this.con.disconnect();
            Log.i(TAG, "****** Disconnect  ********");
            super.onPostExecute(result);
        }
    }

    /**
     * Appends a newline after every line, so "a" and "b" give "a\nb\n"; it decodes with the
     * platform default charset and closes is even after a read error.
     */
    private String convertStreamToString(InputStream is) {
        String errorL = " ERROR: Connection to server Failed!!";
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : "error");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : errorL);
            }
        }
        return sb.toString();
    }
}
