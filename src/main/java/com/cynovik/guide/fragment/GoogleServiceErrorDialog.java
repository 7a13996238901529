package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

/**
 * Tells the user that Google Play services need fixing (missing, out of date, disabled). Play
 * services' own dialog leads to the store or settings page that fixes it; the outcome comes back
 * to the host activity's onActivityResult with the request code.
 */
public class GoogleServiceErrorDialog extends DialogFragment {
    private static final String ARG_ERROR_CODE = "arg_error_code";
    private static final String ARG_REQUEST_CODE = "arg_request_code";

    public static DialogFragment getInstance(int errorCode, int requestCode) {
        GoogleServiceErrorDialog dialog = new GoogleServiceErrorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_ERROR_CODE, errorCode);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int errorCode = requireArguments().getInt(ARG_ERROR_CODE);
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Dialog dialog = availability.getErrorDialog(requireActivity(), errorCode,
                requireArguments().getInt(ARG_REQUEST_CODE));
        if (dialog != null) {
            return dialog;
        }
        // No fix offered for this error: report it, and closing ends like a declined fix.
        return new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(availability.getErrorString(errorCode))
                .setPositiveButton(R.string.ok, (d, which) -> requireActivity().finish())
                .create();
    }
}
