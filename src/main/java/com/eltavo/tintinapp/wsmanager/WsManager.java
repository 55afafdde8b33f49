/*
 * Keeps at most one OkHttp WebSocket per manager. OkHttp calls the listener on its own threads, so
 * every change to webSocket, connected, manualClose and reconnectCount happens under the manager's
 * monitor. Each event is reposted to the main looper before the status listener sees it. Open,
 * close and failure events are matched against the held socket by identity, so a late callback
 * from a replaced or stopped socket cannot clear or reopen the current one. Messages and closing
 * notices are forwarded without that check.
 */
package com.eltavo.tintinapp.wsmanager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.eltavo.tintinapp.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A WebSocket client over OkHttp. startConnect() opens the socket, stopConnect() closes it (code
 * 1000) and ends any reconnecting. With needReconnect a failed socket is opened again after a
 * growing delay. The listener is called on the main thread.
 */
public class WsManager {

    private static final String TAG = WsManager.class.getSimpleName();

    private static final int NORMAL_CLOSE_CODE = 1000;
    private static final long RECONNECT_INTERVAL_MSEC = 5 * 1000;
    /**
     * The delay grows by 5 s with each failure in a row and stops growing at 60 s.
     */
    private static final long RECONNECT_MAX_INTERVAL_MSEC = 60 * 1000;

    private final String wsUrl;
    private final boolean needReconnect;
    private final OkHttpClient client;
    private final Handler mainHandler;
    private WsStatusListener wsStatusListener;

    private WebSocket webSocket;
    private boolean connected;
    /**
     * Set by stopConnect and cleared only by startConnect. While it is set, connect and
     * tryReconnect do nothing, which also neutralises a reconnect already running on the main
     * thread.
     */
    private boolean manualClose;
    /**
     * The number of failures in a row since the last open. A successful onOpen and stopConnect
     * both reset it to 0.
     */
    private int reconnectCount;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread after the delay. connect checks manualClose and the held
            // socket again under the lock, so a stop or a connect made during the wait takes
            // precedence.
            if (wsStatusListener != null) {
                wsStatusListener.onReconnect();
            }
            connect();
        }
    };

    private WsManager(Builder builder) {
        this.wsUrl = builder.wsUrl;
        this.needReconnect = builder.needReconnect;
        // Without a client from the builder, each manager creates its own OkHttpClient.
        this.client = (builder.client != null) ? builder.client : new OkHttpClient();
        // The builder's context supplies the main looper that every listener call and reconnect is
        // posted to.
        this.mainHandler = new Handler(builder.context.getMainLooper());
    }

    public void setWsStatusListener(WsStatusListener wsStatusListener) {
        this.wsStatusListener = wsStatusListener;
    }

    public synchronized void startConnect() {
        manualClose = false;
        connect();
    }

    public synchronized void stopConnect() {
        manualClose = true;
        // The pending reconnect is removed before anything else so a scheduled attempt cannot
        // reopen the socket after the stop.
        mainHandler.removeCallbacks(reconnectRunnable);
        reconnectCount = 0;
        connected = false;
        if (webSocket != null) {
            // close returns false when a shutdown is already under way or the socket is already
            // closed or cancelled. cancel then tears the socket down at once.
            if (!webSocket.close(NORMAL_CLOSE_CODE, "normal close")) {
                webSocket.cancel();
            }
            // With the field cleared, this socket's later onClosed or onFailure no longer matches.
            // It changes no state and schedules no reconnect, though the status listener is still
            // told.
            webSocket = null;
        }
    }

    /**
     * False when the socket is not open or the message could not be queued.
     */
    public synchronized boolean sendMessage(String msg) {
        // connected is true only from onOpen until a close, failure or stop. A message sent during
        // the handshake is refused rather than queued.
        if (webSocket == null || !connected)
            return false;
        return webSocket.send(msg);
    }

    private synchronized void connect() {
        // A call made while a socket is held, or after a manual stop, is ignored. Repeated
        // startConnect calls therefore never open a second socket.
        if (manualClose || webSocket != null)
            return;
        Request request = new Request.Builder().url(wsUrl).build();
        // newWebSocket starts the handshake asynchronously; its outcome arrives through
        // socketListener on OkHttp's threads.
        webSocket = client.newWebSocket(request, socketListener);
    }

    private synchronized void tryReconnect(WebSocket failed) {
        // Only a failure of the socket currently held clears it and may schedule a reconnect.
        if (webSocket != failed)
            return;
        webSocket = null;
        connected = false;
        if (!needReconnect || manualClose)
            return;
        // The first failure waits 5000 ms and the second 10000 ms. From the twelfth failure in a
        // row on, 5000 × 12 reaches the 60000 ms cap.
        long delay = Math.min(RECONNECT_INTERVAL_MSEC * (reconnectCount + 1), RECONNECT_MAX_INTERVAL_MSEC);
        reconnectCount++;
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    private synchronized boolean isCurrent(WebSocket ws) {
        return ws == webSocket;
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, final Response response) {
            synchronized (WsManager.this) {
                // A socket that finishes opening after it was replaced, or after stopConnect, is
                // closed at once and never reported as open.
                if (!isCurrent(ws)) {
                    ws.close(NORMAL_CLOSE_CODE, "normal close");
                    return;
                }
                connected = true;
                // A successful open resets the back-off, so the next failure waits 5 s again.
                reconnectCount = 0;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onOpen(response);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, final String text) {
            // Text messages are forwarded even from a socket that is no longer held.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onMessage(text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, final ByteString bytes) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onMessage(bytes);
                }
            });
        }

        // The server started the close. onClosed follows once both sides have closed, and only
        // then is the held socket cleared.
        @Override
        public void onClosing(WebSocket ws, final int code, final String reason) {
            // the server is closing: answer its close frame
            ws.close(NORMAL_CLOSE_CODE, null);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onClosing(code, reason);
                }
            });
        }

        @Override
        public void onClosed(WebSocket ws, final int code, final String reason) {
            synchronized (WsManager.this) {
                // Only the held socket is cleared. A clean close schedules no reconnect, whatever
                // needReconnect says.
                if (isCurrent(ws)) {
                    webSocket = null;
                    connected = false;
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onClosed(code, reason);
                }
            });
        }

        @Override
        public void onFailure(WebSocket ws, final Throwable t, final Response response) {
            Log.w(TAG, "socket failure: " + t);
            // The reconnect is scheduled before the failure is posted. Its delay is at least 5 s,
            // so onReconnect reaches the listener after this onFailure.
            tryReconnect(ws);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (wsStatusListener != null) wsStatusListener.onFailure(t, response);
                }
            });
        }
    };

    public static class Builder {

        private final Context context;
        private String wsUrl;
        /**
         * Reconnecting is on unless the caller turns it off. wsUrl has no default and must be set
         * before startConnect builds its request.
         */
        private boolean needReconnect = true;
        private OkHttpClient client;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder wsUrl(String wsUrl) {
            this.wsUrl = wsUrl;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
