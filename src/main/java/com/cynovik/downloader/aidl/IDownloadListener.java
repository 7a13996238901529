package com.cynovik.downloader.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callbacks of the download service, in the shape AIDL gives. Every call names the task by uid.
 */
public interface IDownloadListener extends IInterface {

    void onDownloadTaskAdd(String uid) throws RemoteException;

    void onDownloadTaskReadd(String uid, float ratio) throws RemoteException;

    /**
     * The transfer begins; the size is 0 until the server has answered.
     */
    void onDownloadTaskStart(String uid, String filePath, int size) throws RemoteException;

    /**
     * The server answered: the file being written and its size (0 when the server gives none).
     */
    void onDownloadTaskBaseInfo(String uid, String filePath, int size) throws RemoteException;

    void onDownloadTaskPause(String uid, float ratio) throws RemoteException;

    /**
     * @param ratio percent done, 0 to 100
     */
    void onDownloadTaskProgress(String uid, float ratio) throws RemoteException;

    void onDownloadTaskFinish(String uid, String filePath) throws RemoteException;

    /**
     * @param errorCode the HTTP status, or a negative code for a failure on this side
     */
    void onDownloadTaskError(String uid, int errorCode) throws RemoteException;

    void onDownloadTaskRemove(String uid) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadListener {
        private static final String DESCRIPTOR = "com.cynovik.downloader.aidl.IDownloadListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
