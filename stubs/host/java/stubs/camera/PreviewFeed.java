/*
 * Stand-in for the device camera's preview stream (android.hardware.Camera): the host shows the
 * lens a QR code, and the camera delivers that scene as an NV21 preview frame of its preview size
 * to the app's preview callback. Used as a Robolectric shadow: @Config(shadows = PreviewFeed.class).
 */
package stubs.camera;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

@Implements(Camera.class)
public class PreviewFeed extends ShadowCamera {
    private static Camera sCamera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        sCamera = ShadowCamera.open(cameraId);
        return sCamera;
    }

    @Resetter
    public static void reset() {
        sCamera = null;
    }

    /** The camera the app opened last, or null. */
    public static Camera camera() {
        return sCamera;
    }

    /** The lens sees text as a QR code on white paper: one preview frame goes to the app. */
    public static void showQrCode(String text) throws WriterException {
        Camera.Size size = sCamera.getParameters().getPreviewSize();
        shadowOf(sCamera).invokePreviewCallback(nv21(text, size.width, size.height));
    }

    /** NV21: a luminance byte per pixel, then the chroma plane (neutral grey here). */
    private static byte[] nv21(String text, int width, int height) throws WriterException {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 0xFF);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
