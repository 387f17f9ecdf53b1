/*
 * Snapshot of app settings, purchase flags, location details and last update times, for reporting.
 * toJSONString serializes every public field with Gson and logs the same JSON it returns. toString
 * builds a short debug summary, with Korean labels, of a subset of these fields.
 */
package com.zenrarex.weatherlocker.model;

import com.google.gson.Gson;
import com.zenrarex.weatherlocker.util.LogUtils;

public class Stats {

  private static final String TAG = LogUtils.makeLogTag(Stats.class);

  public String uuid;

  public String apiVersion;

  public String tempType;

  public String versionName;

  public int versionCode;

  public boolean enabled;

  public boolean customLocation;

  public double latitude;

  public double longitude;

  public String locationShortAddress;

  public boolean locationAvailable;

  public String locationProvider;

  public float locationAccuracy;

  public long locationTime;

  public boolean isAdFree;

  public boolean isButtonFree;

  public boolean isPremium;

  public boolean GPService;

  public boolean wifiOnly;

  public boolean format24hEnabled;

  public boolean vibrationEnabled;

  public boolean passwordEnabled;

  public long refreshFrequency;

  public String cameraAltnPkg;

  public boolean animEnabled;

  public String animComplexity;

  public String lastWeatherUpdated;

  public String lastImageUpdated;

  /**
   * toJson runs twice, once for the log line and once for the return value.
   */
  public String toJSONString() {
    Gson gson = new Gson();
    LogUtils.LOGV(TAG, "Stats result => " + gson.toJson(this));
    return gson.toJson(this);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("최종 날씨 갱신: ").append(lastWeatherUpdated);
    sb.append("\n최종 사진 갱신: ").append(lastImageUpdated);
    sb.append("\nUUID: ").append(uuid);
    sb.append("\n장소 수동 지정?: ").append(customLocation);
    sb.append("\n위/경도: lat=").append(latitude).append(", long=").append(longitude);
    sb.append("\n짧은주소: ").append(locationShortAddress);
    sb.append("\n주소 Provider: ").append(locationProvider);
    // Shows the age of the last location fix in minutes as (now - locationTime) / 60000, so a fix
    // 90000 ms old prints 1.5m ago. With locationTime left at 0 it prints the minutes since the
    // epoch.
    sb.append("\n마지막 주소 갱신 시각: ").append((System.currentTimeMillis() - locationTime) / 60000f).append("m ago");
    sb.append("\n서버 API Version: ").append(apiVersion);
    return sb.toString();
  }
}
