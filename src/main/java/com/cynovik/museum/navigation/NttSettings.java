/*
 * Holds process-wide navigation settings in static fields, which NttNavigationCallback reads
 * directly, and pushes some changes to the device at once. Changing the auto-direction mode or the
 * stimulation pattern sends a command straight away. Vibration strength and the binary and sdcard
 * flags are only stored, and take effect when a navigation next reads them.
 */
package com.cynovik.museum.navigation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Locale;

public class NttSettings {
    static final boolean DEFAULT_AUTO_DIR_MODE = true;
    static final int DEFAULT_USE_BINARY = 1;
    static final int DEFAULT_USE_SDCARD = 0;
    static final int DEFAULT_STIM_PATTERN = 1;
    static final int DEFAULT_VIBRATE_STRENGTH = 1;
    public static final int DEFAULT_NTT_PORT = 5100;
    /**
     * The port is read at each send, so a new port applies to later commands from this class and
     * from NttNavigationCallback.
     */
    static int sNttPort = DEFAULT_NTT_PORT;
    static boolean sAutoDirMode = DEFAULT_AUTO_DIR_MODE;
    static int sUseBinary = DEFAULT_USE_BINARY;
    static int sUseSdcard = DEFAULT_USE_SDCARD;
    static int sStimPattern = DEFAULT_STIM_PATTERN;
    static int sVibrateStrength = DEFAULT_VIBRATE_STRENGTH;

    public static void setNttPort(final int port) {
        sNttPort = port;
    }

    public static int getNttPort() {
        return sNttPort;
    }

    private static final void sendCommand(final String command) {
        // Each command gets its own thread and a fresh socket, which try-with-resources closes, so
        // callers never wait on the network. Send failures are only printed.
        new Thread(() -> {
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(command.getBytes(), command.length(), InetAddress.getLocalHost(), sNttPort));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static void setAutoDirMode(final boolean autoDirMode) {
        sAutoDirMode = autoDirMode;
        // true sends "bAutoDirComp,2" and false sends "bAutoDirComp,0".
        final String command = String.format(Locale.US, "bAutoDirComp,%d", autoDirMode ? 2 : 0);
        sendCommand(command);
    }

    public static boolean isAutoDirMode() {
        return sAutoDirMode;
    }

    public static void setStimPattern(final int value) {
        sStimPattern = value;
        final String command = String.format(Locale.US, "bSetStimPatt,%d", sStimPattern);
        sendCommand(command);
    }

    public static int getStimPattern() {
        return sStimPattern;
    }

    public static void setVibrateStrength(final int value) {
        sVibrateStrength = value;
    }

    public static int getVibrateStrength() {
        return sVibrateStrength;
    }

    public static void setUseBinary(final int value) {
        sUseBinary = value;
    }

    public static int isUseBinary() {
        return sUseBinary;
    }

    public static void setUseSdcard(final int value) {
        sUseSdcard = value;
    }

    public static int isUseSdcard() {
        return sUseSdcard;
    }
}
