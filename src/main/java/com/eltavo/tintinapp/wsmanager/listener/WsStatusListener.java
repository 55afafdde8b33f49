package com.eltavo.tintinapp.wsmanager.listener;

import okhttp3.Response;
import okio.ByteString;

/**
 * What WsManager reports about its socket; every call arrives on the main thread.
 */
public abstract class WsStatusListener {

    private static final String TAG = WsStatusListener.class.getSimpleName();

    public void onOpen(Response response) {
    }

    public void onMessage(String text) {
    }

    public void onMessage(ByteString bytes) {
    }

    /**
     * A new connection attempt is about to start after the socket failed.
     */
    public void onReconnect() {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }
}
