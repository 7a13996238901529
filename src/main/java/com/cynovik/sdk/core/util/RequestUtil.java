/*
 * Runs HTTP GET requests through the OkHttp client held by LfyMaster and exposes them as RxJava
 * Singles, with helpers that parse the body as a PList, PListDict, String or JSONObject. makeCall
 * wraps a SimpleHttpGetCall in Single.fromCallable, so nothing is sent until subscription, and the
 * call runs on the given scheduler (IO by default). OkHttpCall.call executes the request
 * synchronously and turns any unsuccessful or bodiless response into InvalidResponseCodeException,
 * so the get* mappers only ever see a successful Response. Retry and repeat helpers wrap any
 * Single, and appendBaseParam adds the same device and app fields to relative URLs and to
 * multipart forms.
 */
package com.cynovik.sdk.core.util;

import android.os.Build;
import android.util.Log;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListObject;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.reactivestreams.Publisher;

public class RequestUtil {
    /**
     * Sent to the server as the "version" field by both appendBaseParam overloads.
     */
    public static final int API_VERSION = 8;
    private static final Scheduler sDefaultScheduler = Schedulers.io();
    private static final String TAG = RequestUtil.class.getSimpleName();

    /**
     * Body mappers meant for SingleResponseTransformer or ObservableResponseTransformer; each
     * reads the whole body, and string() also closes it.
     */
    public static final Function<ResponseBody, String> sStringTransformer = new Function<ResponseBody, String>() {
        @Override
        public String apply(ResponseBody body) throws Exception {
            return body.string();
        }
    };

    public static final Function<ResponseBody, Integer> sIntegerTransformer = new Function<ResponseBody, Integer>() {
        @Override
        public Integer apply(ResponseBody body) throws Exception {
            // A body that is not a plain decimal integer makes Integer.valueOf throw
            // NumberFormatException, which reaches the stream as an error.
            return Integer.valueOf(body.string());
        }
    };

    public static final Function<ResponseBody, PList> sPListTransformer = new Function<ResponseBody, PList>() {
        @Override
        public PList apply(ResponseBody body) throws Exception {
            return PListUtils.getPListFromInputStream(body.byteStream());
        }
    };

    public static final Function<ResponseBody, PListObject> sPListObjectTransformer = new Function<ResponseBody, PListObject>() {
        @Override
        public PListObject apply(ResponseBody body) throws Exception {
            return PListUtils.getPListFromInputStream(body.byteStream()).getRootElement();
        }
    };

    public static final Function<ResponseBody, JSONObject> sJSONObjectTransformer = new Function<ResponseBody, JSONObject>() {
        @Override
        public JSONObject apply(ResponseBody body) throws Exception {
            return new JSONObject(body.string());
        }
    };

    public static Single<Response> makeCall(final String url) {
        return makeCall(url, sDefaultScheduler);
    }

    /**
     * Single.fromCallable defers the request until subscription, and each new subscription sends a
     * new request.
     */
    public static Single<Response> makeCall(final String url, final Scheduler scheduler) {
        return Single.fromCallable(new SimpleHttpGetCall(url)).subscribeOn(scheduler);
    }

    public static  Single<PList> getPList(final String url) {
        return getPList(url, sDefaultScheduler);
    }

    public static  Single<PList> getPList(final String url, final Scheduler scheduler) {
        return makeCall(url, scheduler)
            .map(new Function<Response, PList>() {
                @Override
                public PList apply(Response response) throws Exception {
                    PList result;
                    try {
                        // The finally block closes the body even when parsing throws, which
                        // releases the connection.
                        result = PListUtils.getPListFromInputStream(response.body().byteStream());
                    } finally {
                        response.body().close();
                    }
                    // A null parse result becomes an error that names the URL, so subscribers
                    // never receive null.
                    if (result == null) {
                        throw new Exception("parse plist failed for: " + url);
                    }
                    return result;
                }
            });
    }

