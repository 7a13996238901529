package com.cynovik.downloader.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of the download service, in the shape AIDL gives. The service runs in the app's own
 * process, so only the local binder is supported.
 */
public interface IDownloader extends IInterface {

    /**
     * @return the task's status (see DownloadService), or -1 for an unknown uid
     */
    int getDownloadItemStatus(String uid) throws RemoteException;

    /**
     * @return int sizes in bytes under "filesize" (0 while unknown) and "downloadedsize"; null for
     * an unknown uid
     */
    Bundle getDownloadItemInfo(String uid) throws RemoteException;

    /**
     * Cancels and forgets the task, deleting its file when removeFile is set.
     *
     * @return false for an unknown uid
     */
    boolean removeDownload(String uid, boolean removeFile) throws RemoteException;

    /**
     * Queues a transfer: GET, or POST of postData as a form body when postData is not null.
     * filePath is the file to write, or a folder when it ends in '/'. extras holds extra request
     * headers and may be null.
     *
     * @return false when the arguments are missing or the uid is already queued or running
     */
    boolean startDownload(String uid, String url, String postData, String filePath, Bundle extras)
            throws RemoteException;

    /**
     * Sets the single listener told about every task; null stops the callbacks.
     */
    void setDownloadListener(IDownloadListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IDownloader {
        private static final String DESCRIPTOR = "com.cynovik.downloader.aidl.IDownloader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * @return the local interface behind the binder, or null when there is none
         */
        public static IDownloader asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IDownloader ? (IDownloader) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
