/*
 * Runs a native video player from the GL render callback. onDrawFrame initialises the native side,
 * reads two settings, plays fileName from seekDuration and reports the outcome as a Globals
 * message through a static Handler. exitApp, called from another thread, asks the native player to
 * stop and waits briefly for onDrawFrame to signal completion through drawFinish. The Handler and
 * seekDuration are static, so creating an instance replaces the values every instance uses.
 */
package com.telmeza.player;

import android.app.Activity;
import android.os.Handler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer extends GLSurfaceView_SDL.Renderer
{
	String fileName = "";
	/**
	 * Always passed as 1 for the rgb565 argument of nativePlayerMain.
	 */
	private static int rgb565 = 1;
	/**
	 * One flag for each renderer, set once its onDrawFrame has finished; exitApp waits for it.
	 */
	private boolean drawFinish = false; 
	/**
	 * Read by onDrawFrame after native playback returns, to tell a user exit apart from an error.
	 */
	public Boolean usergeneratedexitApp = false;
	public Boolean playnextfileFromDirectory = true;
	public static int seekDuration=0;
	public boolean fileInfoUpdated = false;
	private Activity context = null;

    /**
     * Overwrites the static handler and seekDuration, so the renderer created last decides where
     * every NativeNotify goes.
     */
    DemoRenderer(Activity _context, Handler _handler, String url, int _startTime)
    {
		System.out.println("DemoRenderer instance created:");
    	context = _context;
    	handler = _handler;
    	fileName = url;
		seekDuration = _startTime;
    }
    
    public void setUri(String url)
    {
    	fileName = url;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        System.out.println("Surface Created");
    }
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		System.out.println("OnSurfaceChanged");
        nativeResize(w, h);
	}

	public void onDrawFrame(GL10 gl) 
	{
        System.out.println("Inside on DrawFrame");
        int retValue = 0;
        
        // Callbacks are registered and the player initialised on every onDrawFrame call, before
        // the file name is checked.
        nativeInitJavaCallbacks();
        nativePlayerInit();
		System.out.println("Player Filename:"+fileName);

		// A null or empty file name sends MSG_PLAY_URLERROR without playing.
		if( !(fileName == null || fileName.equals("") ) ) 
		{
        	int skip, fast;
	        // Each boolean setting becomes 1 or 0. fast goes into the parameter named
	        // fullScreenFlag.
	        if(Utils.getSettingKeyBool("setting_skip_frame", this.context)){
	        	skip =1;
	        }else{
	        	skip =0;
	        }
	        if(Utils.getSettingKeyBool("setting_fast_mode", this.context)){
				fast =1;
			}else{
				fast =0;
			}
            retValue = nativePlayerMain(fileName, rgb565, fast, seekDuration, skip);
     		System.out.println("Returned from NativePlayerMainValue:"+retValue);
            nativePlayerExit();
            System.out.println("Exited after nativePlayerExit");
            // Return 0 gives MSG_SOFT_NORMAL_FINISH, and 100, 101 or 102 give MSG_SOFT_PLAY_FINISH.
            // Any other value gives MSG_SOFT_PLAY_ERROR, or MSG_SOFT_PLAY_FINISH if exitApp was called.
            if(retValue == 0 )
    			NativeNotify(Globals.MSG_SOFT_NORMAL_FINISH);
            else if(retValue == 101)
    			NativeNotify(Globals.MSG_SOFT_PLAY_FINISH);
            else if(retValue == 100)
    			NativeNotify(Globals.MSG_SOFT_PLAY_FINISH);
            else if(retValue == 102)
    			NativeNotify(Globals.MSG_SOFT_PLAY_FINISH);
            else if(usergeneratedexitApp != true)
    			NativeNotify(Globals.MSG_SOFT_PLAY_ERROR);
            else NativeNotify(Globals.MSG_SOFT_PLAY_FINISH);
            
            // Set only after a play attempt; on the URL error path it stays false, so exitApp then
            // waits its full limit.
            drawFinish = true;
		}else{
			NativeNotify(Globals.MSG_PLAY_URLERROR);
		}
    }
	
	public int swapBuffers() 
	{
		// Converts the boolean result of the inherited SwapBuffers to 1 or 0.
		if(SwapBuffers() == true)
		{
        	return 1;
		}
		else
		{
	    	return 0;
		}
	}
	
	public void exitApp()
	{
		int i= 0;
		System.out.println("Calling nativeDone");
		// Set before the native exit so that onDrawFrame maps the return value to MSG_SOFT_PLAY_FINISH.
		usergeneratedexitApp = true;
		nativePlayerExit();
		nativeDone();
		// i is compared before it is incremented, so the loop makes at most 20 sleeps of 100 ms,
		// about two seconds. exitApp then returns whether or not drawing finished.
		while(!drawFinish && i++<20){
			try {
				Thread.sleep(100);
				System.out.println("exitApp wait for drawFrame finish");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public int exitFromNativePlayerView()
	{
		System.out.println("Inside exitFromNativePlayerView()");
		return 1;
	}
	
	public static Handler handler; 
	/**
	 * Needs the static handler set by a constructor; the delayed overload takes its delay in
	 * milliseconds.
	 */
	public static void NativeNotify(int msg_id){
		handler.sendEmptyMessage(msg_id);
	}
	public static void NativeNotify(int msg_id,long delay){
		handler.sendEmptyMessageDelayed(msg_id,delay);
	}
    private native void nativeResize(int w, int h);
    private native int nativePlayerInit();
    private native int nativePlayerExit();
    private native int nativePlayerMain(String FileName, 
    		int rgb565, int fullScreenFlag, int startTime, int skip_frame);
    public native int nativePlayerLoad();
    public native int nativePlayerPlay();
    public native int nativePlayerPause();
    public native int nativePlayerNext();    
    public native int nativePlayerPrev();    
    public native int nativePlayerForward();    
    public native int nativePlayerRewind();
    public native int nativePlayerSeek(int seek_time);   
    public native int nativePlayerSetAspectRatio(int aspectRatioMode);
    public native int nativePlayerDuration();
    public native int nativePlayerTotalDuration();    
    
    private native void nativeInitJavaCallbacks();
    private native void nativeDone();
	
};
