/*
 * Keeps a row of icon tabs in step with a ViewPager. setViewPager registers this view as the
 * pager's page change listener and builds one tab per page from the adapter. A tap on a tab goes
 * through setCurrentItem, which moves the pager and marks the tab; page changes made by swiping
 * come back through onPageSelected. All three page events are also passed on to the listener given
 * to setOnPageChangeListener. setViewPager must be called first, because setCurrentItem and
 * notifyDataSetChanged use mViewPager directly.
 */
package com.zenrarex.weatherlocker.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

/**
 * A row of tabs, one per page, each showing the icon its IconPagerAdapter gives for that page.
 * Tapping a tab selects its page; the tab of the current page is shown selected. The pager's
 * adapter must implement IconPagerAdapter.
 */
public class TabIconPageIndicator extends HorizontalScrollView implements PageIndicator {

    private final LinearLayout mTabLayout;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Index of the marked tab, kept across tab rebuilds and clamped when the page count shrinks.
     */
    private int mSelectedTabIndex;

    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            setCurrentItem((Integer) view.getTag());
        }
    };

    public TabIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // With few tabs the row is stretched to the full width and the tabs share it.
        setFillViewport(true);

        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Passing the same pager again returns early, so this view is never added twice as its
        // listener.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // Read before the tabs are built, so the rebuild marks the pager's current page.
        mSelectedTabIndex = mViewPager.getCurrentItem();
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);
        // When the page changes, the pager also calls onPageSelected, so selectTab may run twice
        // for one tap; it only sets state, so running it again does no harm.
        selectTab(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        mTabLayout.removeAllViews();
        // An adapter that is not an IconPagerAdapter throws ClassCastException here.
        IconPagerAdapter adapter = (IconPagerAdapter) mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(adapter.getIconResId(i));
            tab.setScaleType(ImageView.ScaleType.CENTER);
            tab.setBackgroundResource(com.viewpagerindicator.R.drawable.vpi__tab_indicator);
            tab.setFocusable(true);
            tab.setTag(i);
            tab.setOnClickListener(mTabClickListener);
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Clamps after a shrink: index 5 with 3 pages becomes 2. With no pages it becomes -1, and
        // selectTab then marks nothing, because getChildAt(-1) returns null.
        if (mSelectedTabIndex >= count) {
            mSelectedTabIndex = count - 1;
        }
        selectTab(mSelectedTabIndex);
        requestLayout();
    }

    private void selectTab(int index) {
        mSelectedTabIndex = index;
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            mTabLayout.getChildAt(i).setSelected(i == index);
        }
        final View selected = mTabLayout.getChildAt(index);
        if (selected != null) {
            // Brings the selected tab into view once the row is laid out.
            post(new Runnable() {
                @Override
                public void run() {
                    // Centres the tab: for a tab at left 720 and 360 wide in a 1080-wide view, the
                    // target x is 720 - (1080 - 360) / 2 = 360.
                    smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
                }
            });
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is marked before the outside listener is told.
        selectTab(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
