/*
 * Connects a guide detail screen to the SDK's download, payment and game managers, and answers its
 * questions about audio, status, purchases and starting a guide. One MediaPlayer is shared by all
 * guides, and the last guide and locale loaded into it are remembered, so a repeated play call
 * resumes instead of reloading. Starting a guide branches on item type. Indoor tours open
 * directly. Outdoor tours check a saved stop point and ask about GPS. Games go through joinGame,
 * which finds a team name from settings, a team list or a nickname dialog, then hands off to
 * startGame, which may log in before launching the game activity. The nested dialogs store only an
 * index and a locale code, and look the guide up again through the hosting activity, which must
 * implement GuideDetailFrag.ActivityCallback.
 */
package com.cynovik.guide.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cynovik.guide.BuildConfig;
import com.cynovik.guide.GuideApp;
import com.cynovik.guide.R;
import com.cynovik.guide.TourGuideActivity;
import com.cynovik.guide.game.Settings;
import com.cynovik.guide.game.TreasureHuntActivity;
import com.cynovik.guide.manager.CatalogManager;
import com.cynovik.guide.manager.EventUtil;
import com.cynovik.guide.util.ListMaterialDialogBuilder;
import com.cynovik.guide.util.Log;
import com.cynovik.guide.util.MaterialAlertDialogBuilder;
import com.cynovik.museum.IndoorGuideActivity;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.exception.InvalidResponseCodeException;
import com.cynovik.sdk.core.model.GameInstance;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.payment.IPaymentResultDelegate;
import com.cynovik.sdk.core.util.LfyResource;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves three roles. It is the fragment's callback, the payment result delegate passed to pay in
 * buyGuide, and the completion listener of its own MediaPlayer.
 */
public class GuideDetailCallback implements GuideDetailFrag.FragCallback, IPaymentResultDelegate, MediaPlayer.OnCompletionListener {

    private static final String TAG = GuideDetailCallback.class.getName();
    /**
     * Bundle key under which joinGame stores the locale code for NicknameDialog;
     * getNickNameDialogLocale reads it back.
     */
    static final String ARG_GUIDE_LOCALE = "locale";

    GuideDetailFrag.ActivityCallback mCallback;
    FragmentActivity mActivity;
    LfyMaster.LfyDownloadManager mDownloadManager;
    LfyMaster.LfyPaymentManager mPaymentManager;
    /**
     * Created once in the constructor and reused for every guide; reset in playAudio returns it to
     * idle before each new source.
     */
    MediaPlayer mAudioPlayer ;
    /**
     * Set only after a new source has been prepared and started, so a failed load leaves these
     * pointing at the previous audio.
     */
    LfyCatalogItem mCurrentAudioGuide;
    LfyCatalogItem.LocaleResource mCurrentAudioLocale;

    Intent mIndoorIntent;

