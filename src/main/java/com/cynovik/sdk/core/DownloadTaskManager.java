/*
 * Turns each download request into a queued task, binds to DownloadService when no binder is held,
 * and hands queued tasks to the remote IDownloader one at a time. Requests and queue handling all
 * go through a handler on the main looper, so the task queue and binding state change only on that
 * thread. Each task gets its own relay, kept in mDownloadRelays by uid while it runs. The service
 * listener turns callbacks into events on that relay, unzips .zip results on an io thread, and
 * unbinds once no relays remain.
 */
package com.cynovik.sdk.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.jakewharton.rxrelay2.BehaviorRelay;
import com.jakewharton.rxrelay2.Relay;
import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

class DownloadTaskManager {

    private final static String TAG = "DownloadTaskManager";

    /**
     * Message codes handled only by mHandler on the main looper.
     */
    private final static int MESSAGE_START_DOWNLOAD = 1001;
    private final static int MESSAGE_SERVICE_CONNECTED = 1002;
    private final static int MESSAGE_UNBIND_SERVICE = 1004;
    private Context mContext;

    /**
     * The application context is kept because bindService and unbindService are both called on it,
     * possibly long after the caller is gone.
     */
    DownloadTaskManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Posting instead of queueing directly keeps every queue change and bind call on the main
     * thread, whichever thread calls this.
     */
    public void startDownload(DownloadEntity entity) {
        Message message = mHandler.obtainMessage(MESSAGE_START_DOWNLOAD, entity);
        message.sendToTarget();
    }

    /**
     * Returns null when the URL is rejected, so callers must check. The relay is returned before
     * the task reaches the service; as a BehaviorRelay it replays the latest event to late
     * subscribers. fileFullPath must be non-null or endsWith throws a NullPointerException.
     */
    public Observable<LfyMaster.DownloadEvent> sendRequestWithURL(String uid, String uri, String fileFullPath, String fileName) {
        String realURI = smartURLForString(uri);
        if (realURI == null) {
            return null;
        }
        DownloadEntity entity = new DownloadEntity();
        entity.uid = uid;
        entity.url = realURI;
        entity.postData = null;

        // With fileName "a.bin", "/d" and "/d/" both become "/d/a.bin"; with an empty or null
        // fileName, "/d" becomes "/d/" and the service gets a directory.
        if (fileName == null || fileName.length() == 0) {
            // if no file name provide, append '/' to directory name
            if (!fileFullPath.endsWith(File.separator)) {
                fileFullPath += File.separator;
            }
        } else {
            if (!fileFullPath.endsWith(File.separator)) {
                fileFullPath = fileFullPath + File.separator + fileName;
            } else {
                fileFullPath = fileFullPath + fileName;
            }
        }
        entity.fileDir = fileFullPath;
        entity.relay = BehaviorRelay.create();
        startDownload(entity);
        return entity.relay;
    }

    /**
     * Same path building and queueing as sendRequestWithURL, except postData is passed through to
     * the service instead of null.
     */
    public Observable<LfyMaster.DownloadEvent> postRequestWithURL(
            String uid,
            String uri,
            String postData,
            String fileFullPath, String fileName) {

        String realURI = smartURLForString(uri);

        if (realURI == null) {
            return null;
        }

        DownloadEntity entity = new DownloadEntity();
        entity.uid = uid;
        entity.url = realURI;
        entity.postData = postData;

        if (fileName == null || fileName.length() == 0) {
            // if no file name provide, append '/' to directory name
            if (!fileFullPath.endsWith(File.separator)) {
                fileFullPath += File.separator;
            }
        } else {
            if (!fileFullPath.endsWith(File.separator)) {
                fileFullPath = fileFullPath + File.separator + fileName;
            } else {
                fileFullPath = fileFullPath + fileName;
            }
        }
        entity.fileDir = fileFullPath;
        entity.relay = BehaviorRelay.create();
        startDownload(entity);
        return entity.relay;
    }

    /**
     * Returns null until startNextDownload registers the task, and again after finish, error or
     * removal drops it.
     */
    public Observable<LfyMaster.DownloadEvent> observeTask(String uid) {
        return mDownloadRelays.get(uid);
    }

