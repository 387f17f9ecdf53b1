/*
 * Shows one pop-up dialog chosen by the launching intent's action, and runs in-app billing for
 * ShopFragment. onCreate starts billing setup first, then shows the about, share or shop dialog,
 * or the data-usage question for any other action, unless the activity is being restored. Billing
 * runs as a chain of listeners: setup finishes, then the inventory of products on sale is queried,
 * then ownership flags and prices are written through PrefUtils and IabUtils. Purchases asked for
 * by ShopFragment go through launchPurchaseFlow, come back via onActivityResult to the purchase
 * listener, and refresh the shop dialog; mIabHelper is shared by all of these and released in
 * onDestroy.
 */
package com.zenrarex.weatherlocker.ui;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.billing.util.IabHelper;
import com.zenrarex.weatherlocker.billing.util.IabResult;
import com.zenrarex.weatherlocker.billing.util.Inventory;
import com.zenrarex.weatherlocker.billing.util.Purchase;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.Arrays;

/**
 * This is dummy Activity to host fragments that pop up.
 */
public class SettingsFragmentActivity extends FragmentActivity implements ShopFragment.NotEnoughCreditListener, ShopFragment.PurchaseItemListener {
	private static final String TAG = makeLogTag(SettingsFragmentActivity.class);

	// Dialog fragment tags
	private static final String ABOUT_DIALOG_FRAGMENT_TAG = "dialog";
	private static final String SHARE_DIALOG_FRAGMENT_TAG = "share_fragment";
	/**
	 * The shop tag is also how the purchase listener finds the open shop dialog to refresh it.
	 */
	private static final String SHOP_DIALOG_FRAGMENT_TAG = "shop_fragment";
	private static final String ASK_DATA_NETWORK_USAGE_DIALOG_FRAGMENT_TAG = "ask_data_dialog";

	// Dialog fragment actions
	public static final String ACTION_ABOUT = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ABOUT";
	/**
	 * The launching intent's action picks the dialog; ACTION_ASK and any unmatched action both
	 * lead to the data-usage question.
	 */
	public static final String ACTION_ASK = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_ASK_DIALOG";
	public static final String ACTION_SHARE = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHARE";
	public static final String ACTION_SHOP = "com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP";

	/**
	 * Always the activity itself; the billing listeners read preferences through it.
	 */
	private Context mContext;

	// IabHelper
	private IabHelper mIabHelper;

	/**
	 * Used to check Google Play services availability before any billing helper is created.
	 */
	private WLApplication mApplication;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGV(TAG, "onCreate()");
		mContext = this;
		setContentView(R.layout.empty);

		DialogFragment newFragment;

		Intent intent = getIntent();
		FragmentManager fm = getSupportFragmentManager();

		// Application
		mApplication = (WLApplication) getApplicationContext();

		// Runs before the restore check, so a recreated activity also gets a billing helper, since
		// each instance disposes its own in onDestroy.
		startIabHelperSetup();

		// After a configuration change the fragment manager restores the dialog that was shown.
		if (savedInstanceState != null) {
			return;
		}

