/*
 * Builds a game from a plist dictionary: boolean feature flags, treasures keyed by id, routes that
 * link treasures, and the teams taking part. The offline constructor starts with only the player's
 * own team, while the online one builds teams from the joined list. Treasures must exist before
 * routes are read, because routes look them up by id. Routes also remove their targets from a set
 * of isolated treasures. After construction, the team map is changed only through the updateTeams
 * methods.
 */
package com.cynovik.sdk.core.model.game;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.True;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.Guide;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

public class Game extends Guide implements GameInterface {
    private static final String PLIST_KEY_IS_TEST = "is_test";
    private static final String NAME_BACKGROUND_LOCATION_SERVICE = "background_location_service";
    private static final String NAME_USE_TIMER = "use_timer";
    private static final String PLIST_KEY_LOCALE_CODE = "language_code";
    private static final String PLIST_KEY_TREASURES = "waypoints";
    private static final String PLIST_KEY_ROUTES = "waypoint_routes";
    private static final String PLIST_KEY_FROM_WAYPOINT = "from_waypoint";
    private static final String PLIST_KEY_TO_WAYPOINT = "to_waypoint";
    private static final String PLIST_KEY_START_ROUTES = "start_routes";

    private String mId;

    private boolean mOffline;
    private boolean mIsTest;
    private boolean mBackgroundLocationService = false;
    private boolean mUseTimer;
    private boolean mUseOnlineScoreboard;

    private Map<String, Team> mTeams;
    private Map<String, Treasure> mTreasures;
    private GameRoute mStartRoute;
    private HashSet<Treasure> mIsolatedTreasures;

    /**
     * Passes a fresh mutable map and adds the player's team only after the delegated constructor
     * has assigned it to mTeams.
     */
    public Game(PListDict teamInGame, Team myTeam) {
        this(teamInGame, true, new HashMap<String, Team>());
        mTeams.put(myTeam.getId(), myTeam);
    }

    public Game(PListDict teamInGame, PListArray joinedTeams) {
        this(teamInGame, false, getTeams(joinedTeams));
    }

    /**
     * A null or empty array gives an empty map. When team ids repeat, the last entry wins.
     */
    public static HashMap<String, Team> getTeams(PListArray joinedTeams) {
        HashMap<String, Team> teams = new HashMap<>();
        if (null != joinedTeams && joinedTeams.size() != 0) {
            for (int i = 0; i < joinedTeams.size(); i++) {
                Team team = new Team((PListDict) joinedTeams.get(i));
                teams.put(team.getId(), team);
            }
        }

        return teams;
    }

    /**
     * Each flag becomes true only when its value is a plist True object. An absent key, or any
     * other value, leaves the flag false.
     */
    public Game(PListDict gameInfo, boolean offline, Map<String, Team> teams) {
        super(gameInfo.getConfiguration("id").getValue(), gameInfo);
        this.mId = gameInfo.getConfiguration("id").getValue();
        this.mOffline = offline;
        if (gameInfo.getConfigurationObject(PLIST_KEY_IS_TEST) instanceof True) {
            mIsTest = true;
        }
        if (gameInfo.getConfigurationObject(NAME_BACKGROUND_LOCATION_SERVICE) instanceof True) {
            mBackgroundLocationService = true;
        }
        if (gameInfo.getConfigurationObject(NAME_USE_TIMER) instanceof True) {
            mUseTimer = true;
        }
        if (gameInfo.getConfigurationObject("use_online_scoreboard") instanceof True) {
            mUseOnlineScoreboard = true;
        }

        // Treasures must be built before routes, since initRoutes looks up and removes entries
        // built here. The teams map is assigned last.
        initTreasures(gameInfo);
        initRoutes(gameInfo);
        this.mTeams = teams;
    }

    public boolean useBackgroundLocationService() {
        return mBackgroundLocationService;
    }

    @Override
    public boolean useTimer() {
        return mUseTimer;
    }

    @Override
    protected File getGuideRoot() {
        return LfyResource.getGuideFiles(mId, getLocaleCode(), "");
    }

    @Override
    public void updateTeams(Map<String, Team> teams) {
        // Teams whose id is already present are replaced by the incoming objects.
        mTeams.putAll(teams);
    }

