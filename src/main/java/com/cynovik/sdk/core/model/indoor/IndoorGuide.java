package com.cynovik.sdk.core.model.indoor;

import android.util.JsonReader;
import android.util.Log;

import com.cynovik.plist.util.PListArray;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.model.GameInterface;
import com.cynovik.sdk.core.model.LocationDetectionMethod;
import com.cynovik.sdk.core.model.game.Coupon;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.util.LfyResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * A downloaded indoor guide, read from FILE_NAME at the root of the guide's folder
 * (files/&lt;id&gt;_&lt;locale&gt;/). Top-level keys, all optional: floors (IndoorFloor objects),
 * way_edges (WayEdge objects, kept here because stair edges link floors), location_detection
 * (a LocationDetectionMethod name, default NONE), background_location_service, is_test,
 * local_server_address and local_server_api_key (UWB), and for a game use_timer, coupons,
 * game_over_title and game_over_subtitle (objects keyed by locale). It is also the game of an
 * indoor game: its regions are the treasures.
 */
public class IndoorGuide implements GameInterface {
    private static final String TAG = "IndoorGuide";
    public static final String FILE_NAME = "indoor_guide.json";

    private final String mId;
    private final String mLocale;
    private final boolean mOffline;

    private IndoorFloor[] mFloors = new IndoorFloor[0];
    private WayEdge[] mWayEdges = new WayEdge[0];
    private LocationDetectionMethod mLocationDetectionMethod = LocationDetectionMethod.NONE;
    private boolean mBackgroundLocationService;
    private boolean mIsTest;
    private String mLocalServerAddress;
    private String mLocalServerApiKey;
    private boolean mUseTimer;
    private List<Coupon> mCoupons;
    private String mGameOverTitle;
    private String mGameOverSubtitle;
    private final Map<String, Team> mTeams = new HashMap<>();

    private IndoorGuide(String id, String locale, boolean offline) {
        mId = id;
        mLocale = locale;
        mOffline = offline;
    }

    /**
     * Reads the guide of this id and locale from its downloaded folder. A missing file or
     * malformed JSON throws.
     */
    public static IndoorGuide fromFile(String id, String locale, boolean offline) throws IOException {
        IndoorGuide guide = new IndoorGuide(id, locale, offline);
        File file = LfyResource.getGuideFiles(id, locale, FILE_NAME);
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            guide.read(reader);
        } catch (JSONException | IllegalStateException | IllegalArgumentException e) {
            throw new IOException("bad " + file, e);
        }
        return guide;
    }

    private void read(JsonReader reader) throws IOException, JSONException {
        List<IndoorFloor> floors = new ArrayList<>();
        List<WayEdge> edges = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            final String name = reader.nextName();
            if ("floors".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    floors.add(IndoorFloor.fromJson(reader, this));
                }
                reader.endArray();
            } else if ("way_edges".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    edges.add(WayEdge.fromJson(reader));
                }
                reader.endArray();
            } else if ("location_detection".equals(name)) {
                mLocationDetectionMethod = LocationDetectionMethod.valueOf(reader.nextString());
            } else if ("background_location_service".equals(name)) {
                mBackgroundLocationService = reader.nextBoolean();
            } else if ("is_test".equals(name)) {
                mIsTest = reader.nextBoolean();
            } else if ("local_server_address".equals(name)) {
                mLocalServerAddress = IndoorFloor.getString(reader);
            } else if ("local_server_api_key".equals(name)) {
                mLocalServerApiKey = IndoorFloor.getString(reader);
            } else if ("use_timer".equals(name)) {
                mUseTimer = reader.nextBoolean();
            } else if ("coupons".equals(name)) {
                mCoupons = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext()) {
                    mCoupons.add(new Coupon(reader, mId, mLocale));
                }
                reader.endArray();
            } else if ("game_over_title".equals(name)) {
                mGameOverTitle = IndoorFloor.getString(reader, mLocale);
            } else if ("game_over_subtitle".equals(name)) {
                mGameOverSubtitle = IndoorFloor.getString(reader, mLocale);
            } else {
                Log.e(TAG, "Skip guide value for name: " + name);
                reader.skipValue();
            }
        }
        reader.endObject();
        mFloors = floors.toArray(new IndoorFloor[0]);
        mWayEdges = edges.toArray(new WayEdge[0]);
    }

    @Override
    public String getId() {
        return mId;
    }

    /** The locale code the guide was downloaded in. */
    @Override
    public String getLocale() {
        return mLocale;
    }

    public int getFloorNumber() {
        return mFloors.length;
    }

    public IndoorFloor getFloor(int index) {
        return mFloors[index];
    }

    /** By identity; -1 when the floor is not one of this guide's. */
    public int indexOfFloor(IndoorFloor floor) {
        for (int i = 0; i < mFloors.length; i++) {
            if (mFloors[i] == floor) {
                return i;
            }
        }
        return -1;
    }

    /** Edges of the way graph over the way nodes of every floor. */
    public WayEdge[] getWayEdges() {
        return mWayEdges;
    }

    /** True when there are edges to route over. */
    public boolean hasWayFinding() {
        return mWayEdges.length > 0;
    }

    public LocationDetectionMethod getLocationDetectionMethod() {
        return mLocationDetectionMethod;
    }

    public boolean useBackgroundLocationService() {
        return mBackgroundLocationService;
    }

    public boolean isTest() {
        return mIsTest;
    }

    /** The web socket URL of the local (UWB) positioning server, or null. */
    public String getLocalServerAddress() {
        return mLocalServerAddress;
    }

    public String getLocalServerApiKey() {
        return mLocalServerApiKey;
    }

    @Override
    public boolean isIndoor() {
        return true;
    }

    @Override
    public boolean isOffline() {
        return mOffline;
    }

    @Override
    public boolean useTimer() {
        return mUseTimer;
    }

    @Override
    public Map<String, Team> getTeams() {
        return Collections.unmodifiableMap(mTeams);
    }

    /** The region with this id on any floor, or null. */
    @Override
    public IndoorRegion getTreasure(String id) {
        for (IndoorFloor floor : mFloors) {
            for (IndoorRegion region : floor.getRegions()) {
                if (StringUtils.equals(region.getId(), id)) {
                    return region;
                }
            }
        }
        return null;
    }

    @Override
    public int getTreasureCount() {
        int count = 0;
        for (IndoorFloor floor : mFloors) {
            count += floor.getRegions().length;
        }
        return count;
    }

    @Override
    public void updateTeams(Map<String, Team> teams) {
        mTeams.putAll(teams);
    }

    /** The player's own team gets updateMyTeamFromServer, others update; unknown ids are added. */
    @Override
    public void updateTeams(PListArray teams, String myTeamId) {
        for (int i = 0; i < teams.size(); i++) {
            PListDict info = (PListDict) teams.get(i);
            String id = info.getConfiguration("id").getValue();
            Team team = mTeams.get(id);
            if (team == null) {
                mTeams.put(id, new Team(info));
            } else if (StringUtils.equalsIgnoreCase(id, myTeamId)) {
                team.updateMyTeamFromServer(info);
            } else {
                team.update(info);
            }
        }
    }

    @Override
    public List<Coupon> getCoupons() {
        return mCoupons;
    }

    @Override
    public String getGameOverTitle() {
        return mGameOverTitle;
    }

    @Override
    public String getGameOverSubtitle() {
        return mGameOverSubtitle;
    }
}
