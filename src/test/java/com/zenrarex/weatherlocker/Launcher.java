/*
 * Starts the app from its launcher activity and follows each activity it starts until a
 * WeathersActivity shows, with Standin serving requests. Each screen first runs for 1000 ms of
 * device time. show then prints its class and its visible non-empty texts and writes a PNG of one
 * rendered frame under screens.dir (target/screens by default). Host.follow waits up to 30000 ms
 * of device time for the next started activity. When none comes it returns null, which ends the
 * loop as well.
 */
package com.zenrarex.weatherlocker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.Standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as Android does (see README): the launcher activity, then each activity it starts,
 * until the weather screen shows, against the stand-in server. Prints each screen's activity and visible texts and saves a PNG of
 * each in target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Standin.start();
        Activity activity = Host.launch();
        for (int screen = 1; activity != null; screen++) {
            Host.run(activity, 1000);
            show(activity, screen);
            // Matched by simple name, so any class called WeathersActivity stops the walk here,
            // after its screen is saved.
            if (activity.getClass().getSimpleName().equals("WeathersActivity")) {
                break;
            }
            activity = Host.follow(activity, 30000);
        }
        Standin.stop();
    }

    private static void show(Activity activity, int screen) throws IOException {
        System.out.println("== Screen " + screen + ": " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        Bitmap bitmap = Host.draw(activity);
        // Files are named by screen number and simple class name, for example
        // 3-WeathersActivity.png, so a later run overwrites earlier ones.
        File file = new File(System.getProperty("screens.dir", "target/screens"),
                screen + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is hidden, so a whole hidden subtree is
        // skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
