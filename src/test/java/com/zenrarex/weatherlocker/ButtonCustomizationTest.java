/*
 * Drives ButtonCustomizationActivity, opened from settings' shortcut button once a Google account
 * is picked, and checks the target list it saves, which the lock screen reads. The preference
 * string joins targets as owner/name entries with '-', while the GrabView's five-slot list shows a
 * slot with no saved target as null. Premium status decides whether a slot can be added and
 * whether a stored list longer than three survives; tapping a target opens an app picker, a long
 * press offers delete, and the centre button mirrors the order, saved when the screen stops.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrarex.weatherlocker.ui.activity.ButtonCustomizationActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsFragmentActivity;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.ui.fragment.AppSelectFragment;
import com.zenrarex.weatherlocker.ui.widget.grabview.GrabView;
import com.zenrarex.weatherlocker.ui.widget.grabview.Target;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The lock-screen button customizing screen, opened from settings behind the Google-account question. */
public class ButtonCustomizationTest extends ServerBacked {

    /**
     * Built-in targets are DFT/ plus an action; app targets are package/activity, as the search
     * test shows.
     */
    private static final String DEFAULTS = "DFT/UNLOCK-DFT/CAMERA-DFT/DETAIL";
    /**
     * The defaults with a second camera, a list only premium keeps.
     */
    private static final String FOUR = "DFT/UNLOCK-DFT/CAMERA-DFT/CAMERA-DFT/DETAIL";

    /**
     * Kept so a test can pause and stop the screen after open.
     */
    private ActivityController<ButtonCustomizationActivity> screen;

    @Test
    public void assignsAnAppFoundBySearchToATarget() throws Exception {
        // Two launcher apps, so a search can tell them apart.
        installLauncherApp("org.example.notes", "Notes");
        installLauncherApp("org.example.radio", "Radio");
        ButtonCustomizationActivity a = open();

        targets(a).get(0).getImageView().performClick(); // DFT/UNLOCK stays
        // Unlock can't be reassigned: a toast, and no picker is added.
        assertEquals(a.getString(R.string.button_customize_keep_unlock_msg), ShadowToast.getTextOfLatestToast());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("APP_SELECT_FRAGMENT"));

        targets(a).get(4).getImageView().performClick(); // DFT/DETAIL
        Host.run(a, 500);
        AppSelectFragment picker = (AppSelectFragment) a.getSupportFragmentManager()
                .findFragmentByTag("APP_SELECT_FRAGMENT");
        GridView page = pageGrid(picker, 0);
        // The unfiltered page shows at least three apps; other apps the device reports may add to
        // it.
        assertTrue(page.getAdapter().getCount() >= 3);

        ((EditText) picker.getView().findViewById(R.id.et_search_box)).setText("RAD");
        Host.run(a, 500);
        // The upper-case query still leaves Radio, the only label it matches, so matching ignores
        // case.
        page = pageGrid(picker, 0);
        assertEquals(1, page.getAdapter().getCount());
        page.performItemClick(page.getChildAt(0), 0, 0);
        Host.run(a, 300);

