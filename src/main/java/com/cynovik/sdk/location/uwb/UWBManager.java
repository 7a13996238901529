/*
 * Receives indoor positions over a WebSocket to the guide's local server and passes each x, y pair
 * to LocationCallback. start opens the socket, and once it is open a subscribe message for the
 * current tag is sent; setTag resends it on an existing socket. Incoming messages are parsed for
 * posX and posY data streams. A close or failure of the current socket schedules a reconnect
 * through a Handler, with a delay that doubles each time and resets to one second on a successful
 * open. stop cancels both the socket and any pending restart.
 */
package com.cynovik.sdk.location.uwb;

import android.os.Handler;
import android.util.Log;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.BeaconCollection;
import com.cynovik.sdk.core.model.indoor.IndoorGuide;

import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UWBManager implements LfyMaster.LocationManager {
    private static final String TAG = UWBManager.class.getName();
    private IndoorGuide mGuide;
    private boolean mStarted;
    private WebSocket mWebSocket;
    private LocationCallback mCallback;
    private String mTag;
    /**
     * Holds the reconnect delay in milliseconds: 1000, 2000, 4000 and so on across consecutive
     * failures.
     */
    private long mBackOff = 1000;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so this object must be
     * created on a thread that has one, and restarts run on that thread.
     */
    private Handler mHandler = new Handler();

    private Runnable mRestartRunnable = new Runnable() {
        @Override
        public void run() {
            startInternal();
        }
    };

    private WebSocketListener mListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            mBackOff = 1000;
            if (mTag != null) {
                // Without a tag nothing is subscribed yet; setTag sends the request later.
                mWebSocket.send(getTagRequest());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String rawMessage) {
            // Messages still in flight after stop are ignored.
            if (mStarted) {
                try {
                    JSONObject message = new JSONObject(rawMessage);
                    // Expected shape:
                    // {"body":{"datastreams":[{"id":"posX","current_value":"1.5"},{"id":"posY","current_value":"2.0"}]}}.
                    // A later entry with the same id overrides an earlier one.
                    JSONObject body = message.optJSONObject("body");
                    if (body != null) {
                        JSONArray dataStreams = body.optJSONArray("datastreams");
                        if (dataStreams != null) {
                            Double x = null;
                            Double y = null;

                            for (int i = 0; i < dataStreams.length(); i++) {
                                if ("posX".equals(dataStreams.getJSONObject(i).optString("id"))) {
                                    x = Double.valueOf(dataStreams.getJSONObject(i).optString("current_value"));
                                } else if ("posY".equals(dataStreams.getJSONObject(i).optString("id"))) {
                                    y = Double.valueOf(dataStreams.getJSONObject(i).optString("current_value"));
                                }
                            }

                            // Both coordinates are needed; a message carrying only one is logged
                            // and dropped.
                            if (x != null && y!= null) {
                                mCallback.setLocation(x, y);
                            } else {
                                Log.w(TAG, String.format("missing x or y in datastreams: (%s, %s)",
                                        x, y));
                            }
                        } else {
                            Log.w(TAG, "missing datastreams in body");
                        }
                    } else {
                        Log.w(TAG, "missing body in message");
                    }
                } catch (JSONException | NullPointerException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Answers the server's close with the normal-closure code 1000.
            webSocket.close(1000, null);
            // A server-side close of the current socket reconnects like a failure does.
            reconnect(webSocket, "onClosing");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            reconnect(webSocket, "onFailure");
        }

        private void reconnect(WebSocket webSocket, String event) {
            // Reconnects only while started and only for the current socket, so a failure after
            // stop() or of a replaced socket does not reopen the socket.
            if (mStarted && webSocket == mWebSocket) {
                Log.w(TAG, "Websocket " + event + " reconnecting");
                // Cleared so the scheduled startInternal does not cancel a socket that is already
                // gone.
                mWebSocket = null;
                // Removing any earlier post keeps at most one restart pending.
                mHandler.removeCallbacks(mRestartRunnable);
                mHandler.postDelayed(mRestartRunnable, mBackOff);
                // Doubled after scheduling, so the first retry waits 1000 ms and the next 2000 ms,
                // unless onOpen resets the delay in between.
                mBackOff *= 2;
            }
        }
    };

    public UWBManager(IndoorGuide guide, LocationCallback callback) {
        mGuide = guide;
        mCallback = callback;
    }

    private String getTagRequest() {
        // Example with tag "t1": the resource is "/feeds/t1", and the guide's local server API key
        // goes in the X-ApiKey header.
        return String.format(Locale.US, "{" +
                        "\"headers\":{\"X-ApiKey\":\"%s\"}," +
                        "\"method\":\"subscribe\", " +
                        "\"resource\":\"/feeds/%s\"" +
                        "}",
                mGuide.getLocalServerApiKey(), mTag);
    }

    /**
     * Beacon lists and floors are not used here; positions come only from the socket.
     */
    @Override
    public void setAllBeacons(List<? extends BeaconCollection.Beacon> allBeacons) {

    }

    @Override
    public void setFloor(BeaconCollection floor) {

    }

    public void setTag(String tag) {
        mTag = tag;
        // Before a socket exists, the tag is only stored, and onOpen sends it later.
        if (mWebSocket != null) {
            mWebSocket.send(getTagRequest());
        }
    }

    @Override
    public void stop() {
        if (mStarted) {
            // Cleared before cancel, so a failure callback from the cancelled socket neither
            // reconnects nor delivers positions.
            mStarted = false;
            if (mWebSocket != null) {
                mWebSocket.cancel();
                mWebSocket = null;
            }
            mHandler.removeCallbacks(mRestartRunnable);
        }
    }

    @Override
    public void start() {
        // Repeated start calls while running do not open a second socket.
        if (!mStarted) {
            mStarted = true;
            startInternal();
        }
    }

    private void startInternal() {
        // Cancels any previous socket before opening a new one; newWebSocket connects
        // asynchronously and reports through mListener.
        if (mWebSocket != null) {
            mWebSocket.cancel();
        }
        mWebSocket = LfyMaster.getInstance().getOkHttpClient().newWebSocket(new Request.Builder().url(mGuide.getLocalServerAddress()).build(), mListener);
    }

    @Override
    public void destroy() {

    }

    public interface LocationCallback {
        /**
         * Called from onMessage, on the thread OkHttp uses to deliver WebSocket messages, not on
         * the Handler's thread.
         */
        void setLocation(double x, double y);
    }
}
