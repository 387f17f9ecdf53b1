/*
 * Drives the settings hub through the account chooser that guards the feedback and referral-code
 * buttons, then checks what follows. The chosen Google address and an 8-character referral code
 * are saved, feedback opens prefilled, and the referral dialog reports a bad format, an unknown
 * code, a successful credit and a repeated code. tapPastAccountGate must run first; after that,
 * each enter is followed by a submit, which waits for the server reply before the toast is read.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.zenrarex.weatherlocker.model.ReferralInfo;
import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.ui.activity.UserFeedbackActivity;
import com.zenrarex.weatherlocker.util.IabUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J41 the Google account gate, J43 registering a friend's referral code. */
public class SettingsAccountTest extends ServerBacked {

    static final String EMAIL = "user@example.com";

    /** Opens the hub on a device with a Google account and taps the button; the gate asks for the account. */
    static Activity tapPastAccountGate(int buttonId) throws Exception {
        // A non-Google account is added first, so the single chooser entry checked below shows
        // that only the com.google account is offered.
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account("someone@example.com", "org.example"));
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account(EMAIL, "com.google"));
        Activity settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        settings.findViewById(buttonId).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getCount());
        shadowOf(chooser).clickOnItem(0);
        // Gives the account choice time to be saved and the referral info to arrive before callers
        // read the stored account and code.
        Host.run(settings, 1500);
        return settings;
    }

    @Test
    public void accountChoiceOpensFeedbackAndFetchesReferralInfo() throws Exception {
        Activity settings = tapPastAccountGate(R.id.tv_settings_btn_feedback);

        assertEquals(EMAIL, PrefUtils.getUserAccountExist(settings));
        assertEquals(8, PrefUtils.getUserReferralCodeExist(settings).length());
        Activity feedback = Host.follow(settings, 1000);
        assertTrue(feedback instanceof UserFeedbackActivity);
        assertEquals(EMAIL, ((TextView) feedback.findViewById(R.id.et_email)).getText().toString());
    }

    @Test
    public void referralCodeDialogShowsEachOutcome() throws Exception {
        Activity settings = tapPastAccountGate(R.id.tv_settings_btn_code);
        // The friend's code comes from the same backend, asked directly with the email as an
        // encoded query parameter, so the test needs no fixed code.
        String friendCode = new Gson().fromJson(HttpRequest.get("https://api.weather-backend.example/referral/info",
                true, "email", "friend@example.com").body(), ReferralInfo.class).referral_code;

        AlertDialog dialog = enter(settings, "bad-code");
        assertEquals(settings.getString(R.string.register_invalid_format),
                ((TextView) dialog.findViewById(R.id.tv_code_check)).getText().toString());
        submit(settings, dialog);
        assertEquals(settings.getString(R.string.register_code_error_msg_400), ShadowToast.getTextOfLatestToast());

        // Eight characters pass the format check, so this reaches the server and is refused as
        // unknown.
        submit(settings, enter(settings, "UNKNOWN1"));
        assertEquals(settings.getString(R.string.register_code_error_msg_404_1), ShadowToast.getTextOfLatestToast());

        submit(settings, enter(settings, friendCode));
        assertEquals(1, IabUtils.getUserCredit(settings));

        // Reusing the code after it already credited the account gives a different refusal, so
        // these steps must stay in this order.
        submit(settings, enter(settings, friendCode));
        assertEquals(settings.getString(R.string.register_code_error_msg_404_2), ShadowToast.getTextOfLatestToast());
    }

    /** Types the code into the referral dialog (opened by the tap unless it is already open). */
    static AlertDialog enter(Activity settings, String code) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A failed submit may leave the dialog open or closed; either way a showing dialog is
        // returned, reopened by tapping the code button when needed.
        if (!dialog.isShowing()) {
            settings.findViewById(R.id.tv_settings_btn_code).performClick();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        ((EditText) dialog.findViewById(R.id.et_code)).setText(code);
        return dialog;
    }

    static void submit(Activity settings, AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(settings, 1500);
    }
}
