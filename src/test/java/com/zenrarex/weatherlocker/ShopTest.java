/*
 * Opens the shop fragment through settings buttons and reuses one settings activity, so each test
 * answers the account question only once. Billing purchases complete or not depending on the paid
 * flag of InAppBillingService, and the PrefUtils flags are read back to see what was unlocked and
 * whether it was reset at the next opening. Share-credit purchases depend on invitations posted
 * straight to the referral server. As the assertions show, two invitations give a credit of "2",
 * and a third makes enough for an item priced at 3. The static text helper is also used by the
 * share test.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonParser;
import com.zenrarex.weatherlocker.ui.fragment.ShopFragment;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Standin;

/** The shop, opened from settings behind the Google-account question: Play billing and share credit. */
public class ShopTest extends ServerBacked {

    /**
     * Email of the Google account that open adds, and the email under which the referral server is
     * queried for the user's code.
     */
    static final String EMAIL = "kim@example.com";

    /**
     * Null until the first open; later openings click buttons on this same activity, so the
     * account dialog is not answered again.
     */
    private Activity settings;

    @Test
    public void listsPremiumWithItsPriceAndAnUnpaidPurchaseUnlocksNothing() throws Exception {
        View shop = openShop(R.id.tv_settings_btn_shop);
        ListView products = (ListView) shop.findViewById(R.id.lv_products);
        // Only one product is listed, and row 0 is the premium item.
        assertEquals(1, products.getAdapter().getCount());
        assertEquals("Premium", text(products.getChildAt(0), R.id.tv_product_title));

        // Selects row 0, then buys; the paid flag is not set in this test, so nothing is recorded
        // and the button keeps its "Buy" label.
        products.performItemClick(products.getChildAt(0), 0, 0);
        shop.findViewById(R.id.rl_purchase_button).performClick();
        // Running 200 ms lets the billing reply be handled before the flags and the button label
        // are checked.
        Host.run(settings, 200);
        assertFalse(PrefUtils.hasAnyPurchase(settings));
        assertEquals("Buy", text(shop, R.id.tv_buy_btn));

        // the price the inventory brought is shown from the next opening on
        products = (ListView) openShop(R.id.tv_settings_btn_shop).findViewById(R.id.lv_products);
        // The price appears only on a fresh opening, after the inventory query of the previous
        // opening brought it.
        assertEquals("$2.99", text(products.getChildAt(0), R.id.tv_product_price));
    }

    @Test
    public void aPaidPurchaseUnlocksPremiumAndTheFlagsFollowTheInventory() throws Exception {
        // Set before the shop opens, so the purchase made through the billing service completes.
        InAppBillingService.setPaid(true);
        View shop = openShop(R.id.tv_settings_btn_shop);
        shop.findViewById(R.id.rl_purchase_button).performClick();
        Host.run(settings, 200);
        assertTrue(PrefUtils.isPremium(settings));
        assertEquals("Already purchased", text(shop, R.id.tv_buy_btn));
        // A second tap on an item already bought answers with a toast instead of starting another
        // purchase.
        shop.findViewById(R.id.rl_purchase_button).performClick();
        assertEquals("You already have this item.", ShadowToast.getTextOfLatestToast());

        // restored from the store at each opening; a buyer is offered the discounted premium
        ListView products = (ListView) openShop(R.id.tv_settings_btn_shop).findViewById(R.id.lv_products);
        assertTrue(PrefUtils.isPremium(settings));
        // Once premium is held, the listed product shows the discount rate.
        assertEquals("-25%", text(products.getChildAt(0), R.id.tv_discount_rate));
        // Reopening after the paid flag is cleared shows that the purchase flags are rebuilt from
        // the store's inventory at each opening, not kept from the earlier purchase.
        InAppBillingService.setPaid(false); // the store no longer holds the purchase
        openShop(R.id.tv_settings_btn_shop);
        assertFalse(PrefUtils.hasAnyPurchase(settings));
    }

    @Test
    public void plusOnTheButtonScreenOpensTheShopOnPremiumAndBuyingItAllowsMoreButtons() throws Exception {
        InAppBillingService.setPaid(true);
        Activity buttons = open(R.id.tv_settings_btn_shortcut);
        // Target index 1 of the grab view is expected to be the ADD target, whose image starts the
        // shop.
        Target plus = ((GrabView) buttons.findViewById(R.id.grab_view)).getTargetList().get(1);
        assertEquals(Target.Type.ADD, plus.getType());
        plus.getImageView().performClick();
        // The plus starts a new shop host, which is followed here; the purchase completes because
        // the paid flag was set.
        View shop = shop((FragmentActivity) Host.follow(buttons, 1000));
        shop.findViewById(R.id.rl_purchase_button).performClick();
        Host.run(buttons, 200);

        // After the purchase, the same plus tap adds a target, and the stored list holds four
        // entries.
        plus.getImageView().performClick();
        assertEquals(4, PrefUtils.getTargetList(buttons).size());
    }

