/*
 * Shows a dialog shop with two modes, cash (shopType 1) and share-credit (shopType 2), that the
 * type button toggles with an animation. The product adapter reports each selection through
 * itemSelected, and every buy-button image, label and icon is derived from the selected product,
 * its purchase state, the mode and the user's credit. A buy click in cash mode hands the product
 * to the host activity through PurchaseItemListener. In share mode it may switch to cash, report
 * low credit to the host through NotEnoughCreditListener and dismiss, or post a credit purchase in
 * the background. Each resume and each successful credit purchase re-fetches the referral info,
 * which stores the server's credit and redraws the dialog. The host activity must implement both
 * listener interfaces, because the buy handler casts to them without a check.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.zenrarex.weatherlocker.ui.ProductsListAdapter;
import com.zenrarex.weatherlocker.ui.activity.SettingsFragmentActivity;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class ShopFragment extends DialogFragment implements OnClickListener, OnItemClickListener, ProductsListAdapter.ProductListAdapterCallback {

    private static final String TAG = makeLogTag(ShopFragment.class);
    /**
     * Selection value for which the share-mode button counts as available regardless of credit.
     */
    private static final String NONE_SELECTED = "NONE";
    /**
     * Implemented by the host activity to run a cash purchase of the given product code.
     */
    public interface PurchaseItemListener {
        public void onPurchase(String itemCode);
    }
    /**
     * Implemented by the host activity to react when share-mode credit is too low; the shop
     * dismisses itself right after calling it.
     */
    public interface NotEnoughCreditListener {
        public void onNotEnoughCredit();
    }

    private TextView mTitleView;
    private ListView mProductsListView;
    private RelativeLayout mBuyButton;
    private TextView mBuyButtonTextView;
    private ImageView mBuyButtonIcon;
    private LinearLayout mCreditLayout;
    private TextView mCreditView;
    private ProductsListAdapter mAdapter;
    /**
     * Initial row to select, read from arguments; also the index into the on-sale product ID
     * array.
     */
    private int selectedPosition;
    /**
     * Kept in step with the adapter through itemSelected, and read by all the buy-button getters
     * and the purchase handler.
     */
    private String mSelectedProductID;
    private int shopType; // 1: cash, 2: share
    /**
     * Set just before a low-credit dismiss so onDetach leaves the host activity running for the
     * credit flow.
     */
    private boolean isNotEnoughCredit = false;
    private ImageView mTypeButton;

    /**
     * The mode is flipped first, so the UI refresh and the animation choice both see the new mode;
     * for example, switching 2 to 1 plays the share-to-cash animation.
     */
    private void changeShopType() {
        shopType = shopType == 1 ? 2 : 1;
        refreshFragmentUI();
        mTypeButton.setBackgroundResource(getTypeButtonAnimResId());
        ((AnimationDrawable)(mTypeButton.getBackground())).start();
        // The adapter takes no mode argument and toggles its own state, so it must start in the
        // same mode it was built with in setListView.
        mAdapter.changeShopType();
    }

    /**
     * The checks run in order: already purchased wins, then cash mode, then share mode with no
     * selection or enough credit, and anything left is the not-enough icon.
     */
    private int getBuyButtonIconResId() {
        if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID))
            return R.drawable.ic_shop_purchased;

        if (shopType == 1) {
            return R.drawable.ic_shop_cash_confirm;
        } else if (mSelectedProductID.equals(NONE_SELECTED) ||
                IabUtils.isCreditEnough(getActivity(), mSelectedProductID)){
            return R.drawable.ic_shop_share_confirm;
        }
        return R.drawable.ic_shop_share_not;
    }

    /**
     * Uses the same decision order as the icon; an already purchased product reuses the not-enough
     * background.
     */
    private int getBuyButtonResId() {
        if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID))
            return R.drawable.btn_bg_shop_share_not;

        if (shopType == 1) {
            return R.drawable.btn_bg_buy_with_cash;
        } else if (mSelectedProductID.equals(NONE_SELECTED) ||
                IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
            return R.drawable.btn_bg_buy_with_share;
        }
        return R.drawable.btn_bg_shop_share_not;
    }

    /**
     * Like the icon, but in share mode a product that cannot be bought with credit gets its own
     * text before the not-enough text. For example, share mode with too little credit for a
     * product that is share-available falls through to the not-enough-credit text.
     */
    private String getBuyButtonText() {
        if (PrefUtils.hasPurchased(getActivity(), mSelectedProductID))
            return getString(R.string.shop_fragment_buy_already_purchased);

        if (shopType == 1)
            return getString(R.string.shop_fragment_buy_with_cash_text);

        if (mSelectedProductID.equals(NONE_SELECTED) ||
                IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
            return getString(R.string.shop_fragment_buy_with_share_text);
        } else {
            if (!IabUtils.isProductShareAvailable(mSelectedProductID))
                return getString(R.string.shop_fragment_buy_credit_not_available);
        }
        return getString(R.string.shop_fragment_buy_not_enough_credit);
    }

    /**
     * The credit counter is shown only in share mode.
     */
    private int getCreditLayoutVisibility() {
        return (shopType == 1) ? View.GONE : View.VISIBLE;
    }

    private int getTitleTextColor() {
        return (shopType == 1) ? Color.parseColor("#D56363") : Color.parseColor("#608DC6");
    }

    private int getTypeButtonAnimResId() {
        if (shopType == 1) {
            return R.drawable.anim_share_to_cash;
        } else {
            return R.drawable.anim_cash_to_share;
        }
    }

    private int getTypeButtonResId() {
        if (shopType == 1) {
            return R.drawable.btn_tab_00;

        } else {
            return R.drawable.btn_tab_06;
        }
    }

    /**
     * Stores the mode and starting row, which onViewCreated reads back.
     */
    public static ShopFragment newInstance(int shopType, int selectedPosition) {
        LOGV(TAG, "newInstance()");
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        args.putInt("selected", selectedPosition);
        args.putInt("shopType", shopType);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Redraws only the three buy-button parts, after a row tap changes the selection.
     */
    private void refreshBuyButton() {
        mBuyButton.setBackgroundResource(getBuyButtonResId());
        mBuyButtonTextView.setText(getBuyButtonText());
        mBuyButtonIcon.setImageResource(getBuyButtonIconResId());
    }

    /**
     * The adapter is built in the current mode. The starting row is selected before the buy button
     * is redrawn, and the click listener is attached last.
     */
    private void setListView() {
        mAdapter = new ProductsListAdapter(getActivity(), R.layout.in_app_product, IabUtils.getProductsList(getActivity()), shopType);
        mAdapter.setCallBack(this);
        mProductsListView.setAdapter(mAdapter);
        mAdapter.onItemSelected(selectedPosition);
        refreshBuyButton();
        mProductsListView.setOnItemClickListener(this);
    }

    /**
     * Fetches referral info, including credit, for the stored account email in the background.
     */
    private void updateReferralInfo() {
        ReferralInfoParams params = new ReferralInfoParams(PrefUtils.getUserAccountExist(getActivity()));
        new GetReferralInfoTask().execute(params);
    }

    /**
     * Callback from the adapter; it only records the ID, and callers redraw the button themselves.
     */
    @Override
    public void itemSelected(String productId) {
        mSelectedProductID = productId;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_type:
                changeShopType();
                break;
            case R.id.rl_purchase_button:
                // Clicks do nothing when the ID is not a valid product.
                if (IabUtils.isIDAvailable(mSelectedProductID)) {
                    if (IabUtils.isAlreadyPurchased(getActivity(), mSelectedProductID)) {
                        Toast.makeText(getActivity(), getString(R.string.shop_fragment_item_already_purchased_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        if (shopType == 1) {
                            // Cash purchases are delegated entirely to the host activity; the cast
                            // fails if the host does not implement the interface.
                            PurchaseItemListener activity = (PurchaseItemListener)getActivity();
                            activity.onPurchase(mSelectedProductID);
                        } else {
                            if (!IabUtils.isProductShareAvailable(mSelectedProductID)) {
                                Toast.makeText(getActivity(), getString(R.string.shop_fragment_buy_credit_not_available), Toast.LENGTH_SHORT).show();
                                // A product that cannot be bought with credit moves the shop to
                                // cash mode after the toast.
                                changeShopType();
                            } else {
                                if (!IabUtils.isCreditEnough(getActivity(), mSelectedProductID)) {
                                    NotEnoughCreditListener activity = (NotEnoughCreditListener)getActivity();
                                    // The flag must be set before dismiss(), since dismissing
                                    // detaches the fragment and onDetach checks it to keep the
                                    // host alive.
                                    isNotEnoughCredit = true;
                                    activity.onNotEnoughCredit();
                                    dismiss();
                                } else
                                    purchaseItemWithCredit(mSelectedProductID);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_fragment);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shop_fragment, container, false);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A SettingsFragmentActivity host is finished together with the dialog, except after a
        // low-credit dismiss or during a configuration change.
        if (getActivity() instanceof SettingsFragmentActivity) {
            if (!isNotEnoughCredit && !getActivity().isChangingConfigurations())
                getActivity().finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter is told the row first, which is expected to update mSelectedProductID before
        // the button is redrawn.
        mAdapter.onItemSelected(position);
        refreshBuyButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from another screen re-syncs credit with the server.
        updateReferralInfo();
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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // newInstance always sets arguments, so the fallback of share mode and row 2 applies only
        // to instances created another way.
        if (getArguments() != null) {
            shopType = getArguments().getInt("shopType");
            selectedPosition = getArguments().getInt("selected");
        } else {
            shopType = 2;
            selectedPosition = 2;
        }
        // selectedPosition indexes the on-sale ID array, which depends on whether anything was
        // purchased. A position outside that array throws here.
        mSelectedProductID = IabUtils.getIabProductIDsOnSale(PrefUtils.hasAnyPurchase(getActivity()))[selectedPosition];
        mTitleView = (TextView) view.findViewById(R.id.tv_shop_frag_title);
        mTypeButton = (ImageView) view.findViewById(R.id.iv_type);
        mTypeButton.setOnClickListener(this);
        mTypeButton.setBackgroundResource(getTypeButtonResId());
        mProductsListView = (ListView) view.findViewById(R.id.lv_products);
        mBuyButton = (RelativeLayout) view.findViewById(R.id.rl_purchase_button);
        mBuyButton.setOnClickListener(this);
        mBuyButtonTextView = (TextView) view.findViewById(R.id.tv_buy_btn);
        mBuyButtonIcon = (ImageView) view.findViewById(R.id.iv_buy_btn);
        mCreditLayout = (LinearLayout)view.findViewById(R.id.rl_shop_fragment_credit);
        mCreditView = (TextView) view.findViewById(R.id.tv_credit);
        // Shows the locally stored credit until the referral fetch returns a fresh value.
        mCreditView.setText(Integer.toString(IabUtils.getUserCredit(getActivity())));
        // Must run after every view lookup and after mSelectedProductID is set, since the getters
        // read both.
        refreshFragmentUI();
        setListView();
    }

    /**
     * The price sent is the product's share price from IabUtils; the server does the actual
     * deduction.
     */
    public void purchaseItemWithCredit(String productID) {
        PurchaseParams params = new PurchaseParams(PrefUtils.getUserAccountExist(getActivity()),
                productID, IabUtils.getProductSharePrice(productID));
        new PurchaseTask().execute(params);
    }

    /**
     * Redraws everything that depends on mode, selection or credit: the same three button parts as
     * refreshBuyButton, plus the title color and the credit row visibility.
     */
    public void refreshFragmentUI() {
        mTitleView.setTextColor(getTitleTextColor());
        mBuyButton.setBackgroundResource(getBuyButtonResId());
        mBuyButtonTextView.setText(getBuyButtonText());
        mBuyButtonIcon.setImageResource(getBuyButtonIconResId());
        mCreditLayout.setVisibility(getCreditLayoutVisibility());
    }

    private class GetReferralInfoTask extends AsyncTask<ReferralInfoParams, Void, ReferralInfo> {
        private final String TAG = makeLogTag(GetReferralInfoTask.class);

        @Override
        protected ReferralInfo doInBackground(ReferralInfoParams... params) {
            ReferralInfo info = null;
            try {
                // Sends a GET to the referral info endpoint, with the email appended as an encoded
                // query parameter.
                HttpRequest request = HttpRequest.get("https://referral-api.example/referral/info", true, "email", params[0].email);
                String response = request.body();
                int code = request.code();
                LOGV(TAG, "code => " + code + " // response => " + response);
                Gson gson = new Gson();
                info = gson.fromJson(response, ReferralInfo.class);
                // A result is returned only for HTTP 200 with a parsed body. Other statuses,
                // transport errors and malformed JSON all yield null.
                if (code == 200 && info != null)
                    return info;
                else {
                    LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). " + "Response from server:\n" + response);
                    info = null;
                }
            } catch (HttpRequest.HttpRequestException e) {
                LOGE(TAG, "Failed to get referral code", e);
                info = null;
            } catch (JsonParseException e) {
                LOGE(TAG, "Failed to parse json", e);
                info = null;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ReferralInfo result) {
            if (result != null) {
                LOGV(TAG, "code : " + result.result.code);
                if (result.result.code == 200f) {
                    // The task may finish after the fragment is detached; without an activity,
                    // nothing is stored or drawn.
                    if (getActivity() == null)
                        return;
                    PrefUtils.setUserReferralCode(getActivity(), result.referral_code);
                    // The server's credit replaces the local value, and the counter and button are
                    // redrawn from it, so a product may turn affordable or not.
                    IabUtils.setUserCredit(getActivity(), result.credit);
                    mCreditView.setText(Integer.toString(IabUtils.getUserCredit(getActivity())));
                    refreshFragmentUI();
                } else if (result.result.code == 400f) {
                }
            }
        }
    }

    private class ReferralInfoParams {
        String email;

        private ReferralInfoParams(String email) {
            this.email = email;
        }
    }

    /**
     * Carries the email, product code and credit price into the purchase task.
     */
    private class PurchaseParams {
        String email;
        String productID;
        int price;

        private PurchaseParams(String email, String productID, int price) {
            this.email = email;
            this.productID = productID;
            this.price = price;
        }
    }

    /**
     * Posts a credit purchase and applies the returned credit and item list on the main thread.
     */
    private class PurchaseTask extends AsyncTask<PurchaseParams, Void, ReferralInfo> {
        private final String TAG = makeLogTag(PurchaseTask.class);
        @Override
        protected ReferralInfo doInBackground(PurchaseParams... params) {
            ReferralInfo info = null;
            try {
                // The three values are appended to the URL as encoded query parameters, and the
                // price is boxed so it can be passed as an object.
                HttpRequest request = HttpRequest.post("https://referral-api.example/referral/purchase", true,
                        "email", params[0].email, "product_code", params[0].productID, "price", (Integer)params[0].price);
                String response = request.body();
                int code = request.code();
                LOGV(TAG, "code => " + code + " // response => " + response);
                Gson gson = new Gson();
                info = gson.fromJson(response, ReferralInfo.class);
                // Same rule as the referral fetch: HTTP 200 with a parsed body, otherwise null and
                // nothing happens on the main thread.
                if (code == 200 && info != null)
                    return info;
                else {
                    LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). " + "Response from server:\n" + response);
                    info = null;
                }
            } catch (HttpRequest.HttpRequestException e) {
                LOGE(TAG, "Failed to purchase request", e);
                info = null;
            } catch (JsonParseException e) {
                LOGE(TAG, "Failed to parse json", e);
                info = null;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ReferralInfo result) {
            if (result != null) {
                LOGV(TAG, "code : " + result.result.code);
                if (result.result.code == 200f) {
                    // On body code 200, the credit returned by the server is stored even when no
                    // item list comes back.
                    IabUtils.setUserCredit(getActivity(), result.credit);
                    if (result.purchased_items != null) {
                        for (String item: result.purchased_items) {
                            // Only this item code sets a flag here; the other purchased codes in
                            // the list change nothing locally.
                            if (item.equals("03_more_shortcuts"))
                                PrefUtils.setButtonFreeByCredit(getActivity(), true);
                        }
                        Toast.makeText(getActivity(), getString(R.string.shop_fragment_purchase_success_msg), Toast.LENGTH_SHORT).show();
                        // The success toast and the referral re-fetch, which redraws credit and
                        // the button, happen only when the response includes an item list.
                        updateReferralInfo();
                    }
                } else if (result.result.code == 400f) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400), Toast.LENGTH_SHORT).show();
                } else if (result.result.code == 400.1f) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_1), Toast.LENGTH_SHORT).show();
                } else if (result.result.code == 400.2f) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_2), Toast.LENGTH_SHORT).show();
                } else if (result.result.code == 400.3f) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_code_error_msg_400_3), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
