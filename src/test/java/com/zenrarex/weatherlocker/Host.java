package com.zenrarex.weatherlocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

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
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    /** The application whose device has its screen dark (each test has its own application). */
    private static Application dark;
    /** The application whose device was carried to movedTo (LAT/LNG elsewhere). */
    private static Application moved;
    private static double[] movedTo;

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
        if (singleInstance(cls)) {
            for (Map.Entry<Activity, ActivityController<? extends Activity>> running : controllers.entrySet()) {
                if (running.getKey().getClass() == cls && running.getKey().getApplication() == app()
                        && !running.getKey().isDestroyed()) {
                    return newIntent(running.getValue(), intent);
                }
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        controllers.put(controller.get(), controller);
        if (dark == app()) {
            controller.pause().stop(); // started while the screen is dark: the sleeping device stops it
        }
        return controller.get();
    }

    private static boolean singleInstance(Class<? extends Activity> cls) {
        try {
            return app().getPackageManager().getActivityInfo(new ComponentName(app(), cls), 0).launchMode
                    == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A running singleInstance activity gets the intent in onNewIntent, paused, and comes back unless the screen is dark. */
    private static Activity newIntent(ActivityController<? extends Activity> controller, Intent intent) {
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(controller.get());
        if (stage == Stage.RESUMED) {
            controller.pause();
        }
        controller.newIntent(intent);
        if (dark == app()) {
            if (stage == Stage.RESUMED) {
                controller.stop();
            }
        } else {
            if (stage == Stage.STOPPED) {
                controller.restart();
            }
            controller.resume();
        }
        return controller.get();
    }

    /** Opens Settings; the first-run question it starts is left unanswered. */
    static Activity settings() throws ClassNotFoundException {
        Activity settings = start(new Intent(app(), SettingsActivity.class));
        while (shadowOf(settings).getNextStartedActivity() != null) {
            // the first run's data-usage question
        }
        return settings;
    }

    /** The device is carried elsewhere: location requests made from now on get a fix there. */
    static void moveTo(double lat, double lng) {
        moved = app();
        movedTo = new double[] {lat, lng};
    }

    /** The device is turned: Android destroys the activity and creates it again from its saved state. */
    static Activity rotate(Activity activity) {
        ActivityController<? extends Activity> controller = controllers.remove(activity);
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned).visible(); // the new window is shown, as the device does
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the activity (e.g. Home): it is paused and stopped. */
    static void leave(Activity activity) {
        controllers.get(activity).pause().stop();
    }

    /** The screen goes dark: the activity in front is stopped and the system broadcasts SCREEN_OFF. */
    static void screenOff(Activity front) {
        leave(front);
        dark = app();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    /** The screen lights up again: the activity in front, stopped while it was dark, comes back. */
    static void screenOn(Activity front) {
        dark = null;
        controllers.get(front).restart().resume();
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
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                continue; // the permission dialog, answered in step
            }
            if (next != null) {
                if (singleInstance(activity.getClass())
                        && !next.getComponent().getClassName().equals(activity.getClass().getName())) {
                    // Other activities it starts open in another task: the result comes back cancelled at once.
                    shadowOf(activity).receiveResult(next, Activity.RESULT_CANCELED, null);
                }
                return start(next);
            }
        }
        return null;
    }

    /** Hands the result of a finished activity back to the one that started it for a result. */
    static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Brings back the activity below once the one on top has finished, with the result it asked for. */
    static void back(Activity finished, Activity below) {
        ActivityController<? extends Activity> controller = controllers.get(below);
        controller.pause().stop().restart();
        returnResult(finished, below);
        controller.resume();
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
        if (root.isLaidOut()) { // the screen shows a window only once it is laid out
            root.draw(new Canvas(frame));
        }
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

    /** Lets the app run until done holds, at most ms of device time. */
    static void runUntil(Activity activity, long ms, BooleanSupplier done) {
        long end = SystemClock.uptimeMillis() + ms;
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            step(activity);
        }
    }

    /**
     * Waits, at most ms of real time and with the device's clock standing still, until the service
     * has stopped itself (an IntentService once its work is done).
     */
    static void waitFor(Service service, long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        while (!shadowOf(service).isStoppedBySelf() && System.nanoTime() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The device's network is Wi-Fi (by default Robolectric's device is on mobile data). */
    static void useWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void reportLocation() {
        LocationManager lm = (LocationManager) app().getSystemService(Application.LOCATION_SERVICE);
        List<LocationListener> listeners = shadowOf(lm).getLocationUpdateListeners();
        if (served.containsAll(listeners)) {
            return;
        }
        served.addAll(listeners);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(moved == app() ? movedTo[0] : LAT);
        fix.setLongitude(moved == app() ? movedTo[1] : LNG);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
    }
}