    @Test
    public void buysWithShareCreditOnlyWhatIsSoldForCredit() throws Exception {
        // Reads the user's code straight from the server so that invitations can be registered
        // with it.
        String code = new JsonParser().parse(HttpRequest.get("http://referral-api.example/referral/info", true,
                "email", EMAIL).body()).getAsJsonObject().get("referral_code").getAsString();
        // Two invited friends make a credit of "2" in the credit view below.
        invite(code, "a@example.com", "b@example.com");
        FragmentActivity host = (FragmentActivity) open(R.id.tv_settings_btn_shop);
        ShopFragment shopFragment = (ShopFragment) host.getSupportFragmentManager().findFragmentByTag("shop_fragment");
        View shop = shop(host);
        // The credit panel stays hidden until the type icon is tapped.
        assertEquals(View.GONE, shop.findViewById(R.id.rl_shop_fragment_credit).getVisibility());

        // Credit mode shows the credit, and premium is refused because it is not sold for credit;
        // the refused tap then hides the panel again.
        shop.findViewById(R.id.iv_type).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.rl_shop_fragment_credit).getVisibility());
        assertEquals("2", text(shop, R.id.tv_credit));
        assertEquals("Not available for credit", text(shop, R.id.tv_buy_btn));
        shop.findViewById(R.id.rl_purchase_button).performClick();
        assertEquals("Not available for credit", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shop.findViewById(R.id.rl_shop_fragment_credit).getVisibility());

        // only "more shortcuts" is sold for credit (3), and the shop never lists it: its purchase, as the shop makes it
        shopFragment.purchaseItemWithCredit("03_more_shortcuts");
        Host.run(host, 1000);
        assertEquals("Not enough credit for this item.", ShadowToast.getTextOfLatestToast());
        invite(code, "c@example.com");
        shopFragment.purchaseItemWithCredit("03_more_shortcuts");
        Host.run(host, 1000);
        assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
        // The credit purchase sets the free-button flag, and the credit view is refreshed to "0".
        assertTrue(PrefUtils.isButtonFree(host));
        assertFalse(Standin.cleartext().contains("/referral/purchase")); // the email went over https
        assertEquals("0", text(shop, R.id.tv_credit));
        // A third attempt for an item already owned is answered with the already-purchased toast
        // and costs nothing.
        shopFragment.purchaseItemWithCredit("03_more_shortcuts");
        Host.run(host, 1000);
        assertEquals("You already have this item.", ShadowToast.getTextOfLatestToast());
    }

    /** Other users' devices register with the user's code. */
    private static void invite(String code, String... friends) {
        // Each friend is posted with the referrer code; body() reads the reply, so each
        // registration is complete before the next one is sent.
        for (String friend : friends) {
            HttpRequest.post("http://referral-api.example/referral/regist", true,
                    "referee_email", friend, "referrer_code", code).body();
        }
    }

    private View openShop(int button) throws Exception {
        // Opening and then settling are kept separate, because the premium-from-plus test reaches
        // the shop host without going through settings.
        return shop((FragmentActivity) open(button));
    }

    private static View shop(FragmentActivity host) {
        // Runs the host for 1000 ms so the fragment has created its views before it is looked up
        // by tag.
        Host.run(host, 1000);
        return host.getSupportFragmentManager().findFragmentByTag("shop_fragment").getView();
    }

    /** Taps a settings button; the first time, the device's Google account answers the account question. */
    private Activity open(int button) throws Exception {
        // On the first call the account is added before settings exists, and the dialog that the
        // first button raises is answered with item 0; later calls only click.
        if (settings == null) {
            shadowOf(AccountManager.get(Host.app())).addAccount(new Account(EMAIL, "com.google"));
            settings = Host.settings();
            settings.findViewById(button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        } else {
            settings.findViewById(button).performClick();
        }
        // Returns the activity that the button started, waiting up to 1000 ms for it.
        return Host.follow(settings, 1000);
    }

    static String text(View parent, int id) {
        // The view must be a TextView; any other view type throws ClassCastException, and a
        // missing id throws NullPointerException.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
