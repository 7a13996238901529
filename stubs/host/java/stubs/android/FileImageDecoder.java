/*
 * Stand-in for the platform image decoder reading a file by descriptor (ImageDecoder.createSource(File),
 * used by MediaStore.Images.Media.insertImage(resolver, path, ...)): Robolectric's image decoder reads
 * streams, buffers and assets, but has no native part for descriptors on API 31+, so the file is
 * read as a stream. Used as a Robolectric shadow: @Config(shadows = FileImageDecoder.class).
 */
package stubs.android;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 28)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation(minSdk = 31)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                                          ImageDecoder.Source source) {
        return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], source);
    }
}
