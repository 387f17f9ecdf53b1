package com.zenrarex.weatherlocker;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Looper;

import com.zenrarex.weatherlocker.ui.background.ImageResource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The device's GPU and GL thread for the tests. GLES20 and GLUtils calls go here: it hands out
 * names, compiles every shader (unless told to fail), keeps each texture until it is deleted and
 * records each draw call: the bound texture, its width and centre colour, the matrix's x
 * translation and the brightness uniform.
 * Use with {@code @Config(shadows = {BackgroundGpu.class, BackgroundGpu.Utils.class})}, and with the
 * renderer's package instrumented, so that it reads the device's clock.
 */
@Implements(GLES20.class)
public class BackgroundGpu {
    /** One glDrawArrays: what the quad showed. */
    public static class Draw {
        public int texture;
        public int width;
        public int color;
        public float x;
        public float brightness;
    }

    public static volatile boolean failShaders;
    private static final List<Draw> draws = new ArrayList<>();

    private static int names;
    private static final Map<Integer, int[]> textures = new ConcurrentHashMap<>();
    private static final Map<Integer, float[]> uniforms = new ConcurrentHashMap<>();
    private static int bound;

    public static synchronized void reset() {
        failShaders = false;
        draws.clear();
        textures.clear();
        uniforms.clear();
    }

    /** The GL thread gets its surface: width x height pixels. */
    public static void surface(GLSurfaceView.Renderer renderer, int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        frame();
    }

    /** Draws one frame and returns its draw calls. */
    public static List<Draw> draw(GLSurfaceView.Renderer renderer) {
        frame();
        renderer.onDrawFrame(null);
        return frame();
    }

    /** The GL thread draws a frame every 25 ms for ms of device time; returns each frame's draws. */
    public static List<List<Draw>> frames(GLSurfaceView.Renderer renderer, long ms) {
        List<List<Draw>> frames = new ArrayList<>();
        for (long t = 0; t < ms; t += 25) {
            frames.add(draw(renderer));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return frames;
    }

    /** How many textures the GPU holds. */
    public static int textures() {
        return textures.size();
    }

    /** The colour at the centre of an image, as the GPU gets it. */
    public static int color(ImageResource image) {
        Bitmap bitmap = image.loadBitmap(false);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static synchronized List<Draw> frame() {
        List<Draw> frame = new ArrayList<>(draws);
        draws.clear();
        return frame;
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = ++names;
        }
    }

    @Implementation
    protected static void glDeleteTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            textures.remove(ids[offset + i]);
        }
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return ++names;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = failShaders ? 0 : 1;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = 1;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return name.hashCode();
    }

    @Implementation
    protected static synchronized void glBindTexture(int target, int texture) {
        bound = texture;
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value,
            int offset) {
        uniforms.put(location, value.clone());
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        uniforms.put(location, new float[] {x});
    }

    @Implementation
    protected static synchronized void glDrawArrays(int mode, int first, int count) {
        Draw draw = new Draw();
        int[] texture = textures.get(bound);
        draw.texture = bound;
        draw.width = texture[0];
        draw.color = texture[1];
        draw.x = uniforms.get("u_Matrix".hashCode())[12];
        draw.brightness = uniforms.get("u_Brightness".hashCode())[0];
        draws.add(draw);
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            synchronized (BackgroundGpu.class) {
                textures.put(bound, new int[] {bitmap.getWidth(),
                        bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)});
            }
        }
    }
}
