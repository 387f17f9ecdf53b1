package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;

import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.Standin;

public class SplashTest extends ServerBacked {

    /** J14: permissions, the forced update, a fix and the forecast, then the weather screen. */
    @Test
    public void firstStartFetchesTheWeatherAndOpensTheWeatherScreen() throws Exception {
        Activity splash = Host.launch();
        Activity weathers = Host.follow(splash, 30000);
        assertTrue(weathers instanceof WeathersActivity);
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.BODY_SENSORS)),
                new HashSet<>(Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions)));
        // the fix, its place and the forecast are there when the weather screen opens
        Location fix = PrefUtils.getFusedLocation(Host.app());
        assertEquals(Host.LAT, fix.latitude, 1e-4);
        assertEquals(Host.LNG, fix.longitude, 1e-4);
        assertEquals("+09:00", ForecastUtils.getForecast(Host.app()).forecast.current.tz_offset);
        assertEquals("Seoul", PrefUtils.getCustomLocationAddr(Host.app()));
        assertFalse(Standin.cleartext().contains("/forecast")); // the place and id went over https

        // the forced update runs although the lock screen and the notification are off
        Host.runUntil(weathers, 20000, () -> !PrefUtils.getWeatherTempLastUpdated(Host.app()).isEmpty());
        assertFalse(PrefUtils.getWeatherTempLastUpdated(Host.app()).isEmpty());

        // the first start arms the background refresh at the default frequency (60 minutes)
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) Host.app().getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(60 * 60 * 1000L, alarms.get(0).interval);
        Intent update = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(WeatherUpdateService.class.getName(), update.getComponent().getClassName());
        assertEquals(WeatherUpdateService.ACTION_UPDATE_WEATHER, update.getAction());
    }
}
