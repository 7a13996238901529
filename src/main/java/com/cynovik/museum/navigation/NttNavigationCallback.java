/*
 * Turns location and orientation updates into text commands for a device on the local host, sent
 * over UDP, and tracks progress along a route of way nodes. startNav loads the route, subscribes a
 * sender to the command relay and queues a record-start command. Each later update trims the nodes
 * already reached, publishes the remaining list and queues a navigation command aimed at the next
 * node. When the route runs out, or stopNav is called, disposing the subscription sends the
 * stop-navigation and stop-record commands.
 */
package com.cynovik.museum.navigation;

import android.content.Context;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.sdk.core.model.indoor.WayNode;
import com.sromku.polygon.Point;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NttNavigationCallback implements NavigationCallback {
    private static final String TAG = NttNavigationCallback.class.getName();
    private static final String STOP_NAV_COMMAND = "bNavi,0,0";
    private static final String STOP_RECORD_COMMAND = "bSave,0";

    private final boolean mAutoDirMode;
    private final Context mContext;
    private final PublishRelay<String> mCommandRelay;
    private final DatagramSocket mSocket;
    /**
     * This is a behavior relay, so a late subscriber still gets the most recent remaining-route
     * list.
     */
    private final Relay<List<WayNode>> mNavObservable = BehaviorRelay.create();

    private final LinkedList<WayNode> mRoutes = new LinkedList<>();
    private Disposable mDisposable;
    private Point mLocation;
    private Float mOrientation;

    public NttNavigationCallback(final Context context) throws SocketException {
        this.mSocket = new DatagramSocket();
        this.mCommandRelay = PublishRelay.create();
        this.mContext = context;
        // Auto-direction mode is read only once, here, so later changes in NttSettings do not
        // affect this instance.
        this.mAutoDirMode = NttSettings.sAutoDirMode;
    }

    private void sendCommand(final String command) {
        try {
            mSocket.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getLocalHost(), NttSettings.sNttPort));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Observable<List<WayNode>> startNav(final WayNode[] routes) {
        mRoutes.clear();
        mRoutes.addAll(Arrays.asList(routes));

        // Commands are sent on the io scheduler, off the caller's thread. A PublishRelay keeps
        // nothing, so commands accepted before this subscription or after disposal are never sent.
        mDisposable = mCommandRelay
                .observeOn(Schedulers.io())
                .doOnDispose(() -> {
                    sendCommand(STOP_NAV_COMMAND);
                    sendCommand(STOP_RECORD_COMMAND);
                })
                .unsubscribeOn(Schedulers.io())
                .subscribe(this::sendCommand);

        mCommandRelay.accept(String.format(Locale.US, "bSave,1,%s,%s", NttSettings.sUseBinary, NttSettings.sUseSdcard));
        updateBuruNaviDevice();
        return mNavObservable;
    }

    @Override
    public void stopNav() {
        mRoutes.clear();
        if (mDisposable != null) {
            mDisposable.dispose();
        }
    }

    @Override
    public void onNewLocation(final Point location) {
        if (mLocation == null) {
            // The caller's point is copied rather than kept.
            mLocation = new Point(location.x, location.y);
        } else {
            mLocation.x = location.x;
            mLocation.y = location.y;
        }

        mCommandRelay.accept(String.format(Locale.US, "bLoc,%.2f,%.2f,0", location.x, location.y));
        updateBuruNaviDevice();
    }

    @Override
    public void onNewOrientation(float orientation) {
        mOrientation = orientation;
        updateBuruNaviDevice();
    }

    private void updateBuruNaviDevice() {
        if (mLocation == null || mRoutes.isEmpty()) {
            return;
        }

        if (!mAutoDirMode && mOrientation == null) {
            return;
        }

        // In auto mode the heading counts as 0, so only the floor orientation is subtracted.
        float direction = mAutoDirMode ? 0 : mOrientation;
        // Drop the last reached node and every node before it
        boolean removed = false;
        // Walking from the end, the first node found within its radius of the location is removed,
        // along with every node before it. For [A, B, C] with B in range, only [C] is left.
        Iterator<WayNode> iterator = mRoutes.descendingIterator();
        while (iterator.hasNext()) {
            WayNode route = iterator.next();
            if (removed) {
                iterator.remove();
                continue;
            }

            if (mLocation.distanceTo(route.point) < route.radius) {
                iterator.remove();
                removed = true;
            }
        }

        // The unmodifiable wrapper is a view, so later trims show through to anyone holding this
        // list.
        mNavObservable.accept(Collections.unmodifiableList(mRoutes));
        if (mRoutes.isEmpty()) {
            stopNav();
            return;
        }

        WayNode route = mRoutes.peek();
        Point point = route.point;
        float dx = point.x - mLocation.x;
        float dy = point.y - mLocation.y;
        double theta;
        // When dy is near zero, the bearing is set straight to plus or minus 90 degrees by the
        // sign of dx.
        if (Math.abs(dy) <= 1E-6) {
            theta = dx > 0 ? 1 : -1;
            theta = theta * Math.PI / 2;
        } else {
            // Otherwise the bearing is measured clockwise from the negative y axis. A node at
            // (0,-10) seen from (0,0) gives atan2(10, 0) = π/2, so theta = 0.
            theta = Math.PI / 2 - Math.atan2(-dy, dx);
        }
        double azimuth = theta * 180 / Math.PI;
        double result = azimuth - direction - route.floor.getOrientation();
        while (result < 0) result += 360;
        while (result > 360) result -= 360;

        // The relative bearing, kept within 0..360 degrees, is mirrored, shifted by 90 and turned
        // into radians. A relative 90 gives (360-90+90)/180·π ≈ 6.28, so the command reads
        // "bNavi,6.28,0.7" at the default strength.
        azimuth = (360 - result + 90) / 180 * Math.PI;
        String navigateCommand = String.format(Locale.US, "bNavi,%.2f,%.1f", azimuth, getVibrateStrength());
        mCommandRelay.accept(navigateCommand);
    }

    private float getVibrateStrength() {
        // Setting 0 maps to 1.0 and setting 2 to 0.5. Any other value, including the default 1,
        // maps to 0.7.
        if (NttSettings.sVibrateStrength == 0) {
            return 1.0f;
        } else if (NttSettings.sVibrateStrength == 2) {
            return 0.5f;
        }
        return 0.7f;
    }
}
