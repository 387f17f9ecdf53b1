/*
 * Checks that the map screen, started directly with a recent location fix and fine-location
 * permission and then rotated, shows a single map centred on the check location. The test waits
 * for the map through getMapAsync and hooks a drag listener that records where each drag begins.
 * It then uses screen swipes to show that the marker sits at the map centre, and that a tap moves
 * it up and to the left of the check location.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenrarex.weatherlocker.ui.activity.MapsActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** MapsActivity is declared but nothing starts it; started, it shows the check location. */
public class MapsActivityTest extends ServerBacked {

    /**
     * Expected values pass through float because the fix is stored as floats, so comparing against
     * the unrounded double could break the 1e-6 tolerance.
     */
    private static void assertAtCheckLocation(LatLng latLng) {
        assertEquals((float) Host.LAT, latLng.latitude, 1e-6);
        assertEquals((float) Host.LNG, latLng.longitude, 1e-6);
    }

    @Test
    public void theMarkerStartsAtTheCheckLocationAndATapMovesIt() throws Exception {
        PrefUtils.setFusedLocation(Host.app(), System.currentTimeMillis(), (float) Host.LAT, (float) Host.LNG, 20f);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FragmentActivity maps = (FragmentActivity) Host.rotate(Host.start(new Intent(Host.app(), MapsActivity.class)));
        Host.run(maps, 200);
        assertEquals(1, maps.getSupportFragmentManager().getFragments().size()); // the turned device shows one map
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.ll_maps);
        final List<GoogleMap> ready = new ArrayList<>();
        // The callback only collects the map; the run after it lets the callback arrive, and
        // get(0) fails with an index error if it never did.
        fragment.getMapAsync(ready::add);
        Host.run(maps, 100);
        GoogleMap map = ready.get(0);
        assertAtCheckLocation(map.getCameraPosition().target);

        // Where a marker is, a press and a move grab it: the drag starts at the marker's position.
        final List<LatLng> grabbedAt = new ArrayList<>();
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
                grabbedAt.add(marker.getPosition());
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
            }
        });
        View view = fragment.getView();
        float w = view.getWidth(), h = view.getHeight();
        // Drags downward from the view centre, where the camera target and so the marker lie.
        LocationScreen.swipe(view, w / 2, h / 2, w / 2, h * 3 / 4);
        assertAtCheckLocation(grabbedAt.get(0));

        LocationScreen.tap(view, w / 4, h / 4);
        LocationScreen.swipe(view, w / 4, h / 4, w / 2, h / 4);
        assertEquals(2, grabbedAt.size());
        // The second grab starts from the tapped upper-left quarter point, so the new position
        // must lie north and west of the check location by more than 0.1 degree each.
        assertTrue(grabbedAt.get(1).latitude > Host.LAT + 0.1 && grabbedAt.get(1).longitude < Host.LNG - 0.1);
    }
}
