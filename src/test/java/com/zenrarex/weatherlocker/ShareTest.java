/*
 * Checks the settings share button end to end. The test registers three apps that accept shared
 * text and adds a device Google account, then answers the account dialog. It follows into the
 * share host activity and runs it so the referral code arrives. The code on screen is checked
 * against the referral server's own record, and the tapped app must receive an ACTION_SEND intent
 * that carries it. A second test blocks the shared AsyncTask executor with a latch, so the share
 * dialog can be dismissed while its request is still pending, and then checks that the late reply
 * is still stored.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.github.kevinsawicki.http.HttpRequest;
import com.zenrarex.weatherlocker.ui.activity.SettingsFragmentActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

import standin.Standin;

/** Sharing the app with the user's referral code, from settings behind the Google-account question. */
public class ShareTest extends ServerBacked {

    @Test
    public void sharesTheReferralCodeToTheTappedAppFavouritesFirst() throws Exception {
        // Three packages are registered here; the grid must later hold all three, and grid
        // position 1 must resolve to the first package in this array.
        for (String pkg : new String[]{"com.whatsapp", "org.example.chat", "com.facebook.katana"}) {
            takesSharedText(pkg);
        }
        // The account must exist before settings opens, so that item 0 of the account dialog picks
        // it.
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account("kim@example.com", "com.google"));
        Activity settings = Host.settings();
        settings.findViewById(R.id.tv_settings_btn_share).performClick();
        // Answering the account question is what lets settings go on to the share screen; without
        // this tap nothing is started.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Takes the activity that settings started, then runs it for up to 1000 ms so the pending
        // referral request can complete and fill the code view.
        FragmentActivity host = (FragmentActivity) Host.follow(settings, 1000);
        Host.run(host, 1000);

        View share = host.getSupportFragmentManager().findFragmentByTag("share_fragment").getView();
        String code = ShopTest.text(share, R.id.tv_share_code_value);
        // The server is queried directly with the same email, so the code shown on screen must be
        // the one the server holds for that account.
        assertTrue(HttpRequest.get("https://referral-api.example/referral/info", true, "email", "kim@example.com")
                .body().contains("\"referral_code\":\"" + code + "\""));
        assertFalse(Standin.cleartext().contains("/referral/info")); // the email went over https
        GridView apps = (GridView) share.findViewById(R.id.gv_apps);
        assertEquals(3, apps.getAdapter().getCount());

        // Clicking position 1 must send ACTION_SEND to the first-registered package, with the code
        // at the very end of the shared text.
        apps.performItemClick(apps.getChildAt(1), 1, 0);
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("My referral code : " + code));
    }

    @Test
    public void theCodeIsStoredWhenTheDialogIsClosedBeforeItArrives() throws Exception {
        // With the account already stored, the account dialog is skipped, and ACTION_SHARE goes
        // straight to the share fragment.
        PrefUtils.setUserAccount(Host.app(), "kim@example.com"); // chosen earlier; no code is stored yet
        CountDownLatch slowNetwork = new CountDownLatch(1);
        // AsyncTask.execute runs on the serial executor, so every task queued after this one waits
        // until the latch is released.
        AsyncTask.execute(() -> { // the app's requests wait their turn behind this one
            try {
                slowNetwork.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        FragmentActivity host;
        try {
            host = (FragmentActivity) Host.start(new Intent(Host.app(), SettingsFragmentActivity.class)
                    .setAction(SettingsFragmentActivity.ACTION_SHARE));
            ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("share_fragment")).dismiss();
            host.getSupportFragmentManager().executePendingTransactions();
            // Dismissing the dialog must finish its host activity even though the referral request
            // is still blocked.
            assertTrue(host.isFinishing());
        } finally {
            // This sits in finally so the executor is unblocked even when an assertion above
            // fails; otherwise later work would queue forever behind the waiting task.
            slowNetwork.countDown(); // the reply arrives
        }
        Host.run(host, 1000);
        // Running the already finishing host lets the delayed reply be handled, and the stored
        // value must no longer be the "CODE_NOT_EXIST" marker.
        assertNotEquals("CODE_NOT_EXIST", PrefUtils.getUserReferralCodeExist(host));
    }

    /** An app on the device that takes ACTION_SEND text. */
    private static void takesSharedText(String pkg) throws Exception {
        // Each fake app gets one activity named after its package plus ".Send", with a filter for
        // ACTION_SEND, the DEFAULT category and text/plain.
        ComponentName send = new ComponentName(pkg, pkg + ".Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(send);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(send, filter);
    }
}
