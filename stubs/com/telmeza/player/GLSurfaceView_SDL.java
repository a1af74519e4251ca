/*
 * Stand-in for the Java half of the native SDL/ffmpeg player's GL surface (a renderer, not rebuilt
 * here). A SurfaceView that is its holder's callback: when the surface appears it runs the
 * renderer's surface-created, surface-changed and draw-frame calls on its own thread, as the real
 * view's GL thread does. There is no EGL context: SwapBuffers only reports success.
 */
package com.telmeza.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceView_SDL extends SurfaceView implements SurfaceHolder.Callback {

	public abstract static class Renderer {
		public abstract void onSurfaceCreated(GL10 gl, EGLConfig config);

		public abstract void onSurfaceChanged(GL10 gl, int width, int height);

		public abstract void onDrawFrame(GL10 gl);

		public boolean SwapBuffers() {
			return true;
		}
	}

	private Renderer renderer;

	public GLSurfaceView_SDL(Context context) {
		super(context);
	}

	public void setRenderer(Renderer renderer) {
		this.renderer = renderer;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
		if (renderer == null)
			return;
		new Thread("GLThread") {
			public void run() {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, width, height);
				renderer.onDrawFrame(null);
			}
		}.start();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
