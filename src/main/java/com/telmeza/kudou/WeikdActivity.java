/*
 * Hosts a WebView that shows bundled asset pages and pages under a fixed site prefix, and gives
 * page scripts a bridge object named "jsn" through which they read app and device state and open
 * native screens. onCreate reads an optional start URL and channel from the launch intent, falls
 * back to the bundled index page, sets up the WebView in init and then loads the page through
 * loadurl. Link clicks, the back key, the network-error redirect and the bridge's navigation calls
 * all go through loadurl. loadurl keeps asset and site-prefix URLs inside the WebView and hands
 * any other URL to the system with an ACTION_VIEW intent.
 */
package com.telmeza.kudou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CacheManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telmeza.grid.Configure;
import com.telmeza.player.CacheActivity;
import com.telmeza.player.Channel;
import com.telmeza.player.Globals;
import com.telmeza.player.Settings;
import com.telmeza.player.SysPlayerActivity;
import com.telmeza.player.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

public class WeikdActivity extends Activity {
	private WebView wv;
	LinearLayout layout;
	public int channel;
	/**
	 * Prefix for site pages: loadurl keeps URLs starting with it inside the WebView, and startUrl
	 * prepends it to relative paths.
	 */
	private final String baseUrl = "http://apk.video-portal.example/";
	
	/**
	 * Fed every touch event from dispatchTouchEvent, so the listener below sees flings, taps and
	 * presses.
	 */
	private final GestureDetector mGestureDetector = new GestureDetector(
			new CustomGestureListener());
	/**
	 * Start page when the intent carries no URL, and the page the back key returns to.
	 */
	private String indexUrl = "file:///android_asset/index.html";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.setDebugMode(false);
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
		
		setContentView(R.layout.main);
		Utils.checkFirstAndSet(WeikdActivity.this);
		Utils.SetGolbals(this);
		Utils.threadUpdateOrderList(this);
		startService();

		// 取得从上一个Activity当中传递过来的Intent对象
		Intent intent = this.getIntent();

		// 从Intent当中根据key取得value
		Bundle bunde = intent.getExtras();
		// With no extras at all, jsUrl stays empty and channel keeps its default of 0.
		String jsUrl = "";
		if (bunde != null) {
			jsUrl = bunde.getString("URL");
			channel = bunde.getInt("channel");
			Utils.ShowLog("get Intent File 1:" + jsUrl);
		}
		// Covers both a missing "URL" extra (null) and an empty one; either way the index page
		// loads.
		if (jsUrl == null || jsUrl.equals("")) {
			jsUrl = indexUrl;
		}

