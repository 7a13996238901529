/*
 * Runs HTTP downloads for callers bound through the IDownloader binder. start checks the
 * arguments, records a Task in mTasks under its uid and queues run on a two-thread pool. run
 * builds the request and executes it. It then picks the target file, streams the body into a .part
 * sibling through copy and renames it into place, moving the task from waiting to running to
 * finished or failed. Each Task's monitor guards its file, call and removed flag, so remove and
 * onDestroy can cancel a transfer at any step. After that, fail reports nothing and a finished
 * body is not moved into place. Every listener callback goes through notifyListener, which posts
 * to the main looper.
 */
package com.cynovik.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Bound service, in the app's process, that downloads files over HTTP. Each task is known by a
 * uid and keeps its status and sizes until it is removed or the service ends. Transfers run on
 * background threads; listener calls are delivered in order on the main thread.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    /** Status of a uid the service does not know. */
    public static final int STATUS_UNKNOWN = -1;
    /** The transfer failed; the error was reported. */
    public static final int STATUS_FAILED = 0;
    /** Queued, not started yet. */
    public static final int STATUS_WAITING = 1;
    /** Receiving. */
    public static final int STATUS_RUNNING = 2;
    // 3 is a paused task in the protocol; this service does not pause.
    /** Written to its file; the finish was reported. */
    public static final int STATUS_FINISHED = 4;

    /** Error code for a failure other than an HTTP status: network, file system. */
    public static final int ERROR_UNKNOWN = -1;

    /**
     * At most two transfers run at once; further started tasks wait in the executor's queue with
     * status STATUS_WAITING.
     */
    private static final int THREAD_COUNT = 2;
    /**
     * Each read moves up to 16384 bytes from the response into the .part file.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * The body is written to the target path plus ".part" and renamed only after it was read to
     * its end, so the real name never receives a partial body.
     */
    private static final String PART_SUFFIX = ".part";
    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");
    /**
     * Takes the name from a Content-Disposition header: for filename="report.pdf" or
     * filename=report.pdf the group is report.pdf, with quotes and anything after a semicolon left
     * out.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    /**
     * Tasks by uid, finished and failed ones included, until removed or onDestroy; every access
     * synchronizes on the map because binder calls and onDestroy reach it from different threads.
     */
    private final Map<String, Task> mTasks = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService mExecutor;
    private OkHttpClient mClient;
    /**
     * Volatile because setDownloadListener writes it on the caller's thread while the main thread
     * reads it at delivery time.
     */
    private volatile IDownloadListener mListener;

    /**
     * One download's state. status, fileSize and downloadedSize are volatile so the binder getters
     * read them without locking. file, call and removed change only under the task's monitor,
     * which also makes the status checks in cancel, run and fail atomic with setting removed.
     */
    private static final class Task {
        final String uid;
        final HttpUrl url;
        final String postData;
        final String filePath;
        volatile int status = STATUS_WAITING;
        /**
         * Stays 0 until the response arrives, and also when the server sends no usable length.
         */
        volatile int fileSize;
        volatile int downloadedSize;
        // Guarded by the task itself.
        File file;
        Call call;
        /**
         * Set once by cancel and never cleared; run and fail check it so a removed task is neither
         * finished nor reported as failed.
         */
        boolean removed;

        Task(String uid, HttpUrl url, String postData, String filePath) {
            this.uid = uid;
            this.url = url;
            this.postData = postData;
            this.filePath = filePath;
        }
    }

    /**
     * One listener method call, held so notifyListener can run it later on the main thread with
     * whatever listener is set then.
     */
    private interface ListenerCall {
        void call(IDownloadListener listener) throws RemoteException;
    }

    /**
     * The binder handed to clients; its methods run on the calling thread and reach shared state
     * only through getTask, start, remove and the volatile listener field.
     */
    private final IDownloader.Stub mBinder = new IDownloader.Stub() {
        @Override
        public int getDownloadItemStatus(String uid) {
            Task task = getTask(uid);
            return task == null ? STATUS_UNKNOWN : task.status;
        }

        @Override
        public Bundle getDownloadItemInfo(String uid) {
            Task task = getTask(uid);
            if (task == null) {
                return null;
            }
            Bundle info = new Bundle();
            info.putInt("filesize", task.fileSize);
            info.putInt("downloadedsize", task.downloadedSize);
            return info;
        }

        @Override
        public boolean removeDownload(String uid, boolean removeFile) {
            return remove(uid, removeFile);
        }

        @Override
        public boolean startDownload(String uid, String url, String postData, String filePath, Bundle extras) {
            // extras: no option is defined; callers pass null.
            return start(uid, url, postData, filePath);
        }

        @Override
        public void setDownloadListener(IDownloadListener listener) {
            // Takes effect at once: calls already posted but not yet delivered go to the new
            // listener, or are dropped when it is null.
            mListener = listener;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The pool and the client live as long as the service; onDestroy shuts the pool down.
        mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
        mClient = new OkHttpClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callbacks still queued on the main thread are dropped when they come
        // up.
        mListener = null;
        List<Task> tasks;
        // The map is copied and cleared under its lock, and the tasks are cancelled outside it, so
        // the per-task locks are never taken while the map lock is held.
        synchronized (mTasks) {
            tasks = new ArrayList<>(mTasks.values());
            mTasks.clear();
        }
        for (Task task : tasks) {
            // Marks each task removed and cancels its call, so pool threads stop at their next
            // check and report nothing.
            cancel(task);
        }
        // Interrupts running workers and discards queued runs; those tasks were already marked
        // removed above.
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    private Task getTask(String uid) {
        synchronized (mTasks) {
            return mTasks.get(uid);
        }
    }

    private boolean start(String uid, String url, String postData, String filePath) {
        // HttpUrl.parse returns null for a string it cannot read as an http or https URL, which
        // makes start fail just like a missing argument.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (uid == null || httpUrl == null || filePath == null || filePath.isEmpty()) {
            return false;
        }
        final Task task = new Task(uid, httpUrl, postData, filePath);
        synchronized (mTasks) {
            Task old = mTasks.get(uid);
            // A finished or failed task under the same uid is replaced, so a uid can be started
            // again once its last transfer ended.
            if (old != null && (old.status == STATUS_WAITING || old.status == STATUS_RUNNING)) {
                return false;
            }
            mTasks.put(uid, task);
        }
        // Posted before the run is queued, so onDownloadTaskAdd always reaches the listener ahead
        // of anything run posts for this task.
        notifyListener(listener -> listener.onDownloadTaskAdd(uid));
        mExecutor.execute(() -> run(task));
        return true;
    }

    /**
     * Forgets the task. Only a queued or running task is cancelled and reported as removed; a
     * finished or failed one is dropped quietly.
     */
    private boolean remove(final String uid, boolean removeFile) {
        Task task;
        synchronized (mTasks) {
            // Taken out of the map first, so a new start for the same uid is accepted even while
            // this task is still being cancelled.
            task = mTasks.remove(uid);
        }
        if (task == null) {
            return false;
        }
        // active is read under the task lock together with setting removed. Either run marked the
        // task finished before this, and no removal is reported, or run later sees removed and
        // does not finish it.
        boolean active = cancel(task);
        if (removeFile) {
            File file;
            synchronized (task) {
                file = task.file;
            }
            // Before the response arrives task.file is null. A plain path is known in advance, but
            // a folder's file name depends on the server, so nothing is deleted in that case.
            if (file == null && !task.filePath.endsWith("/")) {
                file = new File(task.filePath);
            }
            if (file != null && file.exists() && !file.delete()) {
                Log.w(TAG, "could not delete " + file);
            }
        }
        // A finished or failed task already got its last callback, so its removal is not reported.
        if (active) {
            notifyListener(listener -> listener.onDownloadTaskRemove(uid));
        }
        return true;
    }

    /**
     * @return whether the task was still queued or running
     */
    private static boolean cancel(Task task) {
        Call call;
        boolean active;
        synchronized (task) {
            active = task.status == STATUS_WAITING || task.status == STATUS_RUNNING;
            task.removed = true;
            call = task.call;
        }
        // Cancelling the call makes a blocked execute or body read in run throw an IOException;
        // run's catch then calls fail, which stays silent because removed is set.
        if (call != null) {
            call.cancel();
        }
        return active;
    }

    private void run(final Task task) {
        Request.Builder builder = new Request.Builder().url(task.url);
        if (task.postData != null) {
            // Bytes, so OkHttp sends the content type as is, with no charset added.
            builder.post(RequestBody.create(FORM, task.postData.getBytes(StandardCharsets.UTF_8)));
        }
        Call call;
        synchronized (task) {
            // A task removed while it waited in the queue ends here, with no request and no
            // callback.
            if (task.removed) {
                return;
            }
            // The call is created and stored under the same lock as the removed check, so a
            // concurrent cancel either runs first and is caught above, or runs later and finds
            // this call to cancel.
            call = mClient.newCall(builder.build());
            task.call = call;
            task.status = STATUS_RUNNING;
        }
        notifyListener(listener -> listener.onDownloadTaskStart(task.uid, task.filePath, 0));

        File part = null;
        // execute blocks this pool thread until the headers arrive; try-with-resources closes the
        // response and its body on every way out.
        try (Response response = call.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                // A non-2xx status is reported with the HTTP code itself as errorCode, for example
                // 404.
                fail(task, response.code());
                return;
            }
            long length = body.contentLength();
            // contentLength is -1 when the server sends no length. That, 0, and anything above
            // Integer.MAX_VALUE all become 0, meaning unknown size, which also turns off percent
            // reports in copy.
            final int size = length > 0 && length <= Integer.MAX_VALUE ? (int) length : 0;
            final File file = targetFile(task, response);
            // Stored before the body is read, so remove with removeFile can find a name that was
            // chosen from the response.
            synchronized (task) {
                task.file = file;
            }
            task.fileSize = size;
            notifyListener(listener -> listener.onDownloadTaskBaseInfo(task.uid, file.getAbsolutePath(), size));

            File parent = file.getParentFile();
            // Missing parent folders are created; if mkdirs fails and the folder still does not
            // exist, the catch below ends the task with ERROR_UNKNOWN.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            // For example, the folder "dl/" with the name "a.zip" is first written to
            // dl/a.zip.part.
            part = new File(file.getPath() + PART_SUFFIX);
            copy(task, body.byteStream(), part, size);

            // The removed check and the rename share the lock with cancel. A task removed after
            // its last byte loses its .part file and is never moved into place or reported
            // finished.
            synchronized (task) {
                if (task.removed) {
                    deleteQuietly(part);
                    return;
                }
                // A failed rename falls to the catch, which deletes the .part file and reports
                // ERROR_UNKNOWN.
                if (!part.renameTo(file)) {
                    throw new IOException("cannot rename " + part + " to " + file);
                }
                task.status = STATUS_FINISHED;
            }
            notifyListener(listener -> listener.onDownloadTaskFinish(task.uid, file.getAbsolutePath()));
        } catch (IOException e) {
            // part is still null when the failure came before the body was opened, which
            // deleteQuietly allows.
            deleteQuietly(part);
            // A cancellation from remove or onDestroy also lands here as an IOException; it is not
            // logged, and fail then does nothing because removed is set.
            if (!task.removed) {
                Log.w(TAG, "download failed: " + task.uid, e);
            }
            fail(task, ERROR_UNKNOWN);
        }
    }

    /**
     * Writes the body to the file, updating the downloaded size and reporting each new whole
     * percent when the size is known.
     */
    private void copy(final Task task, InputStream in, File to, int size) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long done = 0;
        // Starts at -1 so the first chunk is always reported, even at 0 percent.
        int lastPercent = -1;
        try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
            int read;
            // read returns -1 at the end of the body; a cancelled call makes it throw instead,
            // leaving the .part file for run's catch to delete.
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Kept as an int like the protocol's sizes; past Integer.MAX_VALUE bytes it stays
                // at that value.
                task.downloadedSize = (int) Math.min(done, Integer.MAX_VALUE);
                if (size > 0 && !task.removed) {
                    // Capped at 100 in case the body runs longer than its announced length. For
                    // example, size 200000 after 50000 bytes gives 25.0. Since done only grows,
                    // each whole percent is reported at most once, which makes 101 reports at
                    // most.
                    final float percent = Math.min(100f, done * 100f / size);
                    if ((int) percent != lastPercent) {
                        lastPercent = (int) percent;
                        // percent is a fresh final per chunk, so the posted call carries this
                        // chunk's value even when it is delivered later.
                        notifyListener(listener -> listener.onDownloadTaskProgress(task.uid, percent));
                    }
                }
            }
        }
    }

    /**
     * The removed check and the status change share the lock with cancel, so a removed task is
     * never marked or reported as failed.
     */
    private void fail(final Task task, final int code) {
        synchronized (task) {
            if (task.removed) {
                return;
            }
            task.status = STATUS_FAILED;
        }
        notifyListener(listener -> listener.onDownloadTaskError(task.uid, code));
    }

    /**
     * The given path, or, for a folder (ending in '/'), the file the server names in
     * Content-Disposition, else the last segment of the URL, else the uid.
     */
    private static File targetFile(Task task, Response response) {
        // A path not ending in '/' is used as given, whatever name the server sends.
        if (!task.filePath.endsWith("/")) {
            return new File(task.filePath);
        }
        String name = null;
        String disposition = response.header("Content-Disposition");
        if (disposition != null) {
            Matcher matcher = DISPOSITION_NAME.matcher(disposition);
            if (matcher.find()) {
                // getName keeps only the last path element of the header's name, so "docs/a.pdf"
                // gives "a.pdf" and the file lands directly in the folder.
                name = new File(matcher.group(1).trim()).getName();
            }
        }
        if (name == null || name.isEmpty()) {
            // The URL of the request that produced this response, which is the final one after
            // redirects. For a URL ending in "files/" the last segment is the empty string, so the
            // uid becomes the name.
            List<String> segments = response.request().url().pathSegments();
            name = segments.get(segments.size() - 1);
        }
        return new File(task.filePath, name.isEmpty() ? task.uid : name);
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
    }

    /**
     * Posts the call to the main thread; it goes to the listener set at delivery time, if any.
     */
    private void notifyListener(final ListenerCall call) {
        mMainHandler.post(() -> {
            IDownloadListener listener = mListener;
            if (listener != null) {
                try {
                    call.call(listener);
                } catch (RemoteException e) {
                    // A failing listener call is only logged, so later callbacks are still
                    // delivered.
                    Log.w(TAG, "listener call failed", e);
                }
            }
        });
    }
}
