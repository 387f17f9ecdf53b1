/*
 * Tests the lock screen's OpenGL photo slideshow through the draw calls BackgroundGpu records.
 * Photos are first cached by a weather update on Wi-Fi, then the lock screen goes through a
 * screen-off and screen-on cycle and its renderer is taken from the GLSurfaceView and driven
 * directly, one frame per 25 ms of device time. Each frame's draws tell which photo is up, how the
 * cross-fade splits brightness, where a landscape photo sits and how many textures are kept; a
 * shader that fails to build must switch the animation off.
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zenrarex.weatherlocker.BackgroundGpu.Draw;
import com.zenrarex.weatherlocker.ui.activity.LockScreenActivity;
import com.zenrarex.weatherlocker.ui.background.ImageResource;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@Config(instrumentedPackages = "com.zenrarex.weatherlocker.ui.background",
        shadows = {BackgroundGpu.class, BackgroundGpu.Utils.class})
public class BackgroundRendererTest extends ServerBacked {
    private LockScreenActivity lock;
    private GLSurfaceView.Renderer gl;
    private List<Draw> last;

    // BackgroundGpu keeps its draws, textures and failShaders flag in static fields, so each test
    // starts by clearing them.
    @Before
    public void freshGpu() {
        BackgroundGpu.reset();
    }

    /** An earlier start left a fix; on Wi-Fi the app's weather update caches the photos for it. */
    static List<ImageResource> photosDownloaded() {
        WLApplication app = (WLApplication) Host.app();
        Host.useWifi();
        PrefUtils.setFusedLocation(app, System.currentTimeMillis(), (float) Host.LAT, (float) Host.LNG, 20f);
        // Draining the queue makes the service taken after callUpdateWeatherIntent the one that
        // call started.
        while (shadowOf(app).getNextStartedService() != null) {
            // what the app started before is not this test's business
        }
        app.callUpdateWeatherIntent();
        Service update = Host.startService(shadowOf(app).getNextStartedService());
        Host.waitFor(update, 60000);
        // The update must have stopped itself before its cached photos are read.
        assertTrue(shadowOf(update).isStoppedBySelf());
        return app.imageResources;
    }

    /** The screen goes off (ScreenReceiver starts the lock screen) and on again; 2 s later the GL thread runs. */
    private void showLockScreen() {
        Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF).setClass(Host.app(), LockScreenActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<LockScreenActivity> controller =
                Robolectric.buildActivity(LockScreenActivity.class, screenOff).setup();
        // Pausing, stopping and bringing the same activity back replays the screen going off and
        // on.
        controller.pause().stop();
        controller.restart().start().resume();
        // 2100 ms covers the 2 s delay before the GL thread runs, plus 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        lock = controller.get();
        GLSurfaceView view = lock.findViewById(R.id.iv_background);
        gl = ReflectionHelpers.getField(view, "mRenderer");
        BackgroundGpu.surface(gl, view.getWidth(), view.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String author() {
        return ((TextView) lock.findViewById(R.id.tv_about_author)).getText().toString();
    }

    /** Frames until the credited author changes; returns how many. The last one is kept in last. */
    private int framesUntilTheAuthorChanges() {
        String author = author();
        int frames = 0;
        // The cap of 2000 frames, 50 s of device time, ends the loop if the author never changes.
        while (author().equals(author) && frames < 2000) {
            last = BackgroundGpu.frames(gl, 25).get(0);
            frames++;
        }
        return frames;
    }

    /** J11 */
    @Test
    public void lockScreenCrossFadesItsPhotosAndCreditsEachAuthor() {
        photosDownloaded();
        showLockScreen();
        List<ImageResource> photos = ((WLApplication) Host.app()).imageResources;
        assertEquals(3, photos.size());
        assertEquals(photos.get(0).author, author());

        List<Draw> first = BackgroundGpu.frames(gl, 50).get(1);
        assertEquals(View.GONE, lock.findViewById(R.id.preview_background).getVisibility());
        assertEquals(1, first.size());
        assertEquals(BackgroundGpu.color(photos.get(0)), first.get(0).color);

        // 27 s a photo, the next one fading in over the last 4 %
        int frames = framesUntilTheAuthorChanges();
        // The loop's frames follow the first 50 ms, so frames - 1 steps of 25 ms should land on
        // 25920 ms, that is 27000 ms less 4 %, within one frame.
        assertEquals(25920, 50 + (frames - 1) * 25, 25);
        assertEquals(photos.get(1).author, author());
        // The 22nd frame comes 550 ms after the author changed, about half of the 1080 ms fade,
        // hence a brightness near .5; the incoming photo is drawn first.
        List<Draw> fade = BackgroundGpu.frames(gl, 550).get(21);
        assertEquals(2, fade.size());
        assertEquals(BackgroundGpu.color(photos.get(1)), fade.get(0).color);
        assertEquals(BackgroundGpu.color(photos.get(0)), fade.get(1).color);
        assertEquals(.5f, fade.get(0).brightness, .05f);
        assertEquals(1f, fade.get(0).brightness + fade.get(1).brightness, .001f);
        // Its 24th frame is 1150 ms after the change, past the 1080 ms fade, so only the new photo
        // is drawn.
        List<Draw> after = BackgroundGpu.frames(gl, 600).get(23);
        assertEquals(1, after.size());
        assertEquals(1f, after.get(0).brightness, 0f);
    }

    @Test
    public void everyPhotoTakesItsTurnAndTheSlideshowStartsOver() {
        photosDownloaded();
        showLockScreen();
        List<ImageResource> photos = ((WLApplication) Host.app()).imageResources;
        List<String> credited = new ArrayList<>();
        List<Integer> seconds = new ArrayList<>();
        for (int turn = 0; turn < 4; turn++) {
            // Integer division keeps whole seconds, so a turn of 25920 ms reads as 25.
            seconds.add(framesUntilTheAuthorChanges() * 25 / 1000);
            credited.add(author());
        }
        // Four turns over three photos wrap round, so photo 1 is credited again.
        assertEquals(List.of(photos.get(1).author, photos.get(2).author, photos.get(0).author,
                photos.get(1).author), credited);
        // the last photo queued runs its full 27 s while the next ones load
        assertEquals(List.of(25, 27, 25, 25), seconds);
        // the photos that went by were freed: the one fading, the one shown and the next are left
        assertEquals(3, BackgroundGpu.textures());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheFadingPhotoStaysWhereItsTurnEnded() {
        photosDownloaded();
        showLockScreen();
        framesUntilTheAuthorChanges();
        // x is the matrix's translation in the last frame of the turn that just ended.
        float ended = last.get(0).x;
        List<Draw> fade = BackgroundGpu.frames(gl, 25).get(0);
        assertTrue(ended < 0);
        // In the fade the outgoing photo is the second draw; it must keep that x rather than snap
        // back.
        assertEquals(ended, fade.get(1).x, .01f);
    }

    @Test
    public void aShaderTheGpuCannotBuildTurnsTheAnimationOffAndKeepsThePreview() {
        // Set before the surface is created so every shader compile reports failure.
        BackgroundGpu.failShaders = true;
        showLockScreen();
        BackgroundGpu.frames(gl, 100);

        assertTrue(BackgroundGpu.draw(gl).isEmpty());
        // The default of true means a false here was written by the app.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(lock)
                .getBoolean(lock.getString(R.string.pref_key_bg_animation), true));
        assertEquals("Background animation is not allowed on your device.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.preview_background).getVisibility());
    }
}
