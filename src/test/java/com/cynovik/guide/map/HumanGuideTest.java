package com.cynovik.guide.map;

import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.cynovik.guide.testing.Await;
import com.cynovik.guide.testing.CmsRule;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.HumanGuidePosition;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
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
    private static final int CATEGORY = 12;

    private final LfyMaster.LfyGameManager mGames = LfyMaster.getInstance().getGameManager();

    @Test
    public void humanGuidePositionsAppearAsPins() {
        // a guide already shares her position
        assertTrue(mGames.sendHumanGuidePosition(CATEGORY, "7", at(45.3968, -64.3315), "Anna", "Geologist").blockingGet());

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commitNow();
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        mapFragment.getMapAsync(map::set);
        Await.until("map", () -> map.get() != null);

        // the pins follow the positions: those who share, where they are
        PopupOverlay<HumanGuidePin> pins = new PopupOverlay<>(host, map.get());
        Disposable updates = mGames.observeHumanGuidePosition(CATEGORY)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(positions -> {
                    pins.clearOverlays();
                    for (HumanGuidePosition position : positions) {
                        if (position.isSharing()) {
                            pins.addOverlay(new HumanGuidePin(position));
                        }
                    }
                });
        StandInMap shown = StandInMap.of(map.get());
        Await.until("Anna's pin", () -> titles(shown).equals(List.of("Anna")));
        Marker anna = shown.getMarkers().get(0);
        assertEquals(45.3968, anna.getPosition().latitude, 1e-6);
        assertEquals("Geologist", anna.getSnippet());
        assertTrue(StandInMap.iconOf(anna).contains("pin_human_guide"));

        // another guide shares (his phone reports every few seconds), then Anna stops: the socket
        // pushes each change once it is connected
        Await.until("Ben's pin too", () -> mGames.sendHumanGuidePosition(CATEGORY, "8", at(45.3960, -64.3298), "Ben", null)
                .blockingGet() && titles(shown).equals(List.of("Anna", "Ben")));
        assertTrue(mGames.sendHumanGuidePosition(CATEGORY, "7", null, null, null).blockingGet());
        Await.until("Anna's pin gone", () -> titles(shown).equals(List.of("Ben")));
        assertEquals(-64.3298, shown.getMarkers().get(0).getPosition().longitude, 1e-6);
        updates.dispose();
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static List<String> titles(StandInMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }
}
