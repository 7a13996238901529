/*
 * Kotlin Function1 singleton that casts its argument to MaterialDialog, passes it to
 * TreasureFoundActivity's static handler and returns null as the Kotlin result.
 */
package com.cynovik.guide.game;

import com.afollestad.materialdialogs.MaterialDialog;

import kotlin.jvm.functions.Function1;

public final class TreasureFoundDialogCallback implements Function1 {
    public static final TreasureFoundDialogCallback INSTANCE = new TreasureFoundDialogCallback();

    private TreasureFoundDialogCallback() {
    }

    @Override
    public final Object invoke(Object obj) {
        TreasureFoundActivity._lambda$navUpInternal$0((MaterialDialog) obj);
        return null;
    }
}
