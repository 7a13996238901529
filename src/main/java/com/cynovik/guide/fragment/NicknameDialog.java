/*
 * Asks the player for a nickname and, when the host wants it, an email address, showing a
 * disclaimer under the prompt if one is supplied. Every setting and outcome goes through the
 * NicknameCallback that the hosting context must implement; onAttach casts to it, so any other
 * host throws ClassCastException. Automatic dismissal is turned off, so OK and play-solo close the
 * dialog only when a non-blank nickname was entered, while cancel always closes it. The play-solo
 * button appears only when the build flag and the callback both allow it.
 */
package com.cynovik.guide.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.commons.lang3.StringUtils;

public final class NicknameDialog extends DialogFragment {
    private NicknameCallback mCallback;

    public NicknameDialog() {
        setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallback = (NicknameCallback) context;
    }

    /**
     * With email requested and a non-blank disclaimer, returns the prompt text, a newline, then
     * the disclaimer; otherwise just the prompt.
     */
    private CharSequence getMessage() {
        final String syn = getString(mCallback.shouldAskForEmail() ? R.string.enter_name_and_email : R.string.dialog_title_enter_name);
        if (mCallback.shouldAskForEmail() && StringUtils.isNotBlank(mCallback.getDisclaimer(this))) {
            return syn + "\n" + mCallback.getDisclaimer(this);
        }
        return syn;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialDialog materialDialog = new MaterialDialog(requireContext(), MaterialDialog.getDEFAULT_BEHAVIOR());

        // Inflated without a parent because the dialog supplies its own container through
        // customView.
        final LinearLayout parent = (LinearLayout) LayoutInflater.from(requireContext()).inflate(R.layout.layout_nickname, null, false);
        ((TextView) parent.findViewById(R.id.message)).setText(getMessage());
        final EditText nicknameText = parent.findViewById(R.id.nickname);
        nicknameText.setText(mCallback.getNickName());

        if (mCallback.shouldDisableNickname()) {
            nicknameText.setEnabled(false);
        }

        // The email field is looked up even when not shown, and its text is still passed to the
        // callback.
        final EditText emailText = parent.findViewById(R.id.email);

        if (mCallback.shouldAskForEmail()) {
            emailText.setVisibility(View.VISIBLE);
            emailText.setText(mCallback.getEmail());
        }

        // Without this, every button press would close the dialog, including OK with an empty
        // nickname.
        materialDialog.setAutoDismissEnabled$core(false);
        DialogCustomViewExtKt.customView(materialDialog, null, parent, false, false, false, false);
        materialDialog.negativeButton(R.string.cancel, null, new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                // Cancel notifies the callback and closes the dialog regardless of what was typed.
                mCallback.onCancel(NicknameDialog.this);
                materialDialog.dismiss();
                return null;
            }
        });
        if (BuildConfig.ENABLE_PLAY_SOLO && mCallback.canPlaySolo()){
            materialDialog.neutralButton(R.string.play_game_solo, null, new Function1<MaterialDialog, Unit>() {
                @Override
                public Unit invoke(MaterialDialog materialDialog) {
                    onNicknameEntered(nicknameText, emailText, true, materialDialog);
                    return null;
                }
            });
        }
        materialDialog.positiveButton(R.string.ok, null, new Function1<MaterialDialog, Unit>() {
            @Override
            public Unit invoke(MaterialDialog materialDialog) {
                onNicknameEntered(nicknameText, emailText, false, materialDialog);
                return null;
            }
        });
        return materialDialog;
    }

    private void onNicknameEntered(TextView nicknameText, TextView emailText, boolean playingSolo, MaterialDialog materialDialog) {
        String nickname = nicknameText.getText().toString();
        // The email text is passed even when the field was never made visible, so it may be empty.
        String email = emailText == null ? null : emailText.getText().toString();

        // A blank or whitespace-only nickname leaves the dialog open with no callback, letting the
        // player try again.
        if (StringUtils.isNotBlank(nickname)) {
            mCallback.onEnterNickName(this, nickname, email, playingSolo);
            materialDialog.dismiss();
        }
    }

    /**
     * Implemented by the host; supplies the initial values and feature switches and receives the
     * entered nickname, optional email and solo choice, or the cancel.
     */
    public interface NicknameCallback {
        void onEnterNickName(NicknameDialog dialog, String s, String email, boolean playSolo);
        void onCancel(NicknameDialog dialog);
        String getNickName();
        String getEmail();
        boolean shouldAskForEmail();
        boolean shouldDisableNickname();
        String getDisclaimer(NicknameDialog dialog);
        boolean canPlaySolo();
    }
}
