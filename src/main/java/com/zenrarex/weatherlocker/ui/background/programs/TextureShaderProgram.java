/*
 * Turns the two raw GLSL resources into a linked GL program and caches where its matrix, texture
 * unit, brightness, position and texture-coordinate variables live. The constructor reads both
 * sources, compiles each shader and links them, and only then looks the variables up; a failure at
 * any step leaves the program id 0 and every location at its default 0. setUniforms writes into
 * whichever program is current, so useProgram has to be called first in the same GL context.
 */
package com.zenrarex.weatherlocker.ui.background.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Shader program drawing a texture through a matrix, with its alpha scaled by a brightness. The
 * sources are res/raw/texture_vertex_shader.glsl and texture_fragment_shader.glsl. Build it on the
 * GL thread; isValid() is false when a shader fails to compile or the program fails to link.
 */
public class TextureShaderProgram {
    private static final String TAG = LogUtils.makeLogTag(TextureShaderProgram.class);

    /**
     * These names must match the variables declared in the GLSL sources; a missing name gets
     * location -1, and GL silently ignores uniform writes to -1.
     */
    private static final String U_MATRIX = "u_Matrix";
    private static final String U_TEXTURE_UNIT = "u_TextureUnit";
    private static final String U_BRIGHTNESS = "u_Brightness";
    private static final String A_POSITION = "a_Position";
    private static final String A_TEXTURE_COORDINATES = "a_TextureCoordinates";

    /**
     * Never 0 for a linked program, since GL does not hand out 0 as a program name; 0 marks a
     * failed build.
     */
    private final int mProgram;

    private int mUMatrixLocation;
    private int mUTextureUnitLocation;
    private int mUBrightnessLocation;
    private int mAPositionLocation;
    private int mATextureCoordinatesLocation;

    public TextureShaderProgram(Context context) {
        mProgram = buildProgram(readTextResource(context, R.raw.texture_vertex_shader),
                readTextResource(context, R.raw.texture_fragment_shader));
        // Looking up locations in program 0 would only raise GL errors, so a failed build stops
        // here.
        if (mProgram == 0) {
            return;
        }

        mUMatrixLocation = GLES20.glGetUniformLocation(mProgram, U_MATRIX);
        mUTextureUnitLocation = GLES20.glGetUniformLocation(mProgram, U_TEXTURE_UNIT);
        mUBrightnessLocation = GLES20.glGetUniformLocation(mProgram, U_BRIGHTNESS);
        mAPositionLocation = GLES20.glGetAttribLocation(mProgram, A_POSITION);
        mATextureCoordinatesLocation = GLES20.glGetAttribLocation(mProgram, A_TEXTURE_COORDINATES);
    }

    public boolean isValid() {
        return mProgram != 0;
    }

    public void useProgram() {
        // When the build failed this binds 0, which leaves no program in use.
        GLES20.glUseProgram(mProgram);
    }

    /**
     * Binds the texture to unit 0; brightness 0..1 is multiplied into the texture's alpha.
     */
    public void setUniforms(float[] matrix, int textureId, float brightness) {
        // One matrix, not transposed, as ES 2.0 requires; the array is read in column-major order
        // from offset 0.
        GLES20.glUniformMatrix4fv(mUMatrixLocation, 1, false, matrix, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler uniform takes the unit index 0 chosen above, not the texture id.
        GLES20.glUniform1i(mUTextureUnitLocation, 0);

        GLES20.glUniform1f(mUBrightnessLocation, brightness);
    }

    public int getPositionAttributeLocation() {
        return mAPositionLocation;
    }

    public int getTextureCoordinatesAttributeLocation() {
        return mATextureCoordinatesLocation;
    }

    private static String readTextResource(Context context, int resourceId) {
        StringBuilder body = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(resourceId), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line endings, so each is put back; without them the GLSL
                    // lines would run together and break preprocessor directives.
                    body.append(line).append('\n');
                }
            } finally {
                // Closing in finally releases the resource stream even when reading throws.
                reader.close();
            }
        } catch (IOException ex) {
            // A read failure surfaces as an unchecked exception instead of compiling a partial
            // source.
            throw new RuntimeException("Could not read resource " + resourceId, ex);
        }
        return body.toString();
    }

    /**
     * Returns 0 when a shader does not compile or the program does not link.
     */
    private static int buildProgram(String vertexShaderSource, String fragmentShaderSource) {
        final int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
        final int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
        // Both shaders must compile before a program is created.
        if (vertexShader == 0 || fragmentShader == 0) {
            return 0;
        }

        final int program = GLES20.glCreateProgram();
        if (program == 0) {
            LogUtils.LOGE(TAG, "Could not create new program");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);

        final int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // Linking fails, for example, when the fragment shader reads a varying the vertex shader
        // does not write.
        if (linkStatus[0] == 0) {
            LogUtils.LOGE(TAG, "Linking of program failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            LogUtils.LOGE(TAG, "Could not create new shader");
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        // The info log is read before the shader is deleted, because deletion discards it.
        if (compileStatus[0] == 0) {
            LogUtils.LOGE(TAG, "Compilation of shader failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
