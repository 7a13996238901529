package com.cynovik.guide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.guide.fragment.NetworkErrorDialog;
import com.cynovik.guide.fragment.NicknameDialog;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.util.Log;
import com.cynovik.sdk.core.LfyMaster;

import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Target of the action "com.cynovik.intent.action.LOGIN" (MenuUrlUtil, after a logout or an account
 * deletion has cleared the user). Asks for the player's name and email with the NicknameDialog and
 * logs in or registers them on the server, then opens the main screen. Cancel opens the main screen
 * signed out; the next game asks again.
 */
public class LoginActivity extends AppCompatActivity implements NicknameDialog.NicknameCallback {
    private static final String TAG = LoginActivity.class.getSimpleName();
    private static final String TAG_NICKNAME_DIALOG = "nickname_dialog";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(GuideApp.localeManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showNicknameDialog();
        }
    }

    private void showNicknameDialog() {
        new NicknameDialog().show(getSupportFragmentManager(), TAG_NICKNAME_DIALOG);
    }

    private void goToMain() {
        startActivity(new Intent("com.cynovik.intent.action.MAIN")
                .setPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean playSolo) {
        LfyMaster.getInstance().getGameManager().loginOrRegister(nickName, email)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(userId -> {
                    Settings.getInstance().setUserId(userId);
                    Settings.getInstance().setNickName(nickName);
                    Settings.getInstance().setEmail(email);
                    goToMain();
                }, e -> {
                    Log.e(TAG, "login failed", e);
                    if (!isFinishing() && !getSupportFragmentManager().isStateSaved()) {
                        // ask again, with the error on top
                        showNicknameDialog();
                        NetworkErrorDialog.newInstance(false).show(getSupportFragmentManager(), "error_dialog");
                    }
                });
    }

    @Override
    public void onCancel(NicknameDialog dialog) {
        goToMain();
    }

    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    @Override
    public boolean shouldAskForEmail() {
        return true;
    }

    @Override
    public boolean shouldDisableNickname() {
        return false;
    }

    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        return null;
    }

    @Override
    public boolean canPlaySolo() {
        return false;
    }
}
