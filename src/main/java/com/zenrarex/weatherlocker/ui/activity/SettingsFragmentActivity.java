/*
 * Hosts one dialog fragment over an empty layout, chosen by the launching intent's action: About,
 * Share, Shop, location usage, or data network usage as the fallback. It also runs the in-app
 * billing flow that the shop dialog drives. onCreate starts billing setup, and on success the
 * setup listener queries the inventory. The inventory listener stores the ad-free, premium and
 * button-free flags and each product's price in preferences. ShopFragment asks for a purchase
 * through onPurchase, the result returns through onActivityResult to the helper, and the purchase
 * listener sets the matching flag and refreshes the shop dialog. onDestroy disposes the helper.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.billing.util.IabHelper;
import com.zenrarex.weatherlocker.billing.util.IabResult;
import com.zenrarex.weatherlocker.billing.util.Inventory;
import com.zenrarex.weatherlocker.billing.util.Purchase;
import com.zenrarex.weatherlocker.ui.fragment.AboutFragment;
import com.zenrarex.weatherlocker.ui.fragment.AskDataNetworkUsageFragment;
import com.zenrarex.weatherlocker.ui.fragment.AskLocationUsageFragment;
import com.zenrarex.weatherlocker.ui.fragment.ShareFragment;
import com.zenrarex.weatherlocker.ui.fragment.ShopFragment;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.Arrays;
import java.util.List;

/**
 * This activity is responsible for ...
 * <p/>
 * 1. About, Share, Shop and ask-usage dialog fragments 2. In-app billing
 * setup, inventory query and purchases
 */
