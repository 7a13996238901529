package com.cynovik.guide.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import java.util.List;

import kotlin.Unit;

/**
 * Builder for a material-dialogs list: a title and a plain list whose click hands the item's index
 * to a DialogInterface.OnClickListener and closes the dialog.
 */
public class ListMaterialDialogBuilder {
    private final MaterialDialog mDialog;

    public ListMaterialDialogBuilder(Activity activity) {
        mDialog = new MaterialDialog(activity, MaterialDialog.getDEFAULT_BEHAVIOR());
    }

    public ListMaterialDialogBuilder title(int titleId) {
        mDialog.title(titleId, null);
        return this;
    }

    public ListMaterialDialogBuilder listItems(List<String> items, final DialogInterface.OnClickListener listener) {
        DialogListExtKt.listItems(mDialog, null, items, null, false, (dialog, index, text) -> {
            if (listener != null) {
                listener.onClick(dialog, index);
            }
            return Unit.INSTANCE;
        });
        return this;
    }

    public Dialog show() {
        mDialog.show();
        return mDialog;
    }
}
