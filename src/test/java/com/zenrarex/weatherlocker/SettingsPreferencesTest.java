/*
 * Opens each preference screen from the settings hub, changes its entries through the list and
 * dialogs, and checks the values that app code reads back. openFromSettings starts the hub and
 * returns the screen it opened; tap finds a preference by key and clicks its row; pick taps a list
 * preference and chooses a dialog entry. Each step runs the activity briefly so the change takes
 * effect before the next step or assertion.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsAnimationActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsDataActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsViewActivity;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J32–J40: the three preference screens opened from the settings hub, and what reads each setting. */
public class SettingsPreferencesTest extends ServerBacked {

    /** Opens the settings hub and, from it, the screen behind the button. */
    static Activity openFromSettings(int buttonId) throws Exception {
        Activity settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        settings.findViewById(buttonId).performClick();
        Activity screen = Host.follow(settings, 2000);
        Host.run(screen, 200);
        return screen;
    }

    /** Taps the preference with this key in the screen's list. */
    static void tap(Activity screen, int keyId) {
        // The screen must be a PreferenceActivity; rows are scanned in order, and every row before
        // the match must be a Preference with a key.
        ListView list = ((PreferenceActivity) screen).getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((Preference) adapter.getItem(i)).getKey().equals(screen.getString(keyId))) {
                // The row view is built fresh from the adapter rather than looked up among the
                // list's visible children.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Host.run(screen, 100);
                return;
            }
        }
        // Reached only when no row has the key; the message names the key's string.
        throw new AssertionError("no preference " + screen.getString(keyId));
    }

    /** Taps a list preference and picks the entry at index in its dialog. */
    static void pick(Activity screen, int keyId, int index) {
        tap(screen, keyId);
        // The newest dialog is the list preference's choice dialog; index counts entries from the
        // top.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        Host.run(screen, 100);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @Test
    public void hidingTheStatusBarMakesTheScreensFullScreen() throws Exception {
        Activity screen = openFromSettings(R.id.tv_settings_btn_view);
        assertTrue(screen instanceof SettingsViewActivity);

        tap(screen, R.string.pref_key_status_bar);

        assertFalse(PrefUtils.isStatusBarVisible(Host.app()));
        // Changing the status bar setting makes the screen start a new copy of itself, which opens
        // full screen.
        Activity again = Host.follow(screen, 500);
        assertTrue(again instanceof SettingsViewActivity);
        assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }

    @Test
    public void dataScreenSetsUnitClockWifiAndRefreshAlarm() throws Exception {
        Activity screen = openFromSettings(R.id.tv_settings_btn_data);
        assertTrue(screen instanceof SettingsDataActivity);

        // Entry 1 of the temperature type switches to Fahrenheit: 20 degrees converts as 20 × 9 /
        // 5 + 32 = 68.
        pick(screen, R.string.pref_key_temperature_type, 1);
        tap(screen, R.string.pref_key_24hour_format);
        // Wi-fi only starts on, so this tap turns it off.
        tap(screen, R.string.pref_key_wifi_only);
        // Entry 2 of the refresh frequency gives a three-hour alarm interval.
        pick(screen, R.string.pref_key_refresh_frequency, 2);

        assertTrue(ForecastUtils.isFahrenheit(Host.app()));
        assertEquals(68, TemperatureUtils.convertedTemperature(Host.app(), 20));
        assertTrue(prefs().getBoolean(screen.getString(R.string.pref_key_24hour_format), false));
        assertFalse(prefs().getBoolean(screen.getString(R.string.pref_key_wifi_only), true));
        AlarmManager am = (AlarmManager) Host.app().getSystemService(Activity.ALARM_SERVICE);
        assertEquals(3 * AlarmManager.INTERVAL_HOUR, shadowOf(am).getNextScheduledAlarm().interval);
    }

    @Test
    public void animationScreenSetsBackgroundComplexityAndVibration() throws Exception {
        Activity screen = openFromSettings(R.id.tv_settings_btn_ani);
        assertTrue(screen instanceof SettingsAnimationActivity);

        tap(screen, R.string.pref_key_bg_animation);
        // Entry 2 of the complexity list stores the string of R.string.low.
        pick(screen, R.string.pref_key_animation_complexity, 2);
        tap(screen, R.string.pref_key_vibrate);

        // Each of the two checkbox taps turns its default-on setting off, as the false reads show.
        assertFalse(((WLApplication) Host.app()).isBackgroundAnimationEnabled());
        assertEquals(screen.getString(R.string.low),
                prefs().getString(screen.getString(R.string.pref_key_animation_complexity), null));
        assertFalse(PrefUtils.isVibrateOn(Host.app()));
    }
}
