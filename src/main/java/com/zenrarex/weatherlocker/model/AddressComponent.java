/*
 * Address part parsed from geocoding JSON; it prints the short name, or the long name if that is
 * missing.
 */
package com.zenrarex.weatherlocker.model;

public class AddressComponent {

  public String long_name;

  public String short_name;

  public String[] types;

  public String toString() {
    return short_name != null ? short_name : long_name;
  }
}
