/*
 * Referral account data: codes, purchased items, credit and a result code with message.
 */
package com.zenrarex.weatherlocker.model;

public class ReferralInfo {

  public String email;

  public String referral_code;

  public String friend_code;

  public String[] purchased_items;

  public Result result;

  public int credit;

  public static class Result {

    public float code;

    public String msg;
  }
}
