/*
 * An alert dialog asking whether mobile data may be used. Allow clears the wifi-only preference,
 * commits it synchronously and then asks the application to start a weather update. Don't allow
 * changes nothing. The existing onDetach finishes the host activity afterwards.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

/**
 * Asks user about if WeatherLocker could use mobile data network
 * for retrieving weather data from wunderground.com.
 */
public class AskDataNetworkUsageFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = makeLogTag(AskDataNetworkUsageFragment.class);

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // commit() writes synchronously, so the wifi-only flag is already false when the
                // update intent is sent just below.
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .edit();

                editor.putBoolean(getString(R.string.pref_key_wifi_only), false);
                editor.commit();

                LOGV(TAG, "DialogInterface.BUTTON_POSITIVE");
                // This relies on the application context being a WLApplication; otherwise the cast
                // throws ClassCastException.
                WLApplication application =
                        (WLApplication) getActivity().getApplicationContext();

                application.callUpdateWeatherIntent();
                break;

            // Declining leaves the preference as it was, and no update is requested.
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.ask_data_network_usage_title))
                .setMessage(getString(R.string.ask_data_network_usage_desc))
                .setPositiveButton(getString(R.string.allow), this)
                .setNegativeButton(getString(R.string.dont_allow), this).create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Finishes the host activity whenever the dialog detaches, whichever button was pressed,
        // unless a configuration change recreates it.
        if (!getActivity().isChangingConfigurations())
            getActivity().finish();
    }
}
