package com.cynovik.guide.game.challenge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.annotation.KeepName;
import com.cynovik.guide.CaptureImageActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.guide.provider.UploadPictureProvider;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.ImageUtil;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SkipCallback so the activity can ask the page to skip; if the page cannot skip, a
 * failed result is reported from the Java side instead.
 */
public class HTMLChallenge extends Fragment implements ChallengeBase.SkipCallback {
    private final static String TAG = HTMLChallenge.class.getName();
    /**
     * Request codes that onActivityResult uses to tell a returning photo capture apart from a
     * returning video capture.
     */
    private static final int RESULT_FROM_IMAGE_ACTIVITY = 1;
    private static final int RESULT_FROM_VIDEO_ACTIVITY = 2;
    /**
     * Bound to the looper of the thread that constructs the fragment; the JavaScript bridge posts
     * menu changes through it because bridge methods do not run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set once in onAttach and read in updatePagePadding to decide whether the page needs top
     * padding under the action bar.
     */
    private boolean mOverlayActionBar = false;
    private WebView mWebview;
    /**
     * Null until onCreateOptionsMenu runs; saveImage makes it visible after an image has been
     * written.
     */
    private MenuItem mShareMenu;
    /**
     * Carries the page's image title from saveImage to saveImageToGallery, because the gallery
     * save only runs after the permission check has completed.
     */
    private String mImageTitle;
    /**
     * Filled by the bridge's recordVideo before the permission check, then read by recordVideo()
     * when the capture intent is built.
     */
    private RecordVideoConfig mRecordVideoConfig;

