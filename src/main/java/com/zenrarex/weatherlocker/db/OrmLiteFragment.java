package com.zenrarex.weatherlocker.db;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Fragment counterpart of ORMLite's base classes. It takes one helper reference from
 * OpenHelperManager on first use and gives it back in onDestroy.
 */
public abstract class OrmLiteFragment extends Fragment {

  private DatabaseHelper mHelper;

  /**
   * Get a helper for this fragment, creating it lazily.
   *
   * @throws IllegalStateException when the fragment is not attached to an activity
   */
  public DatabaseHelper getHelper() {
    if (mHelper == null) {
      Activity activity = getActivity();
      if (activity == null) {
        throw new IllegalStateException("Fragment is not attached to an activity");
      }
      mHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
    }
    return mHelper;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases only when a helper was actually obtained, and only once.
    if (mHelper != null) {
      OpenHelperManager.releaseHelper();
      mHelper = null;
    }
  }

}
