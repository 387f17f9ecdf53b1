/*
 * Starts the stats report service by hand and checks that it writes a report timestamp no earlier
 * than the test's start.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.zenrarex.weatherlocker.service.ReportStatsService;

import org.junit.Test;

public class ReportStatsTest extends ServerBacked {

    /** J52: nothing starts it; started, it stamps the time of the report. */
    @Test
    public void reportStoresTheStatsTimestamp() {
        // Taken before the service starts, so any stamp it writes passes; a missing key reads as 0
        // and fails.
        long start = System.currentTimeMillis();
        Service service = Host.startService(new Intent(Host.app(), ReportStatsService.class));
        Host.waitFor(service, 10000);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getLong("STATS_TIMESTAMP", 0) >= start);
    }
}
