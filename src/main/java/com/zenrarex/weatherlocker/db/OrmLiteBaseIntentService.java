package com.zenrarex.weatherlocker.db;

import android.app.IntentService;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * IntentService counterpart of ORMLite's base classes. It takes one helper reference from
 * OpenHelperManager on first use and gives it back in onDestroy.
 */
public abstract class OrmLiteBaseIntentService<H extends OrmLiteSqliteOpenHelper> extends IntentService {

  private H mHelper;

  public OrmLiteBaseIntentService(String name) {
    super(name);
  }

  /**
   * Return a connection source to the database that can be used while the service is executing.
   */
  public ConnectionSource getConnectionSource() {
    return getHelper().getConnectionSource();
  }

  /**
   * Supplies the helper instance; called by {@link #getHelper()} the first time a helper is needed.
   */
  protected H getHelperInternal(Context context) {
    @SuppressWarnings("unchecked")
    H newHelper = (H) OpenHelperManager.getHelper(context);
    return newHelper;
  }

  /**
   * Get a helper for this service, creating it lazily.
   */
  public H getHelper() {
    // Synchronized because onHandleIntent runs on the worker thread while lifecycle calls run on
    // the main thread.
    synchronized (this) {
      if (mHelper == null) {
        mHelper = getHelperInternal(this);
      }
      return mHelper;
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    releaseHelper(mHelper);
  }

  /**
   * Release the helper through {@link OpenHelperManager#release}.
   */
  protected void releaseHelper(H helper) {
    // Releases only when a helper was actually obtained, so OpenHelperManager's reference count is
    // not decremented for a service that never touched the database.
    if (helper != null) {
      OpenHelperManager.release();
    }
  }

}
