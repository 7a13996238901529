/*
 * Shows a coupon passed as a serializable intent extra: its image scaled to the screen, its title
 * and an optional subtitle. Navigating up while the coupon has an image not yet recorded as saved
 * in Settings asks whether to save it to the gallery. Saving goes through
 * CouponActivityPermissionsDispatcher, which calls saveCouponImage once storage permission is
 * held, or onNeverAskSaveCouponImage when the request is denied and no rationale may be shown.
 * Both paths record the coupon id as saved and close the activity; after that the prompt no longer
 * appears for that coupon.
 */
package com.cynovik.guide.game;

import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imageutils.BitmapUtil;
import com.cynovik.guide.BaseNavUpActivity;
import com.cynovik.guide.R;
import com.cynovik.guide.manager.SaveToGalleryService;
import com.cynovik.sdk.core.model.game.Coupon;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class CouponActivity extends BaseNavUpActivity {
    public static final String EXTRA_COUPON = "extra_coupon";

    private Coupon mCoupon;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a coupon there is nothing to show, so the activity closes before inflating its
        // layout.
        mCoupon = (Coupon) getIntent().getSerializableExtra(EXTRA_COUPON);
        if (mCoupon == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_coupon);
        if (mCoupon.getImage() != null) {
            setupCouponImage(mCoupon.getImageFile());
        }
        setTitle(mCoupon.getTitle());
        TextView titleView = findViewById(R.id.coupon_title);
        if (titleView != null) {
            titleView.setText(mCoupon.getTitle());
        }
        TextView subtitleView = findViewById(R.id.coupon_subtitle);
        String subtitle = mCoupon.getSubtitle();
        // A null or empty subtitle hides the view so it takes no layout space.
        if (StringUtils.isNotEmpty(subtitle)) {
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // Forwards the result so the dispatcher can finish the save or treat the denial as
        // permanent.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CouponActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Package-private so the dispatcher can call it. It rechecks the conditions because it also
     * runs after the permission result; if the coupon is already saved it does nothing and the
     * activity stays open.
     */
    void saveCouponImage() {
        if (mCoupon != null && mCoupon.getImage() != null
                && !Settings.getInstance().isCouponSaved(mCoupon.getId())) {
            SaveToGalleryService.saveToGallery(this, mCoupon.getImageFile().getAbsolutePath(),
                    mCoupon.getTitle(), mCoupon.getSubtitle());
            Settings.getInstance().setCouponSaved(mCoupon.getId());
            finish();
        }
    }

    /**
     * Records the coupon as saved without saving the file, so the dialog stops appearing once
     * storage permission is permanently refused.
     */
    void onNeverAskSaveCouponImage() {
        Settings.getInstance().setCouponSaved(mCoupon.getId());
        finish();
    }

    /**
     * Replaces plain up navigation. Save hands closing to the permission flow, while No closes
     * without recording anything, so the question returns on the next visit.
     */
    @Override
    protected void navUpInternal() {
        if (mCoupon != null && mCoupon.getImage() != null
                && !Settings.getInstance().isCouponSaved(mCoupon.getId())) {

            new MaterialDialog(this, MaterialDialog.getDEFAULT_BEHAVIOR())
                    .title(R.string.dialog_title_save_to_gallery, null)
                    .positiveButton(R.string.save, null, new Function1<MaterialDialog, Unit>() {
                        @Override
                        public Unit invoke(MaterialDialog materialDialog) {
                            CouponActivityPermissionsDispatcher.saveCouponImageWithPermissionCheck(CouponActivity.this);
                            return null;
                        }
                    })
                    .negativeButton(R.string.no, null, new Function1<MaterialDialog, Unit>() {
                        @Override
                        public Unit invoke(MaterialDialog materialDialog) {
                            finish();
                            return null;
                        }
                    })
                    .show();
        } else {
            finish();
        }
    }

    /**
     * Reads only the image header to get its size, then sets the view width to the shorter screen
     * side minus the horizontal margins. Height keeps the image's aspect ratio against that full
     * side, minus the vertical margins. For a 1080×1920 screen, an 800×600 image and 16 px
     * margins: width 1080−32 = 1048, height 1080·600/800 − 32 = 778. Multiplying before the
     * integer division keeps precision. If the size cannot be decoded, no image is set.
     */
    private void setupCouponImage(File imageFile) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        SimpleDraweeView couponImage = findViewById(R.id.coupon_image);
        if (imageFile != null) {
            FileInputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(imageFile);
                Pair<Integer, Integer> imageDimensions = BitmapUtil.decodeDimensions(inputStream);
                if (imageDimensions != null) {
                    int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
                    ViewGroup.LayoutParams lp = couponImage.getLayoutParams();
                    int topMargin = 0,
                            bottomMargin = 0,
                            leftMargin = 0,
                            rightMargin = 0;
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        topMargin = ((ViewGroup.MarginLayoutParams) lp).topMargin;
                        bottomMargin = ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
                        leftMargin = ((ViewGroup.MarginLayoutParams) lp).leftMargin;
                        rightMargin = ((ViewGroup.MarginLayoutParams) lp).rightMargin;
                    }
                    lp.width = minSize - leftMargin - rightMargin;
                    lp.height = minSize * imageDimensions.second / imageDimensions.first - topMargin - bottomMargin;
                    couponImage.setImageURI(Uri.fromFile(imageFile));
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the stream on every path, including when opening threw and it is still
                // null.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }
}