    /**
     * Returns false when unbound or when the remote call throws, since status then stays 0; only
     * statuses 1, 2 and 3 count as receiving.
     */
    public boolean isReceiving(String uid) {
        if (mAppService == null) {
            return false;
        }

        int status = 0;
        try {
            status = mAppService.getDownloadItemStatus(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return status == 1
                || status == 2
                || status == 3;
    }

    /**
     * Example: filesize 2000 and downloadedsize 500 give 500 * 100 / 2000 = 25; a zero filesize
     * returns 0 instead of dividing by zero.
     */
    protected int getDownloadProgress(String uid) {
        if (!isReceiving(uid)) {
            return 0;
        }
        Bundle bundle = null;
        try {
            bundle = mAppService.getDownloadItemInfo(uid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (bundle == null) {
            return 0;
        }

        float downloadedSize = 0;
        int totalSize = 0;
        totalSize = bundle.getInt("filesize");
        downloadedSize = bundle.getInt("downloadedsize");
        // downloadedSize is a float, so the multiply by 100 is done in float and cannot overflow
        // int for large sizes.
        int ratio = totalSize != 0 ? (int) (downloadedSize * 100.0f / totalSize) : 0;
        return ratio;
    }

    /**
     * Returns false without a bound service or when the remote call throws.
     */
    public boolean stopDownload(String uid, boolean removeFileFromDevice) {
        boolean res = false;

        if (mAppService != null) {
            try {
                res = mAppService.removeDownload(uid, removeFileFromDevice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return res;
    }

    public void destroy() {
        destroyInternal();
    }

    /**
     * fileDir holds either a directory ending in the separator or a full file path, as built by
     * the request methods.
     */
    static class DownloadEntity {
        String uid;
        String url;
        String postData;
        String fileDir;
        Relay<LfyMaster.DownloadEvent> relay;
    }

    /**
     * Pending tasks, touched only from mHandler; a task stays at the head until startNextDownload
     * knows its outcome.
     */
    private final LinkedList<DownloadEntity> mDownloadTasks = new LinkedList<>();
    /**
     * Synchronized because listener callbacks may run on binder threads while the handler reads
     * and writes the same map.
     */
    private final Map<String, Relay<LfyMaster.DownloadEvent>> mDownloadRelays =
            Collections.synchronizedMap(new HashMap<String, Relay<LfyMaster.DownloadEvent>>());
    private IDownloader mAppService;
    private IDownloadListener mServiceListener = new IDownloadListener.Stub() {

        // Removing any pending unbind message first leaves at most one queued; the unbind itself
        // happens only if no relays remain by then.
        private void taskFinished(String uid) {
            mDownloadRelays.remove(uid);
            mHandler.removeMessages(MESSAGE_UNBIND_SERVICE);
            mHandler.sendEmptyMessage(MESSAGE_UNBIND_SERVICE);
        }

        @Override
        public void onDownloadTaskAdd(String item) throws RemoteException {
            Log.d(TAG, "onDownloadTaskAdd");
        }

        @Override
        public void onDownloadTaskReadd(String item, float ratio) throws RemoteException {
            Log.d(TAG, "onDownloadTaskReadd");
        }

        @Override
        public void onDownloadTaskStart(final String uid, String item, int m_itemSize) throws RemoteException {

            Log.d(TAG, "onDownloadTaskStart callback: filepath: " + item + " filesize: " + m_itemSize);
            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventStart(uid, m_itemSize));
            }
        }

        @Override
        public void onDownloadTaskBaseInfo(String uid, String filepath, int m_itemSize) throws RemoteException {
            Log.d(TAG, "onDownloadTaskBaseInfo callback: filepath: " + filepath + " filesize: " + m_itemSize);
            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventBaseInfo(uid, m_itemSize, filepath));
            }
        }

        @Override
        public void onDownloadTaskPause(String uid, float ratio) throws RemoteException {
            Log.d(TAG, "onDownloadTaskPause");
            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventPause(uid));
            }
        }

        @Override
        public void onDownloadTaskProgress(String uid, float ratio) throws RemoteException {
            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventProgress(uid, ratio));
            }
        }

        @Override
        public void onDownloadTaskFinish(final String uid, final String filePath) throws RemoteException {
            Log.d(TAG, "onDownloadTaskFinish filePath: " + filePath);
            final Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);

            if (relay != null) {
                // For a zip, subscribers see Unzipping now and Finish only after extraction, with
                // the extracted path instead of the archive path.
                if (filePath.endsWith(".zip")) {
                    relay.accept(new LfyMaster.DownloadEventUnzipping(uid));
                } else {
                    relay.accept(new LfyMaster.DownloadEventFinish(uid, filePath));
                }
            }

