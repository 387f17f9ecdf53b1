/*
 * Pairs a resolved share target with an integer priority for ordering.
 */
package com.zenrarex.weatherlocker.model;

import android.content.pm.ResolveInfo;

public class ShareApp {

  public ResolveInfo resolveInfo;

  public int priority;

  public ShareApp(ResolveInfo resolveInfo, int priority) {
    this.resolveInfo = resolveInfo;
    this.priority = priority;
  }
}
