/*
 * Checks the weather detail page. Under a German default locale, it stores Tokyo as the custom
 * location and starts the detail activity. It then parses the URL the WebView loaded and checks
 * its host and the latitude and longitude in its query. The device locale is restored in finally,
 * so other tests are unaffected.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.zenrarex.weatherlocker.ui.activity.WeatherDetailActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;

import java.util.Locale;

public class WeatherDetailTest extends ServerBacked {

    /** J53: nothing starts it; started, it shows the forecast page for the check location, in any locale. */
    @Test
    public void showsTheForecastPageForTheCheckLocation() throws Exception {
        Locale device = Locale.getDefault();
        // German formats decimals with a comma, so a locale-dependent number format would add
        // commas inside the comma-separated query and break the split below.
        Locale.setDefault(Locale.GERMANY);
        try {
            PrefUtils.setCustomLocation(Host.app(), 35.6762f, 139.6503f, "Tokyo");
            Activity detail = Host.start(new Intent(Host.app(), WeatherDetailActivity.class));
            Uri page = Uri.parse(shadowOf((WebView) detail.findViewById(R.id.detail_webview)).getLastLoadedUrl());

            assertEquals("i.wund.com", page.getHost());
            // query holds "lat,lng"; index 0 must match the latitude and index 1 the longitude,
            // each within 1e-4.
            String[] query = page.getQueryParameter("query").split(",");
            assertEquals(35.6762, Double.parseDouble(query[0]), 1e-4);
            assertEquals(139.6503, Double.parseDouble(query[1]), 1e-4);
        } finally {
            Locale.setDefault(device);
        }
    }
}
