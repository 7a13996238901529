/*
 * Wraps IndoorGuideActivity as a three-argument Kotlin function that casts its arguments to
 * MaterialDialog, Integer and CharSequence, passes them to
 * _lambda$showSwitchFloorDialog$3$IndoorGuideActivity, and returns null.
 */
package com.cynovik.museum;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function3;

public final class IndoorGuideDialogCallback implements Function3 {
   public final IndoorGuideActivity activity;

   public IndoorGuideDialogCallback(IndoorGuideActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object dialog, Object index, Object text) {
      this.activity._lambda$showSwitchFloorDialog$3$IndoorGuideActivity((MaterialDialog)dialog, (Integer)index, (CharSequence)text);
      return null;
   }
}
