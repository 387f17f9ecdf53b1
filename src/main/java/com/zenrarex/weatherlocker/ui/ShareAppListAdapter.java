/*
 * Backs a grid of share targets in which each cell shows only the icon of one ShareApp, loaded
 * through the package manager from its resolveInfo. The adapter reads the list it was given
 * directly, so count and items follow whatever that list holds at bind time. getView inflates a
 * cell once and keeps its icon view in a ViewHolder tag for reuse.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ShareApp;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.List;

public class ShareAppListAdapter extends BaseAdapter {

    private static final String TAG = LogUtils.makeLogTag(ShareAppListAdapter.class);

    private LayoutInflater inflater = null;

    private Context mContext;
    private List<ShareApp> mShareAppList;

    private static class ViewHolder {
        public ImageView iconView;
    }

    public ShareAppListAdapter(Context context, List<ShareApp> list) {
        mContext = context;
        mShareAppList = list;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // An empty list yields an empty grid.
        return mShareAppList.size();
    }

    @Override
    public Object getItem(int position) {
        return mShareAppList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.share_frag_grid_item, null);

            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.iv_share_app_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShareApp item = (ShareApp) getItem(position);

        // The icon is loaded again on every bind, not cached with the item.
        holder.iconView.setImageDrawable(item.resolveInfo.loadIcon(mContext.getPackageManager()));

        return convertView;
    }
}
