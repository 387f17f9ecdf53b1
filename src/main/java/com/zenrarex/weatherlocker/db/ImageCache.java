/*
 * ORMLite entity for one cached background image. It records the weather type, day/night value,
 * source URL, author, aspect ratio, local file path and update time, plus a USING flag. The public
 * *_FIELD_NAME constants name the columns that DatabaseHelper filters and orders on, and each of
 * those columns is indexed.
 */
package com.zenrarex.weatherlocker.db;

import com.j256.ormlite.field.DatabaseField;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCache {

  public static final String TYPE_FIELD_NAME = "TYPE";
  public static final String DAYNIGHT_FIELD_NAME = "DAYNIGHT";
  public static final String UPDATED_DATE_FIELD_NAME = "UPDATED_DATE";
  public static final String USING_FIELD_NAME = "USING";
  public static final String URL_FIELD_NAME = "URL";

  /**
   * Assigned by the database on insert; the public constructor leaves it at 0.
   */
  @DatabaseField(generatedId = true)
  int id;

  @DatabaseField(columnName = TYPE_FIELD_NAME, index = true)
  int type;

  @DatabaseField(columnName = DAYNIGHT_FIELD_NAME, index = true)
  String daynight;

  @DatabaseField(columnName = URL_FIELD_NAME, index = true)
  String url;

  @DatabaseField
  String author;

  /**
   * Set for rows currently shown as backgrounds; such rows are exempt from pruning in
   * DatabaseHelper.
   */
  @DatabaseField(columnName = USING_FIELD_NAME, index = true)
  boolean using;

  @DatabaseField
  float ratio;

  /**
   * No columnName is given, so the column takes the field name cached_path.
   */
  @DatabaseField
  String cached_path;

  @DatabaseField(columnName = UPDATED_DATE_FIELD_NAME, index = true)
  Date updated_date;

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("id=").append(this.id);
    sb.append(", ").append("type=").append(this.type);
    sb.append(", ").append("daynight=").append(this.daynight);
    sb.append(", ").append("url=").append(this.url);
    sb.append(", ").append("author=").append(this.author);
    sb.append(", ").append("using=").append(this.using);
    sb.append(", ").append("ratio=").append(this.ratio);
    sb.append(", ").append("cached_path=").append(this.cached_path);
    // Needs updated_date to be non-null; the public constructor always sets it.
    SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S");
    sb.append(", ").append("date=").append(fmt.format(this.updated_date));
    return sb.toString();
  }

  ImageCache() {
    // ORMLite needs a no-arg constructor
  }

  /**
   * millis becomes updated_date, which decides the newest-first order used for loading and
   * pruning.
   */
  public ImageCache(long millis, int type, String daynight, String url, boolean using, float ratio, String cached_path, String author) {
    this.type = type;
    this.daynight = daynight;
    this.url = url;
    this.using = using;
    this.ratio = ratio;
    this.cached_path = cached_path;
    this.updated_date = new Date(millis);
    this.author = author;
  }

  public String getAuthor() {
    return author;
  }

  public String getPath() {
    return cached_path;
  }

  public float getRatio() {
    return ratio;
  }

  public Date getUpdatedDate() {
    return updated_date;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Changes only this object; the caller must persist it through a DAO update.
   */
  public void setUsing(boolean using) {
    this.using = using;
  }
}
