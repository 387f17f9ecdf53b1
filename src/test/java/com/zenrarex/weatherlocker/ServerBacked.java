package com.zenrarex.weatherlocker;

import com.android.vending.billing.InAppBillingService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Standin;

/**
 * Base of the tests that run the app: the stand-in server answers its web calls, and what outlives
 * Robolectric's fresh application between tests (ORMLite's shared database helper, the billing
 * stand-in's store) is reset afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerBacked {

    @Before
    public void startServer() throws Exception {
        Standin.start();
    }

    @After
    public void reset() {
        Standin.stop();
        OpenHelperManager.setHelper(null);
        InAppBillingService.setPaid(false);
    }
}
