/*
 * Persists the app's user profile, per-game team data and per-game progress in Android
 * SharedPreferences through a single eagerly created instance. Instance methods read the
 * Application stored by initManager, so that must run before any of them; the static game-process
 * methods take a Context instead. Data is split across a GENERAL file, a GAME_CACHE file, one
 * GAME_PROCESS_<id> file per game instance, and the default preferences for the tag number.
 * clearAllGameSettings wipes the first three kinds together.
 */
package com.cynovik.guide.game;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Team;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Settings {

	private static final String PREF_KEY_EMAIL = "EMAIL";
	private static final String PREF_KEY_METADATA = "METADATA";
	private static final String PREF_KEY_NICKNAME = "NICKNAME";
	private static final String PREF_KEY_USER_HUMAN_GUIDE = "userHumanGuide";
	private static final String PREF_KEY_USER_SUBTITLE = "userSubtitle";
	private static final String PREF_KEY_USER_ID = "USER_ID";
	private static final String PREF_KEY_LAST_GAME_CODE = "GAMECODE";
	private static final String PREF_GAME_SHOW_NEW_MESSAGE = "GAME_SHOW_NEW_MESSAGE";
	private static final String PREF_GAME_TEAM = "GAME_OFFLINE_TEAM_";
	private static final String PREF_GAME_INSTANCE_TEAM = "GAME_INSTANCE_TEAM_";
	private static final String PREF_GAME_CACHE = "GAME_CACHE";
	private static final String PREF_GENERAL = "GENERAL";

	private static final String PREF_GAME_PROCESS = "GAME_PROCESS_%s";

	/**
	 * Created at class load with no context; until initManager runs, mContext is null and any
	 * instance getter or setter throws NullPointerException.
	 */
	private static Settings sInstance = new Settings();
	private Application mContext;

	
	public static Settings getInstance(){
		return sInstance;
	}
	
	
	private Settings() {}
	
	public void initManager(Application context)
	{
		// Only the first call takes effect; later calls with another Application are ignored.
		if (mContext == null)
			this.mContext = context;
	}
	

	/**
	 * Process files are cleared only for games the catalog currently lists; GENERAL and GAME_CACHE
	 * are cleared whole, so user id, email, saved teams and coupon flags all go, while the tag in
	 * default preferences stays.
	 */
	public void clearAllGameSettings(Context context) {
		clearAllGameProcess(context);
		getGeneralPref().edit().clear().apply();
		getGameCachePref().edit().clear().apply();
	}

	private SharedPreferences getGeneralPref() {
		return mContext.getSharedPreferences(PREF_GENERAL, Context.MODE_PRIVATE);
	}

	public String getUserId() {
		return getGeneralPref().getString(PREF_KEY_USER_ID, null);
	}
	
	public void setUserId(String userId) {
		getGeneralPref().edit().putString(PREF_KEY_USER_ID, userId).apply();
	}
	
	public boolean isHumanGuide() {
		return getGeneralPref().getBoolean(PREF_KEY_USER_HUMAN_GUIDE, false);
	}
	
	public void setHumanGuide(boolean isHumanGuide) {
		getGeneralPref().edit().putBoolean(PREF_KEY_USER_HUMAN_GUIDE, isHumanGuide).apply();
	}
	
	public String getUserSubtitle() {
		return getGeneralPref().getString(PREF_KEY_USER_SUBTITLE, "");
	}
	
	public void setUserSubtitle(String userSubtitle) {
		// Null is stored as an empty string, so the getter returns "" rather than null after this
		// setter.
		getGeneralPref().edit().putString(PREF_KEY_USER_SUBTITLE, userSubtitle == null ? "" : userSubtitle).apply();
	}

	public String getNickName() {
		return getGeneralPref().getString(PREF_KEY_NICKNAME, "");
	}

    /**
     * Read from the default preferences file rather than GENERAL, which is why clearing game
     * settings does not reset it; returns 0 when unset.
     */
    public int getTag() {
        return PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext()).getInt(Settings.getInstance().UWB_TAG_NUMBER, 0);
    }

    public void setTag(int tag) {
        PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext())
                .edit()
                .putInt(Settings.getInstance().UWB_TAG_NUMBER, tag)
                .apply();
    }

	public String getEmail() {
		return getGeneralPref().getString(PREF_KEY_EMAIL, "");
	}

	public String getMetadata() {
		return getGeneralPref().getString(PREF_KEY_METADATA, "");
	}

	public void setNickName(String nickname) {
		getGeneralPref().edit().putString(PREF_KEY_NICKNAME, nickname).apply();
	}

	public void setEmail(String email) {
		getGeneralPref().edit().putString(PREF_KEY_EMAIL, email).apply();
	}

	public void setMetadata(String metadata) {
		getGeneralPref().edit().putString(PREF_KEY_METADATA, metadata).apply();
	}

	public void saveInvitationCode(String inviteCode) {
		getGeneralPref().edit().putString(PREF_KEY_LAST_GAME_CODE, inviteCode).apply();
	}

	public String getInvitationCode() {
		return getGeneralPref().getString(PREF_KEY_LAST_GAME_CODE, "");
	}

	// game cache
	private SharedPreferences getGameCachePref(){
		return mContext.getSharedPreferences(PREF_GAME_CACHE, Context.MODE_PRIVATE);
	}

	/**
	 * GAME_CACHE keys are the prefix plus the id, e.g. id "42" gives "team_name_42"; null means
	 * nothing is cached for that game.
	 */
	public String getTeamNameForCode(String gameInstanceId) {
		return getGameCachePref().getString("team_name_" + gameInstanceId, null);
	}

	public String getTeamEmailForCode(String gameInstanceId) {
		return getGameCachePref().getString("email_" + gameInstanceId, null);
	}

	/**
	 * Also overwrites the general nickname, so the most recent team name entered becomes the
	 * default nickname.
	 */
	public void setTeamNameForCode(String gameInstanceId, String teamName) {
		setNickName(teamName);
		getGameCachePref().edit().putString("team_name_" + gameInstanceId, teamName).apply();
	}

	public void setTeamEmailForCode(String gameInstanceId, String email) {
		//set cached email as general email if user fill email for one game manual
		if (StringUtils.isNotBlank(email))
			setEmail(email);
		// A blank email is still cached for this game, but only a non-blank one replaces the
		// general email.
		getGameCachePref().edit().putString("email_" + gameInstanceId, email).apply();
	}

	public void clearTeamNameForGame(String gameInstanceId){
		getGameCachePref().edit().remove("team_name_" + gameInstanceId).apply();
	}

	public void clearEmailForGame(String gameInstanceId){
		getGameCachePref().edit().remove("email_" + gameInstanceId).apply();
	}

	//message show
	public boolean showNewMessage() {
		// Defaults to true until setShowNewMessage is first called.
		return getGeneralPref().getBoolean(PREF_GAME_SHOW_NEW_MESSAGE, true);
	}

	public void setShowNewMessage(boolean need) {
		getGeneralPref().edit().putBoolean(PREF_GAME_SHOW_NEW_MESSAGE, need).apply();
	}

	/**
	 * Each game instance gets its own file, e.g. id "42" opens "GAME_PROCESS_42"; static so
	 * callers need only a Context.
	 */
	public static SharedPreferences getGameProcessPref(Context context, String gameInstanceId){
		return context.getSharedPreferences(String.format(PREF_GAME_PROCESS, gameInstanceId), Context.MODE_PRIVATE);
	}

	public static void clearGameProcess(Context context, String gameInstanceId){
		SharedPreferences.Editor edit = getGameProcessPref(context, gameInstanceId).edit();
		edit.clear();
		edit.apply();
	}

	public static void clearGameProcess(Context context, LfyCatalogItem guide){
		// Items without game info, or with an id of 0 or below, are skipped because no process
		// file name can be built for them.
		if (guide.getGameInfo() != null && guide.getGameInfo().gameInstanceId > 0 ){
			clearGameProcess(context, String.valueOf(guide.getGameInfo().gameInstanceId));
		}
	}

	public static void clearAllGameProcess(Context context){
		// Walks the catalog's current items and clears progress for each one that is a game.
		for (LfyCatalogItem item: LfyMaster.getInstance().getCatalogManager().getCatalogItems()){
			if(item.isGame()){
				clearGameProcess(context, item);
			}
		}
	}

	/**
	 * Java-serializes the Team, Base64-encodes the bytes and stores the text in GENERAL under
	 * GAME_OFFLINE_TEAM_<gameId>; Team must be Serializable, and on IOException nothing is written
	 * and any earlier value stays.
	 */
	public void saveGameTeam(String gameId, Team team) {
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(team);
			objectOutputStream.close();
			String encoded = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
			getGeneralPref().edit().putString(PREF_GAME_TEAM + gameId, encoded).apply();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void clearGameTeam(String gameId){
		getGeneralPref().edit().remove(PREF_GAME_TEAM + gameId).apply();
	}

	/**
	 * Reverses saveGameTeam; returns null when no value is stored or when reading or class lookup
	 * fails.
	 */
	public Team restoreGameTeam(String gameId) {
		String encoded = getGeneralPref().getString(PREF_GAME_TEAM + gameId, null);
		if (encoded == null)
			return null;
		byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
		ObjectInputStream objectInputStream = null;
		try {
			objectInputStream = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return (Team) objectInputStream.readObject();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			// closeQuietly also accepts the null stream left when the ObjectInputStream
			// constructor failed.
			IOUtils.closeQuietly(objectInputStream);
		}
		return null;
	}

	/**
	 * Flags are only ever set to true; they are removed only when GENERAL is cleared.
	 */
	public void setCouponSaved(String couponId){
		getGeneralPref().edit().putBoolean("coupon_" + couponId, true).apply();
	}

	public boolean isCouponSaved(String couponId){
		return getGeneralPref().getBoolean("coupon_" + couponId, false);
	}

	/**
	 * Immutable record of a player's team in one game instance, stored in GENERAL as comma-joined
	 * text.
	 */
	public static final class GameInstanceTeam {
		public GameInstanceTeam(String teamId, String playerId, boolean isOrganizer, boolean playingSolo) {
			this.teamId = teamId;
			this.playerId = playerId;
			this.isOrganizer = isOrganizer;
			this.playingSolo = playingSolo;
		}

		public final String teamId;
		public final String playerId;
		public final boolean isOrganizer;
		public final boolean playingSolo;
	}


	public void saveGameInstanceTeam(final String gameInstanceId, final GameInstanceTeam gameInstanceTeam) {
		// Fields are joined in fixed order, e.g. "t1,p7,true,false"; getGameInstanceTeam depends
		// on this order.
		getGeneralPref().edit().putString(PREF_GAME_INSTANCE_TEAM + gameInstanceId,
				gameInstanceTeam.teamId + "," + gameInstanceTeam.playerId + "," + gameInstanceTeam.isOrganizer + "," + gameInstanceTeam.playingSolo).apply();
	}

	public GameInstanceTeam getGameInstanceTeam(final String gameInstanceId) {
		String text = getGeneralPref().getString(PREF_GAME_INSTANCE_TEAM + gameInstanceId, null);
		if (text == null)
			return null;

		// Fields are read back by position; a flag counts as true only on an exact "true" match,
		// anything else gives false.
		String[] parts = text.split(",");
		return new GameInstanceTeam(parts[0], parts[1],
				StringUtils.equals("true", parts[2]), StringUtils.equals("true", parts[3]));
	}

        /**
         * Key name used for the tag in the default preferences file; getTag and setTag reach it
         * through the singleton.
         */
        private final String UWB_TAG_NUMBER = "UWB_TAG_NUMBER";
}
