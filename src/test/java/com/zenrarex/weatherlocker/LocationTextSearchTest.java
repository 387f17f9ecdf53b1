/*
 * Tests the search tab of LocationActivity, opened from Settings through LocationScreen. Typing
 * into the search box fills the result list. Choosing a result stores it as the custom location
 * and finishes with RESULT_OK. After Host.back returns that result to Settings, Settings fetches
 * the forecast for the new place. Clearing the box empties the list and brings the tutorial image
 * back.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.ui.activity.LocationActivity;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;

public class LocationTextSearchTest extends LocationScreen {

    @Test
    public void aChosenResultBecomesTheLocationAndSettingsFetchesItsForecast() throws Exception {
        LocationActivity location = openLocation();
        // The query "bangk" gives exactly one result, whose toString joins city and country with a
        // space.
        ListView list = type(location, "bangk");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bangkok Thailand", list.getAdapter().getItem(0).toString());

        // Clicking the item stores the location and finishes the activity; the await lets any work
        // before finish run.
        list.performItemClick(list.getChildAt(0), 0, 0);
        await(location, location::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(location).getResultCode());
        Location chosen = PrefUtils.getCustomLocation(Host.app());
        assertEquals(13.7563f, chosen.latitude, 1e-4f);
        assertEquals(100.5018f, chosen.longitude, 1e-4f);
        assertEquals("Bangkok", chosen.shortAddress);
        ForecastInfo before = ForecastUtils.getForecast(Host.app());
        // The forecast held before going back is either absent or not at +07:00, so the check
        // after Host.back can only pass if a new one was fetched.
        assertTrue(before == null || !before.forecast.current.tz_offset.equals("+07:00"));

        // Host.back restarts Settings, delivers the RESULT_OK and resumes it, and that resume
        // leads to the forecast request.
        Host.back(location, settings);
        await(settings, () -> ForecastUtils.getForecast(Host.app()) != null);
        assertEquals("+07:00", ForecastUtils.getForecast(Host.app()).forecast.current.tz_offset);
    }

    @Test
    public void clearingTheBoxEmptiesTheListAndShowsTheTutorial() throws Exception {
        LocationActivity location = openLocation();
        ListView list = type(location, "san");
        View tutorial = location.findViewById(R.id.iv_location_tutorial);
        assertNotEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, tutorial.getVisibility());

        // The cancel button clears the box; one short run lets the list and tutorial update before
        // they are checked.
        location.findViewById(R.id.iv_btn_locate_cancel).performClick();
        Host.run(location, 100);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, tutorial.getVisibility());
    }
}