    public static  Single<PListDict> getPListDict(final String url) {
        return getPListDict(url, sDefaultScheduler);
    }

    public static  Single<PListDict> getPListDict(final String url, final Scheduler scheduler) {
        return getPList(url, scheduler)
            .map(new Function<PList, PListDict>() {
                @Override
                public PListDict apply(PList pList) throws Exception {
                    // The root element is cast without a check, so a plist whose root is not a
                    // dictionary fails here with ClassCastException.
                    return (PListDict) pList.getRootElement();
                }
            });
    }

    public static Single<String> getString(final String url) {
        return getString(url, sDefaultScheduler);
    }

    public static Single<String> getString(final String url, final Scheduler scheduler) {
        return makeCall(url, scheduler)
            .map(new Function<Response, String>() {
                @Override
                public String apply(Response response) throws Exception {
                    // string() reads the whole body and closes it, so no separate close is needed
                    // here.
                    return response.body().string();
                }
            });
    }

    public static Single<JSONObject> getJSONObject(final String url) {
        return getJSONObject(url, sDefaultScheduler);
    }

    public static Single<JSONObject> getJSONObject(final String url, final Scheduler scheduler) {
        return makeCall(url, scheduler)
            .map(new Function<Response, JSONObject>() {
                @Override
                public JSONObject apply(Response response) throws Exception {
                    return new JSONObject(response.body().string());
                }
            });
    }

