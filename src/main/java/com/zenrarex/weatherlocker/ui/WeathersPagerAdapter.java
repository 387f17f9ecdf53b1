package com.zenrarex.weatherlocker.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zenrarex.weatherlocker.ui.fragment.WeatherFragment;

import java.util.List;

/**
 * Pages over the weather fragments the activity holds; the list is used as given, not copied.
 */
public class WeathersPagerAdapter extends FragmentPagerAdapter {

    private List<WeatherFragment> mFragments;

    public WeathersPagerAdapter(FragmentManager fm, List<WeatherFragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /** After a restore the pager shows the fragment the manager kept, so the list holds that one. */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        WeatherFragment fragment = (WeatherFragment) super.instantiateItem(container, position);
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
