/*
 * Listens for UDP datagrams on local port 5200 on its own thread and passes each heading it can
 * parse to a NavigationCallback as an orientation. The constructor binds the socket and starts the
 * receive loop at once, and release ends the loop.
 */
package com.cynovik.museum.navigation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class BuriNaviOrientation implements OrientationGetter, Runnable {
    private static final String TAG = BuriNaviOrientation.class.getName();

    private final DatagramSocket mSocket;
    private final NavigationCallback mNavigationCallback;
    private volatile boolean interrupted;

    public BuriNaviOrientation(final NavigationCallback navigationCallback) throws SocketException {
        this.mSocket = new DatagramSocket(5200);
        this.mNavigationCallback = navigationCallback;
        new Thread(this, "buri-navi-receive").start();
    }

    @Override
    public void run() {
        int PACKET_SIZE = 1024;
        byte[] buf = new byte[PACKET_SIZE];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!interrupted) {
            try {
                mSocket.receive(packet);
                String str = new String(packet.getData(), 0, packet.getLength());
                // Only the text after the first "bDir," marker is read as the heading, so
                // "bDir,12.5" gives 12.5. A payload with no marker, or with nothing after it, is
                // ignored.
                String[] parts = str.split("bDir,");
                if (parts.length > 1 && parts[1].length() > 0) {
                    try {
                        mNavigationCallback.onNewOrientation(Float.parseFloat(parts[1]));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        interrupted = true;
        // Closing the socket makes a blocked receive throw, so the loop wakes, sees the flag and
        // exits.
        mSocket.close();
    }
}
