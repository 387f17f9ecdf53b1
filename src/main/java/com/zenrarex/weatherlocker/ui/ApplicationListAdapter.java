/*
 * Shows one slice of a shared list of icon-and-label entries in a grid: at most mItemCnt entries
 * starting at index mOffset, so several adapters over one list can each present a different page.
 * getCount and getItem both shift the adapter position by mOffset. getView builds or reuses a grid
 * cell and fills its icon and title from the entry at that shifted index.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.List;

public class ApplicationListAdapter extends BaseAdapter {
	private static final String TAG = LogUtils.makeLogTag(ApplicationListAdapter.class);
	
	private LayoutInflater inflater = null;
	
	private PackageManager mPackageManager;
	private Context mContext;
	private List<ActivityInfoWrapper> mActivityInfoList;
	/**
	 * Page size: the most entries this adapter shows, even when more entries follow mOffset.
	 */
	private int mItemCnt;
	private int mOffset;
	
	private static class ViewHolder {
		public ImageView iconView;
		public TextView titleView;
	}
	
	public ApplicationListAdapter(Context context, int itemCnt, List<ActivityInfoWrapper> activityInfoList, int offset) {
		mContext = context;
		mItemCnt = itemCnt;
		mActivityInfoList = activityInfoList;
		mOffset = offset;		
		mPackageManager = context.getPackageManager();
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override 
	public int getCount() {
		LogUtils.LOGV(TAG, "ApplicationListAdapter::getCount() => "+Math.min(mItemCnt, mActivityInfoList.size() - mOffset));
		// The last page may be short: with 20 entries, offset 16 and page size 8, this gives
		// min(8, 4) = 4.
		return Math.min(mItemCnt, mActivityInfoList.size()-mOffset);
	}

	@Override
	public Object getItem(int position) {
		LogUtils.LOGV(TAG, "getItem("+position+") => "+(mOffset+position));
		// Adapter position 0 maps to list index mOffset, so each page starts where the previous
		// one ended.
		return mActivityInfoList.get(mOffset+position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.app_list_grid_item, null);
				
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.app_item_icon);
			holder.titleView = (TextView) convertView.findViewById(R.id.app_item_title);

			// Caching the looked-up views in the tag lets recycled cells skip findViewById on
			// later binds.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ActivityInfoWrapper item = (ActivityInfoWrapper) getItem(position);
		holder.iconView.setImageDrawable(item.icon);
		holder.titleView.setText(item.label);
		
		return convertView;
	}
	
}
