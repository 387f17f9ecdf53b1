package com.zenrarex.weatherlocker.ui.background.objects;

import static com.zenrarex.weatherlocker.ui.background.Constants.BYTES_PER_FLOAT;

import android.opengl.GLES20;

import com.zenrarex.weatherlocker.ui.background.programs.TextureShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small square quad for the 64x64 frame-rate bitmap, at -1..-0.75 in X and 0.75..1 in Y. Both
 * lie inside the projection whatever the surface's shape. No GL calls until bindData().
 */
public class FPS {
    private static final int POSITION_COMPONENT_COUNT = 2;
    private static final int TEXTURE_COORDINATES_COMPONENT_COUNT = 2;
    private static final int STRIDE = (POSITION_COMPONENT_COUNT
            + TEXTURE_COORDINATES_COMPONENT_COUNT) * BYTES_PER_FLOAT;
    private static final int VERTEX_COUNT = 4;

    // X, Y, S, T; texture row 0 is the bitmap's top row
    private static final float[] VERTEX_DATA = {
            -1f, .75f, 0f, 1f,
            -.75f, .75f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            -.75f, 1f, 1f, 0f,
    };

    private final FloatBuffer mVertexData;

    public FPS() {
        mVertexData = ByteBuffer
                .allocateDirect(VERTEX_DATA.length * BYTES_PER_FLOAT)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(VERTEX_DATA);
        mVertexData.position(0);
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
}
