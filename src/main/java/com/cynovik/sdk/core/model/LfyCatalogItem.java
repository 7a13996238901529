/*
 * Models one catalog entry (a tour or a game, indoor or outdoor) built from either a property-list
 * dictionary or a JSON object, with both constructors reading the same keys into the same fields.
 * Per-language texts become LocaleResource objects kept in a map by language code, plus a list
 * that fixes their index order. For games, the constructor rebuilds a GameInfo from codes stored
 * in the CatalogManager, or from an indoor "game_info" block. Later game events replace that
 * GameInfo with a new instance and write its fields back to the manager through saveGameInfo.
 * Category and LocaleResource resolve display text at call time through the LfyMaster singleton's
 * default locale.
 */
package com.cynovik.sdk.core.model;

import android.graphics.Color;
import android.location.Location;
import android.net.Uri;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.CatalogManager;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.util.LfyResource;
import com.cynovik.sdk.core.util.PListUtils;
import com.cynovik.sdk.core.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LfyCatalogItem implements Serializable {
    private static final long serialVersionUID = 2753632416016458829L;

    /**
     * Shared parser for "expiration_time" values such as "yyyy-MM-ddTHH:mm:ss", which carry no
     * zone; the static block makes them read as UTC.
     */
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static {
        sFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final ItemType mItemType;
    private final Coordinate mCoordinate;
    private final boolean mIsGame;
    private final boolean mLocked;
    private boolean mIsFree;
    private final boolean mNeedsLogin;
    private final String mTeamMode;
    private final String mId;
    private final int mTemplateId;
    private final String mOriginalJson;
    private final int mRevision;
    private final String mStoreProductId;
    private final String mOriginalProductId;
    private final String mPrice;
    private final Sponsor mSponsor;
    private final int mNumberOfPoints;
    private final int mNumberOfChallenges;
    private final String mCurrency;
    private final boolean mShowInCatalog;
    private final int mImageWidth;
    private final int mImageHeight;

    /**
     * Stays null when "expiration_time" is missing, blank or unparsable, so callers must treat
     * null as no expiry.
     */
    private Date mExpirationTime;

    private final Map<String, LocaleResource>mLocales;
    /**
     * Snapshot of mLocales.values() taken once after parsing; getLocaleAtIndex and getLocaleNames
     * both index into it, so the two agree on order even though HashMap order itself is
     * unspecified.
     */
    private List<LocaleResource> mLocalesList;
    private final List<Coordinate> mPath;

    private String mTestCode;
    private String mVoucherCode;
    private boolean mOffline;
    /**
     * Default route colour, kept when "route_color" is absent or Color.parseColor rejects it.
     */
    private int mPathColor = Color.RED;
    private int mCategory;

    private GameInfo mGameInfo;

    /**
     * One-element array because Location.distanceBetween writes its result into an array; it also
     * keeps the last computed distance between calls, starting at -1 meaning unknown.
     */
    private float[] mDistance = new float[1];

    /**
     * The dictionary must contain "id", "latitude", "longitude", "product_id", "revision" and
     * "locale_game"; the other keys fall back to defaults through PListUtils.
     */
    public LfyCatalogItem(final PListDict data, final String voucherCode, final CatalogManager catalogManager) {
        mDistance[0] = -1;

        mItemType = data.containsKey("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;
        // Indoor items count as games only when "is_indoor_game" holds the True object, while
        // outdoor items count as games whenever a "treasure_hunt" key exists, whatever its value.
        mIsGame = mItemType == ItemType.INDOOR ? data.getConfigurationObject("is_indoor_game") instanceof True : data.containsKey("treasure_hunt");
        mLocked = data.containsKey("locked") && data.getConfigurationObject("locked") instanceof True;

        mTeamMode = PListUtils.getStringOrNull(data, "team_mode");
        mId = String.valueOf(data.getConfigurationInteger("id").getValue());
        // The property-list source has no template id or raw text, so these stay 0 and null; only
        // the JSON constructor fills them.
        mTemplateId = 0;
        mOriginalJson = null;

        String time = PListUtils.getStringOrNull(data, "expiration_time");

        if (StringUtils.isNotBlank(time)) {
            try {
                mExpirationTime = (sFormatter.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        mCoordinate = new Coordinate(
                Double.parseDouble(data.getConfiguration("latitude").getValue()),
                Double.parseDouble(data.getConfiguration("longitude").getValue()),
                PListUtils.getDoubleWithDefault(data, "altitude", 0));

        mStoreProductId = data.getConfiguration("product_id").getValue();

        String originalProductId = PListUtils.getStringOrNull(data, "original_product_id");
        // Falls back to the store product id, so getOriginalProductId never returns null when
        // "product_id" was present.
        mOriginalProductId = originalProductId != null ? originalProductId : mStoreProductId;

        mIsFree = data.getConfigurationObject("is_free") instanceof True;
        mCurrency = PListUtils.getStringOrNull(data, "currency");
        mPrice = PListUtils.getStringOrNull(data, "price");
        mRevision = data.getConfigurationInteger("revision").getValue();
        mShowInCatalog = PListUtils.getBooleanWithDefault(data, "show_in_catalog", true);
        mNumberOfPoints = PListUtils.getIntWithDefault(data, "waypoint_count", 0);
        mNumberOfChallenges = PListUtils.getIntWithDefault(data, "challenges_count", 0);
        mImageWidth = PListUtils.getIntWithDefault(data, "image_width", 0);
        mImageHeight = PListUtils.getIntWithDefault(data, "image_height", 0);
        String testCode = PListUtils.getStringOrNull(data, "test_code");
        // Blank codes are stored as null because isFree treats any non-null test or voucher code
        // as granting free access.
        mTestCode = StringUtils.isNotBlank(testCode) ? testCode : null;
        mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
        mOffline = data.getConfigurationObject("offline") instanceof True;
        mNeedsLogin = data.getConfigurationObject("needs_login") instanceof True;

        PListArray sponsors = data.getConfigurationArray("sponsors");

        // Only the first sponsor entry is kept; any further entries are ignored.
        if (sponsors != null && sponsors.size() != 0) {
            mSponsor = new Sponsor((PListDict) sponsors.get(0));
        } else {
            mSponsor = null;
        }

        mCategory = PListUtils.getIntWithDefault(data, "category", 0);
        if (mCategory == 0) {
            // fall back to the built-in game (-2) or tour (-1) category
            mCategory = mIsGame ? -2 : -1;
        }

        PListArray localeGames = data.getConfigurationArray("locale_game");
        // The checksum dictionary is used only when it really is a PListDict, while download sizes
        // are cast whenever present.
        PListDict checksums = data.getConfigurationObject("checksum") instanceof PListDict
                ? (PListDict) data.getConfigurationObject("checksum") : null;
        PListDict downloadSizes = data.getConfigurationObject("download_sizes") != null
                ? (PListDict) data.getConfigurationObject("download_sizes") : null;
        // The capacity of three times the entry count keeps the map under its 0.75 load factor, so
        // it never rehashes while filling.
        mLocales = new HashMap<String, LocaleResource>(localeGames.size() * 3);

        for (int i = 0; i < localeGames.size(); ++i) {
            LocaleResource loc = LocaleResource.fromPList((PListDict) localeGames.get(i));

            // Checksums and sizes are matched to each locale by its language code; a locale
            // missing from either dictionary keeps a null checksum or a size of 0.
            if (checksums != null && checksums.containsKey(loc.getLocaleCode())) {
                loc.setChecksum(checksums.getConfiguration(loc.getLocaleCode()).getValue());
            }
            if (downloadSizes != null && downloadSizes.containsKey(loc.getLocaleCode())) {
                loc.setDownloadSize(downloadSizes.getConfigurationInteger(loc.getLocaleCode()).getValue().intValue());
            }

            // A repeated language code overwrites the earlier entry, so only the last
            // LocaleResource for a code survives.
            mLocales.put(loc.getLocaleCode(), loc);
        }

        mLocalesList = new ArrayList<>(mLocales.values());

        if (data.containsKey("route")) {
            PListArray route = data.getConfigurationArray("route");
            if (route.size() > 0) {
                mPath = new ArrayList<Coordinate>(route.size());

                for (int i = 0; i < route.size(); ++i) {
                    // Each route entry is a string that Coordinate parses itself; a non-string
                    // element fails the cast.
                    mPath.add(new Coordinate(((PListString)route.get(i)).getValue()));
                }

                if (data.containsKey("route_color")) {
                    try {
                        mPathColor = Color.parseColor(PListUtils.getStringOrNull(data, "route_color"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // An empty route array is stored as null rather than an empty list, so getPath
                // callers check only for null.
                mPath = null;
            }
        } else {
            mPath = null;
        }

        // Runs last because initGameInfo passes this object to the CatalogManager, which may read
        // the id and team mode already set above.
        if (mIsGame) {
            initGameInfo(data, catalogManager);
        }
    }

    /**
     * Mirrors the property-list constructor, but missing keys mostly yield JSON defaults (0,
     * false, empty string) instead of lookup errors; "latitude" and "longitude" must still hold
     * numbers, since an empty string makes Double.parseDouble throw.
     */
    public LfyCatalogItem(final JSONObject data, final String voucherCode, final CatalogManager catalogManager) {
        mDistance[0] = -1;

        mItemType = data.has("indoor_guide") ? ItemType.INDOOR : ItemType.OUTDOOR;

        mIsGame = mItemType == ItemType.INDOOR ? data.optBoolean("is_indoor_game", false) : data.has("treasure_hunt");
        mLocked = data.optBoolean("locked", false);
        mTeamMode = data.optString("team_mode", null);
        mId = String.valueOf(data.optInt("id"));
        mTemplateId = data.optInt("template_id");
        // The raw JSON text is kept so the entry can be stored and rebuilt later; the
        // property-list constructor sets it to null.
        mOriginalJson = data.toString();

        /** Parse expiration_time **/
        String time = data.optString("expiration_time");
        if (StringUtils.isNotBlank(time)) {
            try {
                mExpirationTime = (sFormatter.parse(time));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        mCoordinate = new Coordinate(Double.parseDouble(data.optString("latitude")),
                Double.parseDouble(data.optString("longitude")),
                Double.parseDouble(data.optString("altitude", "0.0")));

        mStoreProductId = data.optString("product_id");

        // optString with a null fallback returns null only when the key is absent, which is what
        // triggers the product id fallback below.
        String originalProductId = data.optString("original_product_id", null);
        mOriginalProductId = originalProductId != null ? originalProductId : mStoreProductId;

        mIsFree = data.optBoolean("is_free", false);
        mCurrency = data.optString("currency", null);
        mPrice = data.optString("price", null);
        mRevision = data.optInt("revision");
        mShowInCatalog = data.optBoolean("show_in_catalog", true);
        mNumberOfPoints = data.optInt("waypoint_count");
        mNumberOfChallenges = data.optInt("challenges_count");
        mImageWidth = data.optInt("image_width", 0);
        mImageHeight = data.optInt("image_height", 0);
        String testCode = data.optString("test_code", null);
        mTestCode = StringUtils.isNotBlank(testCode) ? testCode : null;
        mVoucherCode = StringUtils.isNotBlank(voucherCode) ? voucherCode : null;
        mOffline = data.optBoolean("offline", false);
        mNeedsLogin = data.optBoolean("needs_login", false);

        JSONArray sponsors = data.optJSONArray("sponsors");

        if (sponsors != null && sponsors.length() != 0) {
            mSponsor = new Sponsor(sponsors.optJSONObject(0));
        } else {
            mSponsor = null;
        }

        mCategory = data.optInt("category", 0);
        if (mCategory == 0) {
            // fall back to the built-in game (-2) or tour (-1) category
            mCategory = mIsGame ? -2 : -1;
        }

        JSONArray localeGames = data.optJSONArray("locale_game");
        JSONObject checksums = data.optJSONObject("checksum");
        JSONObject downloadSizes = data.optJSONObject("download_sizes");
        // "locale_game" is required here too: optJSONArray returns null when it is missing and the
        // size call then fails.
        mLocales = new HashMap<String, LocaleResource>(localeGames.length() * 3);

        for (int i = 0; i < localeGames.length(); ++i) {
            LocaleResource loc = LocaleResource.fromJSON(localeGames.optJSONObject(i));

            if (checksums != null && checksums.has(loc.getLocaleCode())) {
                loc.setChecksum(checksums.optString(loc.getLocaleCode(), null));
            }
            if (downloadSizes != null && downloadSizes.has(loc.getLocaleCode())) {
                // JSON download sizes are read as long, unlike the property-list path, which
                // narrows them to int first.
                loc.setDownloadSize(downloadSizes.optLong(loc.getLocaleCode()));
            }

            mLocales.put(loc.getLocaleCode(), loc);
        }

        mLocalesList = new ArrayList<>(mLocales.values());

        JSONArray route = data.optJSONArray("route");
        if (route != null && route.length() > 0) {
            mPath = new ArrayList<Coordinate>(route.length());

            for (int i = 0; i < route.length(); ++i) {
                // optString yields an empty string for a non-string element, which is then handed
                // to the Coordinate parser.
                mPath.add(new Coordinate(route.optString(i)));
            }

            if (data.has("route_color")) {
                try {
                    mPathColor = Color.parseColor(data.optString("route_color"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            mPath = null;
        }

        if (mIsGame) {
            initGameInfo(data, catalogManager);
        }
    }

    public enum ItemType {
        OUTDOOR,
        INDOOR,
    }

    @SuppressWarnings("unused")
    public ItemType getItemType() {
        return mItemType;
    }

    public String getId() {
        return mId;
    }


    public Date getExpirationTime() {
        return mExpirationTime;
    }

    public int getTemplateId() {
        return mTemplateId;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    /**
     * For games with a GameInfo the running game's revision wins over the catalog revision; for
     * example a catalog revision of 3 and a game revision of 5 returns 5.
     */
    @SuppressWarnings("unused")
    public int getRevision() {
        if (isGame() && mGameInfo != null) {
            return mGameInfo.gameRevision;
        }
        return mRevision;
    }

    public String getOriginalProductId() {
        return mOriginalProductId;
    }

    public String getStoreProductId() {
        return mStoreProductId;
    }

    public Coordinate getCoordinate() {
        return mCoordinate;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public boolean isGame() {
        return mIsGame;
    }

    public boolean isLocked() {
        return mLocked;
    }

    public String getTeamMode() {
        return mTeamMode;
    }

    public boolean isShowInCatalog() {
        return mShowInCatalog;
    }

    public boolean isOutdoorGame() {
        return mItemType == ItemType.OUTDOOR && mIsGame;
    }

    public GameInfo getGameInfo() {
        // Non-game entries always report null here, even if mGameInfo were set.
        return mIsGame ? mGameInfo : null;
    }

    public boolean isOffline() {
        return mOffline;
    }

    public void setOffline(boolean offline) {
        mOffline = offline;
    }

    public boolean needsLogin() {
        return mNeedsLogin;
    }

    /**
     * Test games are also dropped from the catalog, and the stored invitation code for this entry
     * is cleared so initGameInfo will not restore it on the next build.
     */
    @SuppressWarnings("unused")
    public void clearGameInfo() {
        if (mGameInfo != null) {
            CatalogManager catalogManager = (CatalogManager) LfyMaster.getInstance().getCatalogManager();
            if (mGameInfo.isTest) {
                catalogManager.removeItem(this);
            }
            catalogManager.setCodeForGame(this, null);
            mGameInfo = null;
        }
    }

    /**
     * GameInfo is immutable, so a copy is made with justJoined set to false; nothing is written to
     * the CatalogManager here.
     */
    public void gameFinished() {
        if (mGameInfo != null) {
            mGameInfo = new GameInfo(
                    mGameInfo.invitationCode,
                    mGameInfo.teamId,
                    mGameInfo.playerId,
                    mGameInfo.gameInstanceId,
                    mGameInfo.gameRevision,
                    false,
                    mGameInfo.needsReceipt,
                    mGameInfo.isTest,
                    mGameInfo.gameStatus,
                    mGameInfo.teams);
        }
    }

    /**
     * Replaces any earlier GameInfo with one built from the running instance, with team and player
     * ids looked up by its invitation code.
     */
    public GameInfo gameStarted(GameInstance gameInstance, CatalogManager catalogManager, boolean fromInvitationCode) {
        // A receipt is needed when no game was known yet or the old one still needed it; starting
        // from an invitation code clears it, so null info plus an invitation start gives false,
        // and saveGameInfo then records that in the manager.
        boolean needsReceipt = (mGameInfo == null || mGameInfo.needsReceipt);

        if (needsReceipt && fromInvitationCode) {
            needsReceipt = false;
        }

        mGameInfo = new GameInfo(
                gameInstance.getInvitationCode(),
                catalogManager.getTeamIdForCode(gameInstance.getInvitationCode()),
                catalogManager.getPlayerIdForCode(gameInstance.getInvitationCode()),
                gameInstance.getGameInstanceId(),
                gameInstance.getGameRevision(),
                true,
                needsReceipt,
                gameInstance.isTest(),
                gameInstance.getGameStatus(),
                gameInstance.getTeams());

        saveGameInfo(mGameInfo, catalogManager);
        return mGameInfo;
    }

    /**
     * Does nothing before a game has been started or restored; otherwise only the team and player
     * change, and the result is persisted through the singleton's CatalogManager.
     */
    public void gameJoined(final int teamId, final String playerId) {
        if (mGameInfo != null) {
            mGameInfo = new GameInfo(
                    mGameInfo.invitationCode,
                    teamId,
                    playerId,
                    mGameInfo.gameInstanceId,
                    mGameInfo.gameRevision,
                    mGameInfo.justJoined,
                    mGameInfo.needsReceipt,
                    mGameInfo.isTest,
                    mGameInfo.gameStatus,
                    mGameInfo.teams);

            saveGameInfo(mGameInfo, (CatalogManager) LfyMaster.getInstance().getCatalogManager());
        }
    }

    /**
     * Width and height parameters are added only when nonzero; for example revision 5, maxWidth
     * 300 and maxHeight 0 end in "?revision=5&max_width=300". The catalog revision is used, not
     * getRevision.
     */
    public String getImageUrl(final int maxWidth, final int maxHeight) {
        LfyMaster master = LfyMaster.getInstance();
        return String.format(Locale.US, "%s/store/get_tour_image/%s/%s/?revision=%d%s%s",
                master.getServerPath(),
                master.getAppId(),
                getId(),
                mRevision,
                (maxWidth != 0) ? ("&max_width=" + maxWidth) : "",
                (maxHeight != 0) ? ("&max_height=" + maxHeight) : "");
    }

    public int getNumberOfPoints() {
        return mNumberOfPoints;
    }

    public int getNumberOfChallenges() {
        return mNumberOfChallenges;
    }

    /**
     * Free when the catalog says so, when the known game no longer needs a receipt, or when a test
     * or voucher code is set; any one of these is enough.
     */
    public boolean isFree() {
        return mIsFree || (mGameInfo != null && !mGameInfo.needsReceipt) || mTestCode != null || mVoucherCode != null;
    }

    @SuppressWarnings("unused")
    public void setIsFree(boolean isFree) {
        mIsFree = isFree;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getPrice() {
        return mPrice;
    }

    public List<Coordinate> getPath() {
        return mPath;
    }

    public int getPathColor() {
        return mPathColor;
    }

    /**
     * Indices follow mLocalesList order; an index outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public LocaleResource getLocaleAtIndex(int index) {
        return mLocalesList.get(index);
    }

    public String[] getLocaleNames() {
        int size = mLocalesList.size();
        String[] names = new String[size];
        for (int i = 0; i < size; ++i) {
            names[i] = mLocalesList.get(i).getLocaleName();
        }
        return names;
    }

    public File getPinImage() {
        int density = LfyMaster.getInstance().getPinDensity();
        return new File(
                LfyResource.getPinImageFolder(isGame() ? LfyResource.PinType.GAME : LfyResource.PinType.TOUR),
                "default@" + density +"x.png");
    }

    public LocaleResource getLocale(String localeCode) {
        return mLocales.get(localeCode);
    }

    public Map<String, LocaleResource> getLocales() {
        return mLocales;
    }

    /**
     * Tries the default locale as given, then upper-cased, then "en", then whichever map entry
     * iterates first; an item with no locales makes the last step throw NoSuchElementException.
     */
    public LocaleResource getDefaultLocale() {
        String locale = LfyMaster.getInstance().getDefaultLocale();
        if (mLocales.containsKey(locale)) {
            return mLocales.get(locale);
        }

        locale = locale.toUpperCase();
        if (mLocales.containsKey(locale)) {
            return mLocales.get(locale);
        }

        return mLocales.containsKey("en") ? mLocales.get("en") : mLocales.values().iterator().next();
    }

    public Sponsor getSponsor() {
        return mSponsor;
    }

    public int getCategory() {
        return mCategory;
    }

    /**
     * With a null location no new distance is computed and the last stored value is returned,
     * which is -1 before any successful call.
     */
    public float getDistance(Location location) {
        if (location != null) {
            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    mCoordinate.latitude,
                    mCoordinate.longitude,
                    mDistance);
        }

        return mDistance[0];
    }


    public String getTestCode() {
        return mTestCode;
    }

    public void setTestCode(String code) {
        mTestCode = code;
    }

    @SuppressWarnings("unused")
    public void setVoucherCode(String code) {
        mVoucherCode = code;
    }

    public String getVoucherCode() {
        return mVoucherCode;
    }

    /**
     * Identity is the id alone, so two entries with different revisions or data still compare
     * equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LfyCatalogItem && ((LfyCatalogItem) o).mId.equals(this.mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * First restores a game from the invitation code the CatalogManager stored for this entry.
     * With "PRE_GENERATE" team mode it is restored only once a nonzero team id exists. An indoor
     * "game_info" block then overrides that and is saved back, so the data in the dictionary wins.
     */
    private void initGameInfo(PListDict data, CatalogManager catalogManager) {
        String code = catalogManager.getCodeForGame(this);
        if (code != null) {
            int teamId = catalogManager.getTeamIdForCode(code);
            if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode)) {
                mGameInfo = new GameInfo(
                        code,
                        teamId,
                        catalogManager.getPlayerIdForCode(code),
                        catalogManager.getIdForCode(code),
                        catalogManager.getRevisionForCode(code),
                        false,
                        catalogManager.getNeedsReceiptForGame(this),
                        catalogManager.getIsTestForGame(this),
                        null,
                        null);
            }
        }

        // Indoor game info comes with the catalog data itself, marked as just joined and needing
        // no receipt.
        if (mItemType == ItemType.INDOOR) {
            PListDict gameInfo = (PListDict)data.getConfigurationObject("game_info");

            if (gameInfo != null) {
                mGameInfo = new GameInfo(
                        gameInfo.getConfiguration("invitation_code").getValue(),
                        0,
                        null,
                        gameInfo.getConfigurationInteger("game_instance_id").getValue(),
                        gameInfo.getConfigurationInteger("game_revision").getValue(),
                        true,
                        false,
                        PListUtils.getBooleanWithDefault(gameInfo, "is_test", false),
                        PListUtils.getStringOrNull(gameInfo, "game_status"),
                        null);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    } 
    
    /**
     * JSON twin of the property-list initGameInfo, with the same order and override rules; missing
     * numeric fields become 0 through optInt.
     */
    public void initGameInfo(JSONObject data, CatalogManager catalogManager) {
        String code = catalogManager.getCodeForGame(this);
        if (code != null) {
            int teamId = catalogManager.getTeamIdForCode(code);
            if (teamId != 0 || !"PRE_GENERATE".equals(mTeamMode)) {
                mGameInfo = new GameInfo(
                        code,
                        teamId,
                        catalogManager.getPlayerIdForCode(code),
                        catalogManager.getIdForCode(code),
                        catalogManager.getRevisionForCode(code),
                        false,
                        catalogManager.getNeedsReceiptForGame(this),
                        catalogManager.getIsTestForGame(this),
                        null,
                        null);
            }
        }

        if (mItemType == ItemType.INDOOR) {
            JSONObject gameInfo = data.optJSONObject("game_info");

            if (gameInfo != null) {
                mGameInfo = new GameInfo(
                        gameInfo.optString("invitation_code"),
                        0,
                        null,
                        gameInfo.optInt("game_instance_id"),
                        gameInfo.optInt("game_revision"),
                        true,
                        false,
                        gameInfo.optBoolean("is_test", false),
                        gameInfo.optString("game_status", null),
                        null);
                saveGameInfo(mGameInfo, catalogManager);
            }
        }
    }

    /**
     * Every value is stored under the invitation code, except the code itself, which is stored
     * against this entry. The receipt flag is only ever cleared here, never set back to true.
     */
    private void saveGameInfo(GameInfo gameInfo, CatalogManager catalogManager) {
        catalogManager.setCodeForGame(this, gameInfo.invitationCode);
        catalogManager.setIdForCode(gameInfo.invitationCode, gameInfo.gameInstanceId);
        catalogManager.setRevisionForCode(gameInfo.invitationCode, gameInfo.gameRevision);
        catalogManager.setTeamIdForCode(gameInfo.invitationCode, gameInfo.teamId);
        catalogManager.setPlayerIdForCode(gameInfo.invitationCode, gameInfo.playerId);
        if (!gameInfo.needsReceipt) {
            catalogManager.setNeedsReceiptForGame(LfyCatalogItem.this, false);
        }
    }

    /**
     * Catalog category either built in, with an icon resource id and a single title under the
     * current default locale, or loaded from JSON with per-locale titles, an optional base64 image
     * and a parent id.
     */
    public static final class Category implements Serializable, Comparable, IconCategory<Category> {
        private static final long serialVersionUID = -8926922449492081022L;

        private HashMap<String, String> mTitles;
        private int mId;
        private int mIconRes;
        private int mParentId;
        private Uri mImageUri;

        public Category(int id, int icon, String title) {
            mId = id;
            mIconRes = icon;
            mTitles = new HashMap<String, String>();
            mTitles.put(LfyMaster.getInstance().getDefaultLocale(), title);
        }

        public Category(JSONObject data) {
            mId = data.optInt("id");

            String base64 = data.optString("image", null);
            // The base64 PNG is wrapped in a data URI so it can be used like any other image URI;
            // a missing "image" leaves the URI null.
            mImageUri = base64 != null ? Uri.parse("data:image/png;base64," + base64) : null;
            JSONObject titles = data.optJSONObject("title");
            mTitles = new HashMap<String, String>();

            if (titles != null) {
                Iterator<String> keys = titles.keys();
                while (keys.hasNext()) {
                    String it = keys.next();
                    mTitles.put(it, titles.optString(it));
                }
            }

            mParentId = data.optInt("parent", 0);
        }

        public int getId() {
            return mId;
        }

        public Map<String, String> getTitles() {
            return mTitles;
        }

        /**
         * Falls back from the default locale to "en", then to any title, and finally to an empty
         * string, so it never returns null.
         */
        public String getTitle() {
            String defaultLocale = LfyMaster.getInstance().getDefaultLocale();
            if (mTitles.containsKey(defaultLocale)) {
                return mTitles.get(defaultLocale);
            }

            if (mTitles.containsKey("en")) {
                return mTitles.get("en");
            }

            if (mTitles.size() > 0) {
                return mTitles.values().iterator().next();
            }

            return "";
        }

        /**
         * A parent id of 0 means top level; otherwise the parent is looked up in the
         * CatalogManager and may be null if unknown there.
         */
        public Category getParent() {
            return mParentId == 0 ? null : LfyMaster.getInstance().getCatalogManager().getCategory(mParentId);
        }

        public boolean shouldShowOnTop() {
            return false;
        }

        /**
         * An icon resource id takes precedence over the JSON image; with neither, null is
         * returned.
         */
        public Uri getIconUri() {
            return mIconRes != 0
                    ? Uri.parse("res://" + LfyMaster.getInstance().getPackageName() + "/" + mIconRes)
                    : mImageUri;
        }

        @Override
        public int hashCode() {
            return mId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Category && mId == ((Category) o).mId;
        }

        @Override
        public int compareTo(Object o) {
            // Orders by title without regard to case; any object that is not a Category sorts as
            // greater than this one.
            return o instanceof Category ? StringUtil.compareIgnoreCase(this.getTitle(), ((Category)o).getTitle()) : -1;
        }
    }

    /**
     * Texts for one language of a catalog entry, keyed by its language code, plus its checksum and
     * download size, which the catalog item sets after parsing.
     */
    public static final class LocaleResource implements Serializable, Comparable<LocaleResource> {
        private static final long serialVersionUID = -630228100848404441L;
        /**
         * Built-in display names keyed by lower-case language code, used by getLocaleName only
         * when the CatalogManager has no name for the code.
         */
        private static final Map<String, String> sLanguageNames;

        private String mLocaleCode;
        private String mLocaleName;
        private String mTitle;
        private String mSubtitle;
        private String mLocationName;
        private String mLoginDisclaimer;
        private String mAudioUrl;
        private long mDownloadSize;
        private String mChecksum;

        static {
            sLanguageNames = new HashMap<String, String>();
            
            sLanguageNames.put("en", "English");
            sLanguageNames.put("is", "Íslenska");
            sLanguageNames.put("de", "Deutsche");
            sLanguageNames.put("dk", "Dansk");
            sLanguageNames.put("es", "Español");
            sLanguageNames.put("et", "Eesti");
            sLanguageNames.put("it", "Italiano");
            sLanguageNames.put("nl", "Nederlandse");
            sLanguageNames.put("no", "Norsk");
            sLanguageNames.put("fi", "Suomi");
            sLanguageNames.put("fo", "Faroes");
            sLanguageNames.put("fr", "Français");
            sLanguageNames.put("jp", "日本語");
            sLanguageNames.put("lv", "Latvijā");
            sLanguageNames.put("pt", "Portugueses");
            sLanguageNames.put("se", "Svenska");
            sLanguageNames.put("sl", "Slovensko");
            sLanguageNames.put("zh", "中国 Chinese");
            sLanguageNames.put("ko", "한국어 소비자 Korean");
            sLanguageNames.put("eo", "Esperanto");
            sLanguageNames.put("ru", "P\u0443\u0441\u0441\u043a\u0438\u0439 Russian");
            sLanguageNames.put("lu", "Lëtzebuergesch");
            sLanguageNames.put("sgn-de", "Gebärdensprache");
            sLanguageNames.put("tr", "Türk");
        }

        /**
         * "language_code", "title", "description" and "audio_url" must exist in the dictionary; a
         * blank audio URL is stored as null so callers test only for null.
         */
        public static LocaleResource fromPList(PListDict data) {
            LocaleResource res = new LocaleResource();
            res.mLocaleCode = data.getConfiguration("language_code").getValue();
            res.mTitle = data.getConfiguration("title").getValue();
            res.mLocationName = PListUtils.getStringOrNull(data, "location_name");
            res.mLoginDisclaimer = PListUtils.getStringOrNull(data, "login_disclaimer");
            res.mSubtitle = data.getConfiguration("description").getValue();
            res.mAudioUrl = data.getConfiguration("audio_url").getValue();
            if (StringUtils.isBlank(res.mAudioUrl)) {
                res.mAudioUrl = null;
            }
            return res;
        }

        /**
         * Missing text fields come back as empty strings from optString rather than null, unlike
         * the property-list factory for location name and disclaimer.
         */
        public static LocaleResource fromJSON(JSONObject data) {
            LocaleResource res = new LocaleResource();
            res.mLocaleCode = data.optString("language_code");
            res.mTitle = data.optString("title");
            res.mLocationName = data.optString("location_name");
            res.mLoginDisclaimer = data.optString("login_disclaimer");
            res.mSubtitle = data.optString("description");
            res.mAudioUrl = data.optString("audio_url");
            if (StringUtils.isBlank(res.mAudioUrl)) {
                res.mAudioUrl = null;
            }
            return res;
        }

        protected LocaleResource() {
        }

        public String getLocaleCode() {
            return mLocaleCode;
        }

        /**
         * Computed once and cached. It uses the CatalogManager's names for this code in the
         * default locale, then in "en", then any of them. Failing that it uses the built-in table
         * by lower-case code, and finally the built-in English name.
         */
        public String getLocaleName() {
            if (mLocaleName == null) {
                CatalogManager catalogManager = (CatalogManager)LfyMaster.getInstance().getCatalogManager();
                Map<String, Map<String, String>> jsonNames = catalogManager.getLanguageNames();
                if (jsonNames != null && jsonNames.containsKey(mLocaleCode)) {
                    Map<String, String> jsonName = jsonNames.get(mLocaleCode);
                    if (!jsonName.isEmpty()) {
                        mLocaleName = jsonName.get(LfyMaster.getInstance().getDefaultLocale());
                        if (mLocaleName == null) {
                            mLocaleName = jsonName.get("en");
                        }
                        if (mLocaleName == null) {
                            mLocaleName = jsonName.values().iterator().next();
                        }
                    }
                }

                if (mLocaleName == null) {
                    mLocaleName = sLanguageNames.get(mLocaleCode.toLowerCase());
                    if (mLocaleName == null) {
                        mLocaleName = sLanguageNames.get("en");
                    }
                }
            }
            return mLocaleName;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSubtitle() {
            return mSubtitle;
        }

        public String getLocationName() {
            return mLocationName;
        }

        public String getLoginDisclaimer() {
            return mLoginDisclaimer;
        }

        public String getAudioUrl() {
            return mAudioUrl;
        }

        void setChecksum(String checksum) {
            mChecksum = checksum;
        }

        public String getChecksum() {
            return mChecksum;
        }

        void setDownloadSize(long downloadSize) {
            mDownloadSize = downloadSize;
        }

        public long getDownloadSize() {
            return mDownloadSize;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LocaleResource && mLocaleCode.equals(((LocaleResource) o).getLocaleCode());
        }

        @Override
        public int hashCode() {
            return mLocaleCode.hashCode();
        }

        /**
         * Compares the cached names directly, so getLocaleName must have run on both objects first
         * or a null name throws.
         */
        @Override
        public int compareTo(LocaleResource another) {
            return mLocaleName.compareTo(another.mLocaleName);
        }
    }

    /**
     * Immutable snapshot of a game's state for one catalog entry; every change elsewhere in this
     * file builds a new instance instead of mutating fields.
     */
    public static final class GameInfo implements Serializable {
        private static final long serialVersionUID = 735922095499095347L;

        public final String invitationCode;
        public final int gameInstanceId;
        public final int gameRevision;
        public final int teamId;
        public final String playerId;
        /**
         * Set true when a game is started or loaded from indoor data, and reset to false by
         * gameFinished.
         */
        public final boolean justJoined;
        /**
         * When false, isFree reports the entry as free and saveGameInfo records that no receipt is
         * needed.
         */
        public final boolean needsReceipt;
        public final boolean isTest;
        public final String gameStatus;
        public final List<GameInstance.GameTeam> teams;

        public GameInfo(final String invitationCode, final int teamId, final String playerId, int gameInstanceId,
                        int gameRevision, boolean justJoined, boolean needsReceipt, boolean isTest, final String gameStatus,
                        final List<GameInstance.GameTeam> teams) {
            this.invitationCode = invitationCode;
            this.gameInstanceId = gameInstanceId;
            this.teamId = teamId;
            this.playerId = playerId;
            this.gameRevision = gameRevision;
            this.justJoined = justJoined;
            this.needsReceipt = needsReceipt;
            this.isTest = isTest;
            this.gameStatus = gameStatus;
            this.teams = teams;
        }
    }
}
