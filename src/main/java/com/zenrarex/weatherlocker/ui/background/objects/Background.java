package com.zenrarex.weatherlocker.ui.background.objects;

import static com.zenrarex.weatherlocker.ui.background.Constants.BYTES_PER_FLOAT;

import android.opengl.GLES20;

import com.zenrarex.weatherlocker.ui.background.programs.TextureShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Textured quad for one background image: 2*aspectY high (the full view height) and
 * 2*aspectY*ratio wide, with its left edge on the view's left edge, so a negative X translation
 * pans across it. No GL calls until bindData(), so it may be built on any thread.
 */
public class Background {
    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int STRIDE = (POSITION_COMPONENT_COUNT
            + TEXTURE_COORDINATES_COMPONENT_COUNT) * BYTES_PER_FLOAT;
    private static final int VERTEX_COUNT = 4;

    private final FloatBuffer mVertexData;
    private float mImageRatio = 1;
    private float mAspectX = 1;
    private float mAspectY = 1;

    public Background() {
        mVertexData = ByteBuffer
                .allocateDirect(VERTEX_COUNT * STRIDE)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        updateVertexData();
    }

    /**
     * @param ratio image width divided by height
     */
    public void setImageSize(float ratio) {
        mImageRatio = ratio;
        updateVertexData();
    }

    /**
     * Half-extents of the orthographic projection: the view spans -aspectX..aspectX and
     * -aspectY..aspectY.
     */
    public void setSurfaceSize(float aspectX, float aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        updateVertexData();
    }

    public void bindData(TextureShaderProgram textureProgram) {
        mVertexData.position(0);
        GLES20.glVertexAttribPointer(textureProgram.getPositionAttributeLocation(),
                POSITION_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, mVertexData);
        GLES20.glEnableVertexAttribArray(textureProgram.getPositionAttributeLocation());

        mVertexData.position(POSITION_COMPONENT_COUNT);
        GLES20.glVertexAttribPointer(textureProgram.getTextureCoordinatesAttributeLocation(),
                TEXTURE_COORDINATES_COMPONENT_COUNT, GLES20.GL_FLOAT, false, STRIDE, mVertexData);
        GLES20.glEnableVertexAttribArray(textureProgram.getTextureCoordinatesAttributeLocation());

        mVertexData.position(0);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);
    }

    private void updateVertexData() {
        final float left = -mAspectX;
        setQuad(left, left + 2 * mAspectY * mImageRatio, -mAspectY, mAspectY);
    }

    /**
     * Places the quad at these view coordinates.
     */
    void setQuad(float left, float right, float bottom, float top) {
        // X, Y, S, T; texture row 0 is the bitmap's top row
        mVertexData.position(0);
        mVertexData.put(new float[] {
                left, bottom, 0f, 1f,
                right, bottom, 1f, 1f,
                left, top, 0f, 0f,
                right, top, 1f, 0f,
        });
        mVertexData.position(0);
    }
}
