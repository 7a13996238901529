/*
 * Shows each image of the splashes array resource for two seconds while a worker thread copies the
 * intro video asset into app storage. The main screen opens only once the last image has been
 * passed and the copy has ended. mSplashIndex and mVideoCopied are the shared state:
 * showNextSplash checks the flag when it runs out of images, and the copy-finished message checks
 * the index, so whichever finishes second calls goToMain. Invitation codes and guide ids from the
 * launch intent and from Branch link parameters are stored in GuideApp static fields for later
 * screens.
 */
package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.util.Log;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("HandlerLeak")
public class SplashActivity extends Activity {

    private static final int MESSAGE_SHOW_NEXT_SPLASH = 0;
    private static final int MESSAGE_VIDEO_COPIED = 1;
    private static final int SPLASH_DELAY_MILLIS = 2000;

    /**
     * Starts at -1 so the first showNextSplash call shows index 0; reaching the array length means
     * every image was shown.
     */
    private int mSplashIndex = -1;
    private SimpleDraweeView mSplashView;
    private TypedArray mSplashes;
    private boolean mVideoCopied = false;

    /**
     * Created during construction on the main thread, so both messages are handled there and the
     * two state fields are never touched concurrently.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SHOW_NEXT_SPLASH:
                    showNextSplash();
                    break;
                case MESSAGE_VIDEO_COPIED:
                    mVideoCopied = true;
                    // Example with three images: the index reaches 3 after about six seconds. If
                    // the copy ends at eight seconds, this branch opens the main screen; if it
                    // ended earlier, showNextSplash already did.
                    if (mSplashIndex == mSplashes.length()) goToMain();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String invitationCode = getIntent() != null ? getIntent().getStringExtra("invitation_code") : null;
        Log.i("SplashActivity", "onCreate: " + invitationCode);
        if (StringUtils.isNotBlank(invitationCode)) {
            GuideApp.sBranchInvitation = invitationCode;
        }

        // A launcher MAIN intent reaching a non-root instance means the app's task already exists,
        // so this instance closes instead of replaying the splash.
        if (!isTaskRoot()) {
            if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER))
                if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN)) {
                    //Kill this activity if it's not the root task
                    finish();
                    return;
                }
        }

        mSplashes = getResources().obtainTypedArray(R.array.splashes);
        mSplashView = new SimpleDraweeView(this);

        final float scale = this.getResources().getDisplayMetrics().density;
        // Converts 15 dp to pixels; at density 2.0 this gives 30 px, applied only when the image
        // is inset rather than cropped.
        final int padding = (int) (15 * scale);

        final boolean crop = getResources().getBoolean(R.bool.splash_image_crop);
        mSplashView.getHierarchy().setActualImageScaleType(
                crop ? ScalingUtils.ScaleType.CENTER_CROP : ScalingUtils.ScaleType.CENTER_INSIDE);
        if (!crop)
            mSplashView.setPadding(padding, padding, padding, padding);

        boolean contentSet = false;
        TypedValue bgAttr = new TypedValue();
        getTheme().resolveAttribute(R.attr.bg_splash, bgAttr, true);
        final int bgColor = bgAttr.data;
        // A zero data value skips both branches and leaves the view's default background.
        if (bgColor != 0) {
            // Color types are applied directly. Anything else is treated as a drawable resource
            // and layered full-size behind the splash image.
            if (bgAttr.type >= TypedValue.TYPE_FIRST_COLOR_INT && bgAttr.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                mSplashView.setBackgroundColor(bgColor);
            } else {
                try {
                    FrameLayout layout = new FrameLayout(this);

                    //noinspection ConstantConditions
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                            bgAttr.resourceId, getTheme());
                    AppCompatImageView ivBackground = new AppCompatImageView(this);
                    ivBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ivBackground.setImageDrawable(drawable);
                    layout.addView(ivBackground, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    layout.addView(mSplashView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                    setContentView(layout);
                    contentSet = true;
                } catch (Exception ex) {
                    // Any failure while building the layered layout is reported, and contentSet
                    // stays false, so the plain splash view is used below.
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        }
        if (!contentSet) setContentView(mSplashView);

        showNextSplash();

        CatalogManager.getInstance().clearGameInvitations();

        // Copy the intro video from the assets when its size differs from the local copy
        if (BuildConfig.INTRO_VIDEO != null)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String filename = BuildConfig.INTRO_VIDEO;
                    File dst = new File(SplashActivity.this.getFilesDir(), filename);
                    try (AssetFileDescriptor fd = SplashActivity.this.getAssets().openFd(filename)) {
                        // A missing destination has length 0, so the first run always copies;
                        // later runs copy again only when the sizes differ.
                        if (fd.getDeclaredLength() != dst.length()) {
                            Log.d(SplashActivity.class.getName(), "declared: " + fd.getDeclaredLength()
                                    + "  dst: " + dst.length());
                            FileUtils.copyInputStreamToFile(SplashActivity.this.getAssets().open(filename), dst);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Sent in finally so a failed copy still ends the wait and the splash can
                        // move on.
                        mHandler.sendEmptyMessage(MESSAGE_VIDEO_COPIED);
                    }
                }
            }, "CopyVideo").start();
        else
            mVideoCopied = true;

    }

    @Override
    protected void onStart() {
        super.onStart();

        Uri uri = getIntent() != null ? getIntent().getData() : null;
        // Starts a Branch session with the intent's data URI; the results land in
        // branchReferralInitListener.
        Branch.getInstance().initSession(branchReferralInitListener, uri, this);
        Log.i("SplashActivity", "onStart: " + (getIntent() != null ? getIntent().getExtras() : null));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one before Branch
        // re-initialises.
        setIntent(intent);
        Branch.getInstance().reInitSession(this, branchReferralInitListener);
    }

    /**
     * Checks keys in a fixed order and stores only the first match. open_guide_id beats id for the
     * guide, while invitation_code, voucher_code and code share the invitation slot, so a link
     * carrying both id and code sets only the guide id.
     */
    private Branch.BranchReferralInitListener branchReferralInitListener = (referringParams, error) -> {
        if (error == null) {
            Log.i("BRANCH SDK", referringParams.toString());
            // Retrieve deeplink keys from 'referringParams' and evaluate the values to determine where to route the user
            if (referringParams.has("open_guide_id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("open_guide_id");
            } else if (referringParams.has("id")) {
                GuideApp.sBranchOpenGuideId = referringParams.optString("id");
            } else if (referringParams.has("invitation_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("invitation_code");
            } else if (referringParams.has("voucher_code")) {
                GuideApp.sBranchInvitation = referringParams.optString("voucher_code");
            } else if (referringParams.has("code")) {
                GuideApp.sBranchInvitation = referringParams.optString("code");
            }
        } else {
            Log.i("BRANCH SDK", error.getMessage());
        }
    };

    private void showNextSplash() {
        ++mSplashIndex;
        // Out of images: the main screen opens here only if the copy already finished; otherwise
        // the copy-finished message does it. No further message is queued either way.
        if (mSplashIndex == mSplashes.length()) {
            if (mVideoCopied)
                goToMain();
        } else {
            // Loads the image by resource id through a res URI, then queues the next step two
            // seconds later.
            mSplashView.setImageURI("res://com.cynovik.guide.fundycliffsgeopark/"
                    + mSplashes.getResourceId(mSplashIndex, 0));
            mHandler.sendEmptyMessageDelayed(MESSAGE_SHOW_NEXT_SPLASH, SPLASH_DELAY_MILLIS);
        }
    }

    /**
     * Back is ignored so the splash sequence cannot be interrupted.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    private void goToMain() {
        Intent intent = new Intent("com.cynovik.intent.action.MAIN");
        intent.setPackage("com.cynovik.guide.fundycliffsgeopark");
        // New-task combined with clear-task starts the main screen in a fresh task, which removes
        // this splash from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
