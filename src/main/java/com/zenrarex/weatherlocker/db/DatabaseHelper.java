/*
 * Manages the SQLite database of cached background images through ORMLite and turns that cache
 * into the app's active background list. The helper creates one checked and one unchecked
 * ImageCache DAO on first use and clears both in close, so a reopened helper builds fresh ones.
 * updateImageResources clears every row's USING flag, marks the newest rows of a weather type as
 * in use, and stores file-backed resources, or a bundled default, on WLApplication.
 * removeOutdatedCache prunes old rows and files of a type and day/night value. It touches only
 * rows without the USING flag, so the set chosen by the last update is kept.
 */
package com.zenrarex.weatherlocker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.ui.background.AssetImageResource;
import com.zenrarex.weatherlocker.ui.background.FileImageResource;
import com.zenrarex.weatherlocker.ui.background.ImageResource;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

  private Context mContext;

  private static final String TAG = LogUtils.makeLogTag(DatabaseHelper.class);

  private static final String DATABASE_NAME = "weatherlock.db";
  /**
   * Raising this version makes onUpgrade drop the ImageCache table and recreate it empty, so every
   * cached row is lost; the image files are not deleted there.
   */
  private static final int DATABASE_VERSION = 4;

  /**
   * Upper bound on the rows that updateImageResources turns into backgrounds; it is a long because
   * QueryBuilder.limit takes a Long.
   */
  private static final long THE_NUMBER_OF_LOADED_IMAGES = 7;

  /**
   * Both DAOs are built on first request and reset to null in close, so none is reused after the
   * connection is closed.
   */
  private Dao<ImageCache, Integer> imageCacheDao = null;

  private RuntimeExceptionDao<ImageCache, Integer> imageCacheRuntimeDao = null;

  public DatabaseHelper(Context context) {
    // The last argument is the raw resource holding the pregenerated ORMLite table config, which
    // lets ORMLite skip annotation scanning at runtime.
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    mContext = context;
  }


  @Override
  public void close() {
    super.close();
    imageCacheDao = null;
    imageCacheRuntimeDao = null;
  }

  /**
   * Checked variant with the same lazy caching as getImageCacheDao; it throws SQLException instead
   * of wrapping it, and overloads the inherited getDao(Class).
   */
  public Dao<ImageCache, Integer> getDao() throws SQLException {
    if (imageCacheDao == null) {
      imageCacheDao = getDao(ImageCache.class);
    }
    return imageCacheDao;
  }

  public RuntimeExceptionDao<ImageCache, Integer> getImageCacheDao() {
    if (imageCacheRuntimeDao == null) {
      imageCacheRuntimeDao = getRuntimeExceptionDao(ImageCache.class);
    }
    return imageCacheRuntimeDao;
  }

  @Override
  public void onCreate(SQLiteDatabase database,
                       ConnectionSource connectionSource) {
    try {
      LogUtils.LOGI(DatabaseHelper.class.getName(), "onCreate");
      TableUtils.createTable(connectionSource, ImageCache.class);
    } catch (SQLException e) {
      LogUtils.LOGE(DatabaseHelper.class.getName(), "Can't create database", e);
      // Rethrown unchecked because this callback cannot throw SQLException; without the table
      // every later DAO call would fail.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase database,
                        ConnectionSource connectionSource, int oldVersion, int newVersion) {
    try {
      LogUtils.LOGI(DatabaseHelper.class.getName(), "onUpgrade");
      // The true argument makes dropTable ignore errors, for example when the table does not exist
      // yet.
      TableUtils.dropTable(connectionSource, ImageCache.class, true);
      onCreate(database, connectionSource);
    } catch (SQLException e) {
      LogUtils.LOGE(DatabaseHelper.class.getName(), "Can't drop databases", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Keeps the ten newest unused rows for the revised type and this day/night value, and removes
   * older ones. Rows come back newest first. Files of entries from index 10 on are deleted, then
   * rows older than the tenth entry's date are removed. Example: with 14 unused rows, entries 0 to
   * 9 stay and the files of entries 10 to 13 are deleted. SQL errors are only logged.
   */
  public void removeOutdatedCache(int weatherType, String daynight) {
    weatherType = TimeUtils.reviseWeatherType(weatherType, daynight);
    RuntimeExceptionDao<ImageCache, Integer> runtimeDao = getImageCacheDao();
    try {
      List<ImageCache> cachedImages = runtimeDao.queryBuilder()
          .orderBy(ImageCache.UPDATED_DATE_FIELD_NAME, false)
          .where()
          .eq(ImageCache.TYPE_FIELD_NAME, weatherType)
          .and()
          .eq(ImageCache.DAYNIGHT_FIELD_NAME, daynight)
          .and()
          .eq(ImageCache.USING_FIELD_NAME, false).query();
      // Ten or fewer unused rows means there is nothing to prune.
      if (cachedImages.size() == 0 || cachedImages.size() <= 10) {
        return;
      }
      // Index 9 is the tenth newest row; its date is the cutoff for the row delete below.
      Date standardDate = cachedImages.get(9).getUpdatedDate();
      for (int i = 10; i < cachedImages.size(); i++) {
        File cachedFile = new File(cachedImages.get(i).getPath());
        LogUtils.LOGV(TAG, "Deleting file " + cachedFile + "(" + cachedImages.get(i).getUrl() + ")");
        cachedFile.delete();
      }
      DeleteBuilder<ImageCache, Integer> deleteBuilder = runtimeDao.deleteBuilder();
      deleteBuilder.where()
          .eq(ImageCache.TYPE_FIELD_NAME, weatherType)
          .and()
          .eq(ImageCache.USING_FIELD_NAME, false)
          .and()
          .lt(ImageCache.UPDATED_DATE_FIELD_NAME, standardDate);
      int deleted = deleteBuilder.delete();
      LogUtils.LOGD(TAG, "Cached image is deleted :: " + deleted + " row(s)");
    } catch (SQLException e) {
      LogUtils.LOGE(TAG, "Fail to execute sql", e);
    }
  }

  /**
   * Resets USING on every row, loads up to seven newest rows of the revised type, and marks each
   * of them in use. Each one becomes a FileImageResource. The resulting list replaces
   * app.imageResources.
   */
  public void updateImageResources(int weatherType) {
    LogUtils.LOGV(TAG, "updateImageResources(" + weatherType + ")");
    weatherType = TimeUtils.reviseWeatherType(weatherType);
    WLApplication app = (WLApplication) mContext.getApplicationContext();
    RuntimeExceptionDao<ImageCache, Integer> runtimeDao = getImageCacheDao();
    List<ImageCache> imageCaches;
    ArrayList<ImageResource> imageResources = new ArrayList<ImageResource>();

    try {
      UpdateBuilder<ImageCache, Integer> updateBuilder = runtimeDao.updateBuilder();
      // Clears USING on rows of every type, so only the batch chosen below stays marked;
      // removeOutdatedCache skips marked rows.
      updateBuilder.updateColumnValue(ImageCache.USING_FIELD_NAME, false);
      updateBuilder.update();
      PreparedQuery<ImageCache> query = runtimeDao.queryBuilder()
          .limit(THE_NUMBER_OF_LOADED_IMAGES)
          .orderBy(ImageCache.UPDATED_DATE_FIELD_NAME, false)
          .where()
          .eq(ImageCache.TYPE_FIELD_NAME, weatherType).prepare();
      imageCaches = runtimeDao.query(query);

      for (ImageCache imageCache : imageCaches) {
        LogUtils.LOGV(TAG, "Found image Cache => " + imageCache);
        imageResources.add(new FileImageResource(app, imageCache.getPath(), imageCache.getAuthor(), imageCache.getRatio()));
        imageCache.setUsing(true);
        // Each row is written back on its own, because setUsing changes only the object in memory.
        runtimeDao.update(imageCache);
      }
      LogUtils.LOGV(TAG, "imageCaches.size() => " + imageCaches.size());
    } catch (SQLException e) {
      // On an SQL error the list may be partly filled; the default below is used only if it is
      // still empty.
      LogUtils.LOGE(TAG, "Fail to execute sql query", e);
    }

    // 가져온 이미지가 없을 경우, Default Image 로딩
    if (imageResources.size() == 0) {
      // The three default arrays are indexed by the revised weather type, so each needs an entry
      // for every value reviseWeatherType can return.
      int res = ResUtils.getResIdArray(mContext, R.array.weather_default_images)[weatherType];
      float ratio = ResUtils.getFloatArray(mContext, R.array.weather_default_image_ratios)[weatherType];
      String author = mContext.getResources().getStringArray(R.array.weather_default_image_authors)[weatherType];
      imageResources.add(new AssetImageResource(app, res, author, ratio));
    }

    // The list is replaced, not merged with the previous one.
    app.imageResources = imageResources;
  }
}
