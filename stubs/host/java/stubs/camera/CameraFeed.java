/*
 * Stand-in for the device camera (android.hardware.Camera): Robolectric's camera answers
 * takePicture with an empty picture, so the host supplies the JPEG the lens would see. Used as a
 * Robolectric shadow: @Config(shadows = CameraFeed.class).
 */
package stubs.camera;

import android.graphics.Color;
import android.hardware.Camera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraFeed extends ShadowCamera {
    private static volatile byte[] sPicture;

    @RealObject
    private Camera mCamera;

    /** What the lens sees: a plain scene of the given colour (0xRRGGBB) and size, as a JPEG. */
    public static byte[] scene(int color, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color & 0xFFFFFF);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return jpeg.toByteArray();
    }

    public static void setPicture(byte[] jpeg) {
        sPicture = jpeg;
    }

    /** The camera delivers the current scene (grey if the host set none) to the jpeg callback. */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (shutter != null) {
            shutter.onShutter();
        }
        byte[] picture = sPicture != null ? sPicture : scene(Color.GRAY, 64, 48);
        if (raw != null) {
            raw.onPictureTaken(null, mCamera);
        }
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, mCamera);
        }
    }
}
