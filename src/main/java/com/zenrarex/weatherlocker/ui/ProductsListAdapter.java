/*
 * Lists in-app products in one of two modes: mode 1 shows each product's price and a discount
 * badge, and mode 2 shows a share price instead. One row at a time can be selected. onItemSelected
 * records it, reports the product's id to the registered callback and redraws. getView then gives
 * that row the mode's highlight background and text colour and reveals its detail text.
 * changeShopType swaps the mode and redraws, keeping the selection.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.InAppProducts;

import java.util.ArrayList;

public class ProductsListAdapter extends ArrayAdapter<InAppProducts> {
	private LayoutInflater inflater = null;
	
	private Context mContext;
	private ArrayList<InAppProducts> productsList;
	/**
	 * -1 marks no selection, since no row position is negative.
	 */
	private int mSelectedPosition = -1;
	private ProductListAdapterCallback mCallback;
	private int shopType = 2; // 1 : cart, 2 : share
	private int resId;
	
	/**
	 * Receives the id of the product chosen through onItemSelected.
	 */
	public interface ProductListAdapterCallback {
		public void itemSelected(String id);
	}
	
	public ProductsListAdapter(Context context, int textViewResourceId, ArrayList<InAppProducts> objects, int shopType) {
		super(context, textViewResourceId, objects);
		mContext = context;
		resId = textViewResourceId;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		productsList = objects;
		this.shopType = shopType;
	}

	private class ViewHolder {
		private RelativeLayout mItemLayout;
		private TextView mTitleView;
		private TextView mDetailView;
		private TextView mPriceView;
		private RelativeLayout mDiscountLayout;
		private TextView mDiscountView;
		private RelativeLayout mSharePriceLayout;
		private TextView mSharePriceView;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ViewHolder holder;
		// View lookups happen once per inflated row and are cached in its tag for reuse.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.in_app_product, null);
			
			holder = new ViewHolder();
			holder.mItemLayout = (RelativeLayout) vi.findViewById(R.id.rl_product_list_item);
			holder.mTitleView = (TextView) vi.findViewById(R.id.tv_product_title);
			holder.mDetailView = (TextView) vi.findViewById(R.id.tv_product_detail);
			holder.mPriceView = (TextView) vi.findViewById(R.id.tv_product_price);
			holder.mDiscountLayout = (RelativeLayout) vi.findViewById(R.id.rl_discount_rate);
			holder.mDiscountView = (TextView) vi.findViewById(R.id.tv_discount_rate);
			holder.mSharePriceLayout = (RelativeLayout) vi.findViewById(R.id.rl_share_price);
			holder.mSharePriceView = (TextView) vi.findViewById(R.id.tv_share_price);
			
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		InAppProducts item = productsList.get(position);
		if (item != null) {
			holder.mTitleView.setText(item.title);
			holder.mDetailView.setText(item.detail);
			holder.mPriceView.setText(item.price);
	
			// Products without share availability show a dash in place of the share price.
			holder.mSharePriceView.setText((item.isShareAvailable) ? Integer.toString(item.sharePrice) : "-");
			holder.mDiscountView.setText(item.discountRate);
	
			holder.mPriceView.setVisibility((shopType == 1) ? View.VISIBLE : View.GONE);
			// The discount badge appears only in mode 1, and only when the rate text is not
			// exactly "0%".
			holder.mDiscountLayout.setVisibility((shopType == 1 && !item.discountRate.equals("0%")) ? View.VISIBLE : View.GONE);
			holder.mSharePriceLayout.setVisibility((shopType == 2)? View.VISIBLE : View.GONE);
		
			// Both typefaces come from the same asset file and are created again on every bind.
			Typeface bodyTypeface = Typeface.createFromAsset(mContext.getAssets(), "Lato-Regular.ttf");
			Typeface titleTypeface = Typeface.createFromAsset(mContext.getAssets(), "Lato-Regular.ttf");
			holder.mTitleView.setTypeface(titleTypeface);
			holder.mDetailView.setTypeface(bodyTypeface);
			holder.mPriceView.setTypeface(bodyTypeface);
			holder.mDiscountView.setTypeface(bodyTypeface);
			holder.mSharePriceView.setTypeface(titleTypeface);
			
			if (position == mSelectedPosition) {
				holder.mItemLayout.setBackgroundResource(itemLayoutResId());
				holder.mTitleView.setTextColor(selectedTextColorInt());
				holder.mPriceView.setTextColor(selectedTextColorInt());
				holder.mDetailView.setTextColor(selectedTextColorInt());
				holder.mDetailView.setVisibility(View.VISIBLE);
			} else {
				// Unselected rows hide the detail text, so its colour is left unchanged here.
				holder.mItemLayout.setBackgroundResource(R.drawable.bg_shop_unselected);
				holder.mTitleView.setTextColor(Color.parseColor("#9EA7B3"));
				holder.mPriceView.setTextColor(Color.parseColor("#9EA7B3"));
				holder.mDetailView.setVisibility(View.GONE);
			}
			
			// Padding is set after the background because setBackgroundResource can replace a
			// view's padding with the drawable's own.
			setLayoutPadding(holder.mItemLayout);
		}
		
		return vi;
	}	
	
	/**
	 * Converts dp to whole pixels by truncation; at a density of 2.0, 25 dp gives 50 px.
	 */
	private int getPx(int dimensionDp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionDp, mContext.getResources().getDisplayMetrics());
	}
	
	/**
	 * Any mode other than 1 takes the share drawable here, and the share colour in
	 * selectedTextColorInt.
	 */
	private int itemLayoutResId() {
		return (shopType == 1) ? R.drawable.bg_shop_cart_selected : R.drawable.bg_shop_share_selected;
	}
	
	private int selectedTextColorInt() {
		return (shopType == 1) ? Color.parseColor("#E78282") : Color.parseColor("#83AADB");
	}
	
	private void setLayoutPadding(RelativeLayout layout) {
		layout.setPadding(getPx(25), getPx(15), getPx(25), getPx(15));
	}
	
	public void changeShopType() {
		shopType = (shopType == 1) ? 2 : 1;
		notifyDataSetChanged();
	}
	
	/**
	 * The callback receives the id before the list is told to redraw. With a callback set, an
	 * out-of-range position throws from the list lookup before the redraw.
	 */
	public void onItemSelected(int position) {
		mSelectedPosition = position;
		if (mCallback != null) mCallback.itemSelected(productsList.get(mSelectedPosition).id);
		notifyDataSetChanged();
	}
	
	public void setCallBack(ProductListAdapterCallback callback) {
		mCallback = callback;
	}
}
