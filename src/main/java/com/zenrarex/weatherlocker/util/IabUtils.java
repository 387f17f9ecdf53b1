/*
 * Describes the in-app products and gathers their display data: IDs are constants, titles and
 * details come from string resources, and discount rates, share prices and share availability are
 * fixed per ID. Prices and a user credit balance are kept in the default SharedPreferences.
 * getProductsList ties these together: it picks the on-sale ID set from PrefUtils.hasAnyPurchase
 * and builds one InAppProducts per ID. isAlreadyPurchased and isCreditEnough answer eligibility
 * questions from PrefUtils flags and the stored credit. Most lookups are equals chains on the ID,
 * and each method has its own fallback for IDs it doesn't match.
 */
package com.zenrarex.weatherlocker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.InAppProducts;

import java.util.ArrayList;

/**
 * A set of helper methods that are useful for In-app Billing function.
 */
public class IabUtils {
    private static final String TAG = LogUtils.makeLogTag(IabUtils.class);

    /**
     * TYPE_CART is 1 and TYPE_SHARE is 2.
     */
    public static final int TYPE_CART = 1;
    public static final int TYPE_SHARE = TYPE_CART + 1;

    private static final String PRICE_DEFAULT = "Unknown";
    /**
     * Prices are stored under the ID plus this suffix, for example "02_premium_regular_PRICE";
     * "Unknown" is returned until setProductPrice has run for that ID.
     */
    private static final String PRICE_POSTFIX = "_PRICE";

    public static final String IAB_ID_01 = "01_ad_free";
    public static final String IAB_ID_02 = "02_premium_regular";
    public static final String IAB_ID_03 = "03_more_shortcuts";
    public static final String IAB_ID_04 = "";
    public static final String IAB_ID_05 = "05_premium_discounted_regular";

    /**
     * Share prices are in credits and are compared with getUserCredit in isCreditEnough; for
     * example, "03_more_shortcuts" needs 3 credits.
     */
    private static final int IAB_SHARE_PRICE_01 = 99;
    private static final int IAB_SHARE_PRICE_02 = 99;
    private static final int IAB_SHARE_PRICE_03 = 3;
    private static final int IAB_SHARE_PRICE_05 = 99;

    private static final boolean IAB_SHARE_AVAILABLE_01 = false;
    private static final boolean IAB_SHARE_AVAILABLE_02 = false;
    /**
     * Only the 03 product can be shared, so isCreditEnough can only return true for that ID.
     */
    private static final boolean IAB_SHARE_AVAILABLE_03 = true;
    private static final boolean IAB_SHARE_AVAILABLE_04 = false;
    private static final boolean IAB_SHARE_AVAILABLE_05 = false;

    /**
     * Discount rates are display strings passed into InAppProducts and never used in arithmetic.
     */
    private static final String IAB_DISCOUNT_RATE_01 = "0%";
    private static final String IAB_DISCOUNT_RATE_02 = "0%";
    private static final String IAB_DISCOUNT_RATE_03 = "0%";
    private static final String IAB_DISCOUNT_RATE_05 = "-25%";

    // Placeholder: bytes of the base64-encoded public key for IAB
    protected static byte[] byteArrayForIAB = {
    };

    /**
     * Returns the static array itself, so any change a caller makes to it is seen by every later
     * caller.
     */
    protected static byte[] getByteArrayForIAB() {
        return byteArrayForIAB;
    }

    /**
     * isIDAvailable searches only this list, so it returns true only for IAB_ID_02.
     */
    public static String[] getIabProductIDs() {
        return new String[]{
                IAB_ID_02
        };
    }

    public static String[] getIabProductIDsOnSale(boolean isPremiumPurchased) {
        String[] iabProductIDsDefault = {
                IAB_ID_02
        };
        String[] iabProductIDsPremium = {
                IAB_ID_05
        };

        // With no purchase the regular premium ID is on sale; after any purchase the discounted
        // IAB_ID_05 is offered instead.
        return isPremiumPurchased == false ? iabProductIDsDefault : iabProductIDsPremium;
    }

    public static String getProductDetail(Context context, String id) {
        // The premium detail is the starting value, so any unmatched ID, including IAB_ID_05,
        // shows the premium detail text.
        int resId = R.string.in_app_product_item_premium_detail;
        if (id.equals(IAB_ID_01)) resId = R.string.in_app_product_item_ad_free_detail;
        else if (id.equals(IAB_ID_02)) resId = R.string.in_app_product_item_premium_detail;
        else if (id.equals(IAB_ID_03)) resId = R.string.in_app_product_item_more_shortcuts_detail;
        return context.getString(resId);
    }

    public static String getProductDiscountRate(String id) {
        // Any unmatched ID, including IAB_ID_05, falls through to the "-25%" rate.
        if (id.equals(IAB_ID_01)) return IAB_DISCOUNT_RATE_01;
        else if (id.equals(IAB_ID_02)) return IAB_DISCOUNT_RATE_02;
        else if (id.equals(IAB_ID_03)) return IAB_DISCOUNT_RATE_03;
        else return IAB_DISCOUNT_RATE_05;
    }

