/*
 * Renders a slideshow of ImageResource textures with OpenGL ES 2.0, either on the lock screen or
 * as a live wallpaper. onSurfaceChanged sets the aspect ratios and orthographic projection, then
 * invalidateResources turns the stored resource list into a queue of TextureState objects whose
 * head is the image on screen. In lock-screen mode each onDrawFrame pans the head image along a
 * cosine ease over ANIMATION_DURATION and cross-fades it with the previous one. At the end of that
 * time it rotates the queue, tops it up and posts the new author to the Handler. In wallpaper mode
 * frames are static, panned by setOffsetX.
 */
package com.zenrarex.weatherlocker.ui.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Message;

import com.zenrarex.weatherlocker.ui.activity.LockScreenActivity;
import com.zenrarex.weatherlocker.ui.background.objects.Background;
import com.zenrarex.weatherlocker.ui.background.objects.FPS;
import com.zenrarex.weatherlocker.ui.background.programs.TextureShaderProgram;
import com.zenrarex.weatherlocker.ui.background.util.TextureHelper;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * OpenGL renderer for the background images
 */
public class BackgroundRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {
    /**
     * Texture loaded for one image resource in the queue.
     */
    public static class TextureState {
        /**
         * Position of this image in mResources; loadUpcomingTexture continues the wrap-around from
         * the current state's index.
         */
        public int index;
        public ImageResource imageResource;
        public int texture;
        /**
         * When true, the first FADE_TIMING of the image's interval ramps its brightness up from 0;
         * states built by invalidateResources start at full brightness.
         */
        public boolean isFadeIn = true;
        /**
         * Set on the last state left in the queue: its pan runs to interval 1 instead of 1 -
         * FADE_TIMING, four more textures are queued when it ends, and its fade-out is drawn at
         * the full pan.
         */
        public boolean isLoadNewTextures = false;

        public TextureState(Context context, ImageResource resource, int index,
                boolean mipmap) {
            this.index = index;
            this.imageResource = resource;
            // The texture is loaded here, so a TextureState has to be built where a GL context is
            // current; the shown resource types return -1 when loading fails.
            texture = resource.loadTexture(mipmap);
        }

        /**
         * Frees the texture once the state is no longer drawn. Runs on the GL thread.
         */
        void deleteTexture() {
            GLES20.glDeleteTextures(1, new int[] {texture}, 0);
        }

        @Override
        public String toString() {
            return getClass().getName() + "[imageResource=" + imageResource + ", isFadeIn="
                    + isFadeIn + ", isLoadNewTextures=" + isLoadNewTextures + "]";
        }
    }

    /**
     * Fraction of an image's interval spent cross-fading: 0.04 * 27000 ms gives 1080 ms.
     */
    private static final float FADE_TIMING = .04f;
    /**
     * Milliseconds over which one image pans from offset 0 to 1.
     */
    private static final long ANIMATION_DURATION = 27000;

    private static final String TAG = LogUtils.makeLogTag(BackgroundRenderer.class);

    private Background mCurrentBackground;

    private TextureState mCurrentTextureState;
    private FPS mFPS;
    private long mFrameCount = 0;
    private long mFrameStartTime;
    private int mFPSTexture;
    private boolean mBlurMode;
    private float mAspectRatioX;
    private float mAspectRatioY;
    /**
     * Frames left before HIDE_PREVIEW is posted. setImageResources sets 2, so it goes 2 to 1 on
     * the first frame and 1 to 0 on the second, when the message is sent, then to -1, where it
     * stays.
     */
    private int mCountToHide;
    private Queue<TextureState> mTextureStateQueue;

    private Handler mHandler;
    private List<ImageResource> mResources = null;
    private Background mPreviousBackground;

    private TextureState mPreviousTextureState;

    private final Context mContext;
    private float mOffsetX = 0;
    private long mStartTime;
    private TextureShaderProgram mTextureProgram;
    private boolean mWallpaperMode;

