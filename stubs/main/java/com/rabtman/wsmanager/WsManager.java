// Stand-in for com.rabtman.wsmanager.WsManager of the web-socket manager library (not served by any
// registry): keeps one OkHttp WebSocket to a URL open, reports its status to a WsStatusListener on
// the main thread and, when asked to, reconnects with a growing delay after a close or a failure.
package com.rabtman.wsmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsManager {
    private static final String TAG = "WsManager";
    private static final int NORMAL_CLOSE = 1000;
    /** The n-th reconnect in a row waits n times this long, up to RECONNECT_MAX_DELAY. */
    private static final long RECONNECT_INTERVAL = 5 * 1000;
    private static final long RECONNECT_MAX_DELAY = 2 * 60 * 1000;

    private final Context mContext;
    private final String mWsUrl;
    private final boolean mNeedReconnect;
    private final OkHttpClient mClient;
    private final Handler mMainHandler;
    private volatile WsStatusListener mListener;
    private WebSocket mWebSocket;
    private boolean mManualClose = true;
    private int mReconnectCount;

    private final Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connect();
        }
    };

    private WsManager(Builder builder) {
        mContext = builder.mContext.getApplicationContext() != null
                ? builder.mContext.getApplicationContext() : builder.mContext;
        mWsUrl = builder.mWsUrl;
        mNeedReconnect = builder.mNeedReconnect;
        mClient = builder.mClient != null ? builder.mClient : new OkHttpClient();
        mMainHandler = new Handler(mContext.getMainLooper());
    }

    public void setWsStatusListener(WsStatusListener listener) {
        mListener = listener;
    }

    public synchronized void startConnect() {
        mManualClose = false;
        mReconnectCount = 0;
        connect();
    }

    /** Closes the socket and stops any pending reconnect; no reconnect follows. */
    public synchronized void stopConnect() {
        mManualClose = true;
        mMainHandler.removeCallbacks(mReconnectRunnable);
        if (mWebSocket != null) {
            if (!mWebSocket.close(NORMAL_CLOSE, "normal close")) {
                mWebSocket.cancel();
            }
            mWebSocket = null;
        }
    }

    private synchronized void connect() {
        if (mManualClose || mWebSocket != null) {
            return;
        }
        if (!isNetworkConnected()) {
            Log.w(TAG, "no network, will retry " + mWsUrl);
            scheduleReconnect();
            return;
        }
        Request request = new Request.Builder().url(mWsUrl).build();
        mWebSocket = mClient.newWebSocket(request, new SocketListener());
    }

    /** Called when {@code socket} is gone; reconnects if it is the current one and reconnect is on. */
    private synchronized void onSocketGone(WebSocket socket) {
        if (socket != mWebSocket) {
            return;
        }
        mWebSocket = null;
        scheduleReconnect();
    }

    private synchronized void scheduleReconnect() {
        if (!mNeedReconnect || mManualClose) {
            return;
        }
        mReconnectCount++;
        long delay = Math.min(RECONNECT_INTERVAL * mReconnectCount, RECONNECT_MAX_DELAY);
        mMainHandler.removeCallbacks(mReconnectRunnable);
        mMainHandler.postDelayed(mReconnectRunnable, delay);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                WsStatusListener listener = mListener;
                if (listener != null) {
                    listener.onReconnect();
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown: try anyway.
            return true;
        }
    }

    private interface Dispatch {
        void to(WsStatusListener listener);
    }

    private void dispatch(final Dispatch dispatch) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                WsStatusListener listener = mListener;
                if (listener != null) {
                    dispatch.to(listener);
                }
            }
        });
    }

    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, final Response response) {
            synchronized (WsManager.this) {
                mReconnectCount = 0;
            }
            dispatch(listener -> listener.onOpen(response));
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            dispatch(listener -> listener.onMessage(text));
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            dispatch(listener -> listener.onMessage(bytes));
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            dispatch(listener -> listener.onClosing(code, reason));
            // The peer is closing: answer with our close so the socket can finish.
            webSocket.close(NORMAL_CLOSE, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            dispatch(listener -> listener.onClosed(code, reason));
            onSocketGone(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            Log.w(TAG, "web socket failure " + mWsUrl, t);
            dispatch(listener -> listener.onFailure(t, response));
            onSocketGone(webSocket);
        }
    }

    public static final class Builder {
        private final Context mContext;
        private String mWsUrl;
        private boolean mNeedReconnect;
        private OkHttpClient mClient;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder wsUrl(String url) {
            mWsUrl = url;
            return this;
        }

        public Builder needReconnect(boolean needReconnect) {
            mNeedReconnect = needReconnect;
            return this;
        }

        public Builder client(OkHttpClient client) {
            mClient = client;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
