/*
 * Shows a non-cancelable alert saying storage is full, with one OK button that dismisses it. The
 * factory stores in the fragment arguments whether the host activity should close, and the dismiss
 * callback reads that flag to finish the activity once the alert goes away.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.cynovik.guide.R;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;

public class StorageFullDialog extends DialogFragment {
    private static final String FINISH_ACTIVITY = "finish_activity";
    private static final String TAG = "StorageFullDialog";

    /**
     * The flag goes in the arguments rather than a field so it survives the system recreating the
     * fragment.
     */
    public static StorageFullDialog newInstance(boolean finishActivity) {
        StorageFullDialog dialog = new StorageFullDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FINISH_ACTIVITY, finishActivity);
        dialog.setArguments(bundle);
        return dialog;
    }

    public StorageFullDialog() {
        // Back presses and outside touches cannot close the dialog, so the user must press OK.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.dialog_title_storage_full)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StorageFullDialog.this.dismiss();
                    }
                });
        builder.setMessage(R.string.dialog_message_storage_full);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without arguments, as with a directly constructed instance, the activity is left open.
        if (getArguments() != null && getArguments().getBoolean(FINISH_ACTIVITY, false)) {
            getActivity().finish();
        }
    }
}
