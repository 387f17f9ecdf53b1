/*
 * Fills in the two EGL hooks a wallpaper engine uses for setup: ContextFactory requests client
 * version 2 when it creates a context and plainly destroys it on teardown, and ConfigChooser
 * narrows the configs to ES 2.0 renderable ones. The chooser asks EGL twice, first for the number
 * of matches and then for an array of that size, and scans the array for exact color sizes.
 */
package com.zenrarex.weatherlocker.service;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * GL wallpaper base whose engines get an OpenGL ES 2.0 context and config through the nested
 * ContextFactory and ConfigChooser.
 */
public abstract class GLES20WallpaperService extends GLWallpaperService {
	/**
	 * Attribute key for the context client version, which EGL10 does not define; 0x3098 is its
	 * value in the EGL standard.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	/**
	 * Renderable-type bit for OpenGL ES 2.0, also absent from EGL10.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	/**
	 * Creates an OpenGL ES 2.0 context.
	 */
	public static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
			// Key-value pairs ended by EGL_NONE; without the version pair EGL would create an ES
			// 1.x context.
			int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Picks an ES 2.0 config with at least the given depth and stencil sizes, preferring exactly
	 * the given color sizes; otherwise the first that has at least them.
	 */
	public static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
		private final int mRedSize;
		private final int mGreenSize;
		private final int mBlueSize;
		private final int mAlphaSize;
		private final int mDepthSize;
		private final int mStencilSize;

		public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
			mRedSize = r;
			mGreenSize = g;
			mBlueSize = b;
			mAlphaSize = a;
			mDepthSize = depth;
			mStencilSize = stencil;
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			int[] configSpec = {
					EGL10.EGL_RED_SIZE, mRedSize,
					EGL10.EGL_GREEN_SIZE, mGreenSize,
					EGL10.EGL_BLUE_SIZE, mBlueSize,
					EGL10.EGL_ALPHA_SIZE, mAlphaSize,
					EGL10.EGL_DEPTH_SIZE, mDepthSize,
					EGL10.EGL_STENCIL_SIZE, mStencilSize,
					EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
					EGL10.EGL_NONE };

			int[] numConfig = new int[1];
			// With a null array this call only stores the match count in numConfig.
			egl.eglChooseConfig(display, configSpec, null, 0, numConfig);
			if (numConfig[0] <= 0) {
				throw new IllegalArgumentException("No EGL config matches the given sizes");
			}
			EGLConfig[] configs = new EGLConfig[numConfig[0]];
			egl.eglChooseConfig(display, configSpec, configs, configs.length, numConfig);

			// eglChooseConfig treats the sizes as minimums, so asking for 5,6,5,0 also matches
			// 8,8,8,8 configs; this loop keeps the first exact color match instead.
			for (EGLConfig config : configs) {
				if (getAttrib(egl, display, config, EGL10.EGL_RED_SIZE) == mRedSize
						&& getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == mGreenSize
						&& getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == mBlueSize
						&& getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == mAlphaSize) {
					return config;
				}
			}
			return configs[0];
		}

		private static int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
			int[] value = new int[1];
			// A failed query yields 0, which counts as a match only when 0 was requested, for
			// example an alpha size of 0.
			if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
				return value[0];
			}
			return 0;
		}
	}
}
