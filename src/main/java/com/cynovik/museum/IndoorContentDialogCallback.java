/*
 * Wraps IndoorContentActivity as a one-argument Kotlin function that casts its argument to
 * MaterialDialog, calls _lambda$navUpInternal$0$IndoorContentActivity with it, and returns null.
 */
package com.cynovik.museum;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function1;

public final class IndoorContentDialogCallback implements Function1 {
   public final IndoorContentActivity activity;

   public IndoorContentDialogCallback(IndoorContentActivity activity) {
      this.activity = activity;
   }

   @Override
   public final Object invoke(Object dialog) {
      this.activity._lambda$navUpInternal$0$IndoorContentActivity((MaterialDialog)dialog);
      return null;
   }
}
