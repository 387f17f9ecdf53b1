package com.zenrarex.weatherlocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: it starts the launcher activity the manifest
 * declares, answers permission requests with a grant, runs the services the app starts, reports a
 * location fix as the device would, and starts the activities the app asks for.
 */
public final class Host {
    /** Where the device says it is: Seoul, unless -Dhost.lat / -Dhost.lng say otherwise. */
    static final double LAT = Double.parseDouble(System.getProperty("host.lat", "37.5665"));
    static final double LNG = Double.parseDouble(System.getProperty("host.lng", "126.9780"));

    /** Listeners that got a fix: a device gives each new location request one. */
    private static final Set<LocationListener> served = Collections.newSetFromMap(new IdentityHashMap<>());
    private static ShadowActivity.PermissionsRequest answered;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the activity that the manifest declares as MAIN/LAUNCHER. */
    static Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ActivityInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
        return start(main.setComponent(new ComponentName(info.packageName, info.name)));
    }

    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        return controller.get();
    }

    /** Lets the app run for about ms milliseconds of device time, doing the host's part meanwhile. */
    static void run(Activity activity, long ms) {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step(activity);
        }
    }

    /** Runs the app until the activity starts another one, then starts that one and returns it. */
    static Activity follow(Activity activity, long ms) throws ClassNotFoundException {
        long end = SystemClock.uptimeMillis() + ms;
        while (SystemClock.uptimeMillis() < end) {
            step(activity);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return start(next);
            }
        }
        return null;
    }

    private static void step(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            startService(service);
        }
        reportLocation();
        draw(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20); // device time keeps pace with the background threads (AsyncTask, IntentService)
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Renders a frame, as the device's screen does; drawable animations advance on it. */
    static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        return frame;
    }

    static Service startService(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reportLocation() {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        List<LocationListener> listeners = shadowOf(lm).getLocationUpdateListeners();
        if (served.containsAll(listeners)) {
            return;
        }
        served.addAll(listeners);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }
}
