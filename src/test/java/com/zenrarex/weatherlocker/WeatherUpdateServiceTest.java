/*
 * Tests that drive the weather update service the way the app does, through
 * callUpdateWeatherIntent or the refresh alarm. They then check what the update leaves behind:
 * preferences, image cache rows and their files, the app's image resources, and how many
 * WeatherUpdatedEvents were posted. Each test takes the intent the app queued, has Host start that
 * service, and waits up to 20000 ms for it to finish. Tests that count events register this
 * instance on the default EventBus and unregister it in finally, so a failed assertion does not
 * leave it registered.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.db.ImageCache;
import com.zenrarex.weatherlocker.model.WeatherInfo;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.ui.background.AssetImageResource;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import de.greenrobot.event.EventBus;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import standin.Standin;

public class WeatherUpdateServiceTest extends ServerBacked {
    /**
     * Counts the WeatherUpdatedEvents received by onEvent; JUnit 4 makes a new instance for each
     * test, so every test starts at 0.
     */
    private final AtomicInteger updates = new AtomicInteger();

    /**
     * Greenrobot EventBus finds this handler by its onEvent name and parameter type once the
     * instance is registered.
     */
    public void onEvent(WeatherUpdateService.WeatherUpdatedEvent event) {
        updates.incrementAndGet();
    }

    static WLApplication app() {
        return (WLApplication) Host.app();
    }

    /** A fix stored by an earlier start, where the device is. */
    static void storeFix() {
        // Timestamped now, at Host's coordinates narrowed to float, with an accuracy of 20.
        PrefUtils.setFusedLocation(app(), System.currentTimeMillis(), (float) Host.LAT, (float) Host.LNG, 20f);
    }

    /** What the photos API says for the device's place now, as the service asks it. */
    static WeatherInfo.Weather answer() {
        // Repeats the service's query: lat and long as floats and the day/night value for
        // TimeUtils.NOW; the true argument makes HttpRequest URL-encode the parameters.
        String body = HttpRequest.get("https://photos-api.example/photos", true, "lat", (float) Host.LAT,
                "long", (float) Host.LNG, "daynight", TimeUtils.getDayNight(TimeUtils.NOW)).body();
        return new Gson().fromJson(body, WeatherInfo.class).weather;
    }

    /** Runs the update that the app has just asked for with startService. */
    static void runRequestedUpdate() {
        // getNextStartedService takes the intent off Robolectric's queue of started services;
        // Robolectric records startService but does not run the service itself.
        Service service = Host.startService(shadowOf(app()).getNextStartedService());
        Host.waitFor(service, 20000);
    }

    static List<ImageCache> cachedRows() {
        // OpenHelperManager counts references, so every getHelper needs a releaseHelper; the
        // finally releases it even when the query throws.
        DatabaseHelper helper = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
        try {
            return helper.getImageCacheDao().queryForAll();
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    /** J50, on Wi-Fi */
    @Test
    public void forcedUpdateStoresTheWeatherAndCachesItsPhotos() {
        Host.useWifi();
        storeFix();
        EventBus.getDefault().register(this);
        try {
            // The server's answer can change while the update runs, so it is read before and after
            // the update.
            WeatherInfo.Weather before = answer();
            app().callUpdateWeatherIntent();
            runRequestedUpdate();
            WeatherInfo.Weather after = answer();
            // Picks the answer whose truncated temp matches the stored one: if before.temp is
            // 21.7, (int) gives 21, and a stored 21 selects before; any other stored value selects
            // after.
            WeatherInfo.Weather weather = PrefUtils.getWeatherTemp(app()) == (int) before.temp ? before : after;

            assertEquals((int) weather.temp, PrefUtils.getWeatherTemp(app()));
            assertEquals((int) weather.temp_high, PrefUtils.getWeatherTempHigh(app()));
            assertEquals((int) weather.temp_low, PrefUtils.getWeatherTempLow(app()));
            assertEquals((int) weather.rain_rate, PrefUtils.getWeatherRainRate(app()));
            assertEquals(weather.conditions, PrefUtils.getWeatherType(app()));
            assertEquals(weather.photo_type, PrefUtils.getPhotoType(app()));
            assertEquals("Seoul", PrefUtils.getCustomLocationAddr(app()));

            // Compared as sets, so every photo source has a cache row and there is no row for any
            // other URL; duplicate URLs collapse.
            assertEquals(Arrays.stream(weather.photos).map(photo -> photo.source).collect(Collectors.toSet()),
                    cachedRows().stream().map(ImageCache::getUrl).collect(Collectors.toSet()));
            // A zero length would mean a row whose photo was never written.
            assertTrue(cachedRows().stream().allMatch(row -> new File(row.getPath()).length() > 0));
            assertEquals(Arrays.stream(weather.photos).map(photo -> photo.author.name).collect(Collectors.toSet()),
                    app().imageResources.stream().map(image -> image.author).collect(Collectors.toSet()));
            // Exactly one event for one forced update.
            assertEquals(1, updates.get());
            assertFalse(Standin.cleartext().contains("/photos")); // the place and id went over https
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** The refresh alarm's update is dropped while nothing shows the weather; a rejected place stores nothing. */
    @Test
    public void storesNothingWhenNothingShowsTheWeatherOrThePlaceIsUnknown() {
        EventBus.getDefault().register(this);
        try {
            // no fix yet: the server rejects the request
            app().callUpdateWeatherIntent();
            runRequestedUpdate();
            assertEquals("", PrefUtils.getWeatherTempLastUpdated(app()));
            assertEquals("Not available", PrefUtils.getCustomLocationAddr(app()));
            assertEquals(0, updates.get());

            // lock screen and notification off: the alarm's (unforced) update does nothing
            storeFix();
            // The interval is given in minutes as a string; "30" gives 30 * 60 * 1000 = 1800000
            // ms.
            app().setAlarmForUpdatingWeather("30");
            AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
            assertEquals(30 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().interval);
            // Runs the intent saved in the alarm's PendingIntent instead of waiting for the alarm;
            // getNextScheduledAlarm removes the alarm that peekNextScheduledAlarm only read.
            Service service = Host.startService(
                    shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
            Host.waitFor(service, 20000);
            assertEquals("", PrefUtils.getWeatherTempLastUpdated(app()));
            assertEquals(0, updates.get());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** On mobile data with Wi-Fi-only on (the default) nothing is downloaded: the type's default background. */
    @Test
    public void withoutCachedPhotosTheTypesDefaultBackgroundIsUsed() {
        storeFix();
        app().callUpdateWeatherIntent();
        runRequestedUpdate();

        // Nothing was downloaded, so no cache rows exist.
        assertTrue(cachedRows().isEmpty());
        // The photo type is revised into an index into weather_default_images.
        int type = TimeUtils.reviseWeatherType(PrefUtils.getPhotoType(app()));
        int image = ResUtils.getResIdArray(app(), R.array.weather_default_images)[type];
        assertEquals(1, app().imageResources.size());
        assertTrue(app().imageResources.get(0) instanceof AssetImageResource);
        // The asset resource's title is the chosen resource id as a decimal string.
        assertEquals(Integer.toString(image), app().imageResources.get(0).title);
    }

    /** The cache keeps the ten newest photos of the type; older rows and their files go. */
    @Test
    public void theCacheKeepsTheTenNewestPhotos() throws Exception {
        Host.useWifi();
        storeFix();
        // The seeded rows share the type and day/night value of the current answer, so they fall
        // in the same group as the new photos.
        int type = answer().photo_type;
        String dayNight = TimeUtils.getDayNight(TimeUtils.NOW);
        List<File> old = new ArrayList<>();
        DatabaseHelper helper = OpenHelperManager.getHelper(app(), DatabaseHelper.class);
        long now = System.currentTimeMillis();
        for (int i = 0; i < 12; i++) {
            File file = new File(app().getExternalFilesDir(null), "old-" + i + ".jpg");
            new FileOutputStream(file).close();
            old.add(file);
            // Timestamps run from 20 minutes ago (i = 0) to 9 minutes ago (i = 11), so a higher i
            // is newer; each row points to an empty file.
            helper.getImageCacheDao().create(new ImageCache(now - (20 - i) * 60000L, type, dayNight,
                    "http://photos-api.example/old-" + i, false, 0f, file.getPath(), "Old " + i));
        }
        // Matches the getHelper call before the loop.
        OpenHelperManager.releaseHelper();

        app().callUpdateWeatherIntent();
        runRequestedUpdate();

        assertEquals(10, cachedRows().size());
        for (int i = 0; i < 12; i++) {
            // Files 0 to 4, the five oldest, must be deleted; files 5 to 11, seven of them, must
            // remain.
            assertEquals("old photo " + i, i >= 5, old.get(i).exists());
        }
        assertEquals(7, app().imageResources.size());
    }
}
