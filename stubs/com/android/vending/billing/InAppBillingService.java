// Stands in for Google Play's in-app billing service, which is not available here. It answers for
// a user who has paid for nothing: it knows the prices of the app's products, owns no purchases,
// and every purchase ends without payment. Only tests call setPaid(true); app code never does.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store is one per process, like the real service: every helper sees the same owned items.
 */
public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, String> PRICES = new HashMap<String, String>();

    static {
        PRICES.put("01_ad_free", "$0.99");
        PRICES.put("02_premium_regular", "$2.99");
        PRICES.put("03_more_shortcuts", "$0.99");
        PRICES.put("05_premium_discounted_regular", "$1.99");
    }

    private static boolean sPaid = false;
    private static final Set<String> sOwned = new LinkedHashSet<String>();

    private InAppBillingService() {
    }

    /**
     * For tests only. true: from now on a purchase is paid, succeeds and the item is owned.
     * false: back to the unpaid store, with no items owned.
     */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
        if (!paid) {
            sOwned.clear();
        }
    }

    /**
     * The price of a known product, or null for an unknown one.
     */
    public static synchronized String getPrice(String sku) {
        return PRICES.get(sku);
    }

    /**
     * The products this user owns.
     */
    public static synchronized List<String> getPurchases() {
        return new ArrayList<String>(sOwned);
    }

    /**
     * Buys one product and returns the response code. Unpaid, the buyer leaves without paying
     * (RESULT_USER_CANCELED).
     */
    public static synchronized int purchase(String sku) {
        if (!PRICES.containsKey(sku)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        if (!sPaid) {
            return RESULT_USER_CANCELED;
        }
        sOwned.add(sku);
        return RESULT_OK;
    }
}
