/*
 * Holds the product id of one owned product, fixed at construction.
 */
package com.zenrarex.weatherlocker.billing.util;

/**
 * An owned product.
 */
public class Purchase {

    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
