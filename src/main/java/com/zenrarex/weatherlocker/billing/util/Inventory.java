package com.zenrarex.weatherlocker.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned products and the product details one inventory query returned.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<String, SkuDetails>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuDetails.put(sku, details);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /**
     * The details of the product, or null when the query returned none for it.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }
}
