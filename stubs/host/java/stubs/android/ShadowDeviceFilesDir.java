/*
 * Stand-in for the device's external storage layout: Robolectric puts an app's external files
 * folder at <storage>/Android/data/<package>; a device puts it at <storage>/Android/data/<package>/files
 * (type folders below it), which the SDK relies on (its files root is that folder's parent + "/files").
 */
package stubs.android;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowDeviceFilesDir extends ShadowContextImpl {
    @RealObject
    private Context mContext;

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + mContext.getPackageName() + "/files" + (type == null ? "" : "/" + type));
        dir.mkdirs();
        return dir;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        return new File[]{getExternalFilesDir(type)};
    }
}
