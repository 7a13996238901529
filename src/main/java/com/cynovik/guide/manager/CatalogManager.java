package com.cynovik.guide.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;

/**
 * The app's side of the SDK catalogue. Besides asking the SDK whether the catalogue is loaded, it
 * remembers which indoor games have had an instance requested since the app was started: asking
 * creates the instance (or finds the game locked), and either way the game then opens without
 * asking again. SplashActivity clears the record at every start, so each visit starts a new game.
 * Needs initManager before use; GuideApp calls it.
 */
public class CatalogManager {
    private static final String PREF_GAME_INVITATIONS = "GAME_INVITATIONS";

    private static CatalogManager sInstance = new CatalogManager();

    private SharedPreferences mGameInvitations;

    public static CatalogManager getInstance() {
        return sInstance;
    }

    private CatalogManager() {
    }

    public void initManager(Context context) {
        mGameInvitations = context.getApplicationContext()
                .getSharedPreferences(PREF_GAME_INVITATIONS, Context.MODE_PRIVATE);
    }

    /**
     * Loads the catalogue from disk on first use, like the SDK's isInitialized.
     */
    public boolean isCatalogInitialized() {
        return LfyMaster.getInstance().getCatalogManager().isInitialized();
    }

    /**
     * True for a game that needs a new instance before it opens: no instance has been requested
     * for it since the record was last cleared.
     */
    public boolean shouldStartGame(LfyCatalogItem game) {
        return game != null && game.isGame() && !mGameInvitations.contains(key(game));
    }

    /**
     * Records that an instance was requested for the game, whether the server started it or
     * answered that it is locked. The invitation code is kept when there is one.
     */
    public void gameStartedOrLocked(LfyCatalogItem game) {
        LfyCatalogItem.GameInfo gameInfo = game.getGameInfo();
        mGameInvitations.edit()
                .putString(key(game), gameInfo != null && gameInfo.invitationCode != null ? gameInfo.invitationCode : "")
                .apply();
    }

    public void clearGameInvitations() {
        mGameInvitations.edit().clear().apply();
    }

    private static String key(LfyCatalogItem game) {
        return "game_" + game.getId();
    }
}
