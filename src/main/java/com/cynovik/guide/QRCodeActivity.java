/*
 * Scans a QR code and either hands the decoded content back to the caller as an activity result or
 * opens a scanned web link in a web view screen. onCreate builds a bare container and, through
 * QRCodeActivityPermissionsDispatcher, adds QRCodeFrag once camera access is held. The fragment's
 * listener sorts each scan into an http(s) link, a coordinate pair or plain text, then calls the
 * matching on...Scanned method, and each of these finishes the activity. The result starts as
 * RESULT_CANCELED, so leaving without a scan reports a cancel. An event bus subscription, held
 * from onCreate to onDestroy, closes the screen when an OPEN_GALLERY event arrives.
 */
package com.cynovik.guide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.TextParsedResult;
import com.cynovik.guide.qrcode.QRScanView;
import com.cynovik.guide.util.EventBus;
import com.cynovik.guide.util.Log;
import com.cynovik.zxing.result.ResultHandler;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class QRCodeActivity extends BaseNavUpActivity implements Consumer<TourGuideActivity.TourGuideEvent> {

    /**
     * Result extra keys: latitude and longitude are put as doubles, the URL and the text as
     * strings. EXTRA_REQUIRE_FEEDBACK is an input extra read by onURLScanned.
     */
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDUE = "extra_longitude";
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TEXT = "extra_text";
    public static final String EXTRA_REQUIRE_FEEDBACK = "extra_require_feedback";
    private Disposable mSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.qrscan_title);
        Uri uri = getIntent().getData();
        // A non-blank "title" query parameter on the launching URI replaces the default title; a
        // blank or missing value keeps the string resource.
        if (uri != null && StringUtils.isNotBlank(uri.getQueryParameter("title"))) {
            setTitle(uri.getQueryParameter("title"));
        }
        // The container is built in code with the id that addFrag targets, so this screen needs no
        // layout file.
        FrameLayout fl = new FrameLayout(this);
        fl.setId(R.id.fragment_container);
        setContentView(fl);
        // Either adds the scanner now or asks for the camera first. In the second case the
        // fragment is added later, from onRequestPermissionsResult.
        // A scanner restored after recreation is kept as it is.
        if (getSupportFragmentManager().findFragmentByTag("frag_qrcode") == null) {
            QRCodeActivityPermissionsDispatcher.addFragWithPermissionCheck(this);
        }

        // Set before any scan, so backing out, camera denial or an OPEN_GALLERY event all report a
        // cancel; only the scan handlers that return data overwrite it.
        setResult(RESULT_CANCELED);
        // Events are observed on the main thread because accept calls finish(); the Disposable is
        // released in onDestroy.
        mSubscriber = EventBus.getInstance()
                .subscribeFor(TourGuideActivity.TourGuideEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSubscriber.dispose();
        mSubscriber = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the answer to the camera request, so the dispatcher can add the scanner or
        // finish the activity.
        QRCodeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void accept(TourGuideActivity.TourGuideEvent event) throws Exception {
        if (event == TourGuideActivity.TourGuideEvent.OPEN_GALLERY) {
            finish();
        }
    }

    @Override
    protected void navUpInternal() {
        // A parent class named in the intent takes precedence over the manifest parent. If that
        // class cannot be loaded, the error is only printed and control falls through to the
        // manifest parent.
        if (getIntent().hasExtra("extra_parent_activity_class")) {
            try {
                NavUtils.navigateUpTo(this, new Intent(this, Class.forName(getIntent().getStringExtra("extra_parent_activity_class"))));
                return;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
    }

    public void onURLScanned(String url) {
        // Defaults to true: unless the caller passes false, the URL is returned as a result.
        // Otherwise the web screen is opened with this activity's title and with up navigation
        // disabled, and the result stays RESULT_CANCELED.
        boolean needResult = getIntent().getBooleanExtra(EXTRA_REQUIRE_FEEDBACK, true);
        if (needResult) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_URL, url));
        } else {
            Intent intent = WebViewActivity.createWithTitleAndUrl(this, getTitle().toString(), url, true, false)
                    .putExtra("extra_disable_nav_up", true);
            startActivity(intent);
        }
        finish();
    }

    public void onGeoScanned(double latitude, double longitude) {
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_LATITUDE, latitude)
                .putExtra(EXTRA_LONGITUDUE, longitude));
        finish();
    }

    public void onTextScanned(String text) {
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_TEXT, text));
        finish();
    }

    /**
     * The "frag_qrcode" tag is the one onCreate looks up, so a recreated activity does not add a
     * second scanner.
     */
    void addFrag() {
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new QRCodeFrag(), "frag_qrcode").commit();
    }

    /**
     * Called by the dispatcher when the camera is refused; finishing leaves the RESULT_CANCELED
     * result set in onCreate.
     */
    void onCameraDenied() {
        finish();
    }

    public static class QRCodeFrag extends Fragment {
        private static final String TAG = "QRCodeFrag";
        private QRScanView mQRScanView;
        /**
         * Matches two decimal numbers, each optionally negative, separated by a comma and optional
         * whitespace. Groups 1 and 3 hold the whole numbers; groups 2 and 4 hold their fractions.
         * For example, "48.85, -2.35" gives 48.85 and -2.35, and "48,2" gives 48.0 and 2.0. No
         * range is checked, so "200,300" also matches.
         */
        private static final Pattern sGeoPattern = Pattern.compile("^(-?\\d+(\\.\\d+)?),\\s*(-?\\d+(\\.\\d+)?)$");

        @Nullable
        @Override
        public View onCreateView(
                LayoutInflater inflater,
                @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
            mQRScanView = (QRScanView) inflater.inflate(R.layout.qrscan_view, container, false);
            mQRScanView.init();
            // Checks run in the order link, coordinates, text, so a scan goes to the first kind
            // that fits, and anything unmatched is returned as its display text. Each branch calls
            // back into the host activity, which finishes, and then returns true.
            mQRScanView.setOnBarcodeFoundListener(new QRScanView.OnBarcodeFound() {
                @Override
                public boolean onBarcodeFound(ResultHandler resultHandler) {
                    String url = isURLResult(resultHandler);
                    if (url != null) {
                        ((QRCodeActivity) getActivity()).onURLScanned(url);
                        return true;
                    }

                    double[] geo = isGeoResult(resultHandler);
                    if (geo != null) {
                        ((QRCodeActivity) getActivity()).onGeoScanned(geo[0], geo[1]);
                        return true;
                    }

                    ((QRCodeActivity) getActivity()).onTextScanned(resultHandler.getResult().getDisplayResult());
                    return true;
                }
            });
            return mQRScanView;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Releases the scanner together with the view; onCreateView builds a new one if the
            // fragment's view is created again.
            mQRScanView.stopAndRelease();
            mQRScanView = null;
        }

        /**
         * @return url if it is a url, null otherwise.
         */
        private String isURLResult(ResultHandler resultHandler) {
            if (resultHandler.getType() == ParsedResultType.URI) {
                String uri = resultHandler.getResult().getDisplayResult();
                Log.i(TAG, "this is a url: " + uri);
                if (uri.startsWith("http://") || uri.startsWith("https://")) {
                    return uri;
                }
            }
            return null;
        }

        /**
         * @return [latitude, longitude] if it is a geo, null otherwise.
         */
        private double[] isGeoResult(ResultHandler resultHandler) {
            // A result already parsed as GEO supplies its latitude and longitude directly; the
            // class is checked before the cast.
            if (resultHandler.getType() == ParsedResultType.GEO && resultHandler.getResult() instanceof GeoParsedResult) {
                return new double[]{((GeoParsedResult)resultHandler.getResult()).getLatitude(), ((GeoParsedResult)resultHandler.getResult()).getLongitude()};
            }
            if (resultHandler.getType() == ParsedResultType.TEXT) { // may be a geo pattern string
                // Plain text is tried against sGeoPattern, taking latitude from group 1 and
                // longitude from group 3. For example, "52.5,13.4" gives [52.5, 13.4].
                final Matcher matcher = sGeoPattern.matcher(((TextParsedResult)resultHandler.getResult()).getText());
                if (matcher.matches() && matcher.groupCount() == 4) {
                    return new double[]{Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(3))};
                }
            }
            return null;
        }
    }
}
