/*
 * Shows a dialog listing in-app products, where the user picks one and buys it either through the
 * host activity's cash purchase flow or with share credit held on a server. newInstance stores the
 * starting shop type and list position as arguments, and onViewCreated reads them back and wires
 * the views. The buy button's background, icon and text are recomputed from shopType and
 * mSelectedProductID whenever either changes; the adapter reports selections back through
 * itemSelected. Each onResume fetches the referral code and credit in a background task, and a
 * credit purchase posts to the server and then fetches again, so the shown balance follows.
 */
package com.zenrarex.weatherlocker.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ReferralInfo;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class ShopFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		ProductsListAdapter.ProductListAdapterCallback {

	private static final String TAG = LogUtils.makeLogTag(ShopFragment.class);

	/**
	 * Sentinel product id: while it is selected, the credit branches of the buy-button getters
	 * skip the credit check and show the buy-with-share look.
	 */
	private static final String NONE_SELECTED = "NONE";

	// Shop types: pay with cash or pay with share credit
	private static final int SHOP_CASH = 1;
	/**
	 * shopType holds one of these two values; every getter below treats any value other than
	 * SHOP_CASH as credit mode.
	 */
	private static final int SHOP_CREDIT = 2;

	private static final String HOST_NAME = "https://api.app-backend.example";
	private static final String REFERRAL_INFO = "/referral/info";
	private static final String PURCHASE = "/referral/purchase";

	private ProductsListAdapter mAdapter;

	private int shopType;
	private TextView mTitleView;
	private ImageView mTypeButton;
	private RelativeLayout mBuyButton;
	private TextView mBuyButtonTextView;
	private ImageView mBuyButtonIcon;
	
	private LinearLayout mCreditLayout;
	private TextView mCreditView;
	
	private ListView mProductsListView;

	/**
	 * Index into both the on-sale id array and the adapter's list. It only sets the starting
	 * selection; later taps go through the adapter callback.
	 */
	private int selectedPosition;
	private String mSelectedProductID;
	/**
	 * Set just before dismissing for lack of credit, so that onDetach leaves the host activity
	 * running.
	 */
	private boolean isNotEnoughCredit = false;

	/**
	 * Stores the shop type and selected index in the fragment arguments, so they survive
	 * recreation; onViewCreated reads them back under the same keys.
	 */
	public static ShopFragment newInstance(int shopType, int selected) {
		LogUtils.LOGV(TAG, "newInstance()");
		ShopFragment f = new ShopFragment();

		Bundle args = new Bundle();
		args.putInt("selected", selected);
		args.putInt("shopType", shopType);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.shop_fragment, container, false);
		return v;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_fragment);

		return dialog;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			shopType = args.getInt("shopType");
			selectedPosition = args.getInt("selected");
		}
		else {
			// Without arguments, the dialog opens the credit shop with the third entry (index 2)
			// selected.
			shopType = SHOP_CREDIT;
			selectedPosition = 2;
		}

		// The on-sale array depends on whether any purchase exists; selectedPosition must lie
		// within its bounds or this lookup throws.
		mSelectedProductID = IabUtils.getIabProductIDsOnSale(PrefUtils.hasAnyPurchase(getActivity()))[selectedPosition];

		mTitleView = (TextView) view.findViewById(R.id.tv_shop_frag_title);

		mTypeButton = (ImageView) view.findViewById(R.id.iv_type);
		mTypeButton.setOnClickListener(this);

		mProductsListView = (ListView) view.findViewById(R.id.lv_products);

		mBuyButton = (RelativeLayout) view.findViewById(R.id.rl_purchase_button);
		mBuyButton.setOnClickListener(this);
		
		mBuyButtonTextView = (TextView) view.findViewById(R.id.tv_buy_btn);
		mBuyButtonIcon = (ImageView) view.findViewById(R.id.iv_buy_btn);
		
		mCreditLayout = (LinearLayout) view.findViewById(R.id.rl_shop_fragment_credit);
		mCreditView = (TextView) view.findViewById(R.id.tv_credit);
		// Shows the locally stored credit at once; GetReferralInfoTask replaces it when the server
		// replies.
		mCreditView.setText(Integer.toString(IabUtils.getUserCredit(getActivity())));

		// refreshFragmentUI reads mSelectedProductID and all the views above, so it has to run
		// after they are set.
		refreshFragmentUI();
		setListView();
	}

	private void setListView() {
		mAdapter = new ProductsListAdapter(getActivity(), R.layout.in_app_product, IabUtils.getProductsList(getActivity()));
		mAdapter.setCallBack(this);

		mProductsListView.setAdapter(mAdapter);

		// Selects the starting row in the adapter before the buy button is drawn from the current
		// selection.
		mAdapter.onItemSelected(selectedPosition);
		
		refreshBuyButton();

		mProductsListView.setOnItemClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (getDialog() != null) {
			int width = (int) getResources().getDimension(R.dimen.shop_frg_width);
			int height = (int) getResources().getDimension(R.dimen.shop_frg_height);
			getDialog().getWindow().setLayout(width, height);	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs on every resume, so the credit and referral code are fetched again each time the
		// dialog comes back to the foreground.
		updateReferralInfo();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		// Closes the settings host activity along with the dialog. It stays open when the dialog
		// was dismissed for lack of credit, or when the activity is only being recreated for a
		// configuration change.
		if (getActivity() instanceof SettingsFragmentActivity && !isNotEnoughCredit && !getActivity().isChangingConfigurations()) {
			getActivity().finish();
		}
	}

	private void changeShopType() {
		// Toggle: SHOP_CASH (1) becomes SHOP_CREDIT (2), and any other value becomes SHOP_CASH.
		shopType = shopType == SHOP_CASH ? SHOP_CREDIT : SHOP_CASH;

		refreshFragmentUI();

		// The resource is chosen from the already flipped type, so switching into cash mode plays
		// share-to-cash. The cast below requires the drawable to be an AnimationDrawable.
		mTypeButton.setBackgroundResource(getTypeButtonResId());
		AnimationDrawable toggleAnim = (AnimationDrawable) mTypeButton.getBackground();
		toggleAnim.start();

		// Switches the adapter too, so the list rows match the new mode.
		mAdapter.changeShopType();
	}

	/**
	 * Full refresh, used when the shop type or the credit changes. Unlike refreshBuyButton, it
	 * also updates the title color and the credit row.
	 */
	public void refreshFragmentUI() {
		mTitleView.setTextColor(getTitleTextColor());
		mBuyButton.setBackgroundResource(getBuyButtonResId());
		mBuyButtonTextView.setText(getBuyButtonText());
		mBuyButtonIcon.setImageResource(getBuyButtonIconResId());
		mCreditLayout.setVisibility(getCreditLayoutVisibility());
	}
	
	/**
	 * Refreshes only the three buy-button parts, which depend on the selected product; used after
	 * the selection changes.
	 */
	private void refreshBuyButton() {
		mBuyButton.setBackgroundResource(getBuyButtonResId());
		mBuyButtonTextView.setText(getBuyButtonText());
		mBuyButtonIcon.setImageResource(getBuyButtonIconResId());
	}

	private int getTitleTextColor() {
		return shopType == SHOP_CASH ? Color.parseColor("#D56363") : Color.parseColor("#608DC6");
	}

	private int getTypeButtonResId() {
		return shopType == SHOP_CASH ? R.drawable.anim_share_to_cash : R.drawable.anim_cash_to_share;
	}

	/**
	 * All three buy-button getters share one decision order: already purchased first, then cash
	 * mode, then, in credit mode, a real selection the credit cannot cover. For example, in credit
	 * mode with an unpurchased product and too little credit, this returns the share_not
	 * background.
	 */
	private int getBuyButtonResId() {
		if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID)) {
			return R.drawable.btn_bg_shop_share_not;
		}
		else {
			if (shopType == SHOP_CASH) {
				return R.drawable.btn_bg_buy_with_cash;
			}
			else {
				if (!mSelectedProductID.equals(NONE_SELECTED) && !IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
					return R.drawable.btn_bg_shop_share_not;
				}
				else {
					return R.drawable.btn_bg_buy_with_share;
				}
			}
		}
	}

	private int getBuyButtonIconResId() {
		if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID)) {
			return R.drawable.ic_shop_purchased;
		}
		else {
			if (shopType == SHOP_CASH) {
				return R.drawable.ic_shop_cash_confirm;
			}
			else {
				if (!mSelectedProductID.equals(NONE_SELECTED) && !IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
					return R.drawable.ic_shop_share_not;
				}
				else {
					return R.drawable.ic_shop_share_confirm;
				}
			}
		}
	}
	
	private String getBuyButtonText() {
		if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID)) {
			return getString(R.string.shop_fragment_buy_already_purchased);
		}
		else {
			if (shopType == SHOP_CASH) {
				return getString(R.string.shop_fragment_buy_with_cash_text);
			}
			else {
				// When the credit check fails, the text separates a product that cannot be bought
				// with share at all from one the user simply lacks credit for.
				if (!mSelectedProductID.equals(NONE_SELECTED) && !IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
					if (!IabUtils.isProductShareAvailable(mSelectedProductID)) {
						return getString(R.string.shop_fragment_buy_credit_not_available);	
					}
					else {
						return getString(R.string.shop_fragment_buy_not_enough_credit);						
					}
				}
				else {
					return getString(R.string.shop_fragment_buy_with_share_text);
				}
			}
		}
	}
	
	private int getCreditLayoutVisibility() {
		// The credit balance row is visible only in credit mode.
		return shopType == SHOP_CASH ? View.GONE : View.VISIBLE;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_type:
			changeShopType();
			break;

		case R.id.rl_purchase_button:
			
			// Taps are ignored while the selected id is not one IabUtils accepts.
			if (!IabUtils.isIDAvailable(mSelectedProductID)) return;
			
			if (IabUtils.isAlreadyPurchased(getActivity(), mSelectedProductID)) {
				Toast.makeText(getActivity(), getString(R.string.shop_fragment_item_already_purchased_msg), Toast.LENGTH_SHORT).show();
			}
			else {
				if (shopType == SHOP_CASH) {
					// The host activity must implement PurchaseItemListener or this cast throws
					// ClassCastException; the activity carries out cash purchases itself.
					PurchaseItemListener activityInstance = (PurchaseItemListener) getActivity();
					activityInstance.onPurchase(mSelectedProductID);
				}
				else {
					// For a product with no share option, the user is told so and the dialog
					// switches to cash mode, so they can pay with cash instead.
					if (!IabUtils.isProductShareAvailable(mSelectedProductID)) {
						Toast.makeText(getActivity(), getString(R.string.shop_fragment_buy_credit_not_available), Toast.LENGTH_SHORT).show();
						changeShopType();
						
						return;
					}
					
					if (!IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
						// Same requirement as above: the host activity must implement
						// NotEnoughCreditListener.
						NotEnoughCreditListener activityInstance = (NotEnoughCreditListener) getActivity();
						
						// Set before dismiss, so that onDetach later sees it and keeps the
						// activity open.
						isNotEnoughCredit = true;
						activityInstance.onNotEnoughCredit();
						
						dismiss();
					}	
					else {
						purchaseItemWithCredit(mSelectedProductID);
					}
				}
			}
			
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// refreshBuyButton reads mSelectedProductID, which the adapter updates through
		// itemSelected.
		mAdapter.onItemSelected(position);
		
		refreshBuyButton();
	}

	public void purchaseItemWithCredit(String productID) {
		// The value from PrefUtils.getUserAccountExist is sent as the email field, and the price
		// is the product's share price from IabUtils.
		PurchaseParams params = new PurchaseParams(
				PrefUtils.getUserAccountExist(getActivity()),
                productID,
                IabUtils.getProductSharePrice(productID));

        new PurchaseTask().execute(params);
	}

	@Override
	public void itemSelected(String productID) {
		// Adapter callback; it keeps the id that onClick and every buy-button getter read.
		mSelectedProductID = productID;
	}

	private void updateReferralInfo() {
		// Same account value as in purchaseItemWithCredit, sent as email.
		ReferralInfoParams params = new ReferralInfoParams(PrefUtils.getUserAccountExist(getActivity()));
		new GetReferralInfoTask().execute(params);
	}
	
	public interface PurchaseItemListener {
		public void onPurchase(String productID);
	}

	public interface NotEnoughCreditListener {
		public void onNotEnoughCredit();
	}

	/**
	 * Runs the request off the main thread. It yields null for a non-200 HTTP status, for a body
	 * Gson maps to null, or for a network or JSON error, and in each of those cases onPostExecute
	 * does nothing.
	 */
	private class GetReferralInfoTask extends AsyncTask<ReferralInfoParams, Void, ReferralInfo> {

		String TAG = "HTTP - GetReferralInfoTask";

		@Override
		protected ReferralInfo doInBackground(ReferralInfoParams... params) {
			ReferralInfo r=null;

			try {
				// With this overload the email goes in the query string, and true asks the library
				// to URL-encode the resulting URL.
				HttpRequest request = 
						HttpRequest.get(HOST_NAME + REFERRAL_INFO, true, "email", params[0].email);

				String body = request.body();
				int code = request.code();
				LogUtils.LOGV(TAG, "code => " + code + " // response => " + body);

				Gson gson = new Gson ();
				r = gson.fromJson(body, ReferralInfo.class);

				// Gson returns null for an empty body, so an empty reply counts as failure just
				// like a bad status.
				if (code != 200 || r == null) {
					LogUtils.LOGE(TAG, "Referral Code Request Fail. " +
							"Code (" + code + "). " +
							"Response from server:\n" + body);

					r = null;
				}
			} catch (HttpRequest.HttpRequestException exception) {
				LogUtils.LOGE(TAG, "Failed to get referral code", exception);

			} catch (JsonParseException e) {
				LogUtils.LOGE(TAG, "Failed to parse json", e);

			}

			return r;
		}

		@Override
		protected void onPostExecute (ReferralInfo r) {
			if (r != null) {
				LogUtils.LOGV(TAG, "code : " + r.result.code);

				// Only application result code 200 stores the referral code and credit. A full
				// refresh follows, because the buy-button look depends on the credit; result.code
				// is a float compared exactly.
				if (r.result.code == 200.0F) {
					PrefUtils.setUserReferralCode(getActivity(), r.referral_code);
					IabUtils.setUserCredit(getActivity(), r.credit);
					mCreditView.setText(Integer.toString(IabUtils.getUserCredit(getActivity())));
					
					refreshFragmentUI();
				}
				else if (r.result.code == 400.0F) {
					//TODO　에러 핸들링
				}
			}
		}
	}

	/**
	 * Posts a credit purchase and handles failures the same way as GetReferralInfoTask; the reply
	 * has the same ReferralInfo shape.
	 */
	private class PurchaseTask extends AsyncTask<PurchaseParams, Void, ReferralInfo> {

		String TAG = "HTTP - PurchaseTask";

		@Override
		protected ReferralInfo doInBackground(PurchaseParams... params) {
			ReferralInfo r=null;

			try {

				// With this overload the three fields go in the query string, not the request
				// body.
				HttpRequest request = HttpRequest.post(HOST_NAME + PURCHASE, true, 
						"email", params[0].email,
						"product_code", params[0].productID,
						"price", params[0].price);

				String body = request.body();
				int code = request.code();
				LogUtils.LOGV(TAG, "code => " + code + " // response => " + body);

				Gson gson = new Gson ();
				r = gson.fromJson(body, ReferralInfo.class);

				if (code != 200 || r == null) {
					LogUtils.LOGE(TAG, "Referral Code Request Fail. " +
							"Code (" + code + "). " +
							"Response from server:\n" + body);

					r = null;
				}
			} catch (HttpRequest.HttpRequestException exception) {
				LogUtils.LOGE(TAG, "Failed to purchase request", exception);

			} catch (JsonParseException e) {
				LogUtils.LOGE(TAG, "Failed to parse json", e);

			}

			return r;
		}

		@Override
		protected void onPostExecute (ReferralInfo r) {
			if (r != null) {
				LogUtils.LOGV(TAG, "code : " + r.result.code);

				if (r.result.code == 200.0F) {
					// Stores the balance the server returns after deducting the price.
					IabUtils.setUserCredit(getActivity(), r.credit);
					
					// The success toast and the refetch happen only when purchased_items is
					// present in the reply.
					if (r.purchased_items != null) {
						for (String item : r.purchased_items) {
							// Among the returned items, only this id has a local effect here: it
							// sets the button-free-by-credit flag.
							if (item.equals("03_more_shortcuts")) {
								PrefUtils.setButtonFreeByCredit(getActivity(), true);
							}
						}
						
						Toast.makeText(getActivity(), getString(R.string.shop_fragment_purchase_success_msg), Toast.LENGTH_SHORT).show();
						// Fetches again so the credit view and the buttons pick up the new balance
						// through that task's refreshFragmentUI.
						updateReferralInfo();
					}
				}
				else if (r.result.code == 400.0F) {
					// Each 400-family result code maps to its own message; any other code shows
					// nothing.
					Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400), Toast.LENGTH_SHORT).show();
				}
				else if (r.result.code == 400.1F) {
					Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_1), Toast.LENGTH_SHORT).show();
				}
				else if (r.result.code == 400.2F) {
					Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_2), Toast.LENGTH_SHORT).show();
				}
				else if (r.result.code == 400.3F) {
					Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_3), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Holder passed through execute's varargs; the tasks read only params[0].
	 */
	private class ReferralInfoParams {
		String email;

		private ReferralInfoParams(String email) {
			super();
			this.email = email;
		}
	}

	/**
	 * Holder for the purchase request fields; PurchaseTask sends each one as a query parameter.
	 */
	private class PurchaseParams {
		String email;
		String productID;
		int price;

		private PurchaseParams(String email, String productID, int price) {
			super();
			this.email = email;
			this.productID = productID;
			this.price = price;
		}
	}
}
