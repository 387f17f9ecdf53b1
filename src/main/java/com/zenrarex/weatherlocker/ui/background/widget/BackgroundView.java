/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context and passes image resource lists on to its
 * renderer. setRenderer keeps the renderer it is given, cast to BackgroundRenderer, so
 * setImageResources may be called only after setRenderer has received a BackgroundRenderer.
 */
package com.zenrarex.weatherlocker.ui.background.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.zenrarex.weatherlocker.ui.background.BackgroundRenderer;
import com.zenrarex.weatherlocker.ui.background.ImageResource;

import java.util.List;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

public class BackgroundView extends GLSurfaceView {

    private static final String TAG = makeLogTag(BackgroundView.class);

    /**
     * The same object that was passed to setRenderer. It is null until setRenderer runs, and
     * setImageResources dereferences it.
     */
    private BackgroundRenderer mRenderer;

    public BackgroundView(Context context) {
        super(context);
        // Requests an OpenGL ES 2.0 context, as the XML constructor does.
        setEGLContextClientVersion(2);
    }

    public BackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LOGV(TAG, "BackgroundView(" + context + ", " + attrs + ")");

        // GLSurfaceView needs the client version set before setRenderer, so this must stay in the
        // constructor.
        setEGLContextClientVersion(2);
    }

    @Override
    public void onPause() {
        super.onPause();
        LOGV(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGV(TAG, "onResume()");
    }

    public void setImageResources(List<ImageResource> resources) {
        LOGV(TAG, "setImageResources(List<ImageResource>)");

        mRenderer.setImageResources(resources);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        // Any renderer that is not a BackgroundRenderer makes this cast throw ClassCastException
        // after super has already taken it.
        mRenderer = (BackgroundRenderer) renderer;
    }
}
