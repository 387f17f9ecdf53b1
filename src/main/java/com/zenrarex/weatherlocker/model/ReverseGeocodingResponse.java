/*
 * Parsed geocoding reply; Location reads only the first result's address components.
 */
package com.zenrarex.weatherlocker.model;

public class ReverseGeocodingResponse {

  public Result[] results;

  public String status;

  public static class Result {

    public String formatted_address;

    public AddressComponent[] address_components;
  }
}
