package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.nineoldandroids.animation.ValueAnimator;
import com.zenrarex.weatherlocker.receiver.ScreenReceiver;
import com.zenrarex.weatherlocker.service.ScreenService;
import com.zenrarex.weatherlocker.ui.activity.LockScreenActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.ui.activity.UsePasswordActivity;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The lock screen: turned on in Settings, opened by the screen going off, left through its targets. */
public class LockScreenTest extends ServerBacked {

    // Where the default targets sit around the grab handle: unlock right, camera up, weather left.
    private static final int UNLOCK = 0;
    private static final int CAMERA = 1;
    private static final int DETAIL = 2;
    private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Notes");

    /**
     * Frames come as the device's clock advances. Otherwise every redraw moves Robolectric's clock on, and the grab
     * view's endless animations (nineoldandroids, on their own handler) keep the looper busy for ever.
     */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
        ValueAnimator.clearAllAnimations();
    }

    /**
     * Robolectric drops the looper's pending messages after a test, but nineoldandroids keeps its running animations
     * in static lists; while they are there it waits for a frame message that never comes, and no later animation runs.
     */
    @After
    public void endAnimations() {
        ValueAnimator.clearAllAnimations();
    }

    @Test
    public void screenOffOpensTheLockScreenAfterSettingsTurnedItOn() throws Exception {
        Activity weather = Host.follow(Host.launch(), 30000);
        while (shadowOf(weather).getNextStartedActivity() != null) {
            // the first run's questions, left unanswered
        }
        Host.run(weather, 200);
        weather.findViewById(R.id.ib_setting).performClick();
        Activity settings = Host.follow(weather, 1000);
        settings.findViewById(R.id.tv_settings_btn_lockscreen).performClick();
        Host.run(settings, 100);
        settings.onBackPressed();
        Host.back(settings, weather);

        Host.screenOff(weather);
        assertTrue(Host.follow(weather, 1000) instanceof LockScreenActivity);
        assertFalse(keyguardEnabled());
    }

    @Test
    public void screenOffLeavesTheScreenAloneWhileOffInACallOrUnderAnAlarm() throws Exception {
        Activity settings = Host.settings();
        Host.screenOff(settings);
        assertNull(Host.follow(settings, 200));
        Host.screenOn(settings);

        turnOn(settings);
        TelephonyManager tm = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Host.screenOff(settings);
        assertNull(Host.follow(settings, 200));
        Host.screenOn(settings);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);

        topActivity(new ComponentName("com.android.deskclock", "com.android.deskclock.AlarmClock"));
        Host.screenOff(settings);
        assertNull(Host.follow(settings, 200));
        Host.screenOn(settings);

        // The screen coming on opens it too, unless it is already on top.
        topActivity(new ComponentName(Host.app(), LockScreenActivity.class));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(Host.follow(settings, 200));
        topActivity(new ComponentName(Host.app(), SettingsActivity.class));
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Host.follow(settings, 200) instanceof LockScreenActivity);
    }

    @Test
    public void bootOrAnUpdateOfTheAppStartsTheScreenServiceAgain() {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertService(ScreenService.class);

        packageReplaced("com.example.other");
        assertService(null);

        packageReplaced(Host.app().getPackageName());
        assertService(ScreenService.class);
        assertTrue(shadowOf((android.app.AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm() != null);
    }

    @Test
    public void unlockTargetUnlocks() throws Exception {
        Activity lock = lockScreen(turnOn(Host.settings()));
        drag(lock, 20, 0, MotionEvent.ACTION_UP); // let go inside the inner circle: no target
        assertFalse(shadowOf(lock).isTaskMovedToBack());
        // the system takes the gesture away at the target: the handle goes back, nothing opens
        View handle = ReflectionHelpers.getField(lock.findViewById(R.id.grab_view), "mHandleView");
        dragTo(lock, UNLOCK, MotionEvent.ACTION_CANCEL);
        assertEquals(0f, handle.getTranslationX(), 0f);
        assertFalse(shadowOf(lock).isTaskMovedToBack());

        dragTo(lock, UNLOCK);
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void cameraTargetOpensTheCameraAppOrSaysThereIsNone() throws Exception {
        Activity lock = lockScreen(turnOn(Host.settings()));
        dragTo(lock, CAMERA);
        assertEquals(Host.app().getString(R.string.not_available_camera_app), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(lock).isTaskMovedToBack());
        lockScreen(lock); // the handle is back after the screen went off and on

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(camera,
                new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        dragTo(lock, CAMERA);
        Intent started = shadowOf(lock).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertEquals(camera, started.getComponent());
    }

    @Test
    public void weatherTargetOpensTheWeatherScreenAndTheLockScreenStaysOn() throws Exception {
        Activity lock = lockScreen(turnOn(Host.settings()));
        dragTo(lock, DETAIL);
        Activity weather = Host.follow(lock, 1000);
        assertTrue(weather instanceof WeathersActivity);
        assertTrue(shadowOf(lock).isTaskMovedToBack());

        Host.screenOff(weather);
        assertSame(lock, Host.follow(weather, 1000));
    }

    @Test
    public void assignedAppTargetOpensTheApp() throws Exception {
        Activity lock = lockScreenWithNotesOnTarget2();

        dragTo(lock, 2);
        assertEquals(NOTES, shadowOf(lock).getNextStartedActivity().getComponent());

        // the app is uninstalled: the next lock screen comes up with the two targets left
        shadowOf(Host.app().getPackageManager()).removePackage(NOTES.getPackageName());
        lockScreen(lock);
        dragTo(lock, UNLOCK);
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void anAppUninstalledWhileTheLockScreenIsUpLeavesItUsable() throws Exception {
        Activity lock = lockScreenWithNotesOnTarget2();
        shadowOf(Host.app().getPackageManager()).removePackage(NOTES.getPackageName());
        shadowOf(Host.app()).checkActivities(true); // as a device, no activity starts for a missing app

        dragTo(lock, 2);
        dragTo(lock, UNLOCK);
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        Activity lock = lockScreen(turnOn(Host.settings()));
        lock.findViewById(R.id.ib_setting).performClick();
        assertTrue(Host.follow(lock, 1000) instanceof SettingsActivity);
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void passwordComesBeforeTheTargetAndAWrongOneIsRefused() throws Exception {
        Activity settings = turnOn(Host.settings());
        setPassword(settings, "1234", "1234");
        Activity lock = lockScreen(settings);

        dragTo(lock, UNLOCK);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.rl_password_container).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.rl_main_container).getVisibility());
        assertTrue(((ViewGroup) lock.findViewById(R.id.rl_ad_container)).getChildAt(0) instanceof AdView);
        enter(lock, "4321");
        assertFalse(shadowOf(lock).isTaskMovedToBack());
        enter(lock, "1234");
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }

    @Test
    public void backDoesNothingAndHomeBringsTheLockScreenBackWithAnAlert() throws Exception {
        Activity settings = turnOn(Host.settings());
        setPassword(settings, "1234", "1234");
        Activity lock = lockScreen(settings);
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(lock.isFinishing());

        dragTo(lock, UNLOCK);
        Host.leave(lock); // Home
        assertSame(lock, Host.follow(lock, 1000));
        Host.run(lock, 1500);
        assertEquals(1f, lock.findViewById(R.id.tv_alert_box).getAlpha(), 0.01f);
    }

    @Test
    public void lockScreenShowsTimeDateWeatherInTheChosenUnitPlaceAndBattery() throws Exception {
        Context app = Host.app();
        PrefUtils.setCustomLocation(app, 35.18f, 129.08f, "Busan");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_temperature_type), app.getString(R.string.fahrenheit))
                .putBoolean(app.getString(R.string.pref_key_battery_status), true).commit();
        Activity settings = turnOn(Host.settings());
        // the weather update that the switch asked for
        Host.runUntil(settings, 5000, () -> !PrefUtils.getWeatherTempLastUpdated(app).isEmpty());
        Activity lock = lockScreen(settings);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        Host.run(lock, 100);

        assertTrue(text(lock, R.id.tv_time).matches("\\d\\d:\\d\\d"));
        assertTrue(text(lock, R.id.tv_am_pm).matches("AM|PM"));
        assertFalse(text(lock, R.id.tv_date).isEmpty());
        assertFalse(PrefUtils.getWeatherTempLastUpdated(app).isEmpty());
        assertEquals(app.getResources().getStringArray(R.array.forecast_descriptions)[PrefUtils.getWeatherType(app)],
                text(lock, R.id.tv_weather_desc));
        assertEquals(fahrenheit(PrefUtils.getWeatherTemp(app)), text(lock, R.id.tv_temperature));
        assertEquals(fahrenheit(PrefUtils.getWeatherTempLow(app)), text(lock, R.id.tv_temperature_low));
        assertEquals(fahrenheit(PrefUtils.getWeatherTempHigh(app)), text(lock, R.id.tv_temperature_high));
        assertEquals(PrefUtils.getWeatherRainRate(app) + "%", text(lock, R.id.tv_rain_rate));
        assertEquals("Busan", text(lock, R.id.tv_location));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ll_battery_layout).getVisibility());
        assertEquals("57%", text(lock, R.id.tv_battery));
    }

    @Test
    public void lockScreenTakesANewFixWhenTheLastIsOld() throws Exception {
        Activity lock = lockScreen(turnOn(Host.settings()));
        Host.run(lock, 1000);
        assertTrue(System.currentTimeMillis() - PrefUtils.getLastLocationTime(Host.app()) < 60000);
        assertEquals("Seoul", text(lock, R.id.tv_location));
    }

    // --- helpers ---

    /** Settings' switch turns the lock screen on; Settings has started ScreenService, which the host runs. */
    static Activity turnOn(Activity settings) {
        settings.findViewById(R.id.tv_settings_btn_lockscreen).performClick();
        Host.run(settings, 100);
        return settings;
    }

    /** A notes app is installed and assigned to the third target; the lock screen is up. */
    private static Activity lockScreenWithNotesOnTarget2() throws Exception {
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(NOTES);
        PrefUtils.setTargetListWithStr(Host.app(), "DFT/UNLOCK-DFT/DETAIL-" + NOTES.flattenToString());
        return lockScreen(turnOn(Host.settings()));
    }

    /** The screen goes off over the front activity and comes on again: the lock screen is up. */
    private static Activity lockScreen(Activity front) throws Exception {
        Host.screenOff(front);
        Activity lock = Host.follow(front, 1000);
        Host.follow(lock, 300); // a while in the dark, with a password its first stop asks to relaunch it
        Host.screenOn(lock);
        Host.run(lock, 100);
        return lock;
    }

    private static Activity setPassword(Activity settings, String first, String second) throws Exception {
        settings.findViewById(R.id.tv_settings_btn_password).performClick();
        Activity use = Host.follow(settings, 1000);
        assertTrue(use instanceof UsePasswordActivity);
        enter(use, first);
        enter(use, second);
        if (use.isFinishing()) {
            Host.back(use, settings);
        }
        return use;
    }

    private static void enter(Activity activity, String code) {
        View pad = activity.findViewById(R.id.password_lock);
        for (char digit : code.toCharArray()) {
            pad.findViewWithTag(digit - '0').performClick();
        }
    }

    /** Drags the grab handle out to the target at that position of the default half circle and lets go. */
    static void dragTo(Activity lock, int position) {
        dragTo(lock, position, MotionEvent.ACTION_UP);
    }

    /** Drags the handle out to that target and ends with end: ACTION_UP lets go, ACTION_CANCEL is the system taking it. */
    private static void dragTo(Activity lock, int position, int end) {
        double angle = Math.PI * position / 2 + 0.1;
        float radius = 129 * lock.getResources().getDisplayMetrics().density;
        drag(lock, (float) (radius * Math.cos(angle)), (float) (-radius * Math.sin(angle)), end);
    }

    /** Presses the handle, moves it by (dx, dy) and ends with the action given. */
    private static void drag(Activity lock, float dx, float dy, int end) {
        GrabView grab = lock.findViewById(R.id.grab_view);
        View handle = ReflectionHelpers.getField(grab, "mHandleView");
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, end, x + dx, y + dy, 0));
    }

    private static String fahrenheit(int celsius) {
        return (int) (celsius * 9 / 5f + 32) + "\u00B0";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void topActivity(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        ActivityManager am = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    private static boolean keyguardEnabled() {
        android.app.KeyguardManager km = (android.app.KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE);
        return shadowOf(km.newKeyguardLock("test")).isEnabled();
    }

    /**
     * Android hands PACKAGE_REPLACED to the manifest's receiver. Robolectric registers manifest receivers by their
     * actions only, so an intent with data would reach none: it is handed to a new receiver as the system does.
     */
    private static void packageReplaced(String packageName) {
        new ScreenReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_PACKAGE_REPLACED,
                Uri.parse("package:" + packageName)));
    }

    private static void assertService(Class<?> expected) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(expected == null ? null : expected.getName(),
                started == null ? null : started.getComponent().getClassName());
    }
}