		// init has to run first because it assigns wv; calling loadurl before it would use a null
		// WebView.
		init();
		loadurl(wv, jsUrl);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void startService() {
		Intent intent = new Intent();
		intent.setClass(this, NotifyService.class);
		startService(intent);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the current page is not the index page and history exists, back reloads the
			// index page rather than stepping back one page, so back jumps straight to the index
			// from any depth. Otherwise it asks whether to exit. Returning true stops the system
			// from finishing the activity itself.
			if (!indexUrl.equals(wv.getUrl()) && wv.canGoBack()) {
				loadurl(wv, indexUrl);
			} else {
				ConfirmExit();
			}
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	private void ConfirmExit() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("退出");
		ad.setMessage("是否退出软件?");
		// Only "yes" finishes the activity; the "no" listener is empty, so the dialog just closes.
		ad.setPositiveButton("是", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				WeikdActivity.this.finish();
			}
		});
		ad.setNegativeButton("否", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
			}
		});
		ad.show();
	}

	protected void onDestroy() {
		// Globals are released before super.onDestroy, and System.exit then ends the whole
		// process.
		Utils.ReleaseGolbals(this);
		super.onDestroy();
		System.exit(0);
	}

	public void init() {
		Configure.init(this);
		Utils.getLocalIpAddress();
		
		wv = (WebView) findViewById(R.id.web);
		// Scripts must run for the jsn bridge, and DOM storage is turned on a few lines below.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setDatabasePath(
				"/data/data/" + this.getPackageName() + "/databases/");
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDefaultTextEncodingName("utf-8");
		wv.getSettings().setAllowFileAccess(true);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		JSNative jsn = new JSNative();
		// "jsn" is the global name page scripts use to call the JSNative methods.
		wv.addJavascriptInterface(jsn, "jsn");
		wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		wv.setWebViewClient(new WebViewClient() {
			// Returning true stops the WebView from loading the URL itself; loadurl either loads
			// it inline or opens it outside.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				loadurl(view, url);
				return true;// "true"说明跳转由loadurl处理，WebView不再自己加载
			}

			public void onPageFinished(WebView view, String url) {
				Utils.ShowLog("onPageFinished, url:" + url);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Handle the error
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP
						|| errorCode == WebViewClient.ERROR_CONNECT
						|| errorCode == WebViewClient.ERROR_IO
						|| errorCode == WebViewClient.ERROR_TIMEOUT) {
					view.stopLoading();
					loadurl(wv, "file:///android_asset/error.html");
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if(newProgress == 100){
					Utils.ShowLog("onProgressChanged:100%");
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}
	
	public void ClearCache(){
		// Deletes the files directly inside the cache directory, then the directory itself, then
		// the two WebView databases.
		File dir = CacheManager.getCacheFileBaseDir();
        if (dir != null && dir.exists() && dir.isDirectory()) {
            for (File item : dir.listFiles()) {
                item.delete();
            }
            dir.delete();
        }
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
	}
	
	public void loadurl(WebView view, String url) {
		Utils.ShowLog("Start Url:" + url);
		if (url.startsWith("file:///android_asset/") || url.startsWith(baseUrl)) {
			view.loadUrl(url);
		} else { // 其他网站的页面不能用jsn，交给系统浏览器
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Views get the event first, but the value returned is the gesture detector's result, not
		// super's.
		super.dispatchTouchEvent(ev);
		return mGestureDetector.onTouchEvent(ev);
	}

	private class CustomGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// The offset is end minus start; a fling from x=100 to x=40 gives offsetX -60. It is
			// only logged.
			int offsetX = (int) (e2.getX() - e1.getX());
			int offsetY = (int) (e2.getY() - e1.getY());
			Log.i("TEST", "move x:" + offsetX + " y:" + offsetY);

			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Utils.ShowLog("onLongPress");
			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.i("TEST", "onDoubleTap");
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			Log.i("TEST", "onDown");
			return super.onDown(e);
		}
	}

	/**
	 * Public methods callable from page JavaScript through the "jsn" object.
	 */
	public class JSNative {
		public void setCallback(String method, String func) {
		}

		public void updateApp(String url) {
			Toast.makeText(WeikdActivity.this, "开始下载更新...", Toast.LENGTH_SHORT)
					.show();
			Utils.threadUpdateApp(url, WeikdActivity.this);
		}

		public String getVersion() {
			return Globals.VersionName;
		}

		public int getNetworkStatus() {
			// Scripts get a number: 1 when the network is available, otherwise 0.
			return (Utils.isNetworkAvailable(WeikdActivity.this) ? 1:0);
		}

		public int getMp4Support() {
			Utils.ShowLog("getMp4Support:" + Utils.isMp4SupportOnly(WeikdActivity.this));
			return Utils.isMp4SupportOnly(WeikdActivity.this);
		}

		public String getCookie(String key) {
			// A missing key gives "" rather than null, so scripts always receive a string.
			if (Globals.webCookie.containsKey(key))
				return Globals.webCookie.get(key).toString();
			else
				return "";
		}

		public void setCookie(String key, String value) {
			Globals.webCookie.put(key, value);
		}

		public String getPageInfo() {
			// Returned as "width|height", for example "480|800".
			return Configure.screenWidth + "|" + Configure.screenHeight;
		}

		public void startPlayer(String vid, String id, String type,
				String site, String title, String text, String ismp4) {
			String localUrl = Utils.getVideoLocalPath(id, WeikdActivity.this);
			// Playback is refused only when WiFi is off and no local path exists for this id. With
			// WiFi on, or with a local file, the player starts with URL empty, CACHE false and
			// QUDAO "2".
			if (!Utils.isWiFiActive(WeikdActivity.this) && localUrl.equals("")){
				Toast.makeText(WeikdActivity.this, 
						"Wifi没有连接，不建议启动播放", 
						Toast.LENGTH_SHORT).show();
			}else{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putBoolean("CACHE", false);
				bundle.putString("ID", id);
				bundle.putString("VID", vid);
				bundle.putString("SITE", site);
				bundle.putString("TITLE", title);
				bundle.putString("URL", "");
				bundle.putString("TYPE", type);
				bundle.putString("TEXT", text);
				bundle.putString("FORMAT", ismp4);
				bundle.putString("QUDAO", "2");
				intent.putExtras(bundle);
				intent.setClass(WeikdActivity.this, SysPlayerActivity.class);
				startActivity(intent);
			}
		}

		public void startUrl(String path) {
			// Paths are relative to baseUrl, so "a.html" becomes baseUrl + "a.html" and always
			// loads inline.
			WeikdActivity.this.loadurl(wv, baseUrl + path);
		}

		public String getGridList() {
			ArrayList<String> strArr = new ArrayList<String>();

			final ArrayList<Channel> chs = Utils
					.getChannelList(WeikdActivity.this);

			for (final Channel ch : chs) {
				// Each channel becomes "id|pic|name", and the entries are joined with commas, for
				// example "3|p.png|News,5|q.png|Music".
				strArr.add(String.format("%d|%s|%s", ch.getId(), ch.getPic(),
						ch.getName()));
			}
			String str = Utils.join(strArr, ",");
			System.out.println(str);
			return str;
		}

		public void href(String path) {
			// Two fixed names open native screens; any other value is treated as a URL and routed
			// through loadurl.
			if (path.equals("setting.class")) {
				Utils.activityGo(WeikdActivity.this, Settings.class, "");
			} else if (path.equals("cache.class")) {
				Utils.activityGo(WeikdActivity.this, CacheActivity.class, "");
			} else {
				WeikdActivity.this.loadurl(wv, path);
			}
		}

		public String getOrderList() {
			String jsonStr = Utils.getOrderListStr(WeikdActivity.this);
			Utils.ShowLog(jsonStr);
			return jsonStr;
		}

		public void changeOrder(String idStr, String stateStr) {
			// Both strings must be decimal integers; otherwise parseInt throws
			// NumberFormatException out of this bridge call.
			int id = Integer.parseInt(idStr);
			int state = Integer.parseInt(stateStr);
			Utils.changeOrder(id, state, WeikdActivity.this);
		}

		public String loadLocalJson(int channelId, int pindex) {
			// Only the first page (pindex 1 or lower) comes from a local file, for example
			// Globals.jsonDir + "7.json" for channel 7. Later pages, or a missing file, give "".
			if (pindex <= 1) {
				String jsonFile = Globals.jsonDir + Integer.toString(channelId)
						+ ".json";
				File jf = new File(jsonFile);
				if (jf.exists() && jf.isFile()) {
					return Utils.readFile(jsonFile);
				}
			}
			return "";
		}
	}
}
