package com.zenrarex.weatherlocker.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Talks to the in-app billing service for one activity: setup, inventory queries and purchases.
 * Every answer reaches its listener later, on the main thread, as after a round trip to the
 * service. After dispose() no listener is called any more.
 */
public class IabHelper {

    private static final String TAG = LogUtils.makeLogTag(IabHelper.class);

    static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.RESULT_OK;

    private static final int IABHELPER_BAD_RESPONSE = -1002;

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final String mSignatureBase64;

    private boolean mDisposed = false;

    private int mPurchaseRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        LogUtils.LOGV(TAG, "startSetup()");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Reports the owned products and, with querySkuDetails, the details of the owned products and
     * of moreSkus. Products the service does not know get no details.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        LogUtils.LOGV(TAG, "queryInventoryAsync(" + querySkuDetails + ", " + moreSkus + ")");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) return;

                Inventory inventory = new Inventory();
                List<String> owned = InAppBillingService.getPurchases();
                for (String sku : owned) {
                    inventory.addPurchase(new Purchase(sku));
                }

                if (querySkuDetails) {
                    Set<String> skus = new LinkedHashSet<String>(owned);
                    if (moreSkus != null) {
                        skus.addAll(moreSkus);
                    }
                    for (String sku : skus) {
                        String price = InAppBillingService.getPrice(sku);
                        if (price != null) {
                            inventory.addSkuDetails(sku, new SkuDetails(price));
                        }
                    }
                }

                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Buys sku. The result is delivered through {@link #handleActivityResult} with requestCode,
     * which then calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        LogUtils.LOGV(TAG, "launchPurchaseFlow(" + sku + ", " + requestCode + ")");
        mPurchaseRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;

        int response = InAppBillingService.purchase(sku);
        final Intent data = new Intent();
        data.putExtra(RESPONSE_CODE, response);
        final int resultCode = response == BILLING_RESPONSE_RESULT_OK ? Activity.RESULT_OK : Activity.RESULT_CANCELED;

        // The service has no purchase screen here. Its answer comes back the way that screen's
        // result would, through handleActivityResult on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, data);
            }
        });
    }

    /**
     * Returns true when the result belongs to the pending purchase, which is then finished;
     * false for any other result.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mPurchaseRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        int response = data == null ? IABHELPER_BAD_RESPONSE
                : data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
        LogUtils.LOGV(TAG, "handleActivityResult(" + resultCode + ") response " + response);

        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase successful."),
                    new Purchase(mPurchasingSku));
        } else if (response == InAppBillingService.RESULT_USER_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(response, "User canceled, not paid."), null);
        } else if (response == InAppBillingService.RESULT_ITEM_UNAVAILABLE) {
            listener.onIabPurchaseFinished(new IabResult(response, "Item unavailable."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        }
        return true;
    }

    public void dispose() {
        LogUtils.LOGV(TAG, "dispose()");
        mDisposed = true;
        mPurchaseListener = null;
    }
}
