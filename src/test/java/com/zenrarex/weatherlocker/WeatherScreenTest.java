/*
 * Checks the main weather screen against the forecast that ForecastUtils stores. Each test pins
 * the default time zone to UTC and restores it afterwards, so the displayed time has to come from
 * the forecast's own offset. open() launches the app, follows the splash to WeathersActivity and
 * waits until the temperature and the location are filled. Clock checks accept the minute read
 * just before or just after an action, because the minute can roll over while the screen opens.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Standin;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class WeatherScreenTest extends ServerBacked {
    private TimeZone deviceZone;

    @Before
    public void deviceInUtc() {
        deviceZone = TimeZone.getDefault();
        // With the default in UTC, a clock shown in the device zone would not match the forecast
        // zone that the tests compare against.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    /** The app's start: launcher, splash, then the weather screen, settled. */
    private static Activity open() throws Exception {
        Activity weathers = Host.follow(Host.launch(), 30000);
        assertTrue(weathers instanceof WeathersActivity);
        // Waits up to 20 s for both fields, then runs 1000 ms more for the work that follows them.
        Host.runUntil(weathers, 20000, () -> !text(weathers, R.id.tv_temperature).isEmpty()
                && !text(weathers, R.id.tv_location).isEmpty());
        Host.run(weathers, 1000);
        return weathers;
    }

    /**
     * Also used by the notification test to read views inflated from RemoteViews.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String clock(String zone) {
        // "hh" is a 12-hour clock, so 13:05 is formatted as "01:05", matching the screen's format.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date());
    }

    private static ForecastInfo.Forecast forecast() {
        return ForecastUtils.getForecast(Host.app()).forecast;
    }

    private static int fahrenheit(int celsius) {
        return TemperatureUtils.convertToFahrenheit(celsius);
    }

    /** J15 */
    @Test
    public void showsTheStoredForecastInTheChosenUnitAndZone() throws Exception {
        // commit() writes the Fahrenheit choice before launch, so the screen reads it when it
        // first draws.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString(Host.app().getString(R.string.pref_key_temperature_type),
                        Host.app().getString(R.string.fahrenheit)).commit();
        // The displayed time must equal the clock read just before or just after open, in the
        // GMT+09:00 zone.
        String before = clock("GMT+09:00");
        Activity weathers = open();
        String after = clock("GMT+09:00");
        ForecastInfo.Forecast f = forecast();

        assertEquals(fahrenheit(f.current.temp) + "\u00B0", text(weathers, R.id.tv_temperature));
        assertEquals(Host.app().getResources().getStringArray(R.array.forecast_descriptions)[f.current.condition],
                text(weathers, R.id.tv_weather));
        int[] top = {R.id.tv_top_temp_0, R.id.tv_top_temp_1, R.id.tv_top_temp_2};
        for (int i = 0; i < top.length; i++) {
            // Each of the three top rows reads "low° / high°", both converted to Fahrenheit.
            assertEquals(fahrenheit(f.daily[i].temp_low) + "\u00B0 / " + fahrenheit(f.daily[i].temp_high) + "\u00B0",
                    text(weathers, top[i]));
        }
        int[] rates = {R.id.tv_precip_rate_0, R.id.tv_precip_rate_1, R.id.tv_precip_rate_2, R.id.tv_precip_rate_3};
        for (int i = 0; i < rates.length; i++) {
            // The first four precipitation entries are shown as plain percentages.
            assertEquals(f.precip[i].value + "%", text(weathers, rates[i]));
        }
        assertTrue(Arrays.asList(before, after).contains(text(weathers, R.id.tv_time)));
        assertEquals("Seoul", text(weathers, R.id.tv_location));
        // no photo cached on mobile data: a default background, which has no author
        assertNotNull(((ImageView) weathers.findViewById(R.id.iv_background)).getDrawable());
        assertEquals(View.GONE, weathers.findViewById(R.id.tv_author).getVisibility());
    }

    /** J16, with the daily rows' high and low in their own views. */
    @Test
    public void switchesTheListBetweenHourlyAndDaily() throws Exception {
        Activity weathers = open();
        ForecastInfo.Forecast f = forecast();
        ListView list = (ListView) weathers.findViewById(R.id.lv_forecast);

        // Daily mode is stored as the forecast mode, and the list then has one row per daily
        // entry.
        weathers.findViewById(R.id.ib_daily_mode).performClick();
        Host.run(weathers, 200);
        assertEquals(ForecastUtils.DAILY, ForecastUtils.getForecastModeInPref(Host.app()));
        assertEquals(f.daily.length, list.getAdapter().getCount());
        for (int i = 0; i < f.daily.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Daily rows show high and low as bare integers in separate views, without conversion
            // or degree sign.
            assertEquals(Integer.toString(f.daily[i].temp_high), text(row, R.id.tv_temp_high_forecast));
            assertEquals(Integer.toString(f.daily[i].temp_low), text(row, R.id.tv_temp_low_forecast));
        }

        weathers.findViewById(R.id.ib_hourly_mode).performClick();
        Host.run(weathers, 200);
        assertEquals(ForecastUtils.HOURLY, ForecastUtils.getForecastModeInPref(Host.app()));
        // Hourly mode lists every hourly entry; row 3 shows its temperature in the high view.
        assertEquals(f.hourly.length, list.getAdapter().getCount());
        assertEquals(Integer.toString(f.hourly[3].temp),
                text(list.getAdapter().getView(3, null, list), R.id.tv_temp_high_forecast));
    }

    /**
     * J17: a start without the server leaves the screen empty; with the server back and on Wi-Fi a pull fetches
     * the forecast and the photos, and the screen shows them. A place picked earlier keeps the place row filled,
     * so no new fix asks for the forecast meanwhile.
     */
    @Test
    public void pullingDownRefreshesTheWeather() throws Exception {
        // A stored place keeps the location row filled, so no fresh fix triggers a forecast
        // request during the test.
        PrefUtils.setCustomLocation(Host.app(), 40.7128f, -74.0060f, "New York");
        // Stopped before launch, so the start fetches nothing and the temperature stays empty.
        Standin.stop();
        Activity weathers = Host.follow(Host.launch(), 30000);
        Host.run(weathers, 1000);
        assertEquals("", text(weathers, R.id.tv_temperature));
        assertEquals(View.GONE, weathers.findViewById(R.id.tv_author).getVisibility());
        Standin.start();
        Host.useWifi();

        View scroll = weathers.findViewById(R.id.osv_weather_view);
        // The pull is twice the sliding layer height plus 20 px; for a 100 px layer that is 220
        // px, covered in ten 20 ms moves from y = 10, with the up event at 220 ms.
        int pull = 2 * Host.app().getResources().getDimensionPixelSize(R.dimen.sliding_layer_height) + 20;
        long down = SystemClock.uptimeMillis();
        float x = scroll.getWidth() / 2f;
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int step = 1; step <= 10; step++) {
            scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20, MotionEvent.ACTION_MOVE, x,
                    10 + pull * step / 10f, 0));
        }
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 220, MotionEvent.ACTION_UP, x, 10 + pull, 0));
        assertEquals("Refreshing...", ShadowToast.getTextOfLatestToast());
        // the update it asked for, done before the screen redraws two seconds later
        Host.waitFor(Host.startService(shadowOf(Host.app()).getNextStartedService()), 20000);

        // 3000 ms is past the redraw two seconds after the pull, so the screen shows the fetched
        // forecast.
        Host.run(weathers, 3000);
        assertShows(weathers, forecast());
        assertEquals(View.VISIBLE, weathers.findViewById(R.id.tv_author).getVisibility());
        assertTrue(text(weathers, R.id.tv_author).startsWith("Placeholder"));

        // back at the top, a tap is no pull: nothing is refreshed
        scroll.scrollTo(0, 0);
        // Down and up 50 ms apart at the same y move nothing, so no update service is started.
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 9000, MotionEvent.ACTION_DOWN, x, 10, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(down, down + 9050, MotionEvent.ACTION_UP, x, 10, 0));
        // The service started by the pull was already consumed, so any new one would show up here.
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }

    /** J18: back on the screen after the device moved, after it was turned, after picking another place, then a clock tick. */
    @Test
    public void keepsItselfUpToDate() throws Exception {
        Activity weathers = open();
        // Moves the device; the pause and resume below make the screen take a new fix.
        Host.moveTo(19.0760, 72.8777);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(weathers);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(weathers);
        // Waits until the forecast's offset and the place name both belong to the new location,
        // which proves the fix reached the forecast request.
        Host.runUntil(weathers, 20000, () -> forecast().current.tz_offset.equals("+05:30")
                && text(weathers, R.id.tv_location).startsWith("Mumbai"));
        Host.run(weathers, 500);
        assertShows(weathers, forecast());
        // each resume takes one fix: no listener is left behind to multiply the updates
        LocationManager locations = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // After the fix, no location listener is left registered, so later resumes cannot add to
        // the number of updates.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Rotation yields a new activity; every later step works on turned.
        Activity turned = Host.rotate(weathers);
        Host.run(turned, 1500);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(turned);
        // The place is changed while paused, and the resume must fetch for it; the New York offset
        // starts with "-0".
        PrefUtils.setCustomLocation(Host.app(), 40.7128f, -74.0060f, "New York");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(turned);
        Host.runUntil(turned, 20000, () -> forecast().current.tz_offset.startsWith("-0")
                && "New York".equals(text(turned, R.id.tv_location)));
        Host.run(turned, 500);
        ForecastInfo.Forecast f = forecast();
        assertEquals("New York", text(turned, R.id.tv_location));
        assertShows(turned, f);

        // The offset becomes a zone id, for example "-05:00" gives "GMT-05:00".
        String before = clock("GMT" + f.current.tz_offset);
        // The time-tick broadcast must make the screen redraw its clock in the forecast's zone.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.run(turned, 100);
        String after = clock("GMT" + f.current.tz_offset);
        assertTrue(Arrays.asList(before, after).contains(text(turned, R.id.tv_time)));
    }

    /** The temperature and the hourly list show this forecast. */
    private static void assertShows(Activity weathers, ForecastInfo.Forecast f) {
        // No unit is chosen in these tests, so the temperature is the stored value plus a degree
        // sign.
        assertEquals(f.current.temp + "\u00B0", text(weathers, R.id.tv_temperature));
        ListView list = (ListView) weathers.findViewById(R.id.lv_forecast);
        assertEquals(f.hourly.length, list.getAdapter().getCount());
        assertEquals(Integer.toString(f.hourly[0].temp),
                text(list.getAdapter().getView(0, null, list), R.id.tv_temp_high_forecast));
    }

    /** J20 */
    @Test
    public void wundergroundButtonOpensTheSite() throws Exception {
        Activity weathers = open();
        // Each call removes the intent it returns, so the loop empties the queue of started
        // activities and the next read is the button's.
        while (shadowOf(weathers).getNextStartedActivity() != null) {
            // the first start's data-usage question
        }
        weathers.findViewById(R.id.ib_wunder).performClick();
        Intent view = shadowOf(weathers).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The button must start ACTION_VIEW on the site's host.
        assertEquals("www.wunderground.com", view.getData().getHost());
    }
}
