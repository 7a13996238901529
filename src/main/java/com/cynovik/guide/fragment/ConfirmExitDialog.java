/*
 * Shows a yes/no confirmation dialog whose title resource is kept in the fragment arguments.
 * Choosing yes finishes the hosting activity, and choosing no only closes the dialog.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ConfirmExitDialog extends DialogFragment {
    private final static String ARG_TITLE = "arg_title";

    /**
     * Stores the title in the arguments bundle, creating the bundle if there is none, so the title
     * survives recreation of the fragment. It returns this so it can be chained before the dialog
     * is shown.
     */
    public ConfirmExitDialog setTitle(int title) {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        args.putInt(ARG_TITLE, title);
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Falls back to R.string.exit_confirm both when the fragment has no arguments and when
        // setTitle was never called.
        return new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR())
            .title(getArguments() != null ? getArguments().getInt(ARG_TITLE, R.string.exit_confirm) : R.string.exit_confirm, null)
            .positiveButton(R.string.yes, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    getActivity().finish();
                    return null;
                }
            })
            .negativeButton(R.string.no, null, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }
}
