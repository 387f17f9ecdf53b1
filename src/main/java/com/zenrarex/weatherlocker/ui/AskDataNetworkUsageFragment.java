/*
 * Asks whether the app may use the data network. "Allow" stores false under the wifi-only
 * preference and asks the application to update the weather. "Don't allow" only closes the dialog
 * and changes nothing. When the fragment detaches, the host activity finishes.
 */
package com.zenrarex.weatherlocker.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.util.LogUtils;

public class AskDataNetworkUsageFragment extends DialogFragment implements DialogInterface.OnClickListener {
	private final static String TAG = LogUtils.makeLogTag(AskDataNetworkUsageFragment.class);

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Both buttons report to this fragment's onClick, which tells them apart by the button
		// constant.
		return new AlertDialog.Builder(getActivity()).setIcon(R.drawable.icon).setTitle(getString(R.string.ask_data_network_usage_title)).setMessage(getString(R.string.ask_data_network_usage_desc)).setPositiveButton(getString(R.string.allow), this)
				.setNegativeButton(getString(R.string.dont_allow), this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			SharedPreferences.Editor editor = prefs.edit();
			// commit writes synchronously, so the new value is stored before the weather update
			// below is requested.
			editor.putBoolean(getString(R.string.pref_key_wifi_only), false);
			editor.commit();

			LogUtils.LOGV(TAG, "DialogInterface.BUTTON_POSITIVE");

			WLApplication app = (WLApplication) getActivity().getApplicationContext();
			app.callUpdateWeatherIntent();

			break;

		// The negative button and any other value leave the preference unchanged.
		default:
			break;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Any way of leaving the dialog also ends the host activity, unless a configuration change
		// recreates it.
		if (!getActivity().isChangingConfigurations())
			getActivity().finish();
	}
}
