package com.zenrarex.weatherlocker.billing.util;

/**
 * Store details of one product.
 */
public class SkuDetails {

    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    /**
     * The formatted price, currency included.
     */
    public String getPrice() {
        return mPrice;
    }
}
