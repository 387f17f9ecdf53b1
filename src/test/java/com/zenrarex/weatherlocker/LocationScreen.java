package com.zenrarex.weatherlocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.zenrarex.weatherlocker.ui.activity.LocationActivity;
import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings' location choice: "use exact location" opens LocationActivity. */
abstract class LocationScreen extends ServerBacked {

    Activity settings;

    /** The device has had a fix in Seoul before Settings opens. */
    @Before
    public void openSettings() throws Exception {
        PrefUtils.setFusedLocation(Host.app(), System.currentTimeMillis(), (float) Host.LAT, (float) Host.LNG, 20f);
        settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        Host.run(settings, 200);
    }

    LocationActivity openLocation() throws Exception {
        settings.findViewById(R.id.tv_settings_btn_location).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        LocationActivity location = (LocationActivity) Host.follow(settings, 1000);
        Host.run(location, 300);
        return location;
    }

    /** Lets the app run until done holds, for at most 10 s of device time. */
    static void await(Activity activity, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.run(activity, 100);
        }
    }

    /** Lets the app run until its AsyncTasks are done, then delivers their results. */
    static void settle(Activity activity) {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(activity, () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        Host.run(activity, 100);
    }

    /** Types the text into the search box and waits for the results. */
    static ListView type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_loc_text_search_box)).setText(text);
        final ListView list = (ListView) activity.findViewById(R.id.lv_loc_text_search_list);
        await(activity, () -> list.getChildCount() > 0);
        return list;
    }

    static void tap(View view, float x, float y) {
        swipe(view, x, y, x, y);
    }

    /** A finger down at (x0, y0), moved to (x1, y1) in a few steps and lifted there. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