    /**
     * Orthographic projection spanning -mAspectRatioX..mAspectRatioX by
     * -mAspectRatioY..mAspectRatioY, filled in onSurfaceChanged.
     */
    private final float[] projectionMatrix = new float[16];

    /**
     * Wallpaper constructor: with no Handler no messages are posted, and the flag is set after the
     * chained constructor because that one resets it to false.
     */
    public BackgroundRenderer(Context context, boolean wallpaperMode) {
        this(context, null);
        this.mWallpaperMode = wallpaperMode;
    }

    /**
     * Lock-screen constructor; the Handler, if not null, receives author, preview-hide and
     * animation-off messages. Blur mode starts on but only matters in wallpaper mode.
     */
    public BackgroundRenderer(Context context, Handler handler) {
        mCurrentTextureState = null;
        mPreviousTextureState = null;

        LogUtils.LOGV(TAG, System.currentTimeMillis() + " BackgroundRenderer(" + context + ")");
        mContext = context;
        mTextureStateQueue = new LinkedList<TextureState>();
        mCurrentBackground = new Background();
        mPreviousBackground = new Background();

        mFPS = new FPS();
        mHandler = handler;

        mWallpaperMode = false;
        mBlurMode = true;
    }

    /**
     * Draws one image at a pan position given by offset, without fading. The pan range is
     * 2*mAspectRatioY*ratio - 2*mAspectRatioX: the width of an image of this ratio whose height
     * spans the view, minus the view's width. For a 1080x1920 surface (X 1, Y 1.778) and ratio 1.5
     * that is 5.333 - 2 = 3.333, so offset 0.5 moves it by -1.667.
     */
    private void drawBackgroundFrame(TextureState textureState, Background background, float offset,
            float brightness) {
        if (textureState == null) {
            return;
        }
        final float imageRatio = textureState.imageResource.ratio;
        // Drawing frame
        {
            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);

            {
                float translateX = -offset * (2 * mAspectRatioY * imageRatio - 2 * mAspectRatioX);
                // An image narrower than the view gives a positive value; clamping to 0 keeps it
                // from moving right.
                if (translateX > 0) {
                    translateX = 0;
                }
                Matrix.translateM(modelMatrix, 0, translateX, 0f, 0f);
            }

            Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

            mTextureProgram.useProgram();
            mTextureProgram.setUniforms(modelMatrix, textureState.texture, brightness);

            background.bindData(mTextureProgram);
            background.draw();
        }
    }

    /**
     * Draws the head image for the current interval; with fade-in on, interval 0.02 gives
     * brightness 0.02 / 0.04 = 0.5.
     */
    private void drawCurrentBackgroundFrame(float interval) {
        if (mCurrentTextureState == null) {
            return;
        }

        final float brightness;
        if (mCurrentTextureState.isFadeIn && interval < FADE_TIMING) {
            brightness = interval / FADE_TIMING;
        } else {
            brightness = 1;
        }
        final float offset = getInterpolation(interval);
        final float imageRatio = mCurrentTextureState.imageResource.ratio;
        // Drawing frame
        {
            final float[] modelMatrix = new float[16];
            float translateX = -offset * (2 * mAspectRatioY * imageRatio - 2 * mAspectRatioX);
            if (translateX > 0) {
                translateX = 0;
            }
            Matrix.setIdentityM(modelMatrix, 0);

            Matrix.translateM(modelMatrix, 0, translateX, 0f, 0f);

            Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

            mTextureProgram.useProgram();
            mTextureProgram.setUniforms(modelMatrix, mCurrentTextureState.texture, brightness);

            mCurrentBackground.bindData(mTextureProgram);
            mCurrentBackground.draw();
        }
    }

    /**
     * Every 100th frame recomputes frames per second since the clock was reset and renders it into
     * a texture (100 frames over 2500 ms gives 40.00); other frames redraw the last texture.
     */
    private void drawFPSMeter() {
        ++mFrameCount;
        if (mFrameCount % 100 == 0) {
            float fps = (float) (1000 * mFrameCount) / (mFrameStartTime - mStartTime);

            Bitmap bitmap = textAsBitmap(String.format("%.2f", fps), 25, Color.WHITE);
            try {
                mFPSTexture = TextureHelper.loadTexture(mContext, bitmap, false);
            } catch (IllegalArgumentException ex) {
                LogUtils.LOGE(TAG, "Fail to load texture", ex);
                return;
            }
        }

        // mFPSTexture stays 0 until the first upload, so the first 99 frames after construction
        // only log.
        if (mFPSTexture != 0) {
            mTextureProgram.setUniforms(projectionMatrix, mFPSTexture, 1);
            mFPS.bindData(mTextureProgram);
            mFPS.draw();
        } else {
            LogUtils.LOGE(TAG, "Fail to load texture");
        }
    }

    /**
     * Fades the outgoing image out during the first FADE_TIMING of the new interval. Its pan
     * continues from 1 - FADE_TIMING, where it was switched out, so interval 0.02 gives brightness
     * 0.5 at eased input 0.98.
     */
    private void drawPreviousBackgroundFrame(float interval) {
        if (mPreviousTextureState == null || interval >= FADE_TIMING) {
            return;
        }

        final float brightness = 1 - interval / FADE_TIMING;
        final float offset = getInterpolation(1 - FADE_TIMING + interval);
        final float imageRatio = mPreviousTextureState.imageResource.ratio;
        // Drawing frame
        {
            final float[] modelMatrix = new float[16];

            Matrix.setIdentityM(modelMatrix, 0);

            float translateX = -offset * (2 * mAspectRatioY * imageRatio - 2 * mAspectRatioX);
            // A state flagged as last already ran to interval 1, so it is held at the full pan
            // instead of continuing.
            if (mPreviousTextureState.isLoadNewTextures) {
                translateX = -1 * (2 * mAspectRatioY * imageRatio - 2 * mAspectRatioX);
            }
            if (translateX > 0) {
                translateX = 0;
            }
            Matrix.translateM(modelMatrix, 0, translateX, 0f, 0f);

            Matrix.multiplyMM(modelMatrix, 0, projectionMatrix, 0, modelMatrix, 0);

            mTextureProgram.useProgram();
            mTextureProgram.setUniforms(modelMatrix, mPreviousTextureState.texture, brightness);

            mPreviousBackground.bindData(mTextureProgram);
            mPreviousBackground.draw();
        }
    }

    /**
     * Cosine ease-in-out mapping 0..1 onto 0..1: 0 gives 0, 0.5 gives 0.5 and 1 gives 1, moving
     * slowest at both ends.
     */
    private float getInterpolation(float input) {
        return (float) (Math.cos((input + 1) * Math.PI) / 2.0f) + 0.5f;
    }

    /**
     * Passes the current and previous image ratios to their quads and restarts the clock, so the
     * next frame's interval starts at 0 and the FPS count starts over.
     */
    public void initializeNewImage() {
        if (mPreviousTextureState != null) {
            mPreviousBackground.setImageSize(mPreviousTextureState.imageResource.ratio);
        }
        if (mCurrentTextureState != null) {
            mCurrentBackground.setImageSize(mCurrentTextureState.imageResource.ratio);
        }

        mStartTime = mFrameStartTime = System.currentTimeMillis();
        mFrameCount = 0;
    }

    /**
     * Rebuilds all textures from mResources. The queue is drained first; mCurrentTextureState is
     * in it, so its texture is freed there, and the previous one is freed separately. Resource 0
     * then becomes the head without fade-in.
     */
    public void invalidateResources() {
        // clear queue, freeing the textures it held
        TextureState cleared;
        while ((cleared = mTextureStateQueue.poll()) != null) {
            cleared.deleteTexture();
        }
        if (mPreviousTextureState != null) {
            mPreviousTextureState.deleteTexture();
        }
        mPreviousTextureState = null;
        if (mResources == null || mResources.size() == 0) {
            mCurrentTextureState = null;
        } else {
            mCurrentTextureState = new TextureState(mContext, mResources.get(0), 0, false);
            mCurrentTextureState.isFadeIn = false;
            mTextureStateQueue.add(mCurrentTextureState);
            // Wallpaper mode keeps a mipmapped copy of the same image as previous, drawn while
            // blur mode is on, and queues nothing else. Lock-screen mode preloads the next image,
            // which for a one-item list is image 0 again.
            if (mWallpaperMode) {
                mPreviousTextureState = new TextureState(mContext, mResources.get(0), 0, true);
                mPreviousTextureState.isFadeIn = false;
            } else {
                loadUpcomingTexture(1);
            }
            LogUtils.LOGV(TAG, "mCurrentTextureState => " + mCurrentTextureState);
            LogUtils.LOGV(TAG, "author => " + mCurrentTextureState.imageResource.author);
            if (mHandler != null) {
                // New background, with its author
                mHandler.sendMessage(Message.obtain(mHandler, LockScreenActivity.UPDATE_AUTHOR,
                        mCurrentTextureState.imageResource.author));
            }
            initializeNewImage();
        }
    }

    /**
     * Appends level states following the current index, wrapping modulo the list size: with 3
     * resources, current index 2 and level 4 it loads 0, 1, 2, 0. Does nothing when there is no
     * current state.
     */
    public void loadUpcomingTexture(int level) {
        LogUtils.LOGV(TAG, "loadUpcomingTexture(" + level + ")");
        if (mCurrentTextureState == null) {
            return;
        }
        int index = mCurrentTextureState.index;
        for (int i = 0; i < level; i++) {
            index = (index + 1) % mResources.size();

            TextureState textureState = new TextureState(mContext, mResources.get(index), index, false);
            mTextureStateQueue.add(textureState);
        }
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        // Wallpaper frames are static: no clear, no timing, only the offset from setOffsetX.
        if (mWallpaperMode) {
            if (mBlurMode) {
                drawBackgroundFrame(mPreviousTextureState, mPreviousBackground, mOffsetX, 1.0f);
            } else {
                drawBackgroundFrame(mCurrentTextureState, mCurrentBackground, mOffsetX, 1.0f);
            }
        } else {
            // In lock-screen mode nothing is drawn until invalidateResources has filled the queue.
            if (!mTextureStateQueue.isEmpty()) {
                if (mCountToHide >= 0) {
                    mCountToHide--;
                }
                if (mCountToHide == 0) {
                    if (mHandler != null) {
                        // The first frames are drawn
                        mHandler.sendMessage(Message.obtain(mHandler, LockScreenActivity.HIDE_PREVIEW));
                    }
                }
                // Keep at least 23ms between frames
                final long timeToSleep = 23 - (System.currentTimeMillis() - mFrameStartTime);
                // Sleeping on the GL thread caps the rate near 1000 / 23, about 43 frames per
                // second.
                if (timeToSleep > 0) {
                    try {
                        Thread.sleep(timeToSleep);
                    } catch (InterruptedException ex) {
                        LogUtils.LOGE(TAG, "Thread is interrupted", ex);
                    }
                }

                mFrameStartTime = System.currentTimeMillis();

                // Fraction of ANIMATION_DURATION elapsed since initializeNewImage; 13500 ms gives
                // 0.5.
                final float interval = (float) (mFrameStartTime - mStartTime) / ANIMATION_DURATION;
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                // The previous image is drawn after the current one, so it lies on top while it
                // fades.
                drawCurrentBackgroundFrame(interval);
                drawPreviousBackgroundFrame(interval);

                // Ordinary images switch at 0.96, and their last 4% is then shown by
                // drawPreviousBackgroundFrame during the next image's fade.
                float endInterval;
                if (mCurrentTextureState.isLoadNewTextures) {
                    endInterval = 1;
                } else {
                    endInterval = 1 - FADE_TIMING;
                }
                if (interval >= endInterval) {
                    if (mCurrentTextureState.isLoadNewTextures) {
                        loadUpcomingTexture(4);
                    }
                    // The queue head is the image on screen. Polling it makes it previous, and
                    // element() peeks the next. The refill on the last state keeps the queue from
                    // ever being empty here. The image that was previous is not drawn again.
                    if (mPreviousTextureState != null) {
                        // Its texture is freed before the reference is overwritten.
                        mPreviousTextureState.deleteTexture();
                    }
                    mPreviousTextureState = mTextureStateQueue.poll();
                    mCurrentTextureState = mTextureStateQueue.element();
                    LogUtils.LOGV(TAG, "Change to new stage : queue.size() => " + mTextureStateQueue.size());
                    // One element left means the new head is the last loaded image, so it gets the
                    // refill flag.
                    if (mTextureStateQueue.size() == 1) {
                        mCurrentTextureState.isLoadNewTextures = true;
                    }
                    LogUtils.LOGV(TAG, "author => " + mCurrentTextureState.imageResource.author);
                    if (mHandler != null) {
                        mHandler.sendMessage(Message.obtain(mHandler, LockScreenActivity.UPDATE_AUTHOR, mCurrentTextureState.imageResource.author));
                    }
                    initializeNewImage();
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        LogUtils.LOGV(TAG, System.currentTimeMillis() + " onSurfaceChanged(GL10, " + width + ", " + height
                + ")");
        GLES20.glViewport(0, 0, width, height);

        if (width > height) {
            mAspectRatioX = (float) width / height;
            mAspectRatioY = 1.0f;
        } else {
            mAspectRatioX = 1.0f;
            mAspectRatioY = (float) height / width;
        }
        Matrix.orthoM(projectionMatrix, 0, -mAspectRatioX, mAspectRatioX, -mAspectRatioY, mAspectRatioY, -1, 1);

        mCurrentBackground.setSurfaceSize(mAspectRatioX, mAspectRatioY);
        mPreviousBackground.setSurfaceSize(mAspectRatioX, mAspectRatioY);
        invalidateResources();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        LogUtils.LOGV(TAG, System.currentTimeMillis() + " onSurfaceCreated(GL10, config)");
        // Standard alpha blending; the clear color is fully transparent black.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        mTextureProgram = new TextureShaderProgram(mContext);

        // Without a valid shader the resource list is dropped, so the invalidateResources run by
        // onSurfaceChanged leaves the queue empty and lock-screen frames draw nothing.
        if (!mTextureProgram.isValid()) {
            mResources = null;
            if (mHandler != null) {
                // The shader program could not be built
                mHandler.sendMessage(Message.obtain(mHandler, LockScreenActivity.TURN_OFF_BG_ANIMATION));
            }
        }
    }

    /**
     * Ignored outside wallpaper mode; in wallpaper mode true draws the mipmapped previous copy and
     * false the current one.
     */
    public void setBlurMode(boolean blurMode) {
        if (mWallpaperMode) {
            this.mBlurMode = blurMode;
        }
    }

    /**
     * Stores the list by reference; textures are not built until invalidateResources runs.
     * Resetting mCountToHide arms the preview-hide message for the second drawn frame.
     */
    public void setImageResources(List<ImageResource> resources) {
        LogUtils.LOGV(TAG, "setImageResources(List<ImageResource>)");
        if (resources.size() == 0) {
            throw new IllegalStateException("Image resource list is empty");
        }
        mResources = resources;

        mCountToHide = 2;
    }

    /**
     * Read only by the wallpaper branch of onDrawFrame; 0 gives no pan and 1 the full pan range.
     */
    public void setOffsetX(float offsetX) {
        mOffsetX = offsetX;
    }

    /**
     * Draws the text in white at 20 px, with its baseline 20 px from the top, on a 64x64 opaque
     * black bitmap.
     */
    public Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(20);
        int width = (int) (paint.measureText(text) + 0.5f); // round
        Bitmap image = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, 20, paint);

        return image;
    }

    /**
     * Flips blur mode, again only in wallpaper mode.
     */
    public void toggleBlurMode() {
        if (mWallpaperMode) {
            mBlurMode = !mBlurMode;
        }
    }
}
