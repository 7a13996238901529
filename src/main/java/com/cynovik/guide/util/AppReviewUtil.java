/*
 * Decides when to ask the user to rate the app for a tour, and shows the rating dialog. Finished
 * station ids are kept per tour in the default shared preferences. The dialog is requested once
 * every id given to the constructor is finished, or when the tour is marked finished. Requests
 * made while the host is paused wait until onResume, so the owning activity must forward onPause
 * and onResume. A global done flag, set when the user chooses to rate, blocks every later request,
 * and dismissing the dialog clears the tour's stored station ids.
 */
package com.cynovik.guide.util;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppReviewUtil {
    private FragmentActivity mContext;
    private SharedPreferences mPreferences;
    /**
     * Ids finished so far for this tour, loaded from preferences and written back in full on each
     * change.
     */
    private Set<String> mUsedIds;
    /**
     * Ids still to be finished; it stays null when no ids were given, which makes
     * setStationFinished do nothing.
     */
    private Set<String> mRemainingIds;
    /**
     * Starts true, so nothing is shown until onResume has been called at least once.
     */
    private volatile boolean mPaused = true;
    private volatile boolean mShouldShowDialog = false;
    private String mTourId;

    public AppReviewUtil(FragmentActivity activity, String tourId, String[] ids) {
        // When the build flag is off, every field stays null.
        if (BuildConfig.SHOW_APP_REVIEW) {
            this.mContext = activity;
            this.mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            this.mTourId = tourId;
            if (ids != null) {
                // Copy, since the set returned by SharedPreferences must not be modified
                this.mUsedIds = new HashSet<>(this.mPreferences.getStringSet("app_review_use_ids_" + tourId, new HashSet<>()));
                // Duplicate ids collapse in the set. Example: ids {a, b, c} with stored {a} leaves
                // {b, c}, so finishing b and then c requests the dialog.
                mRemainingIds = new HashSet<>(Arrays.asList(ids));
                for (String id : this.mUsedIds) {
                    this.mRemainingIds.remove(id);
                }
            }
        }
    }

    public AppReviewUtil(FragmentActivity activity, String tourId) {
        this(activity, tourId, null);
    }

    /**
     * Records a station and saves the whole used set under the tour key. The dialog is requested
     * when the remaining set becomes empty. It is also requested on every later call once the set
     * is empty, since removing an absent id leaves the size at zero.
     */
    public void setStationFinished(String id) {
        if (BuildConfig.SHOW_APP_REVIEW && this.mRemainingIds != null) {
            this.mRemainingIds.remove(id);
            this.mUsedIds.add(id);
            this.mPreferences.edit().putStringSet("app_review_use_ids_" + mTourId, this.mUsedIds).apply();
            if (this.mRemainingIds.size() == 0) {
                this.showAppReviewDialog();
            }
        }
    }

    public void setTourFinished() {
        if (BuildConfig.SHOW_APP_REVIEW) {
            showAppReviewDialog();
        }
    }

    public static boolean isAppReviewDone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_review_done", false);
    }

    /**
     * Shows the dialog only if no rating has been recorded; while paused it only sets the flag
     * that onResume acts on.
     */
    public void showAppReviewDialog() {
        if (!isAppReviewDone(mContext)) {
            if (this.mPaused) {
                this.mShouldShowDialog = true;
            } else {
                AppReviewDialog.newInstance(mTourId).show(mContext.getSupportFragmentManager(), "app_review_dialog");
            }
        }
    }

    public void onPause() {
        this.mPaused = true;
    }

    /**
     * mPaused is cleared first so that the deferred call below shows the dialog instead of
     * deferring it again.
     */
    public void onResume() {
        this.mPaused = false;
        if (this.mShouldShowDialog) {
            showAppReviewDialog();
            this.mShouldShowDialog = false;
        }
    }

    public static void setAppReviewDone(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("app_review_done", true).apply();
    }

    public static void removeAppReviewStationsForTour(Context context, String tourId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("app_review_use_ids_" + tourId).apply();
    }

    /**
     * The tour id travels in the arguments bundle, so onDismiss can still read it after the
     * fragment is recreated.
     */
    public static class AppReviewDialog extends DialogFragment {
        public static AppReviewDialog newInstance(String tourId) {
            AppReviewDialog dialog = new AppReviewDialog();
            Bundle args = new Bundle();
            args.putString("arg_tour_id", tourId);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.dialog_title_app_review);
            builder.setMessage(R.string.dialog_message_app_review);
            builder.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Opens the store listing through a market: URI. If no activity can handle it,
                    // the exception is only recorded in Crashlytics, and the review is still
                    // marked done below.
                    String playAppUrl = "market://details?id=com.cynovik.guide.fundycliffsgeopark";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(playAppUrl));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    setAppReviewDone(getActivity());
                }
            });
            // A null listener just closes the dialog, which still leads to onDismiss.
            builder.setNegativeButton(R.string.later, null);
            return builder.create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Runs for both buttons and for cancel, so after any response the tour's finished
            // stations are forgotten and the count starts over.
            removeAppReviewStationsForTour(requireContext(), getArguments().getString("arg_tour_id"));
        }
    }
}
