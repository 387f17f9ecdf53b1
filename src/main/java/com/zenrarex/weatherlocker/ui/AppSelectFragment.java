/*
 * Lets the user pick a launchable app from a paged grid with a search box, and hands the choice to
 * the host activity. onStart sizes the window and starts a background load of every launcher
 * activity. The load sorts them and fills both the full list and the filtered list. Typing starts
 * a filter task that copies the full list on the UI thread, matches labels case-insensitively in
 * the background, then refills the filtered list. Each pager page shows one slice of the filtered
 * list, mItemCnt items long. A tap reports the position argument and the chosen entry to the host
 * if it implements OnTargetSetListener, then dismisses. onAttach must set mActivity and mItemCnt
 * before any page is built.
 */
package com.zenrarex.weatherlocker.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppSelectFragment extends DialogFragment {
	private final static String TAG = LogUtils.makeLogTag(AppSelectFragment.class);

	private Activity mActivity;
	private SharedPreferences mPrefs;
	/**
	 * Slot number given to newInstance. It is handed back unchanged as shortcutNumber, and is 0
	 * when no arguments were set.
	 */
	private int mPosition;

	private RelativeLayout mMainLayout;
	private ViewPager mViewPager;
	private ProgressBar mProgressBar;
	private EditText mSearchView;

	/**
	 * Sorted result of the last load. The filter task copies it, and the dialog never shows it
	 * directly.
	 */
	private List<ActivityInfoWrapper> mActivityInfoList = new ArrayList<ActivityInfoWrapper>();
	/**
	 * The list the pages display. Each grid adapter is handed this very list, so it is only ever
	 * cleared and refilled in place and never replaced.
	 */
	private List<ActivityInfoWrapper> mFilteredActivityInfoList = new ArrayList<ActivityInfoWrapper>();
	/**
	 * Items per page, equal to columns × rows: 4 columns by 3 rows gives 12.
	 */
	private int mItemCnt;

	private static final String ARGS_POSITION = "POSITION";

	/**
	 * Implemented by the host activity to receive the chosen app for a given slot.
	 */
	public interface OnTargetSetListener {
		public void onTargetSet(int shortcutNumber, ActivityInfoWrapper activityInfoWrapper);
	}

	public static AppSelectFragment newInstance(int position) {
		AppSelectFragment f = new AppSelectFragment();

		Bundle args = new Bundle();
		args.putInt(ARGS_POSITION, position);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.app_select_fragment, container, false);
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null)
			mPosition = getArguments().getInt(ARGS_POSITION);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested while the dialog is being created, before its content is
		// set.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mMainLayout = (RelativeLayout) view.findViewById(R.id.rl_btn_custom_main);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

		mViewPager = (ViewPager) view.findViewById(R.id.vp_app_list);
		mViewPager.setAdapter(new ApplicationListPagerAdapter());
		CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		indicator.setViewPager(mViewPager);

		mSearchView = (EditText) view.findViewById(R.id.et_search_box);
		mSearchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Each edit starts a new filter task with the whole current text. Clearing the box
			// yields an empty query, which matches every label.
			@Override
			public void afterTextChanged(Editable s) {
				FilterActivityInfosTask task = new FilterActivityInfosTask();
				task.execute(s.toString());
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a dialog, neither sizing nor loading happens.
		if (getDialog() != null) {
			int dialogWidth = (int) getResources().getDimension(R.dimen.app_select_frg_width);
			int dialogHeight = (int) getResources().getDimension(R.dimen.app_select_frg_height);
			getDialog().getWindow().setLayout(dialogWidth, dialogHeight);

			// The load runs on every onStart, so coming back to the dialog reloads the app list
			// and clears any filter result.
			new LoadActivityInfosTask().execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		
		final Resources r = mActivity.getResources();
		// Computed here because the page adapter reads it for slicing and page counting.
		mItemCnt = r.getInteger(R.integer.app_selector_column_cnt) * r.getInteger(R.integer.app_selector_row_cnt);
	}

	private class ApplicationListPagerAdapter extends PagerAdapter {
		/**
		 * Live pages and their grid adapters, keyed by page index, so destroyItem can remove them
		 * and notifyDataSetChanged can refresh them.
		 */
		private SparseArray<View> mViews = new SparseArray<View>();
		private SparseArray<ApplicationListAdapter> mAdapters = new SparseArray<ApplicationListAdapter>();

		public ApplicationListPagerAdapter() {
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			LogUtils.LOGV(TAG, "instantiateItem(ViewGroup, " + position + ")");

			LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			FrameLayout frameLayout = (FrameLayout) layoutInflater.inflate(R.layout.app_list_grid, null);
			GridView gridView = (GridView) frameLayout.findViewById(R.id.app_list_grid_view);

			// Index of the first list entry on this page. With 12 per page, page 2 starts at 24,
			// and grid item 5 maps to list index 29 in the click handler.
			final int offset = position * mItemCnt;
			ApplicationListAdapter appListAdapter = new ApplicationListAdapter(mActivity, mItemCnt, mFilteredActivityInfoList, offset);
			gridView.setAdapter(appListAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogUtils.LOGV(TAG, "onItemClick(AdapterView<?>, " + view + ", " + position + ", " + id + ")");

					// If the host does not implement the listener, a tap only closes the dialog.
					if (mActivity instanceof OnTargetSetListener) {
						ActivityInfoWrapper activityInfoWrapper = mFilteredActivityInfoList.get(position + offset);
						((OnTargetSetListener) mActivity).onTargetSet(mPosition, activityInfoWrapper);
					}

					AppSelectFragment.this.dismiss();
				}
			});

			// The inflated page is both added to the container and returned as the page key, which
			// isViewFromObject matches by identity.
			container.addView(frameLayout);

			mAdapters.put(position, appListAdapter);
			mViews.put(position, frameLayout);

			return frameLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			LogUtils.LOGV(TAG, "destroyItem(ViewGroup, " + position + ", " + object + ")");

			// The stored view is removed rather than the passed object, and both maps drop the
			// index so later refreshes skip this page.
			container.removeView(mViews.get(position));
			mViews.delete(position);
			mAdapters.delete(position);
		}

		@Override
		public int getCount() {
			LogUtils.LOGV(TAG, "getCount() => " + mFilteredActivityInfoList.size());

			// Ceiling division over the filtered list: 25 apps at 12 per page give 3 pages, and 0
			// apps give 0 pages.
			return (mFilteredActivityInfoList.size() + mItemCnt - 1) / mItemCnt;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		/**
		 * Refreshes every live page's grid adapter before the pager itself.
		 */
		@Override
		public void notifyDataSetChanged() {
			int len = mAdapters.size();
			LogUtils.LOGV(TAG, "notifyDataSetChanged() :: mAdapters.size() => " + len);
			for (int i = 0; i < len; i++) {
				mAdapters.valueAt(i).notifyDataSetChanged();
			}
			super.notifyDataSetChanged();
		}
	}

	private class LoadActivityInfosTask extends AsyncTask<Void, Void, List<ActivityInfoWrapper>> {
		private final String TAG = LogUtils.makeLogTag(LoadActivityInfosTask.class);

		@Override
		protected void onPreExecute() {
			LogUtils.LOGV(TAG, "onPreExecute()");

			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<ActivityInfoWrapper> doInBackground(Void... params) {
			LogUtils.LOGV(TAG, "doInBackground(Void...)");

			// Asks for every activity that handles a main/launcher intent. A package with several
			// launcher activities therefore gives several entries.
			PackageManager pm = mActivity.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, 0);

			List<ActivityInfoWrapper> activityInfoList = new ArrayList<ActivityInfoWrapper>();

			for (ResolveInfo resolveInfo : resolveInfoList) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				ActivityInfoWrapper item = new ActivityInfoWrapper();
				item.packageName = activityInfo.packageName;
				item.className = activityInfo.name;
				// Icons and labels are loaded here, off the UI thread.
				item.icon = activityInfo.loadIcon(pm);
				CharSequence label = activityInfo.loadLabel(pm);
				// A null label becomes empty so the filter's lowercase match never dereferences
				// null.
				if (label == null)
					item.label = "";
				else
					item.label = label.toString();

				activityInfoList.add(item);
			}
			// Ordering comes from ActivityInfoWrapper's own comparison.
			Collections.sort(activityInfoList);

			LogUtils.LOGV(TAG, "queryApplicationList() => " + activityInfoList.size() + " items");

			return activityInfoList;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(List<ActivityInfoWrapper> activityInfos) {
			LogUtils.LOGV(TAG, "onPostExecute(List<ActivityInfoWrapper>)");

			// Both lists are refilled in place. The filtered list starts as the full list, so any
			// earlier search result is dropped.
			mActivityInfoList.clear();
			mActivityInfoList.addAll(activityInfos);
			mFilteredActivityInfoList.clear();
			mFilteredActivityInfoList.addAll(activityInfos);
			ApplicationListPagerAdapter adapter = (ApplicationListPagerAdapter) mViewPager.getAdapter();
			adapter.notifyDataSetChanged();
			// Jumps back to the first page because the old page index may exceed the new page
			// count.
			mViewPager.setCurrentItem(0);

			mProgressBar.setVisibility(View.GONE);
		}
	}

	private class FilterActivityInfosTask extends AsyncTask<String, Void, List<ActivityInfoWrapper>> {
		private final String TAG = LogUtils.makeLogTag(FilterActivityInfosTask.class);

		/** The full list as it was when the filter started, so the UI thread may refill it. */
		private List<ActivityInfoWrapper> mAll;

		@Override
		protected void onPreExecute() {
			LogUtils.LOGV(TAG, "onPreExecute()");

			mAll = new ArrayList<ActivityInfoWrapper>(mActivityInfoList);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<ActivityInfoWrapper> doInBackground(String... queries) {
			LogUtils.LOGV(TAG, "doInBackground(String...)");

			final String query;
			// A missing argument is treated like an empty query, which keeps every entry.
			if (queries.length == 0)
				query = "";
			else
				query = queries[0].toLowerCase();

			List<ActivityInfoWrapper> filtered = new ArrayList<ActivityInfoWrapper>();
			for (ActivityInfoWrapper item : mAll) {
				if (item.label.toLowerCase().contains(query)) {
					filtered.add(item);
				}
			}

			LogUtils.LOGV(TAG, "filtering result => " + filtered.size() + " items");

			return filtered;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(List<ActivityInfoWrapper> filtered) {
			LogUtils.LOGV(TAG, "onPostExecute(List<ActivityInfoWrapper>)");

			// Refilled in place, on the UI thread, because the page adapters read this list.
			mFilteredActivityInfoList.clear();
			mFilteredActivityInfoList.addAll(filtered);

			ApplicationListPagerAdapter adapter = (ApplicationListPagerAdapter) mViewPager.getAdapter();
			adapter.notifyDataSetChanged();
			// Returns to the first page, since fewer matches can mean fewer pages than the current
			// index.
			mViewPager.setCurrentItem(0);

			mProgressBar.setVisibility(View.GONE);
		}
	}

}