    public HTMLChallenge() {
        // Needed so onCreateOptionsMenu is called and the share item can be shown.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        FragmentActivity activity = requireActivity();
        Window window = activity.getWindow();
        boolean isActionBarVisible;

        if (activity instanceof AppCompatActivity) {
            isActionBarVisible = ((AppCompatActivity) activity).getSupportActionBar() != null;
        } else {
            isActionBarVisible = activity.getActionBar() != null;
        }

        // Both conditions must hold: an overlay window feature with no action bar leaves nothing
        // to pad for.
        if (isActionBarVisible && window.hasFeature(Window.FEATURE_ACTION_BAR_OVERLAY)) {
            mOverlayActionBar = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The WebView is created in code and is itself the fragment's root view, so onViewCreated
        // receives this same object.
        mWebview = new WebView(getActivity().getApplicationContext());

        mWebview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        mWebview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebview.setWebViewClient(new MyWebViewClient());
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.getSettings().setDefaultTextEncodingName("utf-8");
        // No wide viewport, overview mode or zoom, so the page lays out at the WebView's own width
        // and cannot be pinched.
        mWebview.getSettings().setUseWideViewPort(false);
        mWebview.getSettings().setLoadWithOverviewMode(false);
        mWebview.getSettings().setBuiltInZoomControls(false);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setAllowFileAccess(true);
        mWebview.getSettings().setDomStorageEnabled(true);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
        mWebview.getSettings().setAllowUniversalAccessFromFileURLs(true);

        mWebview.getSettings().setDisplayZoomControls(false);

        // Force-dark is set only where the WebView supports it; an undefined night mode is treated
        // as light.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    // light theme
                    WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
                    break;

                case Configuration.UI_MODE_NIGHT_YES:
                    // dark theme
                    WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
                    // Limits darkening to the page's own dark theme, so the WebView does not
                    // invert colours on its own.
                    WebSettingsCompat.setForceDarkStrategy(mWebview.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
                    break;
            }
        }

        return mWebview;
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Throws ClassCastException if the host activity is not a ChallengeBase; the lambdas and
        // bridge methods below capture this reference.
        ChallengeBase challengeBase = (ChallengeBase) getActivity();
        // Exposed to the page as window.LfyHtmlChallenge; each annotated method runs on a WebView
        // thread, not the UI thread.
        mWebview.addJavascriptInterface(
                new Object() {
                    @Keep
                    @KeepName
                    @JavascriptInterface
                    public String getChallenge() {
                        // Returns the activity's parameter string unchanged, for the page to parse
                        // itself.
                        return challengeBase.getParam();
                    }

                    @Keep
                    @KeepName
                    @JavascriptInterface
                    public String getConfig() {
                        // Builds a fresh snapshot on each call, so the page always sees the
                        // activity's current score, penalties and state; html_challenge_version is
                        // fixed at 5.
                        JSONObject obj = new JSONObject();

                        try {
                            obj.put("score", challengeBase.mScore);
                            obj.put("time_penalty", challengeBase.mTimePenalty);
                            obj.put("score_penalty", challengeBase.mScorePenalty);
                            obj.put("html_challenge_version", 5);
                            obj.put("language_code", challengeBase.mGameLocale);
                            obj.put("challenge_type", challengeBase.mChallengeType);
                            obj.put("app_id", LfyMaster.getInstance().getAppId());
                            obj.put("last_challenge_state", challengeBase.mState);
                            obj.put("root_folder", LfyResource.getIndoorRootFolder(challengeBase.mGameId, challengeBase.mGameLocale));
                            obj.put("locale_code", challengeBase.mGameLocale);
                            obj.put("current_treasure_id", challengeBase.mTreasureId);

                            // In readonly mode the state saved by MyWebViewClient is added; when
                            // nothing was saved the value is null and JSONObject.put with null
                            // leaves the key out.
                            if (challengeBase.isReadonly()) {
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(challengeBase);
                                obj.put("state", preferences.getString(getChallengePrefKey("challenge_state"), null));
                            }
                        } catch (JSONException e) {
                            // ignore
                        }

                        // A JSONException only stops the remaining puts, so the page still gets
                        // the fields added before it.
                        return obj.toString();
                    }

                    @Keep
                    @KeepName
                    @JavascriptInterface
                    public void takePicture() {
                        // Only starts the permission check; the photo itself reaches the page
                        // later, through onActivityResult and pictureTaken.
                        HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
                    }

                    @Keep
                    @KeepName
                    @JavascriptInterface
                    public void recordVideo(String videoQuality, String sizeLimit, String durationLimit) {
                        // All three arguments must be integer strings, or NumberFormatException is
                        // thrown and no config is stored. Example: ("1", "0", "30") asks for
                        // quality 1, no size limit and a 30 second limit, since recordVideo()
                        // skips zero limits.
                        mRecordVideoConfig = new RecordVideoConfig(Integer.parseInt(videoQuality), Integer.parseInt(sizeLimit), Integer.parseInt(durationLimit));
                        HTMLChallengePermissionsDispatcher.recordVideoWithPermissionCheck(HTMLChallenge.this);
                    }

                    @Keep
                    @KeepName
                    @JavascriptInterface
                    public String saveImage(String base64Image, String addToGallery, String imageTitle) {
                        // Obtained with the same call that openCamera and onActivityResult use for
                        // the captured photo, and that the share menu checks.
                        File imageFile = UploadPicture.getImageFile(HTMLChallenge.this, true);
                        try {
                            Log.d(TAG, "saving image: " + base64Image);

                            // Strips the data-URL prefix only for jpeg, png and jpg; any other
                            // input is decoded as-is. Example: "data:image/png;base64,iVBOR..."
                            // becomes "iVBOR...".
                            if (base64Image.startsWith("data:image/jpeg;base64,")) {
                                base64Image = base64Image.replace("data:image/jpeg;base64,", "");
                            } else if (base64Image.startsWith("data:image/png;base64,")) {
                                base64Image = base64Image.replace("data:image/png;base64,", "");
                            } else if (base64Image.startsWith("data:image/jpg;base64,")) {
                                base64Image = base64Image.replace("data:image/jpg;base64,", "");
                            }

                            FileUtils.writeByteArrayToFile(imageFile, Base64.decode(base64Image, Base64.DEFAULT));


                            // Only "1", in any case, triggers a gallery save; the title is kept in
                            // a field because the save runs after an asynchronous permission
                            // check.
                            if (StringUtils.equalsIgnoreCase(addToGallery, "1")) {
                                mImageTitle = imageTitle;
                                HTMLChallengePermissionsDispatcher.saveImageToGalleryWithPermissionCheck(HTMLChallenge.this);

                            }

                            // Posted to the handler because menu items must be changed on the UI
                            // thread.
                            mHandler.post(() -> mShareMenu.setVisible(true));
                            // The page gets the absolute path on success, and null when writing
                            // the file throws IOException.
                            return imageFile.getAbsolutePath();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                }, "LfyHtmlChallenge");

        // Loads challenges/<id>.html from the guide files, using the template when it is non-zero
        // and the challenge type otherwise. Example: template 0 and type 7 load challenges/7.html.
        mWebview.loadUrl("file://" + LfyResource.getGuideFiles(
                challengeBase.mGameId,
                challengeBase.mGameLocale,
                String.format(
                        "challenges/%s.html",
                        challengeBase.mChallengeTemplate != 0 ? challengeBase.mChallengeTemplate : challengeBase.mChallengeType
                )
        ).getAbsolutePath());

        if (challengeBase.isReadonly()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(challengeBase);

            // Replays the result of an earlier attempt; if no show-UI flag was saved the default
            // true still shows it, with keepWindowOpen true and no state.
            if (preferences.getBoolean(getChallengePrefKey("challenge_show_ui"), true)) {
                showResult(
                        challengeBase.isSuccess(),
                        challengeBase.mScore,
                        challengeBase.isSuccess() ? getString(R.string.correct_answer) : getString(R.string.wrong_answer),
                        null,
                        null,
                        null,
                        false,
                        true,
                        true,
                        null
                );
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is cleared after destroy so the asynchronous callbacks that check mWebview for
        // null stop touching it.
        mWebview.destroy();
        mWebview = null;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_html_challenge, menu);
        // The share item starts visible only when an image file already exists.
        mShareMenu = menu.findItem(R.id.btn_share);
        mShareMenu.setVisible(UploadPicture.getImageFile(this, false) != null);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // Shares the current image through a content URI with the authority
        // "<package>.fileprovider" and lets the user pick the target app.
        if (id == R.id.btn_share) {
            File imageFile = UploadPicture.getImageFile(this, false);

            if (imageFile == null) {
                // Returning false leaves the item unhandled when there is nothing to share.
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, UploadPictureProvider.getUriForFile(requireContext(),
                    LfyMaster.getInstance().getPackageName() + ".fileprovider", imageFile));
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
            return true;
        }

        return false;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled, so a cancelled capture sends nothing to the page.
        if (requestCode == RESULT_FROM_IMAGE_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // Scaling runs on the io scheduler: the photo is shrunk within 1024 by 1024,
            // re-encoded as JPEG at quality 80 over the same file, and then its path is sent to
            // pictureTaken on the main thread.
            Single
                    .fromCallable(() -> {
                        File imageFile = UploadPicture.getImageFile(HTMLChallenge.this, true);
                        Bitmap bitmap = ImageUtil.getScaledBitmap(imageFile, 1024, 1024);
                        try (FileOutputStream out = new FileOutputStream(imageFile)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        return imageFile.getAbsolutePath();
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(file -> {
                        // The view may have been destroyed while the image was being processed.
                        if (mWebview != null) {
                            // evaluateJavascript exists from KitKat; older versions run the call
                            // as a javascript: URL.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                mWebview.evaluateJavascript("pictureTaken('" + file + "')", null);
                            } else {
                                mWebview.loadUrl("javascript:pictureTaken('" + file + "')");
                            }
                        }
                    }, error -> Log.e(TAG, "picture processing failed", error));
        } else if (requestCode == RESULT_FROM_VIDEO_ACTIVITY && resultCode == Activity.RESULT_OK) {
            // Videos are passed on as recorded, without the scaling done for photos.
            File videoFile = UploadPicture.getVideoFile(HTMLChallenge.this, true);

            if (mWebview != null && videoFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebview.evaluateJavascript("videoTaken('" + videoFile.getAbsolutePath() + "')", null);
                } else {
                    mWebview.loadUrl("javascript:videoTaken('" + videoFile.getAbsolutePath() + "')");
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the grant results so the dispatcher can finish a pending camera, video or
        // gallery request.
        HTMLChallengePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Converts physical pixels to CSS pixels by dividing by the density. Example: density 3 and a
     * 168 px action bar give "56.0px" of top padding, since dividing an int by a float yields a
     * float.
     */
    private void updatePagePadding(int paddingBottom) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            if (mWebview != null) {
                int paddingTop = 0;

                // Top padding is needed only when the action bar overlays the content; otherwise
                // it stays 0.
                if (mOverlayActionBar) {
                    if (requireActivity() instanceof AppCompatActivity) {
                        paddingTop = ((AppCompatActivity) requireActivity()).getSupportActionBar().getHeight();
                    } else {
                        paddingTop = requireActivity().getActionBar().getHeight();
                    }
                }

                mWebview.evaluateJavascript(String.format("document.body.style.paddingBottom = '%spx';" +
                                "document.body.style.paddingTop = '%spx';",
                        paddingBottom / getResources().getDisplayMetrics().density,
                        paddingTop / getResources().getDisplayMetrics().density), result -> {
                });
            }
        }
    }

    @Override
    public boolean skip() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // The script yields true when skipChallenge exists and returns without throwing, and
            // false otherwise. On false, a failed result with score -1 is shown, and showResult
            // replaces that score with the activity's mScore.
            mWebview.evaluateJavascript("try{skipChallenge();true}catch(ex){false}", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    Log.i(TAG, "skipChallenge value: " + value);

                    if ("false".equals(value)) {
                        showResult(false, -1, null, null, null, null, false, false, false, null);
                    }
                }
            });
        } else {
            // Before KitKat there is no return value, so a page without skipChallenge gets no
            // failed result.
            mWebview.loadUrl("javascript:skipChallenge()");
        }

        // Always reports the skip as handled, whichever path was taken.
        return true;
    }

    void saveImageToGallery() {
        File imageFile = UploadPicture.getImageFile(this, true);
        // The saved title is used as both the title and the description of the gallery entry.
        SaveToGalleryService.saveToGallery(getActivity(), imageFile.getAbsolutePath(), mImageTitle, mImageTitle);
    }

    void openCamera() {
        // From Lollipop the in-app capture activity writes straight to the image path. Older
        // versions use the system camera with a file-provider URI, and only if some app can handle
        // the intent; otherwise nothing is sent to the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(requireContext(), CaptureImageActivity.class);
            intent.putExtra("CaptureImageActivity_extra_file_path", UploadPicture.getImageFile(HTMLChallenge.this, true).getAbsolutePath());
            startActivityForResult(intent, RESULT_FROM_IMAGE_ACTIVITY);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_BACK);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(getContext(),
                    LfyMaster.getInstance().getPackageName() + ".fileprovider", UploadPicture.getImageFile(HTMLChallenge.this, true)));

            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivityForResult(takePictureIntent, RESULT_FROM_IMAGE_ACTIVITY);
            }
        }
    }

    /**
     * The output URI points at the same video file that onActivityResult later passes to
     * videoTaken.
     */
    void recordVideo() {
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, UploadPictureProvider.getUriForFile(getContext(),
                LfyMaster.getInstance().getPackageName() + ".fileprovider", UploadPicture.getVideoFile(HTMLChallenge.this, true)));

        // Without a config the capture app's defaults apply; a size or duration limit of 0 is left
        // out instead of being sent.
        if (mRecordVideoConfig != null) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, mRecordVideoConfig.videoQuality);

            if (mRecordVideoConfig.sizeLimit != 0) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, mRecordVideoConfig.sizeLimit);
            }

            if (mRecordVideoConfig.durationLimit != 0) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, mRecordVideoConfig.durationLimit);
            }
        }

        if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, RESULT_FROM_VIDEO_ACTIVITY);
        }
    }

    void onPermissionDenied() {
        // After a plain denial the dialog's OK button asks again.
        showCameraPermissionDialog(false);
    }

    void onNeverAskAgain() {
        // After "never ask again" the dialog's OK button opens the app's system settings, since
        // the permission prompt can no longer appear.
        showCameraPermissionDialog(true);
    }

    /**
     * The message always mentions the camera, including when the denied request came from video or
     * gallery saving.
     */
    void showCameraPermissionDialog(boolean neverAsk) {
        new MaterialDialog(getContext(), MaterialDialog.getDEFAULT_BEHAVIOR())
                .title(R.string.dialog_title_permission_required, null)
                .message(R.string.dialog_message_camera_needed, null, null)
                .positiveButton(R.string.ok, null, materialDialog -> {
                    if (neverAsk) {
                        Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appSettingsIntent.setData(Uri.fromParts("package", LfyMaster.getInstance().getPackageName(), null));
                        HTMLChallenge.this.startActivity(appSettingsIntent);
                    } else {
                        HTMLChallengePermissionsDispatcher.openCameraWithPermissionCheck(HTMLChallenge.this);
                    }

                    return null;
                }).show();
    }

    private void showResult(boolean isCorrect, int score, String messageToUser, File image, File video, String description, boolean hintUsed, boolean showResultUi, boolean keepWindowOpen, String state) {
        // When a result panel is shown, the WebView gets a 150 dp bottom margin; at density 2 that
        // is 300 px. The cast holds because onCreateView set FrameLayout parameters.
        if (mWebview != null && showResultUi) {
            FrameLayout.LayoutParams marginParams = (FrameLayout.LayoutParams) mWebview.getLayoutParams();
            marginParams.bottomMargin = (int) (150 * getResources().getDisplayMetrics().density);
            mWebview.requestLayout();
        }

        // A negative score means none was given, and the activity's current mScore is used
        // instead.
        if (score < 0) {
            score =  ((ChallengeBase)requireActivity()).mScore;
        }

        ((ChallengeBase) requireActivity()).showResult(isCorrect, score, messageToUser, image, video, description, hintUsed, showResultUi, keepWindowOpen, state);
    }

    private String getChallengePrefKey(final String prefKey) {
        ChallengeBase challengeBase = (ChallengeBase) getActivity();
        // Scopes a stored value to one game instance and challenge. Example: "challenge_state"
        // with instance 12 and challenge 34 gives "challenge_state_12_34".
        return String.format("%s_%s_%s", prefKey, challengeBase.mGameInstanceId, challengeBase.mChallengeId);
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url == null) {
                return true;
            }

            final Uri uri = Uri.parse(url);

            // Missing flags default as follows: correct and hint_used to false, show_result_ui to
            // true unless it is "false", and keep_window_open to false. Example:
            // ?correct=TRUE&score=abc gives isCorrect true and score -1, so the activity's mScore
            // is used.
            if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") &&
                    StringUtils.equalsIgnoreCase(uri.getHost(), "challenge_completed")) {
                boolean isCorrect = StringUtils.equalsIgnoreCase(uri.getQueryParameter("correct"), "true");
                String state = uri.getQueryParameter("state");
                String nextState = uri.getQueryParameter("next_challenge_state");
                String description = uri.getQueryParameter("description");
                boolean hintUsed = StringUtils.equalsIgnoreCase(uri.getQueryParameter("hint_used"), "true");
                boolean showResultUi = !StringUtils.equalsIgnoreCase(uri.getQueryParameter("show_result_ui"), "false");
                boolean keepWindowOpen = StringUtils.equalsIgnoreCase(uri.getQueryParameter("keep_window_open"), "true");
                String scoreParam = uri.getQueryParameter("score");

                int score = -1;

                if (StringUtils.isNotBlank(scoreParam)) {
                    try {
                        score = Integer.parseInt(scoreParam);
                    } catch(NumberFormatException ex) {
                        ex.printStackTrace();
                    }
                }

                // Saved before the result is shown so a later readonly opening can restore the
                // state and the show-UI choice; a null state removes the stored key.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                preferences.edit()
                        .putString(getChallengePrefKey("challenge_state"), state)
                        .putBoolean(getChallengePrefKey("challenge_show_ui"), showResultUi)
                        .apply();

                showResult(
                        isCorrect,
                        score,
                        getString(isCorrect ? R.string.correct_answer : R.string.wrong_answer),
                        UploadPicture.getImageFile(HTMLChallenge.this, false),
                        UploadPicture.getVideoFile(HTMLChallenge.this, false),
                        description,
                        hintUsed,
                        showResultUi,
                        keepWindowOpen,
                        nextState);

            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") &&
                    StringUtils.equalsIgnoreCase(uri.getHost(), "go_back")) {
                ((ChallengeBase) requireActivity()).onClick(null);
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") &&
                    StringUtils.equalsIgnoreCase(uri.getHost(), "close_challenge")) {
                ((ChallengeBase) requireActivity()).navUp();
            } else if (StringUtils.equalsIgnoreCase(uri.getScheme(), "cynovik") &&
                    StringUtils.equalsIgnoreCase(uri.getHost(), "disable_back_button")) {
                // Only sets the flag on the activity; the page has no way to clear it.
                ChallengeBase activity = (ChallengeBase) requireActivity();
                activity.mDisableBack = true;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page load, resetting bottom padding to 0 and setting top padding
            // for an overlaid action bar.
            updatePagePadding(0);
        }
    }

    /**
     * Immutable holder for the video quality, size limit and duration limit the page passed in,
     * already parsed to int.
     */
    private static final class RecordVideoConfig {
        final int videoQuality;
        final int sizeLimit;
        final int durationLimit;

        public RecordVideoConfig(int videoQuality, int sizeLimit, int durationLimit) {
            this.videoQuality = videoQuality;
            this.sizeLimit = sizeLimit;
            this.durationLimit = durationLimit;
        }
    }
}
