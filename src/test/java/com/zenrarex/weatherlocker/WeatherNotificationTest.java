/*
 * Checks the ongoing weather notification. The test stores a fix and opens the preference
 * settings. It toggles the notification preference by clicking its list row, then waits until
 * notification id 1 is posted. It inflates the notification's RemoteViews to compare title, info
 * and text with the stored weather, and taps the row to check what it starts. Clicking the same
 * preference again must remove the notification.
 */
package com.zenrarex.weatherlocker;

import static com.zenrarex.weatherlocker.WeatherUpdateServiceTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zenrarex.weatherlocker.ui.activity.SettingsViewActivity;
import com.zenrarex.weatherlocker.ui.activity.SplashActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;

public class WeatherNotificationTest extends ServerBacked {

    /**
     * Uses the preference's order as its list position and builds that row's view, because
     * performItemClick needs a view for the position it clicks.
     */
    private static void click(PreferenceActivity settings, int key) {
        ListView list = settings.getListView();
        int position = settings.findPreference(settings.getString(key)).getOrder();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** J33: the switch shows the ongoing weather notification, a tap opens the app, off removes it. */
    @Test
    public void notificationSwitchShowsTheWeather() throws Exception {
        // A stored fix gives the update a place to fetch the weather for.
        WeatherUpdateServiceTest.storeFix();
        PreferenceActivity settings = (PreferenceActivity) Host.start(new Intent(app(), SettingsViewActivity.class));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        click(settings, R.string.pref_key_ongoing_noti);
        // Waits up to 20 s for notification 1 to be posted.
        Host.runUntil(settings, 20000, () -> shadowOf(manager).getNotification(1) != null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflates the RemoteViews under a FrameLayout parent, so the texts can be read and the
        // row clicked like ordinary views.
        View content = notification.contentView.apply(app(), new FrameLayout(app()));
        // The title is the description at the index of the stored weather type, and info is the
        // stored temperature with a degree sign.
        assertEquals(app().getResources().getStringArray(R.array.forecast_descriptions)[PrefUtils.getWeatherType(app())],
                WeatherScreenTest.text(content, R.id.title));
        assertEquals(PrefUtils.getWeatherTemp(app()) + "\u00B0", WeatherScreenTest.text(content, R.id.info));
        assertEquals("Seoul", WeatherScreenTest.text(content, R.id.text));
        // The row's click must start SplashActivity; the intent is read from the application's
        // shadow.
        content.findViewById(R.id.ll_noti).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // The second click turns the switch off, and notification 1 is gone at once, with no
        // looper run in between.
        click(settings, R.string.pref_key_ongoing_noti);
        assertNull(shadowOf(manager).getNotification(1));
    }
}
