/*
 * Gives a MediaPlayer-like interface (start, stop, seek, duration, position) over the native
 * player driven through DemoRenderer. setUri must come before init, because init hands fileName
 * and the seek offset to the renderer it creates and attaches to the surface view. Every playback
 * call goes to demoRenderer, so none may be made before init or after release, which nulls it.
 */
package com.telmeza.player;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceHolder;

public class SoftPlayer {
	
	private Activity parent = null;
	private GLSurfaceView_SDL surfaceView = null;
	private AudioThread mAudioThread = null;
	private DemoRenderer demoRenderer = null;
	private Handler handler = null;
	private String fileName = null;
	private boolean isPlay = false;
	public boolean initStatus = false;
	
	private int seekDuration = 0;
	
	public SoftPlayer(Activity parent, GLSurfaceView_SDL surface, Handler handler, int seekTime) {
		this.parent = parent;
		this.surfaceView = surface;	
		this.handler = handler;
		this.seekDuration = seekTime;
	}
	
	public void init() {
		System.out.println("Acquired wakeup lock");

		Globals.LoadNativeLibraries();

		System.out.println("native libraries loaded");

		new AudioThread(parent);

		System.out.println("Audio thread initialized");

		// fileName is read here, so a later setUri call does not reach the renderer.
		demoRenderer = new DemoRenderer(parent, handler, fileName, seekDuration);
		surfaceView.setRenderer(demoRenderer);

		System.out.println("Set the surface view renderer");

		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(surfaceView);
		System.out.println("Added the holder callback");

		holder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		System.out.println("Hold type set");

		surfaceView.setFocusable(true);
		surfaceView.requestFocus();

	}
	
	public void setUri(String url) {
		fileName = url;		
	}
	
	/**
	 * The native value is multiplied by 1000, e.g. 90 becomes 90000; getCurrentPosition scales the
	 * same way.
	 */
	public int getDuration() {
		return demoRenderer.nativePlayerTotalDuration()*1000;
	}

	public int getCurrentPosition() {
		return demoRenderer.nativePlayerDuration()*1000;
	}
	
	public void start() {
		demoRenderer.nativePlayerPlay();
		isPlay = true;
	}

	public void stop() {
		demoRenderer.nativePlayerPause();
		isPlay = false;
	}
	
	/**
	 * Reflects only the last start or stop call, not the native player's own state.
	 */
	public boolean isPlaying() {
		return isPlay;
	}

	public void seekTo(int msec) {
		demoRenderer.nativePlayerSeek(msec);
	}
	
	public void release() {  
		demoRenderer.exitApp();
		demoRenderer = null; 
		}
	
	public void resize(boolean fullscreen){
		if(fullscreen) {
			demoRenderer.nativePlayerSetAspectRatio(3);
		} else {
			demoRenderer.nativePlayerSetAspectRatio(0);
		}
	}
}
