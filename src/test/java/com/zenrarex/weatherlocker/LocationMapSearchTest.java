/*
 * Tests the map tab of LocationActivity, opened from Settings through LocationScreen with the
 * device's last fix in Seoul. openMap checks that there are two tabs, search then map, and selects
 * the map. It then waits until the marker's address reads Seoul, so the camera starts at that fix.
 * Taps and drags on the map view move the marker. confirm presses the confirm button and reads
 * back what PrefUtils stored. The direction of each gesture is checked against Host.LAT and
 * Host.LNG with a 0.005 degree margin.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.ui.activity.LocationActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;

import standin.Standin;

public class LocationMapSearchTest extends LocationScreen {

    private static ViewGroup tabs(Activity location) {
        // The indicator's first child holds the tab views themselves, one per page of viewPager.
        return (ViewGroup) ((ViewGroup) location.findViewById(R.id.loc_pindicator)).getChildAt(0);
    }

    /** Opens the map tab by its tab and returns the map's view. */
    private static View openMap(final LocationActivity location) {
        ViewGroup tabs = tabs(location);
        assertEquals(2, tabs.getChildCount());
        assertEquals(R.drawable.ic_locate_search, shadowOf(((ImageView) tabs.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_locate_map, shadowOf(((ImageView) tabs.getChildAt(1)).getDrawable()).getCreatedFromResId());
        tabs.getChildAt(1).performClick();
        // The map tab starts at the stored fix, so its address settling on Seoul shows the map and
        // the geocoding request have both finished.
        await(location, () -> address(location).equals("Seoul, South Korea"));
        assertEquals(1, location.viewPager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        // The first child of the container is the view the touches are sent to; the gestures below
        // use its width and height.
        return ((ViewGroup) location.findViewById(R.id.fl_marker_map_container)).getChildAt(0);
    }

    private static String address(Activity location) {
        return ((TextView) location.findViewById(R.id.tv_marker_address)).getText().toString();
    }

    /** Confirms the map's choice; it is stored and Settings gets RESULT_OK. */
    private static Location confirm(LocationActivity location) {
        location.findViewById(R.id.btn_locate_confirm).performClick();
        assertTrue(location.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        return PrefUtils.getCustomLocation(Host.app());
    }

    @Test
    public void aTapOnTheMapPicksThatSpot() throws Exception {
        LocationActivity location = openLocation();
        View map = openMap(location);

        // A point at one eighth of the width and height lies up and left of the centre, so the new
        // spot is north-west of Seoul. It is still close enough that the address stays "Seoul,
        // South Korea".
        tap(map, map.getWidth() / 8f, map.getHeight() / 8f);
        settle(location);
        assertEquals("Seoul, South Korea", address(location));
        Location chosen = confirm(location);
        // North-west means a latitude above and a longitude below the fix, each by more than 0.005
        // degrees.
        assertTrue(chosen.latitude > Host.LAT + 0.005 && chosen.longitude < Host.LNG - 0.005);
    }

    @Test
    public void draggingTheMarkerPicksWhereItIsDropped() throws Exception {
        LocationActivity location = openLocation();
        View map = openMap(location);

        // The marker sits at the camera target, the map's centre.
        swipe(map, map.getWidth() / 2f, map.getHeight() / 2f, map.getWidth() / 8f, map.getHeight() * 7 / 8f);
        settle(location);
        assertEquals("Seoul, South Korea", address(location));
        Location chosen = confirm(location);
        assertTrue(chosen.latitude < Host.LAT - 0.005 && chosen.longitude < Host.LNG - 0.005);
    }

    @Test
    public void confirmingBeforeTheMarkersPlaceHasAnAddressStoresNothing() throws Exception {
        // Stopping Standin before the screen opens means the geocoding request gets no answer and
        // the address stays unset.
        Standin.stop(); // no address arrives for the marker
        LocationActivity location = openLocation();
        tabs(location).getChildAt(1).performClick();
        settle(location);

        location.findViewById(R.id.btn_locate_confirm).performClick();
        // Without an address, confirm neither finishes the activity nor writes a custom location.
        assertFalse(location.isFinishing());
        assertFalse(PrefUtils.existCustomLocation(Host.app()));
    }

    @Test
    public void theArrowOnASearchResultShowsThatPlaceOnTheMap() throws Exception {
        final LocationActivity location = openLocation();
        ListView list = type(location, "busan");
        // The arrow on the first "busan" result switches to the map tab centred on that place
        // instead of choosing it outright.
        list.getChildAt(0).findViewById(R.id.iv_loc_search_result_go).performClick();
        await(location, () -> address(location).startsWith("Busan"));
        assertEquals(1, location.viewPager.getCurrentItem());
        assertTrue(tabs(location).getChildAt(1).isSelected());
        assertEquals("Busan, South Korea", address(location));

        Location chosen = confirm(location);
        // Compared as floats to within 1e-4 degrees.
        assertEquals(35.1796f, chosen.latitude, 1e-4f);
        assertEquals(129.0756f, chosen.longitude, 1e-4f);
        assertEquals("Busan", chosen.shortAddress);
    }
}