            // unzip on a background thread
            if (filePath.endsWith(".zip")) {
                // Extraction runs on an io thread, and its result is delivered on the main thread;
                // a failure is sent as error code -2 with the throwable.
                FileUtils.unzipArchiveObservable(
                        new File(filePath),
                        LfyResource.getFilesRootPath(), true)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Consumer<File>() {
                                    @Override
                                    public void accept(File file) throws Exception {
                                        if (relay != null) {
                                            relay.accept(new LfyMaster.DownloadEventFinish(uid, file.getAbsolutePath()));
                                        }
                                    }
                                },
                                new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) throws Exception {
                                        if (relay != null) {
                                            relay.accept(new LfyMaster.DownloadEventError(
                                                    uid, -2, throwable));
                                        }
                                    }
                                }
                        );
            }

            // The relay leaves the map before extraction ends, but the captured local relay still
            // delivers the final event; the service may be unbound meanwhile.
            taskFinished(uid);

        }

        @Override
        public void onDownloadTaskError(String uid, int errorcode) throws RemoteException {
            Log.d(TAG, "onDownloadTaskError");

            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventError(uid, errorcode));
            }

            taskFinished(uid);
        }

        @Override
        public void onDownloadTaskRemove(String uid) throws RemoteException {
            Log.d(TAG, "onDownloadTaskRemove");

            Relay<LfyMaster.DownloadEvent> relay = mDownloadRelays.get(uid);
            if (relay != null) {
                relay.accept(new LfyMaster.DownloadEventRemoved(uid));
            }

            taskFinished(uid);
        }
    };

    private ServiceConnection onServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The listener is set before the drain message is sent, so callbacks for the queued
            // tasks are not missed.
            mAppService = IDownloader.Stub.asInterface(service);
            bindServiceListener();
            mHandler.sendEmptyMessage(MESSAGE_SERVICE_CONNECTED);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the binder is dropped here; the next start request binds again because
            // mAppService is null.
            mAppService = null;
        }
    };
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_START_DOWNLOAD:
                    // Without a binder the task waits in the queue until the connected message
                    // drains it; with one, only this message's task is started.
                    mDownloadTasks.offer((DownloadEntity) msg.obj);
                    if (mAppService == null) {
                        Intent intent = new Intent(mContext, DownloadService.class);
                        mContext.bindService(intent, onServiceConn, Context.BIND_AUTO_CREATE);

                    } else {
                        //bind service listener
                        bindServiceListener();
                        startNextDownload();
                    }
                    break;
                case MESSAGE_SERVICE_CONNECTED:
                    // This drains everything queued while binding. A rejected start or a
                    // RemoteException drops that task with an error, and the loop goes on to the
                    // next one until the queue is empty.
                    while (startNextDownload()) {
                    }
                    break;
                case MESSAGE_UNBIND_SERVICE:
                    // Relays still present mean other tasks are running, so the binding is kept.
                    if (mAppService != null && mDownloadRelays.size() == 0) {
                        destroyInternal();
                    }
                    break;
            }
        }

        // Returns false only on an empty queue; every other branch removes the head and returns
        // true, so the drain loop always ends.
        private boolean startNextDownload() {
            if (!mDownloadTasks.isEmpty()) {
                DownloadEntity task = mDownloadTasks.peek();
                try {
                    int status = mAppService.getDownloadItemStatus(task.uid);
                    // For statuses 0, 3 and 4, the existing item and its file are removed first,
                    // so the uid starts afresh.
                    if (status == 0
                            || status == 3
                            || status == 4) {
                        mAppService.removeDownload(task.uid, true);
                    }
                    // Registered before the remote start so callbacks fired during startDownload
                    // already find the relay.
                    mDownloadRelays.put(task.uid, task.relay);
                    boolean res = mAppService.startDownload(task.uid, task.url, task.postData, task.fileDir, null);
                    if (res) {
                        mDownloadTasks.poll();
                        return true;
                    } else {
                        // A refused start drops the task and reports error code -1 on its relay.
                        mDownloadRelays.remove(task.uid);
                        mDownloadTasks.poll();
                        task.relay.accept(new LfyMaster.DownloadEventError(task.uid, -1));
                        return true;
                    }
                } catch (RemoteException e) {
                    // The task is dropped and the caller gets an error; unbind if nothing remains.
                    mDownloadRelays.remove(task.uid);
                    mDownloadTasks.poll();
                    task.relay.accept(new LfyMaster.DownloadEventError(task.uid, -1, e));
                    removeMessages(MESSAGE_UNBIND_SERVICE);
                    sendEmptyMessage(MESSAGE_UNBIND_SERVICE);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * The listener is cleared before unbinding so the service no longer calls into this object;
     * with no binder held this does nothing.
     */
    private void destroyInternal() {
        if (mAppService != null) {
            try {
                mAppService.setDownloadListener(null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(onServiceConn);
            // Clearing the binder makes the next request bind again.
            mAppService = null;
        }
    }

    private static String smartURLForString(String str) {
        if (str == null) {
            return null;
        }

        if (str.length() == 0) {
            return null;
        }

        String smart_url = str.replace((char) 32, (char) 43);

        String scheme = null;

        int index = smart_url.indexOf("://");
        if (index == -1) {
            smart_url = "http://" + smart_url;
        } else {
            scheme = smart_url.substring(0, index);
            // The scheme check ignores case, so "HTTPS" is accepted as well.
            if (!scheme.equalsIgnoreCase("http")
                    && !scheme.equalsIgnoreCase("https")) {
                return null;
            }
        }

        return smart_url;
    }

    /**
     * A RemoteException is only logged, so downloads may start without callbacks reaching the
     * relays.
     */
    private void bindServiceListener() {
        try {
            mAppService.setDownloadListener(mServiceListener);
        } catch (RemoteException e) {
            Log.e(TAG, "set downlaod listener error", e);
        }
    }
}
