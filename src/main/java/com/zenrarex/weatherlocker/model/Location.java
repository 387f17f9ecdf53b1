/*
 * Holds a device position as float coordinates, with provider, accuracy, fix time and a short
 * readable address. update copies in a platform fix. doReverseGeocoding asks the Google Geocoding
 * web service about the current coordinates, and getShortAddress reduces the first result to a
 * short place name. A coordinate of -99999 on either axis makes isValid report the location as
 * unset.
 */
package com.zenrarex.weatherlocker.model;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.Arrays;
import java.util.Locale;

public class Location {

  private static final String TAG = LogUtils.makeLogTag(Location.class);

  public float latitude;

  public float longitude;

  public String shortAddress;

  public String provider;

  public float accuracy;

  public long time;

  public boolean isValid() {
    // -99999 marks an unset coordinate
    boolean result = latitude != -99999.0F && longitude != -99999.0F;
    LogUtils.LOGV(TAG, "isValid() => " + result);
    return result;
  }

  /**
   * Sets only the coordinates and address; provider, accuracy and time keep their defaults.
   */
  public static Location newInstance(float latitude, float longitude, String shortAddress) {
    Location location = new Location();
    location.latitude = latitude;
    location.longitude = longitude;
    location.shortAddress = shortAddress;
    return location;
  }

  /**
   * Blocking HTTP GET; the true argument URL-encodes the latlng, language and sensor parameters.
   * Only results[0] is used. Any failure is logged and leaves shortAddress unchanged.
   */
  public void doReverseGeocoding() {
    LogUtils.LOGV(TAG, "doReverseGeocoding()");
    try {
      String url = "http://maps.googleapis.com/maps/api/geocode/json";
      String response = HttpRequest.get(url, true, "latlng", latitude + "," + longitude, "language", Locale.getDefault().getLanguage(), "sensor", "false").body();
      Gson gson = new Gson();
      ReverseGeocodingResponse responseEntity = gson.fromJson(response, ReverseGeocodingResponse.class);
      if (responseEntity != null && responseEntity.results != null && responseEntity.results.length > 0) {
        this.shortAddress = getShortAddress(responseEntity.results[0].address_components);
      }
    } catch (HttpRequest.HttpRequestException e) {
      LogUtils.LOGE(TAG, "Reverse geocoding is failed", e);
    } catch (JsonParseException e) {
      LogUtils.LOGE(TAG, "Reverse geocoding is failed", e);
    } catch (Exception e) {
      LogUtils.LOGE(TAG, "Reverse geocoding is failed", e);
    }
  }

  /**
   * Picks at most two components. The area index is the last component typed sublocality, or if
   * there is none, the first typed administrative_area_level_1 or _2. The country index is the
   * first country component. If neither is found, all components are joined by spaces; with only a
   * country, its name is used. Example: [A sublocality, B locality, C admin_1, D country] gives
   * area 0 and country 3, so the result is "A C". Components print through toString, short name
   * first. Expects a non-null array.
   */
  public static String getShortAddress(AddressComponent[] addressComponents) {
    LogUtils.LOGV(TAG, "getShortAddress(AddressComponent[])");
    int candOffSublocality = -1;
    int candOffCountry = -1;
    for (int i = 0; i < addressComponents.length; i++) {
      if (candOffSublocality == -1) {
        if (Arrays.asList(addressComponents[i].types).contains("administrative_area_level_1") ||
            Arrays.asList(addressComponents[i].types).contains("administrative_area_level_2")) {
          candOffSublocality = i;
        }
      }
      if (Arrays.asList(addressComponents[i].types).contains("sublocality")) {
        candOffSublocality = i;
      }
      if (candOffCountry == -1) {
        if (Arrays.asList(addressComponents[i].types).contains("country")) {
          candOffCountry = i;
        }
      }
    }

    for (AddressComponent comp : addressComponents) {
      LogUtils.LOGV(TAG, comp.toString());
    }

    LogUtils.LOGV(TAG, "candOffCountry => " + candOffCountry);
    LogUtils.LOGV(TAG, "candOffSublocality => " + candOffSublocality);

    String locationString = "";
    if (candOffCountry == -1 && candOffSublocality == -1) {
      boolean isFirst = true;
      for (AddressComponent component : addressComponents) {
        if (!isFirst) {
          locationString += " ";
        }
        isFirst = false;
        locationString += component;
      }
    } else if (candOffSublocality == -1) {
      locationString += addressComponents[candOffCountry].toString();
    } else {
      // The test means at least one component lies between area and country; the one just before
      // the country is added.
      if (candOffCountry != -1 && candOffCountry - 1 > candOffSublocality) {
        locationString += addressComponents[candOffSublocality];
        locationString += " ";
        locationString += addressComponents[candOffCountry - 1];
      } else {
        // Country missing or adjacent to the area: the area alone.
        locationString += addressComponents[candOffSublocality].toString();
      }
    }
    return locationString;
  }

  /**
   * A null fix is ignored; the coordinates are narrowed from double to float.
   */
  public void update(android.location.Location location) {
    LogUtils.LOGV(TAG, "update(" + location + ")");
    if (location != null) {
      latitude = (float) location.getLatitude();
      longitude = (float) location.getLongitude();
      provider = location.getProvider();
      accuracy = location.getAccuracy();
      time = location.getTime();
      LogUtils.LOGV(TAG, "Updated to (" + latitude + ", " + longitude + ")");
    }
  }
}