    public static String getProductPrice(Context context, String id) {
        String key = id + PRICE_POSTFIX;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, PRICE_DEFAULT);
    }

    public static int getProductSharePrice(String id) {

        int sharePrice;
        // Unmatched IDs get IAB_SHARE_PRICE_05, which is 99.
        if (id.equals(IAB_ID_01)) sharePrice = IAB_SHARE_PRICE_01;
        else if (id.equals(IAB_ID_02)) sharePrice = IAB_SHARE_PRICE_02;
        else if (id.equals(IAB_ID_03)) sharePrice = IAB_SHARE_PRICE_03;
        else sharePrice = IAB_SHARE_PRICE_05;

        return sharePrice;
    }

    public static String getProductTitle(Context context, String id) {
        // As in getProductDetail, unmatched IDs such as IAB_ID_05 get the premium title.
        int resId = R.string.in_app_product_item_premium_title;
        if (id.equals(IAB_ID_01)) resId = R.string.in_app_product_item_ad_free_title;
        else if (id.equals(IAB_ID_02)) resId = R.string.in_app_product_item_premium_title;
        else if (id.equals(IAB_ID_03)) resId = R.string.in_app_product_item_more_shortcuts_title;
        return context.getString(resId);
    }

    public static ArrayList<InAppProducts> getProductsList(Context context) {
        ArrayList<InAppProducts> products = new ArrayList<InAppProducts>();
        String[] iabProductIDs = getIabProductIDsOnSale(PrefUtils.hasAnyPurchase(context));

        String id;
        String title;
        String detail;
        String discount;
        String price;
        boolean isShareAvailable;
        int sharePrice;

        for (String iabProductID : iabProductIDs) {
            id = iabProductID;
            title = getProductTitle(context, id);
            detail = getProductDetail(context, id);
            discount = getProductDiscountRate(id);
            // The price is read from preferences on each pass, so it shows whatever
            // setProductPrice last stored for that ID.
            price = getProductPrice(context, id);
            sharePrice = getProductSharePrice(id);
            isShareAvailable = isProductShareAvailable(id);
            InAppProducts p = new InAppProducts(id, title, detail, discount, price, sharePrice,
                    isShareAvailable);
            products.add(p);
        }
        return products;
    }

    public static String getStringFronBAForIAB() {
        // new String(byte[]) decodes with the platform default charset.
        return new String(byteArrayForIAB);
    }

    public static int getUserCredit(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The balance is 0 until setUserCredit is first called.
        return pref.getInt(USER_CREDIT_BALANCE, 0);
    }

    public static boolean isAlreadyPurchased(Context context, String sku) {
        boolean flag = false;

        // Premium also counts as owning the 01 and 03 products; any other SKU gives false.
        if (sku.equals(IAB_ID_01)) flag = (PrefUtils.isAdFree(context) ||
                PrefUtils.isPremium(context));
        else if (sku.equals(IAB_ID_02)) flag = (PrefUtils.isPremium(context));
        else if (sku.equals(IAB_ID_03)) flag = (PrefUtils.isButtonFree(context) ||
                PrefUtils.isPremium(context));
        else if (sku.equals(IAB_ID_05)) flag = (PrefUtils.isPremium(context));
        return flag;
    }

    public static boolean isCreditEnough(Context context, String id) {
        boolean isEnough = false;
        // The && short-circuits, so credit is only read for shareable IDs; for ID 03, a credit of
        // 5 gives true and a credit of 2 gives false.
        if (isProductShareAvailable(id) == true &&
                getProductSharePrice(id) <= getUserCredit(context)) {
            isEnough = true;
        }
        return isEnough;
    }

    public static boolean isIDAvailable(String id) {
        boolean isIdAvaialble = false;
        String[] iabProductIDs = getIabProductIDs();

        for (String iabProductID : iabProductIDs) {
            if ((iabProductID.equals(id))) {
                isIdAvaialble = true;
                break;
            }
        }
        return isIdAvaialble;
    }

    public static boolean isProductShareAvailable(String id) {
        boolean flag = false;
        // Unmatched IDs stay false; IAB_ID_05 has no branch of its own, and false matches
        // IAB_SHARE_AVAILABLE_05.
        if (id.equals(IAB_ID_01)) flag = IAB_SHARE_AVAILABLE_01;
        else if (id.equals(IAB_ID_02)) flag = IAB_SHARE_AVAILABLE_02;
        else if (id.equals(IAB_ID_03)) flag = IAB_SHARE_AVAILABLE_03;
        else if (id.equals(IAB_ID_04)) flag = IAB_SHARE_AVAILABLE_04;

        return flag;
    }

    public static void setProductPrice(Context context, String id, String price) {
        String key = id + PRICE_POSTFIX;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString(key, price).commit();
    }

    public static void setUserCredit(Context context, int credit) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Overwrites the balance with the given value; the value is not checked.
        pref.edit().putInt(USER_CREDIT_BALANCE, credit).commit();
    }

    private static final String USER_CREDIT_BALANCE = "USER_CREDIT_BALANCE";
}
