/*
 * Full-screen landscape video player that plays one item at a time and then moves to the next
 * item, the previous item or a chosen playlist item. It plays through either the platform
 * MediaPlayer, drawing into the layout SurfaceView, or a SoftPlayer, drawing into a
 * GLSurfaceView_SDL added at runtime. Control runs as a chain of messages on one main-thread
 * Handler: the first surface creation calls initUrl, a FetchUrlThread resolves the address,
 * initPlayerAsync builds the player and startPlayer begins playback. destoryPlayer then posts a
 * finish message that loops back to initUrl with the stored play order. The PlayStatus state
 * machine gates each step, so out-of-order or repeated requests are refused. The current item
 * lives in the shared Globals.curVideo map, which intent extras, playlist clicks and the worker
 * threads read or write, while gestures, seek bars and buttons drive brightness, volume, seeking,
 * pausing, caching, favorites and a server-loaded playlist.
 */
package com.telmeza.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telmeza.kudou.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief: 视频播放界面，支持系统播放器和软解播放器
 */
public class SysPlayerActivity extends Activity implements
		GestureDetector.OnGestureListener, SurfaceHolder.Callback{
	/**
	 * Width in pixels that onFling uses to split the screen into brightness, neutral and volume
	 * zones. findViews replaces it with the raw display width when getRawWidth can be called;
	 * otherwise 800 stays.
	 */
	private int mScreenWidth = 800;
	private AudioManager mAudioManager; // 音量控制
	private String TAG = "Test";
	private Handler handler; // 用于处理消息的Handler
	/**
	 * Set when the user leaves. The MSG_PLAY_FINISH case checks it, so tearing down the last
	 * player does not chain into fetching another item.
	 */
	private boolean activityExit = false;
	/**
	 * Message code that MSG_PLAY_FINISH re-posts after a player is destroyed, so it decides which
	 * item initUrl loads next. Buttons and list clicks set it before calling destoryPlayer, and
	 * initPlayerAsync resets it to next for every new item.
	 */
	private int playOrder = Globals.MSG_PLAY_NEXT; // 播放顺序，默认下一个
	/**
	 * Backing list of the on-screen playlist. The adapter holds this same instance, so the
	 * MSG_PLAYLIST_CHG case refills it in place instead of replacing it.
	 */
	ArrayList<PlayItem> plist = new ArrayList();
	/**
	 * Address of the item being played. initUrl seeds it from curVideo's fileName, FetchUrlThread
	 * may overwrite it on its worker thread, and MSG_URL_OK then hands it to the player.
	 */
	private String url;
	private String title;
	/**
	 * Resume position in seconds, read from the history store in initPlayerAsync; zero means start
	 * from the beginning.
	 */
	private int hisPlayTime;

	// 定义控件变量
	private FrameLayout frameContainer; // 主容器
	/**
	 * Surface for the soft player, created fresh for each item in initPlayerAsync and added to
	 * frameContainer; it is null whenever no soft player is showing.
	 */
	private GLSurfaceView_SDL sPreview = null;
	private View videoCache; // 缓存按钮
	private View videoFav; // 收藏按钮
	private View playListLayout; // 播放列表
	private View imgGoBack; // 退出按钮
	private TextView videoTitle; // 视频标题
	private TextView videoStatus; // 视频状态
	private View videoInfoLayout; // 视频详情
	private View loadingProcessBar; // 显示缓冲提示条
	private View imgLogoLayout; // 背景显示
	private View mHideContainer; // 隐藏容器
	private View mControlPanelContainer; // 底部控制面板
	private View mInfoPanelContainer; // 顶部控制面板
	private View imgInfoIcon; // info图标
	private View imgPlay; // 播放暂停按钮
	private View imgForward; // 下一集
	private View imgBackward; // 上一集
	private View imgInfo; // 信息栏按钮
	private View imgAspectRatio; // 全屏按钮

	private SeekBar mSeekBar; // 显示进度条
	private SeekBar mBrightnessBar; // 控制亮度
	private SeekBar mVolumeBar; // 控制音量
	private TextView currentTime; // 播放时间
	private TextView totalTime; // 总共时间
	private TextView videoInfo; // 视频详情
	private ListView playListView; // 播放列表
	private PlayListAdapter playListAdapter;

	// 隐藏、显示
	private View mVolumeLayout;
	private View mBrightnessLayout;
	private View mTopRightPanel; // 控制面板，全屏，播放等

	private GestureDetector gestureDetector; // 手势检测
	private ConnectivityManager connectivityManager; // 网络连接
	private NetworkInfo info;

	// 系统播放器初始化
	private MediaPlayer mp = null;
	// ffmpeg软解播放器初始化
	private SoftPlayer sp = null;
	/**
	 * Selects between sp and mp in every player branch of the class. setDecodeMode and
	 * initPlayerAsync recompute it for each item, and destroy and seek code read it to pick the
	 * player, so it has to match the player that currently exists.
	 */
	private boolean softDecodeMode = true;

	// 视频相关
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private SurfaceView mPreview = null;
	private SurfaceHolder holder = null;
	private SeekUpdater seekUpdater = null; // 进度更新
	/**
	 * Tracks which aspect the aspect button currently shows, and decides the next toggle in
	 * imgAspectRatioListener.
	 */
	private boolean videoFullScreen = false;
	/**
	 * Duration in milliseconds, captured in startPlayer. SeekUpdater divides by it, so it stays
	 * zero until playback starts and is reset to zero on destroy.
	 */
	private int totalDuration = 0;

	// 其它变量
	private boolean firstCreate = true;
	private PlayStatus Status = new PlayStatus();
	/**
	 * Set in onPause and read in onResume, surfaceCreated and initPlayerAsync. Nothing in this
	 * class sets it back to false, so once the activity has been paused it stays true.
	 */
	private boolean pauseApp = false; // app状态, true代表从暂停中回来, 需要重新加载
	/**
	 * False until the first connectivity broadcast arrives. That delivery shows no toast; later
	 * network changes are announced.
	 */
	private boolean networkInit = false;
	
	// 监听网络变化广播
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				info = connectivityManager.getActiveNetworkInfo();
				// A null active network, or one that is not available, counts as offline and gets
				// the interruption warning instead.
				if (info != null && info.isAvailable()) {
					String name = info.getTypeName();
					if (networkInit) {
						if (name.equals("WIFI"))
							Toast.makeText(SysPlayerActivity.this,
									"网络已经切换到WFIF", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(SysPlayerActivity.this,
									"网络已经切换到：" + name + "，可能会消耗流量！",
									Toast.LENGTH_SHORT).show();
					}
				} else {
					if (networkInit)
						Toast.makeText(SysPlayerActivity.this,
								"没有可用网络,播放可能被中断！", Toast.LENGTH_SHORT)
								.show();
				}
				// The flag is armed after the first delivery whatever its content, so toasts
				// appear only for later changes.
				if(!networkInit)
					networkInit = true;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 友盟设置
		MobclickAgent.setDebugMode(false); // 关闭调试
		MobclickAgent.onError(this); // 开启错误信息统计
		MobclickAgent.updateOnlineConfig(this); // 更新在线参数

		// 全屏模式
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title feature and fullscreen flags have to be in place before setContentView
		// below, which the platform requires for requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//设置横屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// 保持屏幕亮起
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 初始亮度
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Start at half brightness. The brightness bar maps progress p to (p + 10) / 110, so
		// onFling shows this 0.5 as progress round(55) - 10 = 45.
		lp.screenBrightness = 0.5f;
		getWindow().setAttributes(lp);

		// 初始化布局
		setContentView(R.layout.sys_player);

		// 手势检测
		gestureDetector = new GestureDetector(this);

		// 设置广播接收器
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mReceiver, mFilter);

		// Central dispatcher on the main thread. Worker threads, player callbacks and SeekUpdater
		// all post codes here, so every UI and player change happens on this thread in message
		// order.
		handler = new Handler() { // 处理消息
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {

					// Posted once, from the first surfaceCreated; it loads the item described by
					// the launching intent.
					case Globals.MSG_SURFACE_INIT: // 第一次初始化播放地址
						initUrl(Globals.MSG_PLAY_CUR);
						break;

					case Globals.MSG_PLAY_NEXT: // 播放下一个
						initUrl(Globals.MSG_PLAY_NEXT);
						break;

					case Globals.MSG_PLAY_PRE: // 播放上一个
						initUrl(Globals.MSG_PLAY_PRE);
						break;

					case Globals.MSG_PLAY_SPECIFIC: // 播放列表中选中的
						initUrl(Globals.MSG_PLAY_SPECIFIC);
						break;
						
					// Posted by destoryPlayer after a player is released. It re-posts the stored
					// play order so initUrl picks the following item, unless the user is exiting.
					case Globals.MSG_PLAY_FINISH: // 按播放顺序继续
						if(!activityExit)
							sendEmptyMessage(playOrder);
						break;

					// Posted by FetchUrlThread once url holds an address; the argument 0 marks a
					// first initialization rather than a resume.
					case Globals.MSG_URL_OK: // 播放地址获取成功
						Utils.ShowLog("receive MSG_URL_OK");
						initPlayerAsync(0); // 异步初始化播放器
						break;

					// Posted by the system player's onPrepared. startPlayer then checks the
					// duration and begins playback.
					case Globals.MSG_LOAD_FINISH: // 准备完成，开始播放
						hideProcess();
						startPlayer();
						break;

					// Records that the soft player finished its setup. destoryPlayer releases sp
					// only when this flag is set, and exitPlayer refuses to exit until it is.
					case Globals.MSG_INIT_FINISH: // 软解播放器初始化完成
						if (softDecodeMode == true && sp != null)
							sp.initStatus = true; // 已经初始化完毕
						Utils.ShowLog("MSG_INIT_FINISH"); // 可以播放
						break;

					// Buffering ran dry: the loading overlay is shown and the soft player is
					// stopped.
					case Globals.MSG_LOAD_UNFINISH: // 缓冲未完成
						showProcess(); // 在stop给个信息显示框
						if (softDecodeMode == true && sp != null)
							sp.stop();
						Utils.ShowLog("MSG_LOAD_UNFINISH");
						break;

					case Globals.MSG_PLAY_UPDATE: // 刷新进度条
						if (null != seekUpdater)
							seekUpdater.refresh();
						break;

					case Globals.MSG_SOFT_PLAY_FINISH: // 销毁播放器
						destoryPlayer();
						break;

					// A normal soft-player end takes the same destroy path as a soft-player
					// finish.
					case Globals.MSG_SOFT_NORMAL_FINISH:
						sendEmptyMessage(Globals.MSG_SOFT_PLAY_FINISH);
						break;

					// No address could be resolved for the requested item, for example at the end
					// of the list or with a missing id, so the activity closes.
					case Globals.MSG_LIST_FINISH: // 获取播放地址失败
						Toast.makeText(SysPlayerActivity.this, "获取视频失败",
								Toast.LENGTH_SHORT).show();
						finish();
						break;

					case Globals.MSG_NETWORK_ERROR: // 获取播放地址时网络出错
						Toast.makeText(SysPlayerActivity.this, "网络出错，请稍后重试！",
								Toast.LENGTH_SHORT).show();
						hideProcess();
						break;

					// Status moves to PLAY_ERROR only from PLAY_INIT or PLAY_START, so a duplicate
					// error report is ignored. The one-second delay before MSG_SOFT_PLAY_FINISH
					// leaves the toast on screen before destoryPlayer advances to the next item.
					case Globals.MSG_SOFT_PLAY_ERROR: // 播放出错
						Toast.makeText(SysPlayerActivity.this, "无法播放此视频哦，播放下一个",
								Toast.LENGTH_SHORT).show();
						if (Status.set(Status.PLAY_ERROR)) {
							Globals.curVideo.put("error", "1"); // 异步刷新error信息
							handler.sendEmptyMessageDelayed(Globals.MSG_SOFT_PLAY_FINISH, 1000);
						}
						break;

					case Globals.MSG_PLAY_SHOWERROR:
						Toast.makeText(SysPlayerActivity.this, "播放地址获取失败,播放下一个",
								Toast.LENGTH_SHORT).show();
						break;

					// Unlike MSG_PLAY_SHOWERROR, which only shows the toast, this case also
					// advances through MSG_PLAY_FINISH and the stored play order.
					case Globals.MSG_PLAY_URLERROR:
						Toast.makeText(SysPlayerActivity.this, "播放地址获取失败,播放下一个",
								Toast.LENGTH_SHORT).show();
						handler.sendEmptyMessage(Globals.MSG_PLAY_FINISH);
						break;

					// Posted three seconds after the last volume change. Each change removes the
					// pending message first, so the bar hides three seconds after the user stops.
					case Globals.MSG_VIEW_VOLUME_HIDE: // 隐藏音量条
						mVolumeLayout.setVisibility(View.INVISIBLE);
						break;

					case Globals.MSG_VIEW_BRIGHT_HIDE: // 隐藏亮度条
						mBrightnessLayout.setVisibility(View.INVISIBLE);
						break;

					// Posted one second after startPlayer. The playlist request runs on a worker
					// thread, so the network call stays off the main thread.
					case Globals.MSG_PLAYLIST_LOAD: // 加载播放列表
						Utils.ShowLog("Globals.MSG_PLAYLIST_LOAD:");
						PlayListThread plt = new PlayListThread(
								SysPlayerActivity.this);
						plt.start();
						break;

					// msg.obj is the list built by PlayListThread. Copying it into plist keeps the
					// adapter's reference valid, and notifyDataSetChanged redraws the list on this
					// thread.
					case Globals.MSG_PLAYLIST_CHG: // 播放列表有变化
						Utils.ShowLog("Globals.MSG_PLAYLIST_CHG:");
						plist.clear();
						plist.addAll((ArrayList<PlayItem>) msg.obj);
						playListAdapter.notifyDataSetChanged();
						break;
						
					// SeekUpdater's tick. refresh posts the next tick a second later, so removing
					// this message code ends the loop.
					case Globals.MSG_SEEK_UPDATE: // 定时刷新进度
						if (null != seekUpdater)
							seekUpdater.refresh();
						break;
					default:
						break;
					}
				}
				super.handleMessage(msg);
			}
		};

		// 获取数据
		String tmpFileName = "";
		String wid = "";
		String vid = "";
		String fileType = "";
		String site = "";
		String title = "";
		String text = "没有详情哦！";
		String format = "0";
		String bsh = ""; 			// 是否已经确定了bsh, 没确定则服务器需要去确定一下
		String qudao = "1";			// 渠道1：本地，2在线支持的视频，3外部渠道
		boolean localPlay = false;	// 是否本地播放

		// 获取Intent过来的数据
		Bundle bundle = this.getIntent().getExtras();
		// Extras with CACHE true come from the local cache and are played as local files. Other
		// extras describe an online item, and bsh is marked as still to be determined.
		if (bundle != null) {
			if (bundle.getBoolean("CACHE")) { // 从缓存来的

				wid = bundle.getString("ID");
				tmpFileName = bundle.getString("URL");
				title = bundle.getString("TITLE");
				qudao = bundle.getString("QUDAO");
				site = "缓存";
				localPlay = true;

			} else { // 从列表点击来的

				tmpFileName = bundle.getString("URL");
				wid = bundle.getString("ID");
				vid = bundle.getString("VID");
				site = bundle.getString("SITE");
				fileType = bundle.getString("TYPE");
				title = bundle.getString("TITLE");
				text = bundle.getString("TEXT");
				format = bundle.getString("FORMAT");
				qudao = bundle.getString("QUDAO");
				bsh = Globals.BSH_NEED; // 需要确定是否第一次播放
			}
			Utils.ShowLog("get Intent File 1:" + tmpFileName);
		}

		// 正常的本地播放
		if (tmpFileName == null || tmpFileName.equals("")
				|| tmpFileName.length() == 0) {
			// 通过file等启动
			Uri tmpUri = this.getIntent().getData();
			// When no URL extra was given, the path of the intent's data Uri is played as a local
			// file, and that path doubles as the title.
			if (tmpUri != null) { // 本地播放 的视频
				tmpFileName = tmpUri.getPath();
				localPlay = true;
				title = tmpFileName;
				site = "本地";
				qudao = "1";
			}
			Utils.ShowLog("get Intent File 2:" + tmpFileName);
		}

		// 初始化全局设置
		if (Globals.hasInit == false)
			Utils.SetGolbals(this);

		// 设置播放相关
		if (format == null) // 返回格式
			format = "0";

		// The item is published to the shared curVideo map. initUrl, FetchUrlThread,
		// setDecodeMode, the cache and favorite buttons and PlayListThread all read the current
		// item from there rather than from fields. format was normalised just above so that
		// setDecodeMode can call equals on it.
		Globals.curVideo.put("wid", wid); // 微吧ID
		Utils.ShowLog("get Intent wid:" + Globals.curVideo.get("wid"));
		Globals.curVideo.put("fileName", tmpFileName); // 播放路径
		Globals.curVideo.put("vid", vid); // 视频ID
		Globals.curVideo.put("fileType", fileType); // 视频类型
		Globals.curVideo.put("site", site); // 视频来源
		Globals.curVideo.put("title", title); // 视频标题
		Globals.curVideo.put("detail", text); // 视频详情
		Globals.curVideo.put("format", format); // 视频格式
		Globals.curVideo.put("error", "0"); // 是否有错误
		Globals.curVideo.put("bsh", bsh); // 是否已经确定了bsh
		Globals.curVideo.put("qudao", qudao);
		
		// 切换渠道, 本地播放还是在线播放
		Globals.setLocalPlay(localPlay);

		// The decode mode is set before findViews, so it is known by the time the surface callback
		// can start loading; initPlayerAsync recomputes it for each item.
		setDecodeMode(); // 获得解码模式
		Utils.ShowLog("Play SoftDecodeMode:" + softDecodeMode);

		// findViews registers this activity as the surface callback, and surfaceCreated is what
		// starts the first load. Playback therefore begins only after this call and after the
		// layout surface appears.
		findViews(); // 找到所有控件

		showProcess(); // 显示进度条
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// 友盟统计
		MobclickAgent.onResume(this);
		
		// Only the soft player is restarted here; the system player is rebuilt from surfaceCreated
		// when its surface comes back.
		if (pauseApp == true && softDecodeMode == true && sp != null)
			sp.start();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// 友盟统计
		MobclickAgent.onPause(this);
		
		// The soft player is stopped on every pause, and pauseApp marks that the next resume has
		// to restart or rebuild the player.
		if (softDecodeMode == true && sp != null)
			sp.stop();
		pauseApp = true;
	}

	/***************************************************************
	 * 各种监听声明
	 ***************************************************************/
	MediaPlayer.OnSeekCompleteListener playerOnSeekComplete = new MediaPlayer.OnSeekCompleteListener() {
		@Override
		public void onSeekComplete(MediaPlayer arg0) {
			// Clears the loading overlay that onStopTrackingTouch raised after a system-player
			// seek.
			hideProcess();
		}
	};

	MediaPlayer.OnBufferingUpdateListener playerOnBufferUpdate = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "onBufferingUpdate percent:" + percent);
		}
	};

	MediaPlayer.OnVideoSizeChangedListener playerOnVideoSizeChange = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			Log.v(TAG, "onVideoSizeChanged called " + " width: " + width
					+ ", height:" + height);
		}
	};

	public MediaPlayer.OnPreparedListener playerOnPrepare = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Preparation finished. The handoff goes through the handler, so startPlayer runs in
			// message order with everything else.
			handler.sendEmptyMessage(Globals.MSG_LOAD_FINISH); // 开始视频播放
		}
	};

	public MediaPlayer.OnInfoListener playerOnInfo = new MediaPlayer.OnInfoListener() {
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			Utils.ShowLog("MediaInfo what:" + what + ", extra:" + extra);
			return true;
		}
	};

	public MediaPlayer.OnCompletionListener playerOnCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) { // 播放完成
			// A fully watched item has no resume point, so its history entry is dropped before
			// moving on.
			delPlayHis(); // 删除时间表的原来信息
			destoryPlayer();
		}
	};

	public MediaPlayer.OnErrorListener playerOnError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Utils.ShowLog("MediaPlayerError: what:" + what + " extra:" + extra);

			// Only the first error from PLAY_INIT or PLAY_START is acted on; later errors are just
			// logged.
			if (!Status.set(Status.PLAY_ERROR)) {
				Utils.ShowLog("MediaPlayerError, status error");
			} else {
				Globals.curVideo.put("error", "2"); // 此视频有错误,播放下一个
				// Value 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; other codes get the generic
				// cannot-play message. Both paths then destroy the player, which advances by the
				// stored play order.
				if (what == 1) {
					Utils.ShowLog("====================================== ，未知原因导致出错");
					Toast.makeText(SysPlayerActivity.this, "未知原因导致出错！",
							Toast.LENGTH_SHORT).show();
				} else {
					Utils.ShowLog("====================================== ，视频播放出错，播放下一个");
					Toast.makeText(SysPlayerActivity.this, "亲，无法播放此视频！",
							Toast.LENGTH_SHORT).show();
				}
				destoryPlayer();
			}
			// Returning true tells MediaPlayer the error was handled, so it does not also call
			// onCompletion, which would delete the history entry.
			return true;
		}
	};


	/***************************************************************
	 * 控件声明
	 ***************************************************************/
	// 缓存功能
	View.OnClickListener mVideoCacheListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Local items cannot be cached. Online items are deduplicated by wid in the shared
			// cacheVideo map before a download starts.
			if (Globals.localPlay == true){
				Toast.makeText(SysPlayerActivity.this, "本地视频无法缓存",
						Toast.LENGTH_SHORT).show();
			}else{
				String wid = Globals.curVideo.get("wid");
				String vid = Globals.curVideo.get("vid");
				String title = Globals.curVideo.get("title");
				String site = Globals.curVideo.get("site");
				if (Globals.cacheVideo.containsKey(wid)) {
					Toast.makeText(SysPlayerActivity.this, "视频已经加入缓存队列，无需再添加",
							Toast.LENGTH_SHORT).show();
				} else {
					// wid and fileType are stored in curVideo as strings and have to parse as
					// integers here.
					Video video = new Video(Integer.parseInt(wid), Integer.parseInt(Globals.curVideo.get("fileType")), vid, site, title, SysPlayerActivity.this);
					Globals.cacheVideo.put(wid, video);
					video.startDownLoadVideo();
					Toast.makeText(SysPlayerActivity.this, "视频已经加入缓存队列",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	// 收藏功能
	View.OnClickListener mVideoFavListener = new View.OnClickListener() {
		public void onClick(View v) {
			if(Globals.localPlay == true){
				Toast.makeText(SysPlayerActivity.this, "本地视频无需收藏",
						Toast.LENGTH_SHORT).show();
			}else{
				String wid = Globals.curVideo.get("wid");
				String vid = Globals.curVideo.get("vid");
				String title = Globals.curVideo.get("title");
				String site = Globals.curVideo.get("site");
				
				// A format that does not parse falls back to 0 instead of stopping the save.
				int ismp4 = 0;
				try{
					ismp4 = Integer.parseInt(Globals.curVideo.get("format"));
				} catch (Exception e){
					System.out.println("parseInt error:"+Globals.curVideo.get("format"));
				}
				VideoFav video = new VideoFav(Integer.parseInt(wid), Integer.parseInt(Globals.curVideo.get("fileType")), vid, site, title, ismp4, SysPlayerActivity.this);
				// save reports false when the item is already a favorite, and that is shown to the
				// user as already added.
				if (video.save()== true) {
					Toast.makeText(SysPlayerActivity.this, "收藏成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(SysPlayerActivity.this, "已经添加收藏，无需再添加",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	/**
	 * 主屏幕的响应
	 */
	View.OnClickListener mVideoViewlListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i("Test", "onClick mVideoViewlListener");
			if (mHideContainer.getVisibility() == View.GONE
					|| mHideContainer.getVisibility() == View.INVISIBLE) {
				mHideContainer.setVisibility(View.VISIBLE);
			} else {
				mHideContainer.setVisibility(View.INVISIBLE);
			}
		}

	};
	/**
	 * Tapping the overlay container toggles it and starts or stops progress updates together, so
	 * the timer does not run while the controls are hidden.
	 */
	View.OnClickListener mVisibleListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (mHideContainer.getVisibility() == View.GONE
					|| mHideContainer.getVisibility() == View.INVISIBLE) {
				if (null != seekUpdater) { // 开始更新进度
					seekUpdater.startIt();
					seekUpdater.refresh();
				}
				mHideContainer.setVisibility(View.VISIBLE);
			} else {
				mHideContainer.setVisibility(View.INVISIBLE);
				if (null != seekUpdater)
					seekUpdater.stopIt();
			}
		}

	};

	/**
	 * Clicks on the control and info panels are consumed here, so they do not fall through to the
	 * hide container beneath and toggle it.
	 */
	View.OnClickListener mNullListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	/*------------ 全屏变换 ------------*/
	View.OnClickListener imgAspectRatioListener = new View.OnClickListener() {
		public void onClick(View v) {
			Log.i(TAG, "imgAspectRatioListener onClick");
			// In soft mode, scaling is delegated to sp.resize and the icon is swapped here. In
			// system mode, sysSetFullScreen resizes the SurfaceView and updates both the icon and
			// the flag.
			if (softDecodeMode == true) {
				if (sp == null)
					return;
				if (videoFullScreen) {
					sp.resize(false);
					((ImageView) imgAspectRatio)
							.setImageResource(R.drawable.fs_shadow);
					videoFullScreen = false;
				} else {
					sp.resize(true);
					((ImageView) imgAspectRatio)
							.setImageResource(R.drawable.fs_shadow_full);
					videoFullScreen = true;
				}
			} else {
				if (videoFullScreen) {
					sysSetFullScreen(mp, false);
				} else {
					sysSetFullScreen(mp, true);
				}
			}
		}
	};

	/*------------ 亮度控制 ------------*/
	private SeekBar.OnSeekBarChangeListener mBrightnessChangerListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Maps progress p to (p + 10) / 110, so brightness never reaches zero: p = 0 gives
			// about 0.09, and p = 100 gives 1.0 when the bar runs to 100.
			lp.screenBrightness = (progress + 10) / 110f;
			getWindow().setAttributes(lp);
			handler.removeMessages(Globals.MSG_VIEW_BRIGHT_HIDE);
			handler.sendEmptyMessageDelayed(Globals.MSG_VIEW_BRIGHT_HIDE, 3000); // 3秒后隐藏亮度条
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/*------------ 音量控制 ------------*/
	private SeekBar.OnSeekBarChangeListener mVolumeBarChangerListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Progress is passed straight through as the STREAM_MUSIC volume index. onFling fills
			// the bar from the current index in the same units.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
					AudioManager.FLAG_VIBRATE);
			handler.removeMessages(Globals.MSG_VIEW_VOLUME_HIDE);
			handler.sendEmptyMessageDelayed(Globals.MSG_VIEW_VOLUME_HIDE, 3000); // 3秒后隐藏音量条
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/*------------ 进度控制 ------------*/
	SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		// The one-second refresh stops while dragging, so it does not move the thumb under the
		// finger.
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (null != seekUpdater)
				seekUpdater.stopIt();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			// Progress is on the 0–1000 scale that SeekUpdater writes, and the target is (duration
			// / 1000) * progress ms. For 120000 ms and progress 250 this gives 120 * 250 = 30000
			// ms. The integer division happens first, so any sub-second remainder of the duration
			// is dropped.
			int progress = seekBar.getProgress();
			int totalTime = 0;
			int SeekTo = 0;
			if (softDecodeMode == true) {
				if (sp != null) {
					totalTime = sp.getDuration();
					SeekTo = (totalTime / 1000) * progress;
					sp.seekTo(SeekTo);
					System.out.println("SeekTo: java" + SeekTo);
				}
			} else {
				if (mp != null) {
					totalTime = mp.getDuration();
					SeekTo = (totalTime / 1000) * progress;
					mp.seekTo(SeekTo);
					// The loading overlay raised here stays up until playerOnSeekComplete hides
					// it.
					showProcess(); // 拖动后显示缓冲，直到seek完成
				}
			}
			System.out.println("Seeked to new progress: " + SeekTo);

			// System mode resumes updates at once. Soft mode clears pending ticks and waits one
			// second before the next reading.
			if (null != seekUpdater) {
				if (softDecodeMode == false) {
					seekUpdater.startIt();
				} else {
					seekUpdater.stopIt();
					seekUpdater.startItDelay(1000);
				}
			}
		}
	};

	/**
	 * 视频详情控制
	 */
	View.OnClickListener videoInfoListener = new View.OnClickListener() {
		// Toggles the detail panel and highlights the info icon while the panel is open.
		public void onClick(View v) {
			if (videoInfoLayout.getVisibility() == View.GONE
					|| videoInfoLayout.getVisibility() == View.INVISIBLE) {
				videoInfoLayout.setVisibility(View.VISIBLE);
				imgInfoIcon.setBackgroundResource(R.color.infoback);
			} else {
				videoInfoLayout.setVisibility(View.INVISIBLE);
				imgInfoIcon.setBackgroundDrawable(null);
			}
		}
	};

	/**
	 * 播放列表控制
	 */
	View.OnClickListener playListListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (playListLayout.getVisibility() == View.GONE
					|| playListLayout.getVisibility() == View.INVISIBLE) {
				playListLayout.setVisibility(View.VISIBLE);
			} else {
				playListLayout.setVisibility(View.INVISIBLE);
			}
		}
	};

	// 播放，暂停
	View.OnClickListener imgPlayListener = new View.OnClickListener() {
		// Does nothing before startPlayer has created seekUpdater, so play/pause is ignored while
		// loading. Soft mode pauses with stop and system mode with pause, and the icon shows the
		// action the next tap will take.
		public void onClick(View v) {
			ImageView img = (ImageView) v;
			if (null == seekUpdater)
				return;
			if (softDecodeMode == true) {
				if (sp != null)
					if (sp.isPlaying()) {
						img.setImageResource(R.drawable.vp_play);
						sp.stop();
						seekUpdater.stopIt();
					} else {
						img.setImageResource(R.drawable.vp_pause);
						sp.start();
						seekUpdater.startIt();
					}
			} else {
				if (mp != null)
					if (mp.isPlaying()) {
						img.setImageResource(R.drawable.vp_play);
						mp.pause();
						seekUpdater.stopIt();
					} else {
						img.setImageResource(R.drawable.vp_pause);
						mp.start();
						seekUpdater.startIt();
					}
			}
		}
	};

	// 下一个
	View.OnClickListener imgForwardListener = new View.OnClickListener() {
		// playOrder has to be set before destoryPlayer, because destoryPlayer posts
		// MSG_PLAY_FINISH, whose case re-posts playOrder to choose the next item.
		public void onClick(View v) {
			playOrder = Globals.MSG_PLAY_NEXT;
			savePlayHis(); // 保存当前播放的时间点, 供下次播放
			destoryPlayer();
		}
	};

	// 上一个
	View.OnClickListener imgBackwardListener = new View.OnClickListener() {
		public void onClick(View v) {
			 playOrder = Globals.MSG_PLAY_PRE;
			 savePlayHis(); // 保存当前播放的时间点, 供下次播放
			 destoryPlayer();
		}
	};

	// 退出
	View.OnClickListener imgGoBackListener = new View.OnClickListener() {
		// activityExit is set before destroying, so the finish message does not start another
		// fetch while the activity closes.
		public void onClick(View v) {
			playOrder = Globals.MSG_PLAY_NEXT;
			activityExit = true;
			savePlayHis(); // 保存当前播放的时间点, 供下次播放
			destoryPlayer();
			SysPlayerActivity.this.finish();
		}
	};

	AdapterView.OnItemClickListener playListItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// playOrder is set before destoryPlayer posts MSG_PLAY_FINISH. The curVideo fields are
			// rewritten after that post but before the message runs on this same thread, so
			// initUrl and FetchUrlThread see the chosen item. Clearing fileName and calling
			// setLocalPlay(false) sends the fetch down the online branch.
			playOrder = Globals.MSG_PLAY_SPECIFIC;
			// A position beyond the list is ignored: playOrder has changed, but no player is
			// destroyed.
			if (position < plist.size()) {
				PlayItem e = plist.get(position);
				savePlayHis(); 			// 保存当前播放的时间点
				destoryPlayer();
				Globals.curVideo.put("wid", e.getId() + "");
				Globals.curVideo.put("fileName", "");
				Globals.curVideo.put("vid", e.getVid() + "");
				Globals.curVideo.put("fileType", e.getCid() + "");
				Globals.curVideo.put("site", e.getSite());
				Globals.curVideo.put("title", e.getTitle());
				Globals.curVideo.put("detail", e.getText());
				Globals.curVideo.put("format", e.getIsmp4() + "");
				Globals.curVideo.put("error", "0");
				Globals.curVideo.put("bsh", Globals.BSH_NEED); // 需要第一次播放确定
				Globals.setLocalPlay(false);
			}
		}
	};

	/**
	 * 删除播放历史
	 */
	private void delPlayHis(){
		// Keyed by Globals.getCurPrivateUri, the same key savePlayHis and getPlayHis use, so all
		// three act on the current curVideo item.
		String uri = Globals.getCurPrivateUri();
		Utils.delPlayHis(uri, this);
	}
	
	/**
	 * 保存播放历史
	 */
	private void savePlayHis(){
		// The position is read in milliseconds from whichever player is active and stored in whole
		// seconds. 999 ms becomes 0 and is not saved, so a play under one second leaves no resume
		// point.
		int playTime = 0;
		String uri = Globals.getCurPrivateUri();
		if (softDecodeMode == true) {
			if (sp != null) {
				playTime = sp.getCurrentPosition();
			}
		} else {
			if (mp != null) {
				playTime = mp.getCurrentPosition();
			}
		}
		playTime = playTime / 1000; // 秒为单位
		
		if (playTime > 0){
			Utils.updateHis(uri, playTime, this);
		}
	}
	
	/**
	 * 读取播放历史
	 */
	private int getPlayHis() {
		// Returns seconds; initPlayerAsync treats a value of zero or below as no history.
		String uri = Globals.getCurPrivateUri();
		return Utils.getPlayHis(uri, this);
	}

	
	/**
	 * 获得时间
	 */
	public String formatTime(long sec) {
		// The cast applies to sec before dividing. 3725 splits into 1, 2 and 5 and formats as
		// "1:02:05"; 125 splits into 0, 2 and 5 and formats as "02:05", because the hour field is
		// dropped when it is zero.
		int hour = (int) sec / (60 * 60);// 转换为时

		int minute = ((int) sec % (60 * 60)) / 60;// 转换为分

		int second = (int) sec % 60;// 转换为秒

		if (hour == 0) {
			return String.format("%02d:%02d", minute, second);
		} else
			return String.format("%d:%02d:%02d", hour, minute, second);
	}

	/**
	 * 界面清空，去除黑屏
	 */
	void clearScreen() {
		// Hides the system SurfaceView when its player is torn down; initPlayerAsync makes it
		// visible again for the next system-mode item.
		if (null != mPreview) {
			mPreview.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 媒体解码器选择
	 */
	private void setDecodeMode() {
		// format "1" items default to the system player and all others to the soft player. The
		// stored setting can force the opposite mode, and any other setting value keeps the
		// default.
		if (Globals.curVideo.get("format").equals("1")) { // 硬编格式的都走系统播放器
			softDecodeMode = false; // 默认系统解码器

			// 用户设置可以强制软解
			if (Utils.getSettingKeyString("setting_decode_mode", this).equals(
					"soft_mode"))
				softDecodeMode = true;
		} else { // 软编则尽量要走软件解码
			softDecodeMode = true; // 默认软解码
			if (Utils.getSettingKeyString("setting_decode_mode", this).equals(
					"sys_mode"))
				softDecodeMode = false;
		}
	}

	/*******************************************
	 * 接口方法
	 * 
	 * @param arg <br>
	 *            110：第一次播放初始化 <br>
	 *            100：上一个，101：下一个，113：列表中选中的
	 *******************************************/
	public void initUrl(int arg) {
		System.out.println("init Url...............");

		// The fetch runs for the first load, for any online item and for any local item whose
		// qudao is not "1". A directly opened local file (qudao "1") is therefore never replaced
		// by next or previous.
		if (arg == Globals.MSG_PLAY_CUR || Globals.localPlay == false || !Globals.curVideo.get("qudao").equals("1")) { // 调用本接口
			// Needs status UN_INIT or PLAY_FINISH, so a request made while an item is loading or
			// playing is dropped.
			if (!Status.set(Status.URL_INIT)) { // 状态不对则返回
				System.out.println("init Url eror, status error");
			} else {
				chooseUi(Globals.localPlay); // 选择显示
				showProcess();
				url = Globals.curVideo.get("fileName");
				// Address resolution may need the network, so it runs on a worker thread that
				// answers with MSG_URL_OK, MSG_NETWORK_ERROR or MSG_LIST_FINISH.
				FetchUrlThread fetch = new FetchUrlThread(arg); // 获取URL
				fetch.start();
			}
		}
	}

	/**
	 * 选择显示什么元素
	 */
	private void chooseUi(boolean localPlay) {
		// Local playback hides the cache/favorite panel and the playlist button; PlayListThread
		// loads nothing for local items anyway.
		if (localPlay == true) { // 本地播放
			mTopRightPanel.setVisibility(View.GONE);
			imgInfo.setVisibility(View.GONE);
		} else {
			mTopRightPanel.setVisibility(View.VISIBLE);
			imgInfo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 是否原生播放
	 */
	private boolean isNativeSupport(String url) {
		// Probes the address with a throwaway MediaPlayer and a blocking prepare. It returns true
		// only when the player reports a positive duration and a nonzero video width, and the
		// probe player is torn down in finally.
		boolean ret = false;
		MediaPlayer m = new MediaPlayer();
		try {
			m.setDataSource(url);
			m.prepare(); // 能否正常Prepare
			if (m.getDuration() > 0 && m.getVideoWidth() > 0) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			m.stop();
			m.reset();
			m.release();
		}
		return ret;
	}

	/*******************************************
	 * 接口方法
	 * 
	 * @param arg <br>
	 *            0:第一次播放初始化 <br>
	 *            110:退出后台，重回恢复时初始化
	 *******************************************/
	public void initPlayerAsync(int arg) {
		System.out.println("initPlayerAsync............... ");
		// set is evaluated first, so the move to PLAY_INIT is attempted on every call. A refused
		// move still proceeds when pauseApp is set, which lets surfaceCreated rebuild the player
		// after a return from background.
		if (!Status.set(Status.PLAY_INIT)
				&& pauseApp == false) {
			System.out.println("initPlayerAsync error, status error");
		} else {
			playOrder = Globals.MSG_PLAY_NEXT; // 设置播放顺序为下一个
			setDecodeMode(); // 每次初始化的时候都要检测一次
			// The resume toast appears only when history exists; negative results are clamped to
			// zero.
			hisPlayTime = getPlayHis();
			if (hisPlayTime > 0){
				Toast.makeText(SysPlayerActivity.this, "上次播放到"+formatTime(hisPlayTime) + "，继续播放",
						Toast.LENGTH_SHORT).show();
			}
			hisPlayTime = (hisPlayTime < 0) ? 0 : hisPlayTime;

			// For local files the platform can prepare, only an explicit "soft_mode" setting keeps
			// soft decoding; otherwise the system player is used, overriding setDecodeMode.
			if (Globals.localPlay == true) { // 判断本地播放的情况
				if (isNativeSupport(url)) { // 直接Prepare通过，说明是原生格式
					// 但是还是要看看用户设置
					if (Utils.getSettingKeyString("setting_decode_mode", this)
							.equals("soft_mode"))
						softDecodeMode = true; // 软
					else
						softDecodeMode = false; // 硬
				}
			}

			Utils.ShowLog("softDecodeMode:" + softDecodeMode);
			// Records "0" for soft and "1" for system in the shared Globals.
			Globals.curDecodeMode = (softDecodeMode == true) ? "0" : "1"; // 设置到全局量里

			// 删除原来的显示SurfaceView
			if (sPreview != null) {
				frameContainer.removeView(sPreview);
				sPreview = null; // null则重新用新的SurfaceView
			}

			// 设置视频的标题、状态、详情
			videoTitle.setText(Globals.curVideo.get("title"));
			videoStatus.setText(Globals.curVideo.get("site"));
			videoInfo.setText(Globals.curVideo.get("detail"));

			// For an online item, soft mode needs Globals.softDecodeSupport; without it the item
			// is skipped by posting MSG_PLAY_NEXT. Local items try the soft player regardless.
			if (softDecodeMode == true) {
				// 软解可以使用，或者是本地播放
				if (Globals.softDecodeSupport == false
						&& Globals.localPlay == false) {

					Toast.makeText(SysPlayerActivity.this, "亲，无法播放此视频！",
							Toast.LENGTH_SHORT).show();
					handler.sendEmptyMessage(Globals.MSG_PLAY_NEXT);
				} else {

					// The layout SurfaceView is hidden, so the new soft surface is the one on
					// screen.
					if (mPreview != null) {
						if (mPreview.getVisibility() == View.VISIBLE)
							mPreview.setVisibility(View.INVISIBLE);
					}

					// A new surface for each item, filling the container and centered in it.
					sPreview = new GLSurfaceView_SDL(this);

					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.FILL_PARENT);
					params.gravity = Gravity.CENTER;
					sPreview.setLayoutParams(params);
					frameContainer.addView(sPreview);

					// SoftPlayer receives this activity's handler and the resume point in seconds.
					// The soft-player cases in the handler above, such as MSG_INIT_FINISH and
					// MSG_LOAD_UNFINISH, act on the sp created here.
					Utils.ShowLog("initSoftPlayer ..... =============================");
					// 软解播放器
					sp = new SoftPlayer(SysPlayerActivity.this, sPreview,
							handler, hisPlayTime);
					
					sp.setUri(url); // 这个播放过程中不会变，只需要初始化一次即可
					sp.init();
				}

			} else {

				try {
					// The reverse of the soft path: the layout surface is shown again for the
					// system player.
					if (mPreview != null) {
						if (mPreview.getVisibility() == View.INVISIBLE) {
							mPreview.setVisibility(View.VISIBLE);
							mPreview.setZOrderOnTop(false);
						}
					}

					Utils.ShowLog("initSysPlayer ..... =============================");
					// 系统播放器，从后台回来时先释放原来的
					if (mp != null)
						mp.release();
					// Any previous MediaPlayer is released first, so a rebuild after returning
					// from background does not leave two players.
					mp = new MediaPlayer();

					mp.setDataSource(url);
					// Draws into the holder registered in findViews.
					mp.setDisplay(holder); // 事先设置的
					// 设置播放器的事件监听具柄
					mp.setOnBufferingUpdateListener(playerOnBufferUpdate);
					mp.setOnCompletionListener(playerOnCompletion);
					mp.setOnPreparedListener(playerOnPrepare);
					mp.setOnVideoSizeChangedListener(playerOnVideoSizeChange);
					mp.setOnErrorListener(playerOnError);
					mp.setOnInfoListener(playerOnInfo);
					mp.setOnSeekCompleteListener(playerOnSeekComplete);
					// prepareAsync returns immediately. playerOnPrepare later posts
					// MSG_LOAD_FINISH, and failures arrive through playerOnError.
					mp.prepareAsync();
				} catch (Exception e) {
					// An exception during setup, such as a bad address or an unsupported source,
					// skips to the next item.
					Log.e(TAG, "error: " + e.getMessage(), e);
					Utils.ShowLog("系统播放器出错，可能是格式不支持！");
					handler.sendEmptyMessage(Globals.MSG_PLAY_NEXT);
				}
			}
		}
	}

	/*******************************************
	 * 接口方法
	 *******************************************/
	public void startPlayer() {
		System.out.println("startPlayer..............");
		
		// PLAY_START is allowed from PLAY_INIT and again from PLAY_START, so a repeated
		// load-finish after buffering re-runs this method without a state error.
		if (!Status.set(Status.PLAY_START)) {
			System.out.println("startPlayer eror, status error");
		} else {
			hideProcess();

			if (softDecodeMode == true) {
				if (sp != null) {
					totalDuration = sp.getDuration();
					// A zero duration is treated as unplayable. The player is stopped, and
					// MSG_SOFT_PLAY_ERROR, which is allowed from PLAY_START, moves on after one
					// second.
					if(totalDuration == 0){  //可能是不支持播放,调播放下一个
						sp.stop();			 
						handler.sendEmptyMessage(Globals.MSG_SOFT_PLAY_ERROR);
						return ;
					}else {
						sp.start();
						sPreview.setZOrderOnTop(false);
					}
					Utils.ShowLog("soft player, duration:" + totalDuration);
				}
			} else {
				if (mp != null) {
					totalDuration = mp.getDuration();
					if(totalDuration == 0){  //可能是不支持播放,调播放下一个
						mp.stop();			 
						handler.sendEmptyMessage(Globals.MSG_SOFT_PLAY_ERROR);
						return ;
					}else {
						// The video size is captured before sysSetFullScreen(false), which needs
						// both dimensions to compute the fitted size.
						mVideoHeight = mp.getVideoHeight();
						mVideoWidth = mp.getVideoWidth();
						sysSetFullScreen(mp, false);
						Log.i("Test", "Duration:" + totalDuration);
	
						if (null != mPreview)
							mPreview.setZOrderOnTop(false);
						
						// hisPlayTime is in seconds, so 95 becomes seekTo(95000) before start.
						if(hisPlayTime > 0)
							mp.seekTo(hisPlayTime * 1000);
						mp.start();
					}
				}
			}
			// totalDuration is in ms, so 3725000 is shown as "1:02:05".
			totalTime.setText(formatTime(totalDuration / 1000));

			// Created once per item. destoryPlayer nulls it, so the next startPlayer begins a
			// fresh update loop.
			if (null == seekUpdater) {
				seekUpdater = new SeekUpdater();
				seekUpdater.startIt();
			}
			
			// 延时加载播放列表
			handler.sendEmptyMessageDelayed(Globals.MSG_PLAYLIST_LOAD, 1000);
		}
	}

	/*******************************************
	 * 接口方法
	 *******************************************/
	public void destoryPlayer() {
		System.out.println("destoryPlayer.........");

		// Runs only from PLAY_INIT, PLAY_START or PLAY_ERROR. A second destroy, or one before a
		// player was built, is refused and posts nothing.
		if (!Status.set(Status.PLAY_FINISH)) {
			System.out.println("destoryPlayer error, status error");
		} else {

			Utils.vvlog(); // 统计部分

			if (null != seekUpdater) {
				seekUpdater.stopIt();
				seekUpdater = null;
			}
			totalDuration = 0;
			videoTitle.setText("");

			if (softDecodeMode == true) {
				if (sp != null) {
					// sp.release is called only after setup completed (MSG_INIT_FINISH); the
					// surface is removed either way.
					if (sp.initStatus == true)
						sp.release();
					frameContainer.removeView(sPreview);
					sPreview = null;
					sp = null;
					// MSG_PLAY_FINISH is posted only when a player object existed, so advancing
					// depends on sp or mp being non-null here.
					handler.sendEmptyMessage(Globals.MSG_PLAY_FINISH);
				}
			} else {
				if (mp != null) {
					clearScreen();
					// reset and then release; mp is nulled, so later code sees no player.
					mp.reset();// 重置为初始状态
					mp.release();
					mp = null;
					handler.sendEmptyMessage(Globals.MSG_PLAY_FINISH);
				}
			}

			// Between items, the logo stays visible and the loading bar is hidden.
			showBackground();
		}
	}

	/*******************************************
	 * 接口方法
	 *******************************************/
	public boolean exitPlayer() {
		// activityExit is set first, so the destroy below does not chain into another item. While
		// the soft player is still initializing, the method returns false and onKeyDown consumes
		// the back key; otherwise the position is saved and the player is torn down.
		boolean result = false;
		activityExit = true;
		
		if (softDecodeMode == true && sp != null && sp.initStatus == false) {
			Toast.makeText(SysPlayerActivity.this, "播放器还木有初始化完成",
					Toast.LENGTH_SHORT).show();
			System.out.println("播放器还木有初始化完成");
		} else {
			savePlayHis();
			destoryPlayer();
			result = true;
		}
		return result;
	}

	/*******************************************
	 * 接口方法
	 *******************************************/
	public void findViews() {

		// 取Windows的分辨率
		try {
			// getRawWidth is looked up by reflection. When the lookup or the call fails, the
			// exception is printed and mScreenWidth keeps 800.
			Display display = getWindowManager().getDefaultDisplay();
			Method mGetRawW = Display.class.getMethod("getRawWidth");
			mScreenWidth = (Integer) mGetRawW.invoke(display);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始音量控制
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// 找到所有的View
		frameContainer = (FrameLayout) findViewById(R.id.framecontainer);
		mPreview = (SurfaceView) findViewById(R.id.surface);

		// Surface相关
		holder = mPreview.getHolder();
		// This activity becomes the surface callback, and its surfaceCreated starts the first
		// load.
		holder.addCallback(this);
		// The push-buffer surface type is needed for MediaPlayer output on older Android versions.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// 控制找到的View
		mTopRightPanel = findViewById(R.id.topRightPanel);
		mBrightnessLayout = findViewById(R.id.brightnessLayout);
		mBrightnessBar = (SeekBar) findViewById(R.id.brightnessBar);
		mVolumeLayout = findViewById(R.id.volumeLayout);
		mVolumeBar = (SeekBar) findViewById(R.id.volumeBar);
		mBrightnessBar.setOnSeekBarChangeListener(mBrightnessChangerListener);
		mVolumeBar.setOnSeekBarChangeListener(mVolumeBarChangerListener);

		mSeekBar = (SeekBar) findViewById(R.id.progressbar);
		videoInfo = (TextView) findViewById(R.id.videoInfo);
		videoInfoLayout = findViewById(R.id.videoInfoLayout);
		playListLayout = findViewById(R.id.playListLayout);
		videoInfo.setMovementMethod(ScrollingMovementMethod.getInstance()); // 可以滚动

		currentTime = (TextView) findViewById(R.id.currenttime);
		totalTime = (TextView) findViewById(R.id.totaltime);
		videoTitle = (TextView) findViewById(R.id.videoTitle);
		videoStatus = (TextView) findViewById(R.id.videoStatus);

		videoCache = findViewById(R.id.vp_cache_btn); // 视频缓存
		videoCache.setOnClickListener(mVideoCacheListener);
		videoFav = findViewById(R.id.vp_fav_btn);
		videoFav.setOnClickListener(mVideoFavListener);
		imgGoBack = findViewById(R.id.gobackBtn);
		loadingProcessBar = findViewById(android.R.attr.theme);
		imgLogoLayout = findViewById(R.id.imgLogoLayout);
		imgInfo = findViewById(R.id.vp_info_btn);
		imgInfoIcon = findViewById(R.id.infoIcon);

		imgPlay = findViewById(R.id.img_vp_play);
		imgForward = findViewById(R.id.img_vp_forward);
		imgBackward = findViewById(R.id.img_vp_backward);
		imgAspectRatio = findViewById(R.id.fs_shadow);

		// 为得到的View添加监听器
		mHideContainer = findViewById(R.id.hidecontainer);
		mHideContainer.setOnClickListener(mVisibleListener);
		mControlPanelContainer = findViewById(R.id.controlPanel);
		mInfoPanelContainer = findViewById(R.id.infoPanel);
		mControlPanelContainer.setOnClickListener(mNullListener);
		mInfoPanelContainer.setOnClickListener(mNullListener);

		imgAspectRatio.setOnClickListener(imgAspectRatioListener);
		imgPlay.setOnClickListener(imgPlayListener);
		imgGoBack.setOnClickListener(imgGoBackListener);
		imgForward.setOnClickListener(imgForwardListener);
		imgBackward.setOnClickListener(imgBackwardListener);
		imgInfo.setOnClickListener(playListListener); // 注意这里imgInfo点击的是视频列表
		imgInfoIcon.setOnClickListener(videoInfoListener); // 注意这里imgInfoIcon点击的是视频详情的控制
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

		// 初始播放列表
		playListView = (ListView) findViewById(R.id.playList);
		// The adapter receives plist itself, which the MSG_PLAYLIST_CHG case refills in place.
		playListAdapter = new PlayListAdapter(this, plist);
		playListView.setAdapter(playListAdapter);
		playListView
				.setOnItemClickListener(playListItemOnClickListener);
	}

	/**
	 * 系统播放器的全屏设置
	 */
	private void sysSetFullScreen(MediaPlayer mp, boolean FullScreenMode) {
		// Full mode stretches the view to the display size and ignores the aspect ratio. Normal
		// mode fits the video inside the display and keeps its ratio. Both modes leave the layout
		// unchanged until the video size is known.
		if (null != mPreview) {
			Display dis = getWindowManager().getDefaultDisplay();
			LayoutParams lp = mPreview.getLayoutParams();
			if (FullScreenMode == true) { // 全屏
				if (mVideoWidth == 0 || mVideoHeight == 0)
					return;

				// 调用显示方法
				lp.width = dis.getWidth();
				lp.height = dis.getHeight();

				Utils.ShowLog("lp:width:" + lp.width + ", lp:height:"
						+ lp.height);

				mPreview.setLayoutParams(lp);
				((ImageView) imgAspectRatio)
						.setImageResource(R.drawable.fs_shadow_full);
				videoFullScreen = true;

			} else { // 非全屏

				// The ratio is computed before the zero check but is not used when either
				// dimension is zero. The view is fitted to the display height first, then to the
				// width if too wide. 640x480 on a 1280x720 display gives 960x720; 1920x800 gives
				// 1728 wide, which exceeds 1280, so it becomes 1280x533.
				float videoRate = mVideoWidth / (float) mVideoHeight;
				if (mVideoWidth == 0 || mVideoHeight == 0)
					return;

				lp.height = dis.getHeight();
				lp.width = (int) (lp.height * videoRate);

				if (lp.width > dis.getWidth()) {
					lp.width = dis.getWidth();
					lp.height = (int) (lp.width / videoRate);
				}

				Utils.ShowLog("xxxxxlp:width:" + lp.width + ", lp:height:"
						+ lp.height);

				mPreview.setLayoutParams(lp);
				((ImageView) imgAspectRatio)
						.setImageResource(R.drawable.fs_shadow);
				videoFullScreen = false;
			}
		}
	}

	// 按下返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls exitPlayer. When it refuses, returning true swallows the key and the activity
		// stays. Otherwise finish is called and the key also goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!exitPlayer()) {
				return true;
			}
			mPreview = null;
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onDown(MotionEvent e) {
		Log.i("Test", "onDown");
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.i("Test", "onFling");
		int x = (int) (e2.getX() - e1.getX());
		int y = (int) (e2.getY() - e1.getY());
		// Only flings that are mostly vertical count. Ending in the left quarter opens brightness
		// and in the right quarter opens volume; at width 800 those are x < 200 and x > 600. Each
		// bar is first set to the current value: brightness 0.5 maps back to round(55) - 10 = 45,
		// the inverse of (p + 10) / 110.
		if (Math.abs(x) <= Math.abs(y)) {
			// up(y<0) or down(y>0)
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			System.out.println("X:" + e2.getX());
			if (e2.getX() < mScreenWidth * 0.25) {
				mBrightnessLayout.setVisibility(View.VISIBLE);
				mBrightnessBar.setProgress(Math.round(lp.screenBrightness * 110) - 10);
			} else if (e2.getX() > mScreenWidth * 0.75) {
				mVolumeLayout.setVisibility(View.VISIBLE);
				int currentVolume = mAudioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				mVolumeBar.setProgress(currentVolume);
			}
		}
		Log.i("TEST", "move x:" + x + " y:" + y);
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.i("Test", "onSingleTapUp");
		// The same toggle as mVisibleListener, for taps that reach the activity.
		if (mHideContainer.getVisibility() == View.GONE
				|| mHideContainer.getVisibility() == View.INVISIBLE) {
			if (null != seekUpdater) { // 开始更新进度
				seekUpdater.startIt();
				seekUpdater.refresh();
			}
			mHideContainer.setVisibility(View.VISIBLE);
		} else {
			mHideContainer.setVisibility(View.INVISIBLE);
			if (null != seekUpdater)
				seekUpdater.stopIt();
		}
		return false;
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Touches no view consumed reach the activity here and are routed through gestureDetector
		// to the OnGestureListener methods above.
		return this.gestureDetector.onTouchEvent(event);
	};

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.i("Test", "onScroll");
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int j, int k) {
		Log.d(TAG, "surfaceChanged called");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "surfaceDestroyed called");
	}

	// 显示进度条
	private void showProcess() {
		// showProcess shows the logo and the loading bar. showBackground shows the logo without
		// the bar. hideProcess hides only the logo and leaves the bar's visibility as it is.
		imgLogoLayout.setVisibility(View.VISIBLE);
		loadingProcessBar.setVisibility(View.VISIBLE);
	}

	// 显示背景
	private void showBackground() {
		imgLogoLayout.setVisibility(View.VISIBLE);
		loadingProcessBar.setVisibility(View.GONE);
	}

	// 隐藏进度条
	private void hideProcess() {
		imgLogoLayout.setVisibility(View.INVISIBLE);
	}

	// Surface创建的时候
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated called my xxxxxxx");
		if (firstCreate == true) {
			handler.sendEmptyMessage(Globals.MSG_SURFACE_INIT); // 第一次进入全局只走一次
			firstCreate = false;
		}
		
		// Surface回来的时候检测，如果app是暂停后回来的，则重新初始化播放器
		if (pauseApp == true && softDecodeMode == false) {
			// When a surface is recreated after a pause in system mode, the MediaPlayer is rebuilt
			// with 110 to mark a resume. The pauseApp check in initPlayerAsync lets this pass even
			// when the status move is refused.
			initPlayerAsync(110);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(mReceiver);
	}

	/***************************************************************
	 * 内部类声明
	 ***************************************************************/

	public interface ImageCallBack {
		/**
		 * Callback that the loader runs, on the thread that called loadBitmap, once a downloaded
		 * image is ready.
		 */
		public void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	/*
	 * Bitmap 异步加载
	 */
	public class AsyncBitmapLoader {
		/**
		 * Memory cache keyed by URL. Values are SoftReferences the runtime may clear under memory
		 * pressure, which is why a hit can still yield null.
		 */
		private Map<String, SoftReference<Bitmap>> imageCache = null;
		private String imageDir = Globals.cacheDir;

		public AsyncBitmapLoader() {
			imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		}

		public Bitmap loadBitmap(final ImageView imageView,
				final String imageURL, final ImageCallBack imageCallBack) {
			// Disk cache files are named by the MD5 of the URL inside Globals.cacheDir.
			final String imageURLMD5 = Utils.md5(imageURL);
			// A URL found in memory whose bitmap was cleared goes straight to download without a
			// disk check. A URL not in memory is tried on disk first, and a disk hit is returned
			// without being added to memory.
			if (imageCache.containsKey(imageURL)) {
				SoftReference<Bitmap> reference = imageCache.get(imageURL);
				Bitmap bitmap = reference.get();
				if (bitmap != null) {
					return bitmap;
				}
			} else { // 检查图片缓存
				File cacheFile = new File(imageDir + imageURLMD5);
				if (cacheFile.exists()) {
					return BitmapFactory.decodeFile(imageDir + imageURLMD5);
				}
			}

			// This Handler is created on the calling thread, so the callback runs there, which is
			// the UI thread when getView calls loadBitmap.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					imageCallBack.imageLoad(imageView, (Bitmap) msg.obj);
				}
			};

			new Thread() {
				public void run() {
					// Each request downloads on its own new thread. On success it fills the memory
					// cache, posts the bitmap to the callback, then writes a PNG to disk; the
					// quality value 100 has no effect for PNG. A failed download leaves the
					// placeholder in place.
					Bitmap bitmap = Utils.getHttpBitmap(imageURL);
					if (bitmap != null) {
						imageCache.put(imageURL, new SoftReference<Bitmap>(
								bitmap));
						Message msg = handler.obtainMessage(0, bitmap);
						handler.sendMessage(msg);

						// 保存到缓存文件
						Utils.mkdir(imageDir); // 创建目录
						File bitmapFile = new File(imageDir + imageURLMD5);
						if (bitmapFile.exists() == false) {
							try {
								bitmapFile.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						try {
							FileOutputStream fos = new FileOutputStream(
									bitmapFile);
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									fos); // 100为压缩质量
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
			// null means the image is loading in the background; the caller shows a placeholder,
			// which the callback later replaces.
			return null;
		}
	}

	/*
	 * 播放器状态管理
	 */
	class PlayStatus {
		/**
		 * In a normal cycle the states go UN_INIT → URL_INIT → PLAY_INIT → PLAY_START →
		 * PLAY_FINISH and then back to URL_INIT. PLAY_ERROR branches off from PLAY_INIT or
		 * PLAY_START and leads only to PLAY_FINISH.
		 */
		public final int UN_INIT = 0;
		public final int URL_INIT = 1;
		public final int PLAY_INIT = 2;
		public final int PLAY_START = 3;
		public final int PLAY_FINISH = 4;
		public final int PLAY_ERROR = 5;

		int status = UN_INIT;

		public int get() {
			synchronized (this) {
				return status;
			}
		}

		// 检查状态迁移是否合法, 合法则切换到新状态
		public boolean set(int st) {
			synchronized (this) {
				boolean ret = true;
				// Each target state lists the states it may come from; any other target, including
				// UN_INIT, is refused. A refused change leaves status untouched and returns false,
				// and callers use that result to drop the request.
				switch (st) {
				case URL_INIT:
					if (status == PLAY_FINISH || status == UN_INIT)
						ret = true;
					else
						ret = false;
					break;
				case PLAY_INIT:
					if (status == URL_INIT)
						ret = true;
					else
						ret = false;
					break;
				case PLAY_START:
					if (status == PLAY_INIT || status == PLAY_START)
						ret = true;
					else
						ret = false;
					break;
				case PLAY_ERROR:
					if (status == PLAY_START || status == PLAY_INIT)
						ret = true;
					else
						ret = false;
					break;
				case PLAY_FINISH:
					if (status == PLAY_INIT || status == PLAY_START
							|| status == PLAY_ERROR)
						ret = true;
					else
						ret = false;
					break;
				default:
					ret = false;
					break;
				}
				if (ret) {
					System.out.println("PlayStatus Change Status ok, old:"
							+ status + ", new:" + st);
					status = st;
				} else {
					System.out.println("PlayStatus Change Status Error, old:"
							+ status + ", new:" + st);
				}
				return ret;
			}
		}
	}

	/*
	 * 进度刷新
	 */
	private class SeekUpdater {

		/**
		 * startIt posts an immediate tick, each tick's refresh schedules the next one a second
		 * later, and stopIt removes every pending tick, which ends the loop.
		 */
		public void startIt() {
			handler.sendEmptyMessage(Globals.MSG_SEEK_UPDATE);
		}

		public void startItDelay(int t) {
			handler.sendEmptyMessageDelayed(Globals.MSG_SEEK_UPDATE, t);
		}

		public void stopIt() {
			handler.removeMessages(Globals.MSG_SEEK_UPDATE);
		}

		public void refresh() {
			if (currentTime != null) {
				long playedDuration = 0;
				if (softDecodeMode == true) {
					if (sp != null)
						playedDuration = sp.getCurrentPosition();
				} else {
					if (mp != null)
						playedDuration = mp.getCurrentPosition();
				}
				// Current time is shown in seconds, and progress is set on a 0–1000 scale: 30000
				// of 120000 ms gives 250. The 1000 * playedDuration product is computed in long,
				// and the bar is left untouched while totalDuration is zero.
				currentTime.setText(formatTime(playedDuration / 1000));
				if (totalDuration != 0) {
					int progress = (int) (1000 * playedDuration / totalDuration);
					mSeekBar.setProgress(progress);
				}
			}
			// The next tick is scheduled every time, so the loop continues until stopIt.
			handler.sendEmptyMessageDelayed(Globals.MSG_SEEK_UPDATE, 1000);
		}
	}

	/**
	 * 获取视频播放地址的线程
	 */
	class FetchUrlThread extends Thread {
		private int urlOrder = 0;

		public FetchUrlThread(int arg) {
			this.urlOrder = arg;
		}

		/**
		 * Runs off the main thread and reports back only through handler codes, while it reads and
		 * writes the url and curVideo it shares with the main thread.
		 */
		public void run() {
			if (Globals.localPlay == true) { // 本地播放
				// Local play with qudao "1" keeps the given path. With qudao "3" it takes the next
				// cached Video in urlOrder direction and keeps taking until one has status
				// ST_FINISH, ending with MSG_LIST_FINISH when none is left.
				if (url == null || url.equals("")) {
					Utils.ShowLog("没有提供本地Url");
					return;
				} else {
					if(Globals.curVideo.get("qudao").equals("1")){
						Utils.ShowLog("Local play:" + url);
					}
					if(Globals.curVideo.get("qudao").equals("3")){
						Video v = Globals.getNextCacheUrl(urlOrder, SysPlayerActivity.this);
						if (v == null){
							handler.sendEmptyMessage(Globals.MSG_LIST_FINISH);
							return;
						} else {
							while(v.getStatus() != VideoInfo.ST_FINISH){ // 判断缓存好没
								v = Globals.getNextCacheUrl(urlOrder, SysPlayerActivity.this);
								if(v == null){
									handler.sendEmptyMessage(Globals.MSG_LIST_FINISH);
									return;
								}
							}
						}
						url = v.info.getVideoPath();
					}
				}
			} else { // 网络下载
				// Online items ask Globals for the address in urlOrder direction; an empty address
				// or a missing wid ends playback through MSG_LIST_FINISH.
				url = Globals.getNextVideoUrl(urlOrder, SysPlayerActivity.this);
				if (url == null 		|| url.equals("") 
						|| Globals.curVideo.get("wid") == null || Globals.curVideo.get("wid").equals("")) {
					handler.sendEmptyMessage(Globals.MSG_LIST_FINISH);
					return;
				}
			}

			// A result starting with "error:" becomes MSG_NETWORK_ERROR; anything else is passed
			// on as playable.
			if (url.startsWith("error:"))
				handler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
			else 
				handler.sendEmptyMessage(Globals.MSG_URL_OK);
		}
	}

	/*
	 * List的Adapter
	 */
	private class PlayListAdapter extends BaseAdapter {
		private ArrayList<PlayItem> mList;
		private Context mContext;
		private AsyncBitmapLoader mAsyncBitmapLoader;
		private PlayItem playItem;
		private TextView mTitle;
		private TextView mTime;
		private ImageView mImage;

		public PlayListAdapter(Context context, ArrayList<PlayItem> list) {
			mContext = context;
			mList = list;
			mAsyncBitmapLoader = new AsyncBitmapLoader();
		}

		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call rather than reusing convertView. The bounds check uses
		 * plist, which is the same list as mList.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.play_item, null);

			if (position < plist.size()) {
				playItem = mList.get(position);
				mTime = (TextView) view.findViewById(R.id.video_time);
				mImage = (ImageView) view.findViewById(R.id.video_image);

				mTime.setText(playItem.getUptime());

				String imageURL = playItem.getPic();
				// Either a cached bitmap comes back at once, or null comes back and the download's
				// callback sets the row's image later; the placeholder covers the wait.
				Bitmap bitmap = mAsyncBitmapLoader.loadBitmap(mImage, imageURL,
						new ImageCallBack() {
							public void imageLoad(ImageView imageView,
									Bitmap bitmap) {
								imageView.setImageBitmap(bitmap);
							}
						});
				if (bitmap == null) {
					mImage.setImageResource(R.drawable.playitem);
				} else {
					mImage.setImageBitmap(bitmap);
				}
			}
			return view;
		}
	}

	class PlayListThread extends Thread {
		private Context mContext;

		public PlayListThread(Context context) {
			mContext = context;
		}

		public void run() {
			// Only online items have a playlist. It is requested by the current wid and by the
			// channel taken from fileType, plus the flag from Utils.isMp4SupportOnly.
			if (Globals.localPlay == false) {
				String wid = Globals.curVideo.get("wid");
				String channel = Globals.curVideo.get("fileType");

				int mp4Support = Utils.isMp4SupportOnly(mContext);

				if (wid == null || wid.equals(""))
					return;

				String url = "http://api.videolist.example/getplaylist.php" + "?channel=" + channel
						+ "&id=" + wid + "&onlymp4=" + mp4Support;
				String res = Utils.execUrl(url);

				ArrayList<PlayItem> items = new ArrayList<PlayItem>();
				// An empty list is posted first, so the old playlist disappears while loading; it
				// stays empty if the response does not parse as a JSON array.
				handler.obtainMessage(Globals.MSG_PLAYLIST_CHG, new ArrayList<PlayItem>()).sendToTarget(); // 先清空一次
				try {
					JSONArray jsonArray = new JSONArray(res);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = (JSONObject) jsonArray.get(i);
						String obj_wid = jsonObject.getString("id");
						String obj_cid = jsonObject.getString("channel_id");
						String obj_site = jsonObject.getString("video_site");
						String obj_vid = jsonObject.getString("video_id");
						String obj_niceid = jsonObject
								.getString("nice_weibo_video_id");
						String obj_title = jsonObject.getString("video_title");
						String obj_detail = jsonObject.getString("weibo_text");
						String obj_ismp4 = jsonObject.getString("ismp4");
						String obj_time = jsonObject.getString("time");
						System.out.println(obj_wid + ":" + obj_title);
						// Numeric fields arrive as strings and are parsed here; each item carries
						// the fields a list click later copies into curVideo.
						PlayItem item = new PlayItem(Integer.parseInt(obj_wid),
								Integer.parseInt(obj_cid), obj_vid, obj_site,
								obj_title, Integer.parseInt(obj_ismp4),
								obj_niceid, obj_time, obj_detail);
						items.add(item);
					}
					// The finished list goes to the main thread in one message, and the
					// MSG_PLAYLIST_CHG case swaps it into plist.
					handler.obtainMessage(Globals.MSG_PLAYLIST_CHG, items).sendToTarget(); // 在UI线程里换上新列表
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
