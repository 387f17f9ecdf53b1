/*
 * An alert dialog asking for agreement to use the current location. Only Agree records through
 * PrefUtils that the question was asked; Don't agree only logs, so that choice does not set the
 * flag. The existing onDetach then closes the host activity.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.PrefUtils;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGD;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

/**
 * Asks user about if WeatherLocker could use current location
 * for retrieving weather data from wunderground.com.
 */
public class AskLocationUsageFragment extends DialogFragment implements DialogInterface.OnClickListener {

    private static final String TAG = makeLogTag(AskLocationUsageFragment.class);

    /**
     * Constructor
     */
    public AskLocationUsageFragment() {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The asked flag is set to true here only, so a decline leaves it at its earlier
                // value.
                PrefUtils.markAskedLocationUsage(getActivity(), true);
                LOGD(TAG, "POSITIVE");
                break;

            // This case only logs and reaches the end of the switch; no preference changes.
            case DialogInterface.BUTTON_NEGATIVE:
                LOGD(TAG, "NEGATIVE");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.ask_location_usage_title))
                .setMessage(getString(R.string.ask_location_usage_desc))
                .setPositiveButton(getString(R.string.agree), this)
                .setNegativeButton(getString(R.string.dont_agree), this).create();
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
