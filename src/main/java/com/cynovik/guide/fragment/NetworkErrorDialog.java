/*
 * Builds a non-cancelable alert about a network failure whose message depends on whether the
 * device currently has a connection. Its arguments bundle carries two settings: whether to finish
 * the activity on dismiss, and an optional message resource used only when offline. newInstance
 * creates the bundle and setNoNetworkErrorMessage adds to the same bundle, so both are set before
 * the dialog is shown. A hosting activity implementing NetworkErrorCallback can adjust the builder
 * before the dialog is created.
 */
package com.cynovik.guide.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

/**
 * Dialog to show if there is no Internet connection or if an IO error occurred.
 */
public class NetworkErrorDialog extends DialogFragment {
    private static final String TAG = "NetworkErrorDialog";

    private static final String FINISH_ACTIVITY = "finish_activity";
    private static final String KEY_ERROR_MESSAGE = "error_message_string";

    /**
     * Returns a new instance of the dialog.
     *
     * @param finishActivity Whether to finish the activity when closing the dialog.
     * @return Instance of a {@link NetworkErrorDialog}.
     */
    public static NetworkErrorDialog newInstance(boolean finishActivity) {
        NetworkErrorDialog dialog = new NetworkErrorDialog();

        Bundle args = new Bundle();
        args.putBoolean(FINISH_ACTIVITY, finishActivity);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Making it non-cancelable means only the OK button closes the dialog, so onDismiss runs
     * through a deliberate choice.
     */
    public NetworkErrorDialog() {
        setCancelable(false);
    }

    /**
     * Reuses the existing bundle so the finish flag from newInstance is kept, and returns this so
     * it can be chained after newInstance.
     */
    public NetworkErrorDialog setNoNetworkErrorMessage(@StringRes int messageResourceId) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(KEY_ERROR_MESSAGE, messageResourceId);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getActivity());
        alertDialogBuilder
                .setTitle(R.string.dialog_network_error_title)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NetworkErrorDialog.this.dismiss();
                    }
                });


        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Connecting counts as connected, so a network still coming up gets the generic message.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        // Connected devices always get the generic message; offline devices get the stored message
        // resource, falling back to the default download message when none was set.
        if (isConnected) {
            // If there is an active network connection, show a generic network error message
            // instead of a message saying that there is no network available to download data.
            alertDialogBuilder.setMessage(R.string.dialog_network_error_message);
        } else if(getArguments() == null){
            alertDialogBuilder.setMessage(R.string.dialog_no_network_to_download_error_message);
        } else {
            alertDialogBuilder.setMessage(getArguments().getInt(KEY_ERROR_MESSAGE, R.string.dialog_no_network_to_download_error_message));
        }

        // Lets the activity add or change buttons and text on the builder before the dialog is
        // built.
        if (requireActivity() instanceof NetworkErrorCallback) {
            ((NetworkErrorCallback) requireActivity()).setupDialog(alertDialogBuilder);
        }

        return alertDialogBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        Activity activity = getActivity();
        // The activity can be null if the dialog is dismissed after detaching, so finishing
        // requires both the flag and an attached activity.
        if (getArguments() != null && getArguments().getBoolean(FINISH_ACTIVITY, false) && activity != null) {
            activity.finish();
        }
    }

    public interface NetworkErrorCallback {
        void setupDialog(final MaterialAlertDialogBuilder alertDialogBuilder);
    }
}
