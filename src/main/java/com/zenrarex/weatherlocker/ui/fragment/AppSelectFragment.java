/*
 * A dialog fragment that lists launchable activities in pages of a grid, with a search box that
 * filters them by label. Picking an app reports it, together with the position given to
 * newInstance, to the host activity if it implements OnTargetSetListener, and then dismisses.
 * onAttach works out the page size, onViewCreated wires the pager, indicator and search box, and
 * onStart sizes the window and starts a background load. The load and filter tasks each do their
 * work in doInBackground and then, on the UI thread, refill mFilteredActivityInfoList in place and
 * notify the pager. Every page's adapter reads that list from its own offset.
 */
package com.zenrarex.weatherlocker.ui.fragment;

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

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.ui.ActivityInfoWrapper;
import com.zenrarex.weatherlocker.ui.ApplicationListAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

/**
 * It shows list of installed applications for favor shortcut target.
 * Since there are many apps installed into device, we need to paging like view
 * for holding them to avoid from having long-scroll.
 */
public class AppSelectFragment extends DialogFragment {

    /**
     * The argument key for the slot number that is passed back unchanged in onTargetSet.
     */
    private static final String ARGS_POSITION   = "POSITION";
    private static final String TAG             = makeLogTag(AppSelectFragment.class);

    private Activity                mActivity;
    /**
     * The full sorted list of activities. The filter task reads only a copy of it, taken in
     * onPreExecute.
     */
    private List<ActivityInfoWrapper> mActivityInfoList         = new ArrayList<>();
    /**
     * The list the pages show. It is shared by reference with every ApplicationListAdapter, so it
     * must be changed in place and only on the UI thread.
     */
    private List<ActivityInfoWrapper> mFilteredActivityInfoList = new ArrayList<>();
    /**
     * Items per page, equal to columns times rows. Set in onAttach.
     */
    private int                     mItemCnt;
    /**
     * The slot number from newInstance, or 0 if there were no arguments. It is reported back as
     * given.
     */
    private int                     mPosition;
    private SharedPreferences       mPrefs;
    private ProgressBar             mProgressBar;
    private EditText                mSearchView;
    private ViewPager               mViewPager;

    /**
     * Class that arranges ApplicationListAdapter into ViewPager.
     */
    private class ApplicationListPagerAdapter extends PagerAdapter {

        /**
         * Live page views and their grid adapters, keyed by page index. destroyItem removes
         * entries and notifyDataSetChanged refreshes the adapters that remain.
         */
        private SparseArray<View> mViews = new SparseArray<>();
        private SparseArray<ApplicationListAdapter> mAdapters = new SparseArray<>();

        public ApplicationListPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LOGV(TAG, "destroyItem(ViewGroup, " + position + ", " + object + ")");
            // Forgetting both entries keeps notifyDataSetChanged from touching pages the pager has
            // dropped.
            container.removeView(mViews.get(position));
            mViews.delete(position);
            mAdapters.delete(position);
        }

