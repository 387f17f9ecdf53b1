// Stand-in for the GLWallpaperService library (net.rbgrn.android.glwallpaperservice), which runs
// a GLSurfaceView.Renderer in a live wallpaper on its own GL thread. Used for building and for
// Robolectric, where GL does not run; it is not shipped in place of the library.
// What it does: GLEngine takes and keeps the EGL context factory, the config chooser, the
// renderer and the render mode, also in the engine constructor before any surface exists;
// queueEvent(Runnable) runs the event at once on the calling thread, with no GL context current.
// What it does not do: start a GL thread, create an EGL context or call the renderer. The surface
// and touch callbacks (onCreate, onDestroy, onSurfaceCreated, onSurfaceChanged, onTouchEvent,
// onOffsetsChanged, onVisibilityChanged) are WallpaperService.Engine's own, so the renderer's
// onSurfaceCreated/onSurfaceChanged/onDrawFrame never run and nothing is drawn.
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends Engine {
        private GLSurfaceView.EGLContextFactory mEGLContextFactory;
        private GLSurfaceView.EGLConfigChooser mEGLConfigChooser;
        private Renderer mRenderer;
        private int mRenderMode;

        public GLEngine() {
            super();
        }

        public void setEGLContextFactory(GLSurfaceView.EGLContextFactory factory) {
            mEGLContextFactory = factory;
        }

        public void setEGLConfigChooser(GLSurfaceView.EGLConfigChooser configChooser) {
            mEGLConfigChooser = configChooser;
        }

        public void setRenderer(Renderer renderer) {
            mRenderer = renderer;
        }

        public void setRenderMode(int renderMode) {
            mRenderMode = renderMode;
        }

        public void queueEvent(Runnable r) {
            r.run();
        }
    }
}