		// Each branch shows exactly one dialog under its own tag.
		if (intent.getAction().equals(ACTION_ABOUT)) {
			// About dialog
			newFragment = AboutFragment.newInstance(((WLApplication) getApplicationContext()).getVersionName());
			newFragment.show(fm, ABOUT_DIALOG_FRAGMENT_TAG);
		} else if (intent.getAction().equals(ACTION_SHARE)) {
			// Share dialog
			newFragment = ShareFragment.newInstance();
			newFragment.show(fm, SHARE_DIALOG_FRAGMENT_TAG);
		} else if (intent.getAction().equals(ACTION_SHOP)) {
			// Shop dialog
			LOGV(TAG, "getAction() = ACTION_SHOP");

			// Get selected item and shop type
			int selected = intent.getExtras().getInt("selected");
			// Bundle.getInt yields 0 for a missing key, so an absent "selected" or "shopType"
			// reaches ShopFragment as 0.
			int shopType = intent.getExtras().getInt("shopType");
			newFragment = ShopFragment.newInstance(shopType, selected);
			newFragment.show(fm, SHOP_DIALOG_FRAGMENT_TAG);
		} else {
			// Reached for ACTION_ASK and for any other action string.
			newFragment = new AskDataNetworkUsageFragment();
			newFragment.show(fm, ASK_DATA_NETWORK_USAGE_DIALOG_FRAGMENT_TAG);
		}

	}

	/* In-App Billing */
	private void startIabHelperSetup() {
		LOGV(TAG, "startIabHelperSetup()");
		// Without Play services no helper is built and mIabHelper stays null; onDestroy allows for
		// that.
		if (mApplication.isGooglePlayServicesAvailable()) {
			// IAB Billing helper
			String base64EncodedPublicKey = IabUtils.getStringFronBAForIAB();
			// The helper is built with the string IabUtils returns; startSetup answers
			// asynchronously through mIabSetupListner.
			mIabHelper = new IabHelper(this, base64EncodedPublicKey);
			mIabHelper.startSetup(mIabSetupListner);
		}
	}

	/**
	 * In-App Billing - Step 1, on successful connection, execute an in app
	 * billing product query via IabInventoryListner()
	 */
	private IabHelper.OnIabSetupFinishedListener mIabSetupListner = new IabHelper.OnIabSetupFinishedListener() {
		@Override
		public void onIabSetupFinished(IabResult result) {
			LOGV(TAG, "onIabSetupFinished()");

			// On failure only a log line is written and no inventory query runs, so stored flags
			// and prices keep their earlier values; on success the query asks for the product ids
			// IabUtils reports on sale, which depend on whether any purchase is already recorded.
			if (!result.isSuccess()) {
				// oh well, no in app purchases for you!
				LOGE(TAG, "Problem setting up In-app Billing: " + result);
			} else {
				// Step 2 - query inventory
				mIabHelper
						.queryInventoryAsync(
								true,
								Arrays
										.asList(IabUtils
												.getIabProductIDsOnSale(PrefUtils.hasAnyPurchase(mContext))),
								mIabInventoryListener);
			}
		}
	};

	/**
	 * In-App Billing - Step 2, store the purchase state of the products and
	 * their prices through PrefUtils and IabUtils
	 */
	private IabHelper.QueryInventoryFinishedListener mIabInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			LOGV(TAG, "onQueryInventoryFinished()");

			// On failure nothing is written to preferences.
			if (result.isFailure()) {
				LOGE(TAG, "Failed to query inventory " + result);
			} else {
				// Handle receiving inventory...
				PrefUtils.setAdFree(getApplicationContext(), inv.hasPurchase("01_ad_free"));
				// Each flag is overwritten with true or false, so an owned product missing from
				// the inventory clears its flag; for example an inventory owning only
				// "05_premium_discounted_regular" sets ad-free false, premium true and button-free
				// false.
				PrefUtils.setPremium(getApplicationContext(), inv.hasPurchase("02_premium_regular") 
						|| inv.hasPurchase("05_premium_discounted_regular"));
				PrefUtils.setButtonFree(getApplicationContext(), inv.hasPurchase("03_more_shortcuts"));
				LOGV(TAG, "isAdFree ? : " + PrefUtils.isAdFree(mContext) + " isButtonFree ? : " + PrefUtils.isButtonFree(mContext) + " isPremium ? : " + PrefUtils.isPremium(mContext));

				// Store the price of every IAB product that has details
				for (String id : IabUtils.getIabProductIDs()) {
					// Ids with no details in this inventory are skipped and keep whatever price
					// was stored before.
					if (inv.getSkuDetails(id) != null) {
						String price = inv.getSkuDetails(id).getPrice();
						IabUtils.setProductPrice(getApplicationContext(), id, price);
					}
				}
			}
		}
	};

	/**
	 * Called by ShopFragment; opens the share dialog under a tag different from the one onCreate
	 * uses for it.
	 */
	@Override
	public void onNotEnoughCredit() {
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment newFragment = ShareFragment.newInstance();
		newFragment.show(fm, "SHARE_FRAGMENT");
	}

	@Override
	public void onDestroy() {
		LOGV(TAG, "onDestroy()");
		// Null check covers the case where setup never created a helper; clearing the field
		// afterwards drops the reference.
		if (mIabHelper != null)
			mIabHelper.dispose();
		mIabHelper = null;

		super.onDestroy();
	}

	/**
	 * Called by ShopFragment when the user picks a product.
	 */
	@Override
	public void onPurchase(String productID) {
		// In-App Purchase
		purchaseItem(productID);
	}

	/* In-App Purchase */
	private void purchaseItem(String productID) {
		// The user id from PrefUtils travels with the purchase request as its extra data.
		String uid = PrefUtils.getUID(this);
		// The same request code comes back in onActivityResult, where the helper recognizes its
		// own request.
		int REQUEST_CODE = 10001;
		mIabHelper.launchPurchaseFlow(this, productID, REQUEST_CODE, mIabPurchaseListener, uid);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LOGV(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

		// The helper gets the result first and returns true when it consumed it, in which case
		// mIabPurchaseListener runs; otherwise normal activity handling applies.
		if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * In-App Billing - Step 3, after making the query inventory purchase
	 * request, a response or error code is parsed and handled.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mIabPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {

			LOGV(TAG, "onIabPurchaseFinished()");

			// A failed purchase leaves every flag untouched.
			if (result.isFailure()) {
				LOGV(TAG, "Error purchasing: " + result);
				return;
			} else {
				// Unlike the inventory listener, this only ever sets a flag to true for the bought
				// product and never clears one.
				if (info.getSku().equals("01_ad_free")) {
					PrefUtils.setAdFree(getApplicationContext(), true);
				}

				// App is 'premium' if either "02_premium_regular" or "05_premium_discounted_regular" is purchased.
				if (info.getSku().equals("02_premium_regular") || info.getSku().equals("05_premium_discounted_regular")) {
					PrefUtils.setPremium(getApplicationContext(), true);
				}

				if (info.getSku().equals("03_more_shortcuts")) {
					PrefUtils.setButtonFree(getApplicationContext(), true);
				}

				FragmentManager fm = getSupportFragmentManager();
				// Returns null when the shop dialog is no longer shown, and then nothing is
				// refreshed.
				ShopFragment shopFragment = (ShopFragment) fm.findFragmentByTag(SHOP_DIALOG_FRAGMENT_TAG);
				if (shopFragment != null) {
					shopFragment.refreshFragmentUI();
				}
			}
		}
	};
}
