package com.cynovik.guide;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.cynovik.guide.fragment.GuideDetailCallback;
import com.cynovik.guide.fragment.GuideDetailFrag;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.fragment.RedeemFragment;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * Detail screen of one guide (extra "com.cynovik.guide.id"): hosts its GuideDetailFrag and the
 * GuideDetailCallback that installs, buys, previews and starts it. The callback's dialogs reach
 * guides through this activity by their index in the visible catalogue; a guide outside it (a
 * test guide opened with a code) is the one shown here and has index -1.
 */
public class GuideDetailActivity extends BaseNavUpActivity implements GuideDetailFrag.ActivityCallback,
        NicknameDialog.NicknameCallback, RedeemFragment.RedeemCallback {
    public static final String EXTRA_GUIDE_ID = "com.cynovik.guide.id";
    public static final String EXTRA_FROM_REDEEM = "from_redeem";
    public static final String EXTRA_FROM_MAP = "from_map";

    private GuideDetailCallback mCallback;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LfyCatalogItem guide = getShownGuide();
        if (guide == null) {
            // the guide left the catalogue
            finish();
            return;
        }
        setTitle(guide.getDefaultLocale().getTitle());
        setContentView(R.layout.activity_guide_detail);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.guide_detail_content, GuideDetailFrag.newInstance(guide.getId()))
                    .commit();
        }
    }

    private LfyCatalogItem getShownGuide() {
        return LfyMaster.getInstance().getCatalogManager().findGuideById(getIntent().getStringExtra(EXTRA_GUIDE_ID));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCallback != null) {
            mCallback.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCallback != null) {
            mCallback.destroy();
            mCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getCallback().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Made on first use: a restored GuideDetailFrag asks for it while this activity is still in
     * super.onCreate.
     */
    @NonNull
    @Override
    public GuideDetailCallback getCallback() {
        if (mCallback == null) {
            mCallback = new GuideDetailCallback(this);
        }
        return mCallback;
    }

    @Override
    public LfyCatalogItem getGuide(int index) {
        LfyCatalogItem guide = LfyMaster.getInstance().getCatalogManager().getGuideAt(index);
        return guide != null ? guide : getShownGuide();
    }

    @Override
    public int indexOfGuide(@NonNull LfyCatalogItem guide) {
        return LfyMaster.getInstance().getCatalogManager().indexOfGuide(guide);
    }

    @Override
    public GuideDetailFrag getCurrentFrag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.guide_detail_content);
        return fragment instanceof GuideDetailFrag ? (GuideDetailFrag) fragment : null;
    }

    @Override
    protected void navUpInternal() {
        boolean fromMap = getIntent().getBooleanExtra(EXTRA_FROM_MAP, false);
        boolean fromRedeem = getIntent().getBooleanExtra(EXTRA_FROM_REDEEM, false);
        boolean landscapeTablet = GuideApp.sIsTablet
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (fromRedeem || landscapeTablet) {
            // the main screen, showing the section the guide came from in its right panel
            Intent parent = NavUtils.getParentActivityIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!fromRedeem) {
                parent.putExtra(fromMap ? MainActivity.EXTRA_MAP : MainActivity.EXTRA_ACTIVITIES, true);
            }
            NavUtils.navigateUpTo(this, parent);
        } else {
            Intent intent = fromMap ? new Intent(this, MapActivity.class)
                    : IconListActivity.getIntent(this, PersonalActivities.class, null, null);
            finish();
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }

    // RedeemFragment.RedeemCallback: a locked game asked for a code

    @Override
    public void openRedeemGuide(LfyCatalogItem targetTour) {
        finish();
        startActivity(new Intent(this, GuideDetailActivity.class)
                .putExtra(EXTRA_GUIDE_ID, targetTour.getId())
                .putExtra(EXTRA_FROM_REDEEM, true));
    }

    @Override
    public void onRedeemDetach() {
    }

    // NicknameDialog.NicknameCallback: the dialog casts its host; the callback does the work

    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playSolo) {
        getCallback().onEnterNickName(dialog, nickName, email, playSolo);
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        getCallback().onCancel(dialog);
    }

    @Override
    public String getNickName() {
        return getCallback().getNickName();
    }

    @Override
    public String getEmail() {
        return getCallback().getEmail();
    }

    @Override
    public boolean shouldAskForEmail() {
        return getCallback().shouldAskForEmail();
    }

    @Override
    public boolean shouldDisableNickname() {
        return getCallback().shouldDisableNickname();
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return getCallback().getDisclaimer(dialog);
    }

    @Override
    public boolean canPlaySolo() {
        return getCallback().canPlaySolo();
    }
}