public class SettingsFragmentActivity extends FragmentActivity implements ShopFragment.NotEnoughCreditListener,
        ShopFragment.PurchaseItemListener {

    private static final String TAG = LogUtils.makeLogTag(SettingsFragmentActivity.class);

    private Context mContext;

    private WLApplication mApplication;

    /**
     * No branch in onCreate tests this action. It reaches the data network usage dialog through
     * the final else.
     */
    public static final String ACTION_ASK = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_DIALOG";
    private static final String ASK_DATA_NETWORK_USAGE_DIALOG_FRAGMENT_TAG = "ask_data_dialog";

    public static final String ACTION_ASK_LOCATION = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_LOCATION";
    private static final String ASK_LOCATION_USAGE_DIALOG_FRAGMENT_TAG = "ask_location_dialog";

    public static final String ACTION_ABOUT = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ABOUT";
    /**
     * Each dialog is shown under its tag. The purchase listener uses the shop tag to find the
     * dialog again.
     */
    private static final String ABOUT_DIALOG_FRAGMENT_TAG = "dialog";

    public static final String ACTION_SHARE = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHARE";
    private static final String SHARE_DIALOG_FRAGMENT_TAG = "share_fragment";

    public static final String ACTION_SHOP = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP";
    private static final String SHOP_DIALOG_FRAGMENT_TAG = "shop_fragment";

    /**
     * Created in startIabHelperSetup only when Play services are available. Released and cleared
     * in onDestroy.
     */
    private IabHelper mIabHelper;

    /**
     * Setup is asynchronous. Only a successful setup moves on to the inventory query, and a failed
     * setup is only logged, so the stored flags and prices keep their earlier values.
     */
    private IabHelper.OnIabSetupFinishedListener mIabSetupListner = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtils.LOGV(TAG, "onIabSetupFinished()");

            if (!result.isSuccess()) {
                // Oh noes, there was a problem.
                LogUtils.LOGE(TAG, "Problem setting up In-app Billing: " + result);
            } else {
                // Hooray, IAB is fully set up. Now, let's get an inventory of
                // stuff we
                // own.
                List<String> skuList = Arrays.asList(IabUtils.getIabProductIDs());
                // The true flag asks for product details as well as purchases. The price loop in
                // the inventory listener depends on those details.
                mIabHelper.queryInventoryAsync(true, skuList, mIabInventoryListener);
            }
        }
    };

    /**
     * Each successful query overwrites all three flags with whether the purchase is present now,
     * so a product missing from the inventory clears its flag. Premium counts as owned if either
     * the regular or the discounted product was bought.
     */
    private IabHelper.QueryInventoryFinishedListener mIabInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtils.LOGV(TAG, "onQueryInventoryFinished()");

            if (result.isFailure()) {
                // handle error
                LogUtils.LOGE(TAG, "Failed to query inventory " + result);
            } else {
                // does the user have the premium upgrade?
                PrefUtils.setAdFree(getApplicationContext(), inventory.hasPurchase("01_ad_free"));
                PrefUtils.setPremium(
                        getApplicationContext(),
                        inventory.hasPurchase("02_premium_regular")
                                || inventory.hasPurchase("05_premium_discounted_regular"));
                PrefUtils.setButtonFree(getApplicationContext(), inventory.hasPurchase("03_more_shortcuts"));

                // Check if purchase is successful
                LogUtils.LOGV(TAG, "isAdFree ? : " + PrefUtils.isAdFree(mContext) + " isButtonFree ? : " + PrefUtils.isButtonFree(mContext) + " isPremium ? : " + PrefUtils.isPremium(mContext));

                // Get prices
                String[] skuArray = IabUtils.getIabProductIDs();
                // A price is stored only for products that returned details. Any other product
                // keeps whatever price was stored before.
                for (String id : skuArray) {
                    Log.d(TAG, "[PRICE] id : " + id);

                    if (inventory.getSkuDetails(id) != null) {
                        String price = inventory.getSkuDetails(id).getPrice();
                        Log.d(TAG, "[PRICE] id : " + id + " , price : " + price);
                        IabUtils.setProductPrice(getApplicationContext(), id, price);
                    }
                }
            }
        }
    };

    /**
     * A failure only logs and leaves every flag untouched. A success only sets a flag to true,
     * never to false, and a purchased product name matches at most one of the three branches.
     * Afterwards the shop dialog, if it is still shown, is told to redraw so it reflects the new
     * ownership.
     */
    private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            LogUtils.LOGV(TAG, "onIabPurchaseFinished()");

            if (result.isFailure()) {
                // Handle error
                LogUtils.LOGV(TAG, "Error purchasing: " + result);
                return;
            } else {
                if (info.getSku().equals("01_ad_free")) {
                    PrefUtils.setAdFree(getApplicationContext(), true);
                }
                if (info.getSku().equals("02_premium_regular")
                        || info.getSku().equals("05_premium_discounted_regular")) {
                    PrefUtils.setPremium(getApplicationContext(), true);
                }
                if (info.getSku().equals("03_more_shortcuts")) {
                    PrefUtils.setButtonFree(getApplicationContext(), true);
                }

                ShopFragment f = (ShopFragment) getSupportFragmentManager().findFragmentByTag(SHOP_DIALOG_FRAGMENT_TAG);
                if (f != null) {
                    f.refreshFragmentUI();
                }
            }
        }
    };

    /**
     * The request code 10001 is handed to the helper so its handleActivityResult can recognise the
     * purchase result. The stored UID goes along as the purchase payload.
     */
    private void purchaseItem(String productId) {
        String uid = PrefUtils.getUID(this);
        mIabHelper.launchPurchaseFlow(this, productId, 10001, mIabPurchaseListener, uid);
    }

    /**
     * The public key comes from IabUtils and is passed straight to the helper. Setup finishes
     * later through mIabSetupListner.
     */
    private void startIabHelperSetup() {
        LogUtils.LOGV(TAG, "startIabHelperSetup()");

        if (mApplication.isGooglePlayServicesAvailable()) {

            String base64EncodedPublicKey = IabUtils.getStringFronBAForIAB();

            mIabHelper = new IabHelper(this, base64EncodedPublicKey);
            mIabHelper.startSetup(mIabSetupListner);

        }
    }

    /**
     * The helper gets the result first. Only results it does not claim as billing results go to
     * the normal activity handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.LOGV(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {

            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGV(TAG, "onCreate()");

        mContext = this;

        setContentView(R.layout.empty);

        Intent intent = getIntent();
        FragmentManager fragmentManager = getSupportFragmentManager();

        mApplication = (WLApplication) getApplicationContext();

        // Setup runs before the saved-state check, so a recreated activity sets billing up again
        // even though it shows no new dialog.
        startIabHelperSetup();

        // After a configuration change the fragment manager restores the dialog that was shown.
        if (savedInstanceState != null) {
            // Returning here keeps a second copy of the restored dialog from stacking on top.
            return;
        }

        // The launching intent must carry an action, since getAction() is dereferenced directly.
        if (intent.getAction().equals(ACTION_ABOUT)) {
            DialogFragment df = AboutFragment.newInstance(((WLApplication) getApplicationContext()).getVersionName());
            df.show(fragmentManager, ABOUT_DIALOG_FRAGMENT_TAG);
        } else if (intent.getAction().equals(ACTION_SHARE)) {
            DialogFragment df = ShareFragment.newInstance();
            df.show(fragmentManager, SHARE_DIALOG_FRAGMENT_TAG);
        } else if (intent.getAction().equals(ACTION_SHOP)) {
            LogUtils.LOGV(TAG, "getAction() = ACTION_SHOP");

            // The intent must carry extras. A missing shopType or selected key reads as 0.
            int shopType = intent.getExtras().getInt("shopType");
            int selected = intent.getExtras().getInt("selected");

            DialogFragment df = ShopFragment.newInstance(shopType, selected);
            df.show(fragmentManager, SHOP_DIALOG_FRAGMENT_TAG);
        } else if (intent.getAction().equals(ACTION_ASK_LOCATION)) {

            DialogFragment df = new AskLocationUsageFragment();
            df.show(fragmentManager, ASK_LOCATION_USAGE_DIALOG_FRAGMENT_TAG);

        } else {
            // Any action not matched above, including ACTION_ASK, ends up here.
            DialogFragment df = new AskDataNetworkUsageFragment();
            df.show(fragmentManager, ASK_DATA_NETWORK_USAGE_DIALOG_FRAGMENT_TAG);
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.LOGV(TAG, "onDestroy()");

        // The helper exists only if setup started. Nulling it afterwards keeps later callbacks
        // from reaching a disposed helper through this field.
        if (mIabHelper != null) {
            mIabHelper.dispose();
        }
        mIabHelper = null;
        super.onDestroy();
    }

    /**
     * Called by ShopFragment when credit runs short, so the user is sent to the share dialog.
     */
    @Override
    public void onNotEnoughCredit() {
        // start share dialog
        FragmentManager fragmentManager = getSupportFragmentManager();
        DialogFragment df = ShareFragment.newInstance();
        // This tag differs from SHARE_DIALOG_FRAGMENT_TAG, so a lookup by that constant will not
        // find this dialog.
        df.show(fragmentManager, "SHARE_FRAGMENT");
    }

    /**
     * ShopFragment's purchase request starts the billing flow. Completion arrives asynchronously
     * in mIabPurchaseListener.
     */
    @Override
    public void onPurchase(String productId) {
        purchaseItem(productId);
    }
}
