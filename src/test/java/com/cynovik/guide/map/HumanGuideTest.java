package com.cynovik.guide.map;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.MapActivity;
import com.cynovik.guide.fragment.GuideMapFrag;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.play.StandInMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Human guides share their positions through the CMS (HTTP, then pushes over its web socket);
 * this phone shows the guides who share as pins on its map.
 */
@RunWith(RobolectricTestRunner.class)
public class HumanGuideTest {
    @ClassRule
    public static final CmsRule CMS = new CmsRule();
    /** the menu's map gives no category */
    private static final int CATEGORY = 0;

    private final LfyMaster.LfyGameManager mGames = LfyMaster.getInstance().getGameManager();

    @Test
    public void humanGuidePositionsAppearAsPins() {
        // a guide already shares her position
        assertTrue(mGames.sendHumanGuidePosition(CATEGORY, "7", at(45.3968, -64.3315), "Anna", "Geologist").blockingGet());

        // the main menu's Map on a phone: MapActivity, its map built by GuideMapFrag
        MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)).setup().get();
        GuideMapFrag frag = (GuideMapFrag) activity.getSupportFragmentManager().findFragmentByTag("map_frag");
        Await.until("map", () -> frag.getMap() != null);
        StandInMap shown = StandInMap.of(frag.getMap());
        Await.until("Anna's pin", () -> titles(shown).equals(List.of("Anna")));
        Marker anna = humanGuides(shown).get(0);
        assertEquals(45.3968, anna.getPosition().latitude, 1e-6);
        assertEquals("Geologist", anna.getSnippet());

        // another guide shares (his phone reports every few seconds), then Anna stops: the socket
        // pushes each change once it is connected
        Await.until("Ben's pin too", () -> mGames.sendHumanGuidePosition(CATEGORY, "8", at(45.3960, -64.3298), "Ben", null)
                .blockingGet() && titles(shown).equals(List.of("Anna", "Ben")));
        assertTrue(mGames.sendHumanGuidePosition(CATEGORY, "7", null, null, null).blockingGet());
        Await.until("Anna's pin gone", () -> titles(shown).equals(List.of("Ben")));
        assertEquals(-64.3298, humanGuides(shown).get(0).getPosition().longitude, 1e-6);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<Marker> humanGuides(StandInMap map) {
        List<Marker> pins = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            if (StandInMap.iconOf(marker).contains("pin_human_guide")) {
                pins.add(marker);
            }
        }
        return pins;
    }

    private static List<String> titles(StandInMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : humanGuides(map)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