        @Override
        public int getCount() {
            LOGV(TAG, "getCount() => " + mFilteredActivityInfoList.size());
            // Ceiling division over the filtered list the pages show. E.g. 45 apps at 20 per
            // page gives (45+19)/20 = 3 pages; no apps gives 0. mItemCnt must be positive.
            return (mFilteredActivityInfoList.size() + mItemCnt - 1) / mItemCnt;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LOGV(TAG, "instantiateItem(ViewGroup, " + position + ")");
            LayoutInflater inflater =
                    (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent. The view is added to the container explicitly below.
            FrameLayout rootLayout = (FrameLayout)
                    inflater.inflate(R.layout.app_list_grid, null);

            GridView gridView = (GridView) rootLayout.findViewById(R.id.app_list_grid_view);
            // The index of this page's first item; for example, page 2 at 20 per page starts at
            // 40.
            final int offset = position * mItemCnt;

            // The adapter gets the whole filtered list plus the offset and page size, so it
            // indexes from the offset itself.
            ApplicationListAdapter adapter = new ApplicationListAdapter(
                    mActivity, mItemCnt, mFilteredActivityInfoList, offset);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    LOGV(TAG, "onItemClick(AdapterView<?>, "
                                    + view + ", "
                                    + position + ", "
                                    + id + ")");

                    if (mActivity instanceof OnTargetSetListener) {
                        // The grid position counts within the page, so the offset is added back.
                        // For example, page 1, cell 3, at 20 per page is item 23.
                        ActivityInfoWrapper wrapper =
                                mFilteredActivityInfoList.get(offset + position);
                        ((OnTargetSetListener) mActivity).onTargetSet(mPosition, wrapper);
                    }

                    // Dismisses whether or not the host implements the listener.
                    dismiss();
                }
            });

            // The page view itself is returned as the key, which matches the identity check in
            // isViewFromObject.
            container.addView(rootLayout);
            mAdapters.put(position, adapter);
            mViews.put(position, rootLayout);

            return rootLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The default getItemPosition keeps existing pages, so their grid adapters are refreshed
         * directly here. super then lets the pager re-read getCount.
         */
        @Override
        public void notifyDataSetChanged() {
            int size = mAdapters.size();
            LOGV(TAG, "notifyDataSetChanged() :: mAdapters.size() => " + size);

            for (int i = 0; i < size; i++) {
                mAdapters.valueAt(i).notifyDataSetChanged();
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Activities which may be represented as {@link android.content.pm.ActivityInfo} from
     * {@link android.content.pm.PackageManager} will be loaded
     * on background thread via this class.
     * Result list will be passed to ApplicationListPagerAdapter for representing.
     */
    private class LoadActivityInfosTask extends AsyncTask<Void, Void, List<ActivityInfoWrapper>> {

        private final String TAG = makeLogTag(LoadActivityInfosTask.class);

        @Override
        protected List<ActivityInfoWrapper> doInBackground(Void... params) {
            LOGV(TAG, "doInBackground(Void...)");

            // Queries MAIN/LAUNCHER activities, which are the entries a home screen lists.
            PackageManager manager = mActivity.getPackageManager();
            Intent intent =  new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            final List<ResolveInfo> infoList = manager.queryIntentActivities(intent, 0);

            List<ActivityInfoWrapper> wrappers = new ArrayList<>();
            for (ResolveInfo info : infoList) {
                ActivityInfo activityInfo = info.activityInfo;
                ActivityInfoWrapper wrapper = new ActivityInfoWrapper();
                wrapper.packageName = activityInfo.packageName;
                wrapper.className = activityInfo.name;
                // Loading icons and labels happens here, off the UI thread.
                wrapper.icon = activityInfo.loadIcon(manager);

                CharSequence label = activityInfo.loadLabel(manager);
                // A null label becomes "", so filtering can call toLowerCase on it. An empty label
                // matches only an empty search.
                if (label == null) {
                    wrapper.label = "";
                } else {
                    wrapper.label = label.toString();
                }

                wrappers.add(wrapper);
            }

            // Sorts by ActivityInfoWrapper's natural order.
            Collections.sort(wrappers);
            LOGV(TAG, "queryApplicationList() => " + wrappers.size() + " items");

            return wrappers;
        }

        @Override
        protected void onPostExecute(List<ActivityInfoWrapper> wrappers) {
            LOGV(TAG, "onPostExecute(List<ActivityInfoWrapper>)");

            // Both lists are reset to the full result. Any earlier filter result is replaced, even
            // if the search box still holds text.
            mActivityInfoList.clear();
            mActivityInfoList.addAll(wrappers);

            mFilteredActivityInfoList.clear();
            mFilteredActivityInfoList.addAll(wrappers);

            ApplicationListPagerAdapter pagerAdapter =
                    (ApplicationListPagerAdapter) mViewPager.getAdapter();
            pagerAdapter.notifyDataSetChanged();
            // The page count may have changed, so the pager goes back to the first page.
            mViewPager.setCurrentItem(0);

            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            LOGV(TAG, "onPreExecute()");
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * It makes apps filtered by words user entered into search box.
     */
    private class FilterActivityInfosTask extends AsyncTask<String, Void, List<ActivityInfoWrapper>> {

        private final String TAG = makeLogTag(FilterActivityInfosTask.class);

        /** The full list as it was when the filter started, so the UI thread may refill it. */
        private List<ActivityInfoWrapper> mAll;

        @Override
        protected List<ActivityInfoWrapper> doInBackground(String... params) {
            LOGV(TAG, "doInBackground(String...)");

            // With no argument the word is "", which every label contains. Lowercasing uses the
            // default locale, on both sides.
            String searchWord = params.length == 0 ? "" : params[0].toLowerCase();

            List<ActivityInfoWrapper> filtered = new ArrayList<>();

            for (ActivityInfoWrapper wrapper : mAll) {
                // A case-insensitive substring match; for example, "ma" matches "Maps" and
                // "Gmail".
                if (wrapper.label.toLowerCase().contains(searchWord)) {
                    filtered.add(wrapper);
                }
            }

            LOGV(TAG, "filtering result => " + filtered.size() + " items");

            return filtered;
        }

        @Override
        protected void onPostExecute(List<ActivityInfoWrapper> filtered) {
            LOGV(TAG, "onPostExecute(List<ActivityInfoWrapper>)");

            // The list is refilled in place, on the UI thread, because the page adapters hold a
            // reference to it.
            mFilteredActivityInfoList.clear();
            mFilteredActivityInfoList.addAll(filtered);

            ApplicationListPagerAdapter pagerAdapter =
                    (ApplicationListPagerAdapter) mViewPager.getAdapter();
            pagerAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(0);

            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            LOGV(TAG, "onPreExecute()");
            // The full list is copied on the UI thread before the background work starts. This way
            // doInBackground never reads a list that a load task may be refilling.
            mAll = new ArrayList<>(mActivityInfoList);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Constructor
     */
    public AppSelectFragment() {

    }

    /**
     * Factory method
     */
    public static AppSelectFragment newInstance(int position) {
        AppSelectFragment fragment = new AppSelectFragment();

        Bundle args = new Bundle();
        args.putInt(ARGS_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;

        // Calculate size of page and counts of them via specified by config files
        Resources res = mActivity.getResources();
        // For example, 4 columns and 5 rows give 20 items per page. getCount divides by this
        // value, so both resources must be positive.
        mItemCnt = res.getInteger(R.integer.app_selector_column_cnt)
                * res.getInteger(R.integer.app_selector_row_cnt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPosition = getArguments().getInt(ARGS_POSITION);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar. This runs before the dialog receives its content, as
        // requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.app_select_fragment, container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // When the fragment is not shown as a dialog, the window is not sized and no load starts,
        // so the pages stay empty. Each start runs a new load.
        if (getDialog() != null) {
            // Set dialog width and height
            int width = (int) getResources().getDimension(R.dimen.app_select_frg_width);
            int height = (int) getResources().getDimension(R.dimen.app_select_frg_height);
            getDialog().getWindow().setLayout(width, height);

            new LoadActivityInfosTask().execute();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup ViewPager. It will be a container of GridViews or ListViews
        // that have information of installed apps
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        mViewPager = (ViewPager) view.findViewById(R.id.vp_app_list);
        // The adapter is set before any task runs, because both tasks cast getAdapter() in
        // onPostExecute.
        mViewPager.setAdapter(new ApplicationListPagerAdapter());

        CirclePageIndicator pageIndicator = (CirclePageIndicator)
                view.findViewById(R.id.indicator);

        // The indicator library requires the pager to have an adapter already, so this comes after
        // setAdapter.
        pageIndicator.setViewPager(mViewPager);

        mSearchView = (EditText) view.findViewById(R.id.et_search_box);
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts its own filter task over the full list. Typing "ma" runs one
                // task for "m" and another for "ma".
                new FilterActivityInfosTask().execute(s.toString());
            }
        });
    }

    /**
     * OnTargetSetListener to handle ActivityInfoWrapper of app user selected.
     */
    public interface OnTargetSetListener {
        /**
         * position is the value that was given to newInstance.
         */
        void onTargetSet(int position, ActivityInfoWrapper wrapper);
    }
}