    /**
     * Every error resubscribes to the source after interval seconds, with no limit, so errors
     * never reach the subscriber.
     */
    public static <T> Single<T> retrySingle(Single<T> single, final int interval) {
        return single.retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                return throwableFlowable.delay(interval, TimeUnit.SECONDS);
            }
        });
    }

    /**
     * Retries up to retryCount times, waiting baseInterval * 2^count seconds each time. For
     * example, baseInterval 2 and retryCount 3 give waits of 2, 4 and 8 seconds, and a fourth
     * error passes downstream.
     */
    public static <T> Single<T> backOffRetrySingle(Single<T> single, final int baseInterval, final int retryCount) {
        return single.retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
            // Counts the retries made so far. It belongs to the handler object created by this
            // call of backOffRetrySingle.
            private int count = 0;

            @Override
            public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                return throwableFlowable.flatMap(new Function<Throwable, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Throwable throwable) throws Exception {
                        Log.w(TAG, "retry single, count: " + count, throwable);
                        if (count < retryCount) {
                            // count++ is applied after the shift, so the first retry waits
                            // baseInterval * 1.
                            return Flowable.just(throwable)
                                .delay(baseInterval * (1 << count++), TimeUnit.SECONDS);
                        }
                        return Flowable.error(throwable);
                    }
                });
            }
        });
    }

    /**
     * Errors are printed and replaced by an empty completion, and repeatWhen resubscribes interval
     * seconds after each completion. The Observable emits every successful value and never ends on
     * its own, so the caller must dispose of it.
     */
    public static <T> Observable<T> repeatSingle(Single<T> single, final int interval) {
        return single.toObservable()
            .doOnError(Throwable::printStackTrace)
            .onErrorResumeNext(Observable.<T>empty())
            .repeatWhen(observable -> observable.delay(interval, TimeUnit.SECONDS));
    }

    /**
     * Subclasses supply the Request, and call() runs it on the calling thread. A successful
     * Response is returned with its body still open, so whoever consumes it must read or close the
     * body.
     */
    public static abstract class OkHttpCall implements Callable<Response> {
        abstract protected Request getRequest(LfyMaster core);

        @Override
        public Response call() throws Exception {
            LfyMaster core = LfyMaster.getInstance();

            Response response =  core.getOkHttpClient().newCall(getRequest(core)).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response;
            }

            // The body of a failed response is closed before throwing, because nothing downstream
            // receives it.
            if (response.body() != null) {
                response.body().close();
            }
            throw new InvalidResponseCodeException(response.code());
        }
    }

    /**
     * Absolute http or https URLs are used unchanged. Any other string is treated as a path under
     * the server path and gets the base parameters. For example, "list.php?id=3" becomes
     * serverPath + "list.php?id=3&device_type=…&version=8".
     */
    public static class SimpleHttpGetCall extends OkHttpCall {
        private final String baseUrl;

        public SimpleHttpGetCall(String url) {
            baseUrl = url;
        }

        @Override
        protected Request getRequest(LfyMaster core) {
            String url;
            if (StringUtils.startsWith(baseUrl, "http://") || StringUtils.startsWith(baseUrl, "https://")) {
                url = baseUrl;
            } else {
                url = RequestUtil.appendBaseParam(core.getServerPath() + baseUrl);
            }
            return new Request.Builder()
                .url(url)
                .build();
        }
    }

    /**
     * Checks the status again, so it also works for Responses that did not come from OkHttpCall.
     * The mapper is responsible for consuming and closing the body.
     */
    public static class SingleResponseTransformer<T> implements SingleTransformer<Response, T> {
        private final Function<ResponseBody, T> mapper;

        public SingleResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        @Override
        public final SingleSource<T> apply(Single<Response> upstream) {
            return upstream.map(new Function<Response, T>() {
                @Override
                public T apply(Response response) throws Exception {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            return mapper.apply(body);
                        }
                    }
                    // Reached both for a non-2xx code and for a successful response with a null
                    // body; in both cases the error carries the HTTP code.
                    throw new InvalidResponseCodeException(response.code());
                }
            });
        }
    }

    /**
     * Does the same job as SingleResponseTransformer, but for Observable streams.
     */
    public static class ObservableResponseTransformer<T> {
        private final Function<ResponseBody, T> mapper;

        public ObservableResponseTransformer(Function<ResponseBody, T> mapper) {
            this.mapper = mapper;
        }

        public final ObservableSource<T> apply(Observable<Response> upstream) {
            return upstream.map(new Function<Response, T>() {
                @Override
                public T apply(Response response) throws Exception {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            return mapper.apply(body);
                        }
                    }
                    throw new InvalidResponseCodeException(response.code());
                }
            });
        }
    }

    public static String appendBaseParam(String url) {
        LfyMaster master = LfyMaster.getInstance();
        // The seven fields are built once per call. device_os joins "Android" with the SDK level,
        // for example "Android28".
        String base = String.format("device_type=%s&device_serial=%s&device_os=Android%s&app_bundle=%s&app_revision=%s&app_name=%s&version=%s",
            master.getDeviceType(),
            master.getDeviceId(),
            Build.VERSION.SDK_INT,
            master.getPackageName(),
            master.getVersionName(),
            master.getAppId(),
            API_VERSION);
        // A null or empty url yields only the query string, with no separator in front.
        if (url == null || url.length() == 0) {
            return base;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(url);

            // A separator is added only when the url does not already end in '&' or '?'. For
            // example, "a.php?" becomes "a.php?device_type=…", while "a.php?id=1" becomes
            // "a.php?id=1&device_type=…".
            if (!url.endsWith("&") && !url.endsWith("?")) {
                builder.append('&');
            }

            builder.append(base);

            return builder.toString();
        }
    }

    /**
     * Adds the same fields as the String overload, but as multipart form parts. It returns the
     * same builder, so calls can be chained.
     */
    public static MultipartBody.Builder appendBaseParam(MultipartBody.Builder builder) {
        LfyMaster master = LfyMaster.getInstance();
        builder.addFormDataPart("device_type", master.getDeviceType());
        builder.addFormDataPart("device_serial", master.getDeviceId());
        builder.addFormDataPart("device_os", "Android" + Build.VERSION.SDK_INT);
        builder.addFormDataPart("app_bundle", master.getPackageName());
        builder.addFormDataPart("app_revision", master.getVersionName());
        builder.addFormDataPart("app_name", master.getAppId());
        builder.addFormDataPart("version", String.valueOf(API_VERSION));
        return builder;
    }
}
