/*
 * Drives the About dialog reached from the settings hub's info button: it checks the version
 * label, the two links it opens, the debug toggle on the app name and that tapping the background
 * finishes the activity that owns the dialog.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J47 the About dialog from the settings hub, J48 its debug toggle. */
public class AboutTest extends ServerBacked {

    @Test
    public void aboutShowsVersionOpensLinksAndTogglesDebug() throws Exception {
        Activity settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        settings.findViewById(R.id.tv_settings_btn_info).performClick();
        // The dialog belongs to the activity this returns, so started links and finishing are
        // checked on it rather than on settings.
        Activity about = Host.follow(settings, 2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String version = ((WLApplication) Host.app()).getVersionName();
        // A non-empty name keeps the next check from passing on the bare prefix alone.
        assertFalse(version.isEmpty());
        assertEquals("Version " + version, ((TextView) dialog.findViewById(R.id.tv_about_version)).getText().toString());

        dialog.findViewById(R.id.tv_about_version).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("www.wunderground.com", link.getData().getHost());
        dialog.findViewById(R.id.tv_about_author).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        // Each long press flips debug mode, so the second one below must turn it back off.
        dialog.findViewById(R.id.tv_about_app_name).performLongClick();
        assertTrue(PrefUtils.isDebugMode(about));
        assertEquals("Debug mode enabled", ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.tv_about_app_name).performLongClick();
        assertFalse(PrefUtils.isDebugMode(about));

        dialog.findViewById(R.id.iv_about_bg).performClick();
        // Gives the activity 200 ms for the tap to finish it.
        Host.run(about, 200);
        assertTrue(about.isFinishing());
    }
}
