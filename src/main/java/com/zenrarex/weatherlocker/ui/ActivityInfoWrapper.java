/*
 * Holds an icon, label, package name and class name for one entry, and orders entries by label,
 * compared case-sensitively.
 */
package com.zenrarex.weatherlocker.ui;

import android.graphics.drawable.Drawable;

public class ActivityInfoWrapper implements Comparable<ActivityInfoWrapper> {
	public Drawable icon;
	public String label;
	public String packageName;
	public String className;

	@Override
	public int compareTo(ActivityInfoWrapper another) {
		return label.compareTo(another.label);
	}
	
}
