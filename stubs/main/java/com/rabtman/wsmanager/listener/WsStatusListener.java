// Stand-in for com.rabtman.wsmanager.listener.WsStatusListener of the web-socket manager library
// (not served by any registry): the status callbacks WsManager delivers on the main thread.
// Every callback does nothing by default; callers override the ones they need.
package com.rabtman.wsmanager.listener;

import okhttp3.Response;
import okio.ByteString;

public abstract class WsStatusListener {
    public void onOpen(Response response) {
    }

    public void onMessage(String text) {
    }

    public void onMessage(ByteString bytes) {
    }

    /** A new connection attempt has been scheduled after the socket closed or failed. */
    public void onReconnect() {
    }

    public void onClosing(int code, String reason) {
    }

    public void onClosed(int code, String reason) {
    }

    public void onFailure(Throwable t, Response response) {
    }
}