        // Picking the app removes the picker and saves it in Detail's place.
        assertFalse(picker.isAdded());
        assertEquals(a.getString(R.string.shortcut_changed), ShadowToast.getTextOfLatestToast());
        // What the lock screen reads
        assertEquals("DFT/UNLOCK-DFT/CAMERA-org.example.radio/org.example.radio.Main",
                PrefUtils.getTargetListStr(a));
        assertEquals(3, PrefUtils.getTargetList(a).size());
    }

    @Test
    public void addingASlotWithoutPurchaseAsksForTheShop() throws Exception {
        ButtonCustomizationActivity a = open();
        // With three targets, slot 1 is the add button between Unlock and Camera.
        assertEquals(Target.Type.ADD, targets(a).get(1).getType());

        targets(a).get(1).getImageView().performClick();

        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsFragmentActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("com.zenrarex.weatherlocker.SettingsFragmentActivity.ACTION_SHOP", shop.getAction());
        // Without premium the tap only opens the shop; the saved list is unchanged.
        assertEquals(DEFAULTS, PrefUtils.getTargetListStr(a));
    }

    @Test
    public void addingASlotWithPremiumAddsACameraButton() throws Exception {
        PrefUtils.setPremium(Host.app(), true);
        ButtonCustomizationActivity a = open();

        targets(a).get(1).getImageView().performClick();
        Host.run(a, 1000);

        // The new camera takes slot 1 and the add slot moves to index 2, shown as null.
        assertEquals("[DFT/UNLOCK, DFT/CAMERA, null, DFT/CAMERA, DFT/DETAIL]", targets(a).toString());
        assertEquals(FOUR, PrefUtils.getTargetListStr(a));
        assertEquals(4, PrefUtils.getTargetList(a).size());
    }

    @Test
    public void deletesATargetButKeepsThree() throws Exception {
        PrefUtils.setPremium(Host.app(), true);
        PrefUtils.setTargetListWithStr(Host.app(), FOUR);
        ButtonCustomizationActivity a = open();
        assertEquals("[DFT/UNLOCK, DFT/CAMERA, null, DFT/CAMERA, DFT/DETAIL]", targets(a).toString());

        Target camera = targets(a).get(1);
        // The long press must be handled, and 500 ms later the delete button has faded fully in.
        assertTrue(camera.getImageView().performLongClick());
        Host.run(a, 500);
        assertEquals(1f, camera.getDeleteButtonView().getAlpha(), 0.01f);
        camera.getDeleteButtonView().performClick();
        Host.run(a, 1000);
        assertEquals(DEFAULTS, PrefUtils.getTargetListStr(a));
        // Back at three targets the layout returns to the default one.
        assertEquals("[DFT/UNLOCK, null, DFT/CAMERA, null, DFT/DETAIL]", targets(a).toString());

        // With only three left, deleting Detail is refused with a toast and its delete button is
        // hidden again.
        Target detail = targets(a).get(4);
        detail.getImageView().performLongClick();
        detail.getDeleteButtonView().performClick();
        Host.run(a, 500);
        assertEquals(a.getString(R.string.button_customize_keep_three_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULTS, PrefUtils.getTargetListStr(a));
        assertEquals(0f, detail.getDeleteButtonView().getAlpha(), 0.01f);
    }

    @Test
    public void centreButtonMirrorsTheOrderAndLeavingKeepsIt() throws Exception {
        ButtonCustomizationActivity a = open();
        GrabView grabView = (GrabView) a.findViewById(R.id.grab_view);
        View unlock = targets(a).get(0).getImageView();
        // Unlock starts to the right of centre; after mirroring it sits to the left.
        assertTrue(unlock.getTranslationX() > 0);

        // the centre button is kept above the targets
        grabView.getChildAt(grabView.getChildCount() - 1).performClick();
        Host.run(a, 1000);
        assertTrue(unlock.getTranslationX() < 0);

        // The reverse flag is checked after stopping, when leaving the screen saves it.
        screen.pause().stop();
        assertTrue(PrefUtils.isTargetListReverse(a));

        // the lock screen, turned on and started as the screen comes on, is mirrored too: Detail is where Unlock was
        Activity settings = LockScreenTest.turnOn(Host.settings());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Activity lock = Host.follow(settings, 1000);
        LockScreenTest.dragTo(lock, 0);
        // Dragging to slot 0 opens the weather details, the action Detail holds.
        assertEquals(WeathersActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheThreePageTutorial() throws Exception {
        ButtonCustomizationActivity a = open();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        List<String> texts = new ArrayList<>();
        // The pager holds neighbouring pages as children, so texts are gathered from every child
        // and repeats skipped.
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            Host.run(a, 300);
            for (int c = 0; c < pager.getChildCount(); c++) {
                String text = ((TextView) pager.getChildAt(c).findViewById(R.id.tv_btn_custom_tut_text))
                        .getText().toString();
                if (!texts.contains(text)) {
                    texts.add(text);
                }
            }
        }
        assertTrue(texts.containsAll(List.of("Tap to app buttons", "Long press to delete", "Upgrade for buttons")));
    }

    @Test
    public void extraTargetsWithoutPurchaseAreResetToTheDefaults() throws Exception {
        PrefUtils.setTargetListWithStr(Host.app(), FOUR);
        ButtonCustomizationActivity a = open();

        // Opening without premium rewrites a four-target list to the defaults.
        assertEquals(DEFAULTS, PrefUtils.getTargetListStr(a));
        assertEquals("[DFT/UNLOCK, null, DFT/CAMERA, null, DFT/DETAIL]", targets(a).toString());
    }

    /** Settings' shortcut button, answered with the device's Google account. */
    private ButtonCustomizationActivity open() throws Exception {
        // The account question lists the device's Google accounts; one is added so there is an
        // item to pick.
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account("user@example.com", "com.google"));
        Activity settings = Host.settings();
        settings.findViewById(R.id.tv_settings_btn_shortcut).performClick();
        ListView accounts = ShadowAlertDialog.getLatestAlertDialog().getListView();
        accounts.performItemClick(null, 0, 0);

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(ButtonCustomizationActivity.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent settings started, so this test owns its controller.
        screen = Robolectric.buildActivity(ButtonCustomizationActivity.class, next).setup();
        Host.run(screen.get(), 200);
        return screen.get();
    }

    private static List<Target> targets(ButtonCustomizationActivity a) {
        return ((GrabView) a.findViewById(R.id.grab_view)).getTargetList();
    }

    private static GridView pageGrid(AppSelectFragment picker, int page) {
        ViewPager pager = (ViewPager) picker.getView().findViewById(R.id.vp_app_list);
        // Each page of the picker's pager holds a grid; page is the child index.
        return (GridView) pager.getChildAt(page).findViewById(R.id.app_list_grid_view);
    }

    /** An app on the device with a launcher entry. */
    static void installLauncherApp(String pkg, String label) {
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        // Registers the activity, labels it and gives it a MAIN/LAUNCHER filter so package queries
        // for launchable apps find it.
        ActivityInfo info = shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
