/*
 * Walks the settings hub through its main flows on a Robolectric device: replaying the tutorial,
 * the first-run mobile-data and location-consent questions, choosing the current location over a
 * custom one, and setting and removing a lock password. Each test starts activities with Host and
 * moves between them with follow and back, so its assertions see the activity each action opened.
 * The static helpers store a recent fix, press buttons on the newest dialog and type digits on the
 * password pad.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsFragmentActivity;
import com.zenrarex.weatherlocker.ui.activity.UsePasswordActivity;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.ZoneId;

/** The settings hub: J19 tutorial, J21/J22 first-run questions, J24 location choice, J27 password. */
public class SettingsHubTest extends ServerBacked {

    static Activity openSettings() throws Exception {
        return Host.start(new Intent(Host.app(), SettingsActivity.class));
    }

    /** The device's last fix, in Seoul. */
    static void haveFix() {
        PrefUtils.setFusedLocation(Host.app(), System.currentTimeMillis(), (float) Host.LAT, (float) Host.LNG, 20f);
    }

    /**
     * The newest dialog must be an AlertDialog with the given button; the short run lets the click
     * take effect before the caller asserts.
     */
    static void clickButton(Activity dialogHost, int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        Host.run(dialogHost, 200);
    }

    @Test
    public void tutorialReplaysOnTheWeatherScreen() throws Exception {
        Activity weathers = Host.follow(Host.launch(), 30000);
        View tutorial = weathers.findViewById(R.id.rl_tutorial_container);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertFalse(PrefUtils.isNeedTutorial(weathers));
        weathers.findViewById(R.id.iv_close_tutorial).performClick();
        assertEquals(View.GONE, tutorial.getVisibility());

        weathers.findViewById(R.id.ib_setting).performClick();
        Activity settings = Host.follow(weathers, 2000);
        assertTrue(settings instanceof SettingsActivity);
        settings.findViewById(R.id.tv_settings_btn_tut).performClick();
        assertTrue(settings.isFinishing());
        Host.back(settings, weathers);

        // Returning from the finished hub shows the tutorial again, even though the need-tutorial
        // flag was already cleared above.
        assertEquals(View.VISIBLE, tutorial.getVisibility());
    }

    @Test
    public void firstRunAsksAboutMobileDataAndAllowingFetchesTheWeather() throws Exception {
        haveFix();
        // With a fix stored, opening the hub for the first time leads straight to the question
        // screen, whose intent action tells which question is asked.
        Activity asked = Host.follow(openSettings(), 2000);
        assertEquals(SettingsFragmentActivity.ACTION_ASK, asked.getIntent().getAction());
        // the device turns while the question is shown: it stays, once
        FragmentActivity ask = (FragmentActivity) Host.rotate(asked);
        assertFalse(asked.isFinishing());
        assertEquals(1, ask.getSupportFragmentManager().getFragments().size());
        String wifiOnly = ask.getString(R.string.pref_key_wifi_only);
        // Wi-fi only is on before the answer, so the false read after the positive button shows
        // that the answer turned it off.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ask).getBoolean(wifiOnly, false));

        clickButton(ask, AlertDialog.BUTTON_POSITIVE);
        Host.run(ask, 3000);

        assertFalse(PreferenceManager.getDefaultSharedPreferences(ask).getBoolean(wifiOnly, true));
        assertFalse(PrefUtils.getWeatherTempLastUpdated(ask).isEmpty());
        assertTrue(ask.isFinishing());
        AlarmManager am = (AlarmManager) ask.getSystemService(Activity.ALARM_SERVICE);
        // Allowing mobile data also schedules the repeating refresh, here every hour.
        assertEquals(AlarmManager.INTERVAL_HOUR, shadowOf(am).getNextScheduledAlarm().interval);
    }

    @Test
    @Config(qualifiers = "ko-rKR")
    public void koreanWeatherScreenAsksForLocationConsent() throws Exception {
        Activity weathers = Host.start(new Intent(Host.app(), WeathersActivity.class));
        Activity ask = Host.follow(weathers, 2000);
        // Under the Korean locale the weather screen asks for location consent first.
        assertEquals(SettingsFragmentActivity.ACTION_ASK_LOCATION, ask.getIntent().getAction());

        clickButton(ask, AlertDialog.BUTTON_POSITIVE);

        assertTrue(PrefUtils.isAskedLocationUsage(ask));
        assertTrue(ask.isFinishing());
    }

    @Test
    public void currentLocationReplacesTheCustomOne() throws Exception {
        haveFix();
        PrefUtils.setCustomLocation(Host.app(), 51.5074f, -0.1278f, "London");
        Activity settings = openSettings();
        settings.findViewById(R.id.tv_settings_btn_location).performClick();
        // Item 0 of the location chooser is the current location, which clears the London entry
        // and takes the time zone from the Seoul fix.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Host.run(settings, 2000);

        assertFalse(PrefUtils.existCustomLocation(settings));
        assertEquals(offsetAt("Asia/Seoul"), TimeUtils.getTimeZone(settings).getOffset(System.currentTimeMillis()));
        assertEquals(settings.getString(R.string.successfully_set), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    /**
     * Returns the zone's current UTC offset in milliseconds, the unit TimeZone.getOffset uses;
     * Asia/Seoul is +9 hours, 32400 seconds, giving 32400000.
     */
    static int offsetAt(String zone) {
        return ZoneId.of(zone).getRules().getOffset(Instant.now()).getTotalSeconds() * 1000;
    }

    @Test
    public void passwordIsSetWithConfirmationAndRemoved() throws Exception {
        Activity settings = openSettings();
        settings.findViewById(R.id.tv_settings_btn_lockscreen).performClick();
        TextView button = settings.findViewById(R.id.tv_settings_btn_password);
        assertTrue(button.isEnabled());
        button.performClick();
        Activity pad = Host.follow(settings, 2000);
        assertTrue(pad instanceof UsePasswordActivity);

        // The second entry confirms the first: a mismatch shows a toast but keeps the first entry,
        // so the next matching entry finishes the pad.
        type(pad, "1234");
        type(pad, "1235");
        assertEquals(pad.getString(R.string.password_does_not_match), ShadowToast.getTextOfLatestToast());
        type(pad, "1234");
        assertTrue(pad.isFinishing());
        Host.back(pad, settings);

        assertEquals("1234", PrefUtils.getPassword(settings));
        // The button's text colour shows whether a password exists, and a second tap removes it.
        assertEquals(settings.getResources().getColor(R.color.setting_option_text), button.getCurrentTextColor());
        button.performClick();
        assertFalse(PrefUtils.existPassword(settings));
        assertNotEquals(settings.getResources().getColor(R.color.setting_option_text), button.getCurrentTextColor());
    }

    static void type(Activity pad, String digits) {
        View lock = pad.findViewById(R.id.password_lock);
        for (char c : digits.toCharArray()) {
            // c - '0' boxes to an Integer, so each key must be tagged with its digit as an
            // Integer; '7' finds the view tagged 7.
            lock.findViewWithTag(c - '0').performClick();
        }
    }
}