    /**
     * The player's own team is matched by id ignoring case and refreshed with
     * updateMyTeamFromServer. Other known teams go through update, and unknown ids are added as
     * new Team objects. The map lookups themselves are case-sensitive, so an id that matches only
     * ignoring case is added as a new entry.
     */
    @Override
    public void updateTeams(PListArray teamsInGame, String myTeamId) {
        for (int i = 0, len = teamsInGame.size(); i < len; i++) {
            PListDict teamInfo = (PListDict) teamsInGame.get(i);
            String currentTeamId = teamInfo.getConfiguration("id").getValue();

            if (StringUtils.equalsIgnoreCase(currentTeamId, myTeamId)) {
                if (mTeams.containsKey(currentTeamId)) {
                    mTeams.get(currentTeamId).updateMyTeamFromServer(teamInfo);
                } else {
                    mTeams.put(currentTeamId, new Team(teamInfo));
                }
            } else {
                if (!mTeams.containsKey(currentTeamId)) {
                    Team newTeam = new Team(teamInfo);
                    mTeams.put(currentTeamId, newTeam);
                } else {
                    mTeams.get(currentTeamId).update(teamInfo);
                }
            }
        }
    }

    @Override
    public String getId() {
        return mId;
    }

    public boolean isTestGame() {
        return mIsTest;
    }

    @Override
    public String getLocale() {
        return getLocaleCode();
    }

    @Override
    public boolean isIndoor() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return mOffline;
    }

    public Map<String, Treasure> getTreasures() {
        return mTreasures;
    }

    @Override
    public Map<String, Team> getTeams() {
        // A read-only view of the live map, so it reflects later calls to updateTeams.
        return Collections.unmodifiableMap(mTeams);
    }

    @Override
    public Treasure getTreasure(String id) {
        // Returns null for a null id without a lookup, because TreeMap.get(null) throws
        // NullPointerException under natural ordering.
        return id != null ? mTreasures.get(id) : null;
    }

    @Override
    public int getTreasureCount() {
        return mTreasures.size();
    }

    public boolean useOnlineScoreboard() {
        return mUseOnlineScoreboard;
    }

    public GameRoute getStartRoute() {
        return mStartRoute;
    }

    /**
     * Returns the internal set itself, not a copy.
     */
    public HashSet<Treasure> getIsolatedTreasures() {
        return mIsolatedTreasures;
    }

    private void initTreasures(PListDict gameInfo) {
        PListArray treasures = gameInfo.getConfigurationArray(PLIST_KEY_TREASURES);
        int len = treasures.size();
        // TreeMap orders treasures by id as strings, so "10" comes before "2".
        mTreasures = new TreeMap<>();
        // Every treasure starts in the isolated set, and initRoutes removes each one that some
        // route leads to.
        mIsolatedTreasures = new HashSet<>();
        Treasure t;
        for (int i = 0; i < len; i++) {
            t = new Treasure(mId, getLocaleCode(), (PListDict) treasures.get(i));
            mTreasures.put(t.getId(), t);
            mIsolatedTreasures.add(t);
        }
    }

    private void initRoutes(PListDict gameInfo) {
        PListArray routes = gameInfo.getConfigurationArray(PLIST_KEY_ROUTES);
        if (null != routes) {
            int len = routes.size();
            PListDict routeInfo;
            for (int i = 0; i < len; i++) {
                routeInfo = (PListDict) routes.get(i);
                Treasure from = mTreasures.get(routeInfo.getConfiguration(PLIST_KEY_FROM_WAYPOINT).getValue());
                Treasure to = mTreasures.get(routeInfo.getConfiguration(PLIST_KEY_TO_WAYPOINT).getValue());
                // A route is stored on its source treasure. An id that is not among the treasures
                // gives a null source, and adding a route to it throws NullPointerException.
                from.addRoute(new GameRoute(from, to, this, routeInfo));
                // Example: the routes A→B and B→C leave only A isolated.
                mIsolatedTreasures.remove(to);
            }
        }

        // Only the first start route is used, and it is built with no source or target treasure.
        PListArray startRoutes = gameInfo.getConfigurationArray(PLIST_KEY_START_ROUTES);
        if (null != startRoutes && startRoutes.size() > 0) {
            mStartRoute = new GameRoute(null, null, this, (PListDict) startRoutes.get(0));
        }
    }
}
