package com.cynovik.guide.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.message.DialogMessageSettings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * AlertDialog.Builder-style front for a material-dialogs dialog, so dialog fragments written
 * against the builder API get the app's material dialogs. Button listeners get the dialog and
 * DialogInterface.BUTTON_POSITIVE / NEGATIVE / NEUTRAL, and the dialog closes after a button
 * click, as with AlertDialog.
 */
public class MaterialAlertDialogBuilder {
    private final MaterialDialog mDialog;

    public MaterialAlertDialogBuilder(Context context) {
        mDialog = new MaterialDialog(context, MaterialDialog.getDEFAULT_BEHAVIOR());
    }

    public MaterialAlertDialogBuilder setTitle(int titleId) {
        mDialog.title(titleId, null);
        return this;
    }

    public MaterialAlertDialogBuilder setTitle(CharSequence title) {
        mDialog.title(null, title == null ? null : title.toString());
        return this;
    }

    public MaterialAlertDialogBuilder setMessage(int messageId) {
        mDialog.message(messageId, null, null);
        return this;
    }

    public MaterialAlertDialogBuilder setMessage(CharSequence message) {
        mDialog.message(null, message, null);
        return this;
    }

    /**
     * @param settings adjusts the message view, e.g. DialogMessageSettings.html for clickable
     *                 links; may be null
     */
    public MaterialAlertDialogBuilder setMessage(CharSequence message,
                                                 Function1<? super DialogMessageSettings, Unit> settings) {
        mDialog.message(null, message, settings);
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mDialog.positiveButton(textId, null, click(listener, DialogInterface.BUTTON_POSITIVE));
        return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mDialog.negativeButton(textId, null, click(listener, DialogInterface.BUTTON_NEGATIVE));
        return this;
    }

    public MaterialAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        mDialog.neutralButton(textId, null, click(listener, DialogInterface.BUTTON_NEUTRAL));
        return this;
    }

    public MaterialAlertDialogBuilder setCancelOnTouchOutside(boolean cancel) {
        mDialog.cancelOnTouchOutside(cancel);
        return this;
    }

    /**
     * @return the dialog, not yet shown (for DialogFragment.onCreateDialog)
     */
    public Dialog create() {
        return mDialog;
    }

    public Dialog show() {
        mDialog.show();
        return mDialog;
    }

    private static Function1<MaterialDialog, Unit> click(final DialogInterface.OnClickListener listener,
                                                         final int which) {
        if (listener == null) {
            return null;
        }
        return dialog -> {
            listener.onClick(dialog, which);
            return Unit.INSTANCE;
        };
    }
}
