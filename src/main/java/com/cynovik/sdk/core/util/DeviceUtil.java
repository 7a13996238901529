/*
 * Provides a process-wide device identity: a random UUID stored in a file under the app's internal
 * files directory, plus the URL-encoded device model. The single, eagerly created instance caches
 * the id after the first id call reads or creates that file. setId replaces only the cached value.
 * reset deletes the file and clears the cache, so the next id call writes a fresh UUID.
 */
package com.cynovik.sdk.core.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceUtil {

    private static final String INSTALLATION = "INSTALLATION";

    private String mId;
    private String mDeviceType;


    private static DeviceUtil sInstance = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return sInstance;
    }

    private DeviceUtil() {
        try {
            // URL-encoding makes the model usable as a query value; a model containing spaces
            // comes back with plus signs in their place.
            mDeviceType = URLEncoder.encode(Build.MODEL,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            mDeviceType = "UNKNOWN";
        }
    };


    /**
     * Generate a unique ID of the current hardware
     * This ID is random by nature, this mean if user install and uninstall the application
     * this ID will be re-generated.
     * @param ctx context
     * @return unique string
     */
    public String id(Context ctx) {
        // Only the first call, or the first call after reset, touches the disk; any I/O failure is
        // rethrown as an unchecked exception.
        if (mId == null) {
            File installation = new File(ctx.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists())
                    writeInstallationFile(installation);
                mId = readInstallationFile(installation);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return mId;
    }

    public void setId(String uuid) {
        this.mId = uuid;
    }

    /**
     * return the type of the current device
     * @return the URL-encoded device model
     */
    public String type() {
        return this.mDeviceType;
    }

    public void reset(Context ctx) {
        try {
            File installation = new File(ctx.getFilesDir(), INSTALLATION);
            installation.delete();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        // The cache is cleared even if the delete failed, so the next id call goes back to the
        // file and either re-reads it or recreates it.
        this.mId = null;
    }

    private String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private  void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
