/*
 * Checks the live wallpaper reached from Settings. The wallpaper button yields a chooser intent
 * that names a component. engine() checks the manifest declaration for that component, builds the
 * service once and creates engines from it, and the @After hook destroys those engines. gl() reads
 * the engine's private renderer and gives it a 1080x1920 surface through the BackgroundGpu shadow.
 * Its recorded draws expose blur (a narrower width), panning (x) and the current photo (texture
 * and color). Touches are delivered only when the engine's window flags allow them, and the main
 * looper is idled to pass the blur timeout.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zenrarex.weatherlocker.BackgroundGpu.Draw;
import com.zenrarex.weatherlocker.ui.activity.SettingsActivity;
import com.zenrarex.weatherlocker.ui.background.BackgroundRenderer;
import com.zenrarex.weatherlocker.ui.background.ImageResource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The background package is instrumented so the BackgroundGpu shadows replace the GL calls the
 * renderer makes.
 */
@Config(instrumentedPackages = "com.zenrarex.weatherlocker.ui.background",
        shadows = {BackgroundGpu.class, BackgroundGpu.Utils.class})
public class WallpaperServiceTest extends ServerBacked {
    // Built once per test; every engine, preview included, is created by this one service
    // instance.
    private WallpaperService service;
    // Engines still alive at the end of a test; a test that destroys an engine itself removes it
    // from this list first, so it is not destroyed twice.
    private final List<WallpaperService.Engine> engines = new ArrayList<>();

    @Before
    public void freshGpu() {
        // Clears the draws and surfaces recorded by earlier tests, so index 0 of a draw list
        // belongs to this test.
        BackgroundGpu.reset();
    }

    @After
    public void destroyEngines() {
        for (WallpaperService.Engine engine : engines) {
            engine.onDestroy();
        }
    }

    /** The intent Settings' wallpaper button sends. */
    private static Intent chooser(Activity settings) {
        settings.findViewById(R.id.tv_settings_btn_wallpaper).performClick();
        // The click only records the started intent; reading it from the shadow consumes it, so
        // each call returns the newest chooser.
        return shadowOf(settings).getNextStartedActivity();
    }

    /** The system binds the live wallpaper service the manifest declares and creates an engine. */
    private WallpaperService.Engine engine(ComponentName component) throws Exception {
        PackageManager pm = Host.app().getPackageManager();
        // Resolves this package's wallpaper service; get(0) throws if the manifest declares none.
        ResolveInfo declared = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(Host.app().getPackageName()), PackageManager.GET_META_DATA).get(0);
        assertEquals(component.getClassName(), declared.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_WALLPAPER, declared.serviceInfo.permission);
        // The wallpaper metadata must point to the wallpaper XML resource.
        assertEquals(R.xml.wallpaper, declared.serviceInfo.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        // Reuses the service, so a second engine for the chooser preview comes from the same
        // instance as the home engine.
        if (service == null) {
            service = Robolectric.buildService(Class.forName(component.getClassName())
                    .asSubclass(WallpaperService.class)).create().get();
        }
        WallpaperService.Engine engine = service.onCreateEngine();
        // onCreate gets no SurfaceHolder; the surface is provided separately by gl().
        engine.onCreate(null);
        engines.add(engine);
        return engine;
    }

    /** The renderer the engine gave its GL thread, once its 1080x1920 surface exists. */
    private static BackgroundRenderer gl(WallpaperService.Engine engine) {
        // Read by field name, so renaming mRenderer in the engine breaks every test here.
        BackgroundRenderer renderer = ReflectionHelpers.getField(engine, "mRenderer");
        BackgroundGpu.surface(renderer, 1080, 1920);
        return renderer;
    }

    /** The system hands a wallpaper touches only when it asked for them. */
    private static void doubleTap(WallpaperService.Engine engine) {
        // With FLAG_NOT_TOUCHABLE set the taps are dropped, as the system would drop them, and the
        // blur assertions then fail.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
            return;
        }
        // Sends down, up, down and up at t, t+60, t+120 and t+180 ms, all at 540,960, the middle
        // of the 1080x1920 surface.
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            engine.onTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 540, 960, 0));
        }
    }

    private static void idle(long ms) {
        // Advances the main looper clock, running every delayed post due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** J51 */
    @Test
    public void settingsSetsTheLiveWallpaperWhichBlursPansAndFollowsTheWeather() throws Exception {
        // A copy, so later calls to photosDownloaded cannot alter the photos compared against the
        // first draw.
        List<ImageResource> downloaded = new ArrayList<>(BackgroundRendererTest.photosDownloaded());
        Activity settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        Intent chooser = chooser(settings);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        WallpaperService.Engine engine =
                engine(chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        BackgroundRenderer gl = gl(engine);

        // The first draw is blurred, with the color of the first downloaded photo.
        Draw blurred = BackgroundGpu.draw(gl).get(0);
        assertEquals(BackgroundGpu.color(downloaded.get(0)), blurred.color);
        doubleTap(engine);
        Draw sharp = BackgroundGpu.draw(gl).get(0);
        assertEquals(downloaded.get(0).width, sharp.width);
        // Sharp draws at the photo's own width, and the blurred draw is narrower.
        assertTrue(blurred.width < sharp.width);
        assertEquals(0f, sharp.x, 0f);

        // An xOffset of 1 with a step of .25 and a pixel offset of -1080 is the last of five home
        // pages, so the drawn image must move left of 0.
        engine.onOffsetsChanged(1f, 0f, .25f, 0f, -1080, 0);
        assertTrue(BackgroundGpu.draw(gl).get(0).x < 0);

        // After the photos are downloaded again, the next draw uses a different texture, colored
        // as the new first photo.
        List<ImageResource> photos = BackgroundRendererTest.photosDownloaded();
        Draw updated = BackgroundGpu.draw(gl).get(0);
        assertNotEquals(sharp.texture, updated.texture);
        assertEquals(BackgroundGpu.color(photos.get(0)), updated.color);
    }

    /** A swipe while sharp restarts the 5 s; the chooser's preview engine came and went meanwhile. */
    @Test
    public void theTappedWallpaperBlursAgainAfterFiveQuietSeconds() throws Exception {
        ComponentName component = chooser(Host.start(new Intent(Host.app(), SettingsActivity.class)))
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        WallpaperService.Engine home = engine(component);
        BackgroundRenderer gl = gl(home);
        // Width of the blurred draw, used as the baseline.
        int blurred = BackgroundGpu.draw(gl).get(0).width;
        // A second engine stands for the chooser preview and is destroyed at once; the home engine
        // must keep working after it is gone.
        WallpaperService.Engine preview = engine(component);
        engines.remove(preview);
        preview.onDestroy();

        doubleTap(home);
        // Timeline: tap at 0, swipe at 4000, still sharp at 8000 (4000 ms after the swipe),
        // blurred at 9100 (5100 ms after it).
        idle(4000);
        home.onOffsetsChanged(.5f, 0f, .25f, 0f, -540, 0);
        idle(4000);
        assertTrue(BackgroundGpu.draw(gl).get(0).width > blurred);
        idle(1100);
        assertEquals(blurred, BackgroundGpu.draw(gl).get(0).width);
    }

    @Test
    public void onlyAWallpaperActuallySetIsReportedAsSet() throws Exception {
        Activity settings = Host.start(new Intent(Host.app(), SettingsActivity.class));
        Intent chooser = chooser(settings);
        // A canceled result must show no toast; only RESULT_OK shows the success string.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.successfully_set), ShadowToast.getTextOfLatestToast());
    }
}
