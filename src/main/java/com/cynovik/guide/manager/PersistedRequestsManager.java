/*
 * Keeps a queue of serializable request builders that outlives the app by being written to the
 * "persisted-requests" file after every change. Requests are sent strictly one at a time: the head
 * of the queue is sent, and when its observer finishes, on success or on final error, the entry is
 * removed, the queue is saved again and the next head is sent. Creating the singleton reloads the
 * saved queue and resumes sending from its head, and addRequest starts sending only when the queue
 * was empty beforehand.
 */
package com.cynovik.guide.manager;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.sdk.core.util.FileUtils;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.RequestUtil;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Resends persisted requests after reopening application
 */

public class PersistedRequestsManager {
    private static final String TAG = "PersistedRequestsManager";

    private static PersistedRequestsManager ourInstance;

    /**
     * The first call builds the instance, which also loads the saved queue and may start sending
     * at once.
     */
    public static PersistedRequestsManager getInstance() {
        if (ourInstance == null) ourInstance = new PersistedRequestsManager();
        return ourInstance;
    }

    /**
     * Builders are stored rather than Singles, so each can be written to disk and a fresh request
     * built after a restart.
     */
    public interface RequestBuilder<T> extends Serializable {
        Single<T> build();
    }

    /**
     * Current requests list that waiting for result from server
     */
    private ConcurrentLinkedQueue<RequestBuilder> mRequests;

    private PersistedRequestsManager() {
        File savedRequests = new File(LfyResource.getFilesRootPath(), "persisted-requests");

        Object serializableObject = FileUtils.readObjectFromFile(savedRequests);
        // Anything other than a saved queue, including a failed read, leaves the field null and an
        // empty queue is used.
        if(serializableObject instanceof ConcurrentLinkedQueue) {
            mRequests = (ConcurrentLinkedQueue<RequestBuilder>) serializableObject;
        }

        if(mRequests == null) mRequests = new ConcurrentLinkedQueue<>();

        // Resumes only the head; later entries follow one by one as each observer completes.
        if (!mRequests.isEmpty()) {
            sendRequest(mRequests.peek());
        }
    }

    public final <T> void addRequest(final RequestBuilder<T> request) {
        boolean isEmpty = mRequests.isEmpty();
        mRequests.add(request);
        persistRequest();

        Log.i(TAG, "add new request, size: " + mRequests.size());

        // If the queue already held items, a send is in flight and its observer will reach this
        // request in turn.
        if (isEmpty) {
            sendRequest(request);
        }
    }

    @SuppressLint("CheckResult")
    private <T> void  sendRequest(final RequestBuilder<T> request) {
        // Results are delivered on the main thread, so queue removal and the next send happen
        // there.
        RequestUtil.backOffRetrySingle(request.build(), 2, Integer.MAX_VALUE)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new RequestObserver<>(request));
    }

    private void persistRequest() {
        // Writes the whole current queue on an IO thread so callers on the main thread are not
        // blocked by file work.
        Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                new FileUtils.SaveObjectToFileTask(mRequests).save(new File(LfyResource.getFilesRootPath(), "persisted-requests").getAbsolutePath());
            }
        }).subscribeOn(Schedulers.io())
        .subscribe();
    }

    /**
     * Tied to one builder so that exactly that entry is removed when its request finishes.
     */
    class RequestObserver<T> extends DisposableSingleObserver<T> {
        private RequestBuilder<T> mBuilder;

        public RequestObserver(final RequestBuilder<T> builder) {
            this.mBuilder = builder;
        }

        @Override
        public void onError(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.i(TAG, "onError, size: " + mRequests.size());
            // A request that still fails after the retry wrapper gives up is recorded, then
            // dropped through the success path so the queue can move on.
            onSuccess(null);
        }

        @Override
        public void onSuccess(T result) {

            // Removes the first entry equal to this builder, then saves the shortened queue.
            mRequests.remove(mBuilder);
            persistRequest();
            Log.i(TAG, "onSuccess, size: " + mRequests.size() + ", result: " + result);
            if (!mRequests.isEmpty()) {
                sendRequest(mRequests.peek());
            }
        }
    }
}
