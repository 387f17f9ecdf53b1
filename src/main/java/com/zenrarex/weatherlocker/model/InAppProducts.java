/*
 * Holds one in-app product listing: id, display texts, discount and price strings, a share price
 * and whether sharing is offered. The constructor sets all of these, though the fields stay
 * public.
 */
package com.zenrarex.weatherlocker.model;

public class InAppProducts {

  public String id;

  public String title;

  public String detail;

  public String discountRate;

  public String price;

  public int sharePrice;

  public boolean isShareAvailable;

  public InAppProducts(String id, String title, String detail, String discountRate, String price, int sharePrice, boolean isShareAvailable) {
    this.id = id;
    this.title = title;
    this.detail = detail;
    this.discountRate = discountRate;
    this.price = price;
    this.sharePrice = sharePrice;
    this.isShareAvailable = isShareAvailable;
  }
}