    /**
     * The cast throws ClassCastException unless the activity implements
     * GuideDetailFrag.ActivityCallback; nested dialogs and callbacks depend on that same cast.
     */
    public GuideDetailCallback(FragmentActivity activity) {
        mActivity = activity;
        mCallback = (GuideDetailFrag.ActivityCallback) mActivity;
        mDownloadManager = LfyMaster.getInstance().getDownloadManager();
        mPaymentManager = LfyMaster.getInstance().getPaymentManager();
        mAudioPlayer = new MediaPlayer();
        mAudioPlayer.setOnCompletionListener(this);
    }
    /**
     * Clears the listener before release so no completion callback reaches this object afterwards;
     * the player is not recreated, so this should be the last call on the object.
     */
    public void destroy(){
        mAudioPlayer.setOnCompletionListener(null);
        mAudioPlayer.release();
    }
    /**
     * Forwards activity results so the payment manager can finish a flow it started with mActivity
     * in buyGuide.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        mPaymentManager.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean playAudio(GuideDetailFrag guideDetailFrag, LfyCatalogItem.LocaleResource localeResource) {
        // Without a downloaded audio file it returns false and leaves any current playback
        // untouched.
        if(!mDownloadManager.isDownloadedAudio(guideDetailFrag.getGuide(), localeResource))
            return false;
        // Resume path: the same fragment is current and the locale equals the one last loaded, so
        // start continues from the paused position; if start throws, control falls through to a
        // full reload.
        if(mCallback.getCurrentFrag() == guideDetailFrag && localeResource.equals(mCurrentAudioLocale)){
            try {
                mAudioPlayer.start();
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // reset is needed before setDataSource on a player that already had a source, otherwise it
        // is in the wrong state.
        mAudioPlayer.reset();

        try {
            // prepare is synchronous and blocks until the file is ready; only after start succeeds
            // are the current guide and locale updated.
            mAudioPlayer.setDataSource(LfyResource.getGuideAudio(guideDetailFrag.getGuide(), localeResource).getAbsolutePath());
            mAudioPlayer.prepare();
            mAudioPlayer.start();
            mCurrentAudioGuide = guideDetailFrag.getGuide();
            mCurrentAudioLocale = localeResource;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        GuideDetailFrag guideDetailFrag = mCallback.getCurrentFrag();
        if(guideDetailFrag != null && guideDetailFrag.getGuide()==mCurrentAudioGuide){
            guideDetailFrag.audioPlayed(mCurrentAudioLocale);
        }
    }

    @Override
    public boolean pauseAudio(GuideDetailFrag guideDetailFrag, LfyCatalogItem.LocaleResource localeResource) {
        // Pausing is refused unless this fragment and locale own the audio that is playing, so one
        // guide's pause button cannot stop another guide's audio.
        if(!isAudioPlaying(guideDetailFrag, localeResource))
            return false;
        try {
            mAudioPlayer.pause();
            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isAudioPlaying(GuideDetailFrag guideDetailFrag, LfyCatalogItem.LocaleResource localeResource) {
        // All three must hold: the fragment is the current one, the locale equals the last one
        // loaded, and the player reports it is playing.
        return mCallback.getCurrentFrag() == guideDetailFrag && localeResource.equals(mCurrentAudioLocale) && mAudioPlayer.isPlaying();
    }

    @Override
    public GuideDetailFrag.GuideStatus getGuideStatus(GuideDetailFrag guideDetailFrag, LfyCatalogItem.LocaleResource localeResource) {
        LfyCatalogItem guide = guideDetailFrag.getGuide();
        if(!mDownloadManager.isItemUpgradeAvailable(guide, localeResource)) {
            // An indoor game gets CREATE_GAME when the catalog manager says it should start; an
            // online outdoor game gets it when it has no game info yet.
            if (guide.getItemType() == LfyCatalogItem.ItemType.INDOOR
                    && guide.isGame()
                    && CatalogManager.getInstance().shouldStartGame(guide)) {
                return GuideDetailFrag.GuideStatus.CREATE_GAME;
            }
            if (guide.isOutdoorGame() && !guide.isOffline() && guide.getGameInfo() == null) {
                return GuideDetailFrag.GuideStatus.CREATE_GAME;
            }
            return GuideDetailFrag.GuideStatus.DOWNLOADED;
        }
        else{
            // Maps the event subclass to a status; a null event or any other event type falls
            // through to the purchase checks.
            LfyMaster.DownloadEvent downloadEvent = mDownloadManager.getDownloadStatus(guide, localeResource);
            if(downloadEvent != null){
                if (downloadEvent instanceof LfyMaster.DownloadEventStart)
                    return  GuideDetailFrag.GuideStatus.STARTING_DOWNLOAD;
                if (downloadEvent instanceof LfyMaster.DownloadEventUnzipping)
                    return  GuideDetailFrag.GuideStatus.UNZIPPING;
                if (downloadEvent instanceof LfyMaster.DownloadEventProgress || downloadEvent instanceof LfyMaster.DownloadEventBaseInfo)
                    return  GuideDetailFrag.GuideStatus.DOWNLOADING;
            }
            if(!mPaymentManager.isGuideBought(guide))
                return GuideDetailFrag.GuideStatus.BUY;
            if (guide.isOutdoorGame() && !guide.isOffline() && guide.getGameInfo() == null)
                return GuideDetailFrag.GuideStatus.CREATE_GAME;
            // Reached only for a bought item that is not an online game lacking game info; a local
            // download means an upgrade, otherwise the item is just AVAILABLE.
            if (mDownloadManager.isDownloadedItem(guide, localeResource))
                return GuideDetailFrag.GuideStatus.UPGRADE_AVAILABLE;
        }
        return GuideDetailFrag.GuideStatus.AVAILABLE;
    }

    @Override
    public void buyGuide(LfyCatalogItem guide) {
        // The outcome arrives later through onPaymentCanceled, onPaymentFailed or
        // onPaymentSucceeded on this object.
        mPaymentManager.pay(mActivity, guide, this);
    }

    @Override
    public LfyMaster.LfyDownloadManager getDownloadManager() {
        return mDownloadManager;
    }

    @Override
    public void createGameInstance(GuideDetailFrag frag) {
        LfyCatalogItem guide = frag.getGuide();
        // Guards the fragment entry point: calling this for a non-game item throws instead of
        // requesting a game instance.
        if(!guide.isGame()){
            throw new RuntimeException("Start game getting a tour instance instead of game or indoor");
        }
        createGameInstance(guide);
    }

    /**
     * Returns the current fragment only if it still shows an item equal to the given one, so
     * asynchronous results never update a fragment the user has navigated to.
     */
    private GuideDetailFrag checkCurrentFragIsGuide(final LfyCatalogItem item) {
        final GuideDetailFrag frag = mCallback.getCurrentFrag();
        if (frag != null && item.equals(frag.getGuide()))
            return frag;
        return null;
    }

    @SuppressLint("CheckResult")
    void createGameInstance(final LfyCatalogItem game) {
        // The pay source label depends only on the receipt prefix. A receipt starting with "PAY-"
        // gives the paypal label; any other receipt, including null (StringUtils.startsWith is
        // false for null), gives the nopay label.
        final String receipt = LfyMaster.getInstance().getPaymentManager().getReceiptForProduct(game);
        String paySource;
        if (StringUtils.startsWith(receipt, "PAY-"))
            paySource = "paypal_cynovik_live";
        else
            paySource = "nopay_cynovik_live";
        // Results are observed on the main thread so the fragment callbacks run on the UI thread;
        // the returned Disposable is not kept, hence the CheckResult suppression.
        LfyMaster.getInstance().getGameManager().createGameInstance(game, receipt, paySource)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Indoor items are marked in the catalog manager on both success and
                        // error, before the fragment is looked up.
                        if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR)
                            CatalogManager.getInstance().gameStartedOrLocked(game);
                        GuideDetailFrag frag =checkCurrentFragIsGuide(game);
                        if (frag != null)
                            frag.gameStarted(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(final Throwable throwable) throws Exception {
                        if (game.getItemType() == LfyCatalogItem.ItemType.INDOOR)
                            CatalogManager.getInstance().gameStartedOrLocked(game);
                        final GuideDetailFrag frag =checkCurrentFragIsGuide(game);
                        if (frag != null) {
                            // An HTTP 403 from the server is shown as a locked game; every other
                            // error is recorded to Crashlytics and reported as a failed start.
                            if (throwable instanceof InvalidResponseCodeException &&
                                    ((InvalidResponseCodeException) throwable).code() == 403) {
                                frag.gameLocked();
                            } else {
                                FirebaseCrashlytics.getInstance().recordException(throwable);
                                throwable.printStackTrace();
                                frag.gameStarted(false);
                            }
                        }
                    }
                });
    }

    @Override
    public void startGuide(final GuideDetailFrag guideDetailFrag, LfyCatalogItem.LocaleResource locale) {
        LfyCatalogItem guide = guideDetailFrag.getGuide();
        switch (guide.getItemType()){
            case INDOOR:
                // An indoor game that already has game info is joined, first through the
                // new-or-resume dialog when the build flag asks for it. Any other indoor item
                // opens as a plain tour.
                if(guide.isGame() && guide.getGameInfo() != null) {
                    if (BuildConfig.SHOW_RESET_DIALOG_BEFORE_GAME) {
                        JoinGameDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                        break;
                    }
                    joinGame(guide, locale);
                    break;
                }
                mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, locale));
                break;
            case OUTDOOR:
                if(guide.isGame()){
                    // An outdoor game is joined directly in three cases: it is offline with no
                    // team name stored under its id, it is locked, or its game info says it was
                    // just joined. Otherwise the user chooses between a new game and resuming.
                    if (guide.isOffline() && Settings.getInstance().getTeamNameForCode(String.valueOf(guide.getId())) == null) {
                        joinGame(guide, locale);
                    } else if (guide.isLocked()) {
                        joinGame(guide, locale);
                    } else if (guide.getGameInfo() != null && guide.getGameInfo().justJoined) {
                        joinGame(guide, locale);
                    } else {
                        JoinGameDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "join_game_dialog");
                    }
                }
                else {
                    // The preference key prefix is "<id>_<locale>_". For id 42 and locale "en",
                    // the stop point is read from "42_en_StopPoint". The default 0, which also
                    // covers a missing key, starts afresh; any other value offers to continue.
                    String key = guide.getId() +"_" + locale.getLocaleCode()+ "_";
                    SharedPreferences sharedPref = mActivity.getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                    int stopPoint = sharedPref.getInt(key+"StopPoint", 0);
                    if(stopPoint == 0){
                        restartTour(guide, locale);
                    }
                    else {
                        ContinueTourDialog.newInstance(mCallback.indexOfGuide(guide), locale).show(mActivity.getSupportFragmentManager(), "continue_dialog");
                    }
                }
            break;
        }
    }

    /**
     * Logs the tour start, then starts without GPS when the tour data disables location detection.
     * When the tour is null or detection is enabled, StartTourDialog lets the user choose.
     */
    void restartTour(LfyCatalogItem guide, LfyCatalogItem.LocaleResource localeResource) {
        EventUtil.logTourStarted(mActivity, guide.getId(), EventUtil.GuideType.OUTDOOR);

        Guide tour = LfyResource.getTour(guide.getId(), localeResource.getLocaleCode());
        if (tour != null && tour.isDisableLocationDetection()) {
            Intent intent = new Intent(mActivity, TourGuideActivity.class);
            intent.putExtra("com.cynovik.guide.id", guide.getId());
            intent.putExtra("com.cynovik.guide.locale", localeResource.getLocaleCode());
            intent.putExtra("LocaleTourGPS", false);
            mActivity.startActivity(intent);
            return;
        }

        StartTourDialog.newInstance(mCallback.indexOfGuide(guide), localeResource).show(mActivity.getSupportFragmentManager(), "start_tour_dialog");
    }

    /**
     * Resolves which team or nickname to use and then calls startGame, or opens the UI needed to
     * obtain it; several branches return early and never reach the nickname checks.
     */
    void joinGame(LfyCatalogItem game, LfyCatalogItem.LocaleResource locale) {
        final LfyCatalogItem.GameInfo gameInfo = game.getGameInfo();
        // An online game cannot be joined without game info; an offline game can, because its key
        // is its own id.
        if (!game.isOffline()&&gameInfo == null) {
            Log.w(TAG, "joinGame called when gameInfo is null, game: " + game.getDefaultLocale().getTitle());
            return;
        }
        String teamName;
        String teamEmail = null;
        // Team data is keyed by the game id for offline games and by the invitation code for
        // online ones; a stored email is looked up only for online games.
        if (game.isOffline()) {
            teamName = Settings.getInstance().getTeamNameForCode(String.valueOf(game.getId()));
        } else {
            teamName = Settings.getInstance().getTeamNameForCode(gameInfo.invitationCode);
            teamEmail = Settings.getInstance().getTeamEmailForCode(gameInfo.invitationCode);
        }

        // Pre-generated team mode with game info. A teamId of 0 means no team is assigned yet:
        // with no team list the redeem fragment is added over the content view, and otherwise the
        // user picks from the list.
        if ("PRE_GENERATE".equals(game.getTeamMode())&&gameInfo!=null) {
            if (gameInfo.teamId == 0) {
                if (gameInfo.teams == null) {
                    // commitAllowingStateLoss lets the transaction commit even after the activity
                    // saved its state, at the cost of the fragment being lost if the state is
                    // later restored.
                    mActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .add(android.R.id.content, new RedeemFragment(), "redeem_fragment")
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
                    return;
                } else {
                    final List<String> teams = new ArrayList<>();
                    for (GameInstance.GameTeam t : gameInfo.teams)
                        teams.add(t.getName());
                    new ListMaterialDialogBuilder(mActivity)
                            .title(R.string.dialog_title_select_team)
                            .listItems(teams, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // which indexes both the names list and gameInfo.teams, which
                                    // stay aligned because the names were copied in order; the
                                    // chosen name is saved under the invitation code before
                                    // starting.
                                    String teamName = teams.get(which);
                                    Settings.getInstance().setTeamNameForCode(gameInfo.invitationCode, teamName);
                                    startGame(game, locale, teamName, null, false, gameInfo.teams.get(which).getId(), null);
                                }
                            }).show();
                }
                return;
            } else {
                // With a team already assigned, its name comes from the matching team in the list.
                // If no team matches or there is no list, the stored team name is used instead.
                if (gameInfo.teams != null) {
                    for (GameInstance.GameTeam t : gameInfo.teams) {
                        if (t.getId() == gameInfo.teamId) {
                            startGame(game, locale, t.getName(), null, false, t.getId(), gameInfo.playerId);
                            return;
                        }
                    }
                }
                startGame(game, locale, teamName, null, false, gameInfo.teamId, gameInfo.playerId);
                return;
            }
        }

        // A name is valid when it is not blank and, if the guide in the current fragment needs
        // login, the stored email is not blank too.
        boolean isNotValidNickName = StringUtils.isBlank(teamName) || (shouldAskForEmail() && StringUtils.isBlank(teamEmail));
        if (!isNotValidNickName) {
            startGame(game, locale, teamName, teamEmail,false,  0, null);
            return;
        }

        if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(teamName) && StringUtils.isNotBlank(teamEmail)) {
            startGame(game, locale, teamName, teamEmail,  false, 0, null);
            return;
        }

        // Falls back to the global nickname and email when the per-game values are not usable.
        String nickName = Settings.getInstance().getNickName();
        String email = Settings.getInstance().getEmail();

        if (!BuildConfig.SHOW_NICK_NAME_DIALOG && StringUtils.isNotBlank(nickName) && StringUtils.isNotBlank(email)) {
            startGame(game, locale, nickName, email, false, 0, null);
        } else {
            // The dialog carries only the locale code; its callbacks find the guide again through
            // getCurrentGuide, so the same fragment must still be current when it answers.
            NicknameDialog nicknameDialog = new NicknameDialog();
            Bundle args;
            if (nicknameDialog.getArguments() == null) {
                args = new Bundle();
            } else {
                args = nicknameDialog.getArguments();
            }
            args.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            nicknameDialog.setArguments(args);
            nicknameDialog.show(mActivity.getSupportFragmentManager(), "nickname_dialog");
        }
    }

    /**
     * A blank nickname makes this return without doing anything. When the build requires login and
     * no user id is stored, login runs first and the user id is saved before launch. A login error
     * shows the network error dialog and launches nothing. Outdoor games get team and player ids;
     * indoor games ignore them.
     */
    void startGame(final LfyCatalogItem tour, final LfyCatalogItem.LocaleResource localeResource, final String nickName, final String email, final boolean soloPlay, final int teamId, final String playerId) {
        if (StringUtils.isBlank(nickName))
            return;
        if (BuildConfig.LOGIN_BEFORE_GAME &&StringUtils.isBlank(Settings.getInstance().getUserId())) {
            LfyMaster.getInstance().getGameManager().loginOrRegister(nickName, email)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<String>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onSuccess(String userId) {
                            Settings.getInstance().setUserId(userId);
                            if (tour.isOutdoorGame())
                                mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, tour, localeResource, nickName, email, soloPlay, teamId, playerId));
                            else
                                mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, tour, localeResource, nickName, email, soloPlay));
                        }

                        @Override
                        public void onError(Throwable e) {
                            NetworkErrorDialog.newInstance(false).show(mActivity.getSupportFragmentManager(), "network_error_dialog");
                        }
                    });
        } else {
            if (tour.isOutdoorGame())
                mActivity.startActivity(TreasureHuntActivity.startGame(mActivity, tour, localeResource, nickName, email, soloPlay, teamId, playerId));
            else
                mActivity.startActivity(IndoorGuideActivity.startGame(mActivity, tour, localeResource, nickName, email, soloPlay));
        }
    }

    /**
     * Uses the locale code stored by joinGame when present, and the guide's default locale
     * otherwise.
     */
    private LfyCatalogItem.LocaleResource getNickNameDialogLocale(final NicknameDialog dialog, final LfyCatalogItem guide) {
        Bundle args = dialog.getArguments();
        LfyCatalogItem.LocaleResource locale;
        if (args != null && args.getString(ARG_GUIDE_LOCALE) != null) {
            locale = guide.getLocale(args.getString(ARG_GUIDE_LOCALE));
        } else {
            locale = guide.getDefaultLocale();
        }
        return locale;
    }

    @Override
    public String getNickName() {
        return Settings.getInstance().getNickName();
    }

    @Override
    public String getEmail() {
        return Settings.getInstance().getEmail();
    }

    /**
     * Returns null when no fragment is current; otherwise the login disclaimer of the locale the
     * dialog was opened for.
     */
    @Override
    public String getDisclaimer(NicknameDialog dialog) {
        LfyCatalogItem guide = getCurrentGuide();
        if (guide == null)
            return null;
        return getNickNameDialogLocale(dialog, guide).getLoginDisclaimer();
    }

    @Override
    public boolean shouldAskForEmail() {
        final LfyCatalogItem guide = getCurrentGuide();
        return guide != null && guide.needsLogin();
    }

    /**
     * The nickname is locked once a team name is stored for this game's code, its id if offline or
     * its invitation code if online. An online guide must have game info here, because its
     * invitation code is read directly.
     */
    @Override
    public boolean shouldDisableNickname() {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide == null)
            return false;
        String invitationCode;
        if (guide.isOffline())
            invitationCode = String.valueOf(guide.getId());
        else
            invitationCode = guide.getGameInfo().invitationCode;
        return StringUtils.isNotBlank(Settings.getInstance().getTeamNameForCode(invitationCode));
    }

    /**
     * Solo play is offered only for online games.
     */
    @Override
    public boolean canPlaySolo() {
        final LfyCatalogItem guide = getCurrentGuide();
        return guide != null && !guide.isOffline();
    }

    /**
     * Cancelling the nickname dialog opens the item as a plain indoor tour; for outdoor games
     * nothing happens.
     */
    @Override
    public void onCancel(final NicknameDialog dialog) {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide == null)
            return;
        if (!guide.isOutdoorGame())
            mActivity.startActivity(IndoorGuideActivity.startTour(mActivity, guide, getNickNameDialogLocale(dialog, guide)));
    }

    /**
     * An online game stores name and email under its invitation code. An offline game stores only
     * the name under its id and starts with a null email. If neither case applies, nothing starts.
     */
    @Override
    public void onEnterNickName(NicknameDialog dialog, String nickName, String email, boolean soloPlay) {
        final LfyCatalogItem guide = getCurrentGuide();
        if (guide != null && guide.getGameInfo() != null) {
            Settings.getInstance().setTeamNameForCode(guide.getGameInfo().invitationCode, nickName);
            Settings.getInstance().setTeamEmailForCode(guide.getGameInfo().invitationCode, email);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, email, soloPlay, 0, null);
        } else if (guide != null && guide.isOffline()) {
            Settings.getInstance().setTeamNameForCode(guide.getId(), nickName);
            startGame(guide, getNickNameDialogLocale(dialog, guide), nickName, null, soloPlay, 0, null);
        }
    }

    /**
     * Every NicknameDialog callback resolves its guide through this, so they answer for whichever
     * fragment is current at call time.
     */
    private LfyCatalogItem getCurrentGuide() {
        GuideDetailFrag frag = mCallback.getCurrentFrag();
        return frag == null ? null : frag.getGuide();
    }

    @Override
    public void onPaymentCanceled(String productId) {
        Log.i(TAG, "payment cancel");
    }

    @Override
    public void onPaymentFailed(String productId, String errorMessage) {
        Log.e(TAG, "payment failed " + errorMessage);
    }

    /**
     * The product id is only logged; whichever fragment is current is reset. runOnUiThread makes
     * sure the fragment is touched on the UI thread, whatever thread the payment manager calls
     * back on.
     */
    @Override
    public void onPaymentSucceeded(String productId, String order) {
        Log.i(TAG, "payment succeed, productId: " + productId);
        if (mActivity != null && mCallback != null) {
            final GuideDetailFrag frag = mCallback.getCurrentFrag();
            if (frag != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frag.resetInstall();
                    }
                });
            }
        }
    }

    public void onPause() {
    }


    /**
     * Only the guide index and locale code go into the arguments, so a re-created dialog can
     * resolve the guide again from the activity in onCreateDialog.
     */
    public final static class StartTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX="index";
        static final String ARG_GUIDE_LOCALE ="locale";
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        public static StartTourDialog newInstance(int index, LfyCatalogItem.LocaleResource localeResource){
            StartTourDialog dialog = new StartTourDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString(ARG_GUIDE_LOCALE, localeResource.getLocaleCode());
            dialog.setArguments(args);
            return  dialog;
        }

        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback activityCallback = (GuideDetailFrag.ActivityCallback) getActivity();
            mGuide = activityCallback.getGuide(this.getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(this.getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.dialog_msg_start_tour)
                    .setPositiveButton(R.string.dialog_btn_use_gps, this)
                    .setNegativeButton(R.string.dialog_btn_no_gps, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positive starts the tour with GPS and negative without; the neutral button only
            // dismisses.
            if(which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE){
                Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                intent.putExtra("LocaleTourGPS", which == DialogInterface.BUTTON_POSITIVE);
                startActivity(intent);
            }
        }

        /**
         * Drops the guide references once detached; onCreateDialog fills them again if the dialog
         * is re-created.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }


    /**
     * Asks whether to start a new game or resume one; it is shown by startGuide for games that are
     * not joined directly.
     */
    public final static class JoinGameDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX="index";
        static final String ARG_GUIDE_LOCALE ="locale";
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        static JoinGameDialog newInstance(int index, LfyCatalogItem.LocaleResource locale){
            JoinGameDialog dialog = new JoinGameDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString(ARG_GUIDE_LOCALE, locale.getLocaleCode());
            dialog.setArguments(args);
            return  dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback activityCallback = (GuideDetailFrag.ActivityCallback) getActivity();
            mGuide = activityCallback.getGuide(this.getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(this.getArguments().getString(ARG_GUIDE_LOCALE));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setMessage(R.string.start_new_or_join_game)
                    .setPositiveButton(R.string.start_new_game, this)
                    .setNegativeButton(R.string.resume_game, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Negative resumes by calling joinGame with the stored data. Positive starts afresh,
            // and what that means depends on whether the game is offline, paid or free.
            GuideDetailFrag.ActivityCallback activityCallback = (GuideDetailFrag.ActivityCallback) getActivity();
            LfyCatalogItem.LocaleResource localeResource = mLocale;
            if(which == DialogInterface.BUTTON_NEGATIVE){
                activityCallback.getCallback().joinGame(mGuide, localeResource);
            }
            else if(which == DialogInterface.BUTTON_POSITIVE){
                // An offline game clears its stored team name, email, team and progress under its
                // id before joining, so joinGame finds no team name and asks again.
                if(mGuide.isOffline()){
                    String courseId = String.valueOf(mGuide.getId());
                    Settings.getInstance().clearTeamNameForGame(courseId);
                    Settings.getInstance().clearEmailForGame(courseId);
                    Settings.getInstance().clearGameTeam(courseId);


                    Settings.clearGameProcess(getActivity(), courseId);
                    activityCallback.getCallback().joinGame(mGuide, localeResource);

                } else if(!mGuide.isFree()) {
                    activityCallback.getCallback().buyGuide(mGuide);
                }
                else {
                    // When the reset flag is on and the game is locked, GuideApp.reset is called
                    // before joining; otherwise a new game instance is requested, and its result
                    // reaches the fragment asynchronously.
                    if (BuildConfig.SHOW_RESET_DIALOG_BEFORE_GAME && mGuide.isLocked()) {
                        //clear settings
                        GuideApp.reset(requireContext());

                        activityCallback.getCallback().joinGame(mGuide, localeResource);
                    } else {
                        activityCallback.getCallback().createGameInstance(mGuide);
                    }
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }

    /**
     * Offers to continue a tour from its saved stop point or to restart it, using the same
     * "<id>_<locale>_" preference keys as startGuide.
     */
    public final static class ContinueTourDialog extends DialogFragment implements DialogInterface.OnClickListener {
        static final String ARG_GUIDE_INDEX="index";
        private LfyCatalogItem mGuide;
        private LfyCatalogItem.LocaleResource mLocale;

        public static ContinueTourDialog newInstance(int index, LfyCatalogItem.LocaleResource localeResource){
            ContinueTourDialog dialog = new ContinueTourDialog();
            Bundle args = new Bundle();
            args.putInt(ARG_GUIDE_INDEX, index);
            args.putString("locale", localeResource.getLocaleCode());
            dialog.setArguments(args);
            return  dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            GuideDetailFrag.ActivityCallback activityCallback = (GuideDetailFrag.ActivityCallback) getActivity();
            mGuide = activityCallback.getGuide(this.getArguments().getInt(ARG_GUIDE_INDEX));
            mLocale = mGuide.getLocale(this.getArguments().getString("locale"));
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(mLocale.getTitle())
                    .setPositiveButton(R.string.dialog_continue_tour, this)
                    .setNegativeButton(R.string.dialog_restart_tour, this)
                    .setNeutralButton(R.string.cancel, this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Resuming sends only the id and locale, with no GPS extra, and logs a resumed event
            // instead of a started one.
            if(which == DialogInterface.BUTTON_POSITIVE){
                EventUtil.logTourResumed(getActivity(), mGuide.getId(), EventUtil.GuideType.OUTDOOR);

                Intent intent = new Intent(getActivity(), TourGuideActivity.class);
                intent.putExtra("com.cynovik.guide.id", mGuide.getId());
                intent.putExtra("com.cynovik.guide.locale", mLocale.getLocaleCode());
                startActivity(intent);
            }
            else if(which == DialogInterface.BUTTON_NEGATIVE){
                // Restarting writes the stop point back to 0 and removes the pin usage entry under
                // the same prefix. restartTour then logs a new start and asks about GPS again.
                SharedPreferences sharedPref = getActivity().getSharedPreferences("LocaleTourStopPoint", Context.MODE_PRIVATE);
                sharedPref.edit().
                        putInt(mGuide.getId()+"_" +mLocale.getLocaleCode() +"_"+"StopPoint", 0).
                        remove(mGuide.getId()+"_"+mLocale.getLocaleCode()+"_"+"pin_usage").apply();
                ((GuideDetailFrag.ActivityCallback) getActivity()).getCallback().restartTour(mGuide, mLocale);
            }
        }
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mGuide = null;
            mLocale = null;
        }
    }
}
