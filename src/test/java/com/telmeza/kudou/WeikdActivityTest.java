/*
 * Launches WeikdActivity as the launcher does and drives it through the "jsn" JavaScript interface
 * on its WebView. The tests cover first-start setup, the channel update from the backend and
 * channel ordering. They also cover starting the player with and without wifi, page routing, the
 * back key, exit, local JSON, page info and the app update. Many tests wait for channel_uptime to
 * be written before checking channel rows. The tests treat that write as the end of the update.
 */
package com.telmeza.kudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmeza.AppTestCase;
import com.telmeza.player.CacheActivity;
import com.telmeza.player.Globals;
import com.telmeza.player.Settings;
import com.telmeza.player.SysPlayerActivity;
import com.telmeza.player.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WeikdActivityTest extends AppTestCase {

	/**
	 * setup() runs the activity through create, start and resume.
	 */
	static WeikdActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(WeikdActivity.class, launcher).setup().get();
	}

	static WeikdActivity.JSNative jsn(WeikdActivity a) {
		return (WeikdActivity.JSNative) web(a).getJavascriptInterface("jsn");
	}

	/**
	 * Gives the WebView's shadow, which records the last loaded URL and the registered interfaces.
	 */
	static ShadowWebView web(WeikdActivity a) {
		return shadowOf((WebView) a.findViewById(R.id.web));
	}

	@Test
	public void firstStartSetsUpTheAppAndLoadsTheHomePage() {
		WeikdActivity a = launch();

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
		assertFalse(p.getBoolean("firstStart", true));
		assertFalse(p.getString("uuid", "").isEmpty());
		assertTrue(p.contains("cpu"));
		// First start leaves four channels subscribed and channel_last_pos at 4.
		assertEquals(4, p.getInt("channel_last_pos", 0));
		assertEquals("start", p.getString("app_status", ""));
		assertEquals(4, Utils.execSqlRetInt("select count(*) from channel where subscibe=1", a));
		for (String dir : new String[] { Globals.jsonDir, Globals.videoDir, Globals.imageDir, Globals.bshDir,
				Globals.cacheDir })
			assertTrue(dir, new File(dir).isDirectory());

		assertEquals("file:///android_asset/index.html", web(a).getLastLoadedUrl());
		assertNotNull(jsn(a));
		assertEquals(NotifyService.class.getName(),
				shadowOf(a).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startUpdatesTheChannelListFromTheBackend() {
		WeikdActivity a = launch();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

		assertEquals("爆笑", Utils.execSqlRetStr("select name from channel where id=1", a));
		assertEquals(1, Utils.execSqlRetInt("select subscibe from channel where id=1", a));
		assertEquals(0, Utils.execSqlRetInt("select subscibe from channel where id=5", a));
		assertEquals(1, Utils.execSqlRetInt("select flag from channel where id=4", a));
	}

	@Test
	public void anUpdateWithoutAnswerLeavesTheChannels() throws Exception {
		// With the backend stopped, the update gets no answer. The finally block restarts it on
		// port 80 for later tests.
		backend.Backend.stop();
		try {
			WeikdActivity a = launch();
			await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

			// The name stays as first start seeded it, and no rows are added.
			assertEquals("搞笑", Utils.execSqlRetStr("select name from channel where id=1", a));
			assertEquals(4, Utils.execSqlRetInt("select count(*) from channel", a));
		} finally {
			backend.Backend.start(80);
		}
	}

	@Test
	public void subscribingFetchesTheChannelPicture() {
		WeikdActivity a = launch();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

		// Unsubscribing and resubscribing channel 3 moves it to the end of the grid.
		jsn(a).changeOrder("3", "0");
		jsn(a).changeOrder("3", "1");
		assertTrue(jsn(a).getGridList().endsWith("|影视"));
		jsn(a).changeOrder("5", "1");
		String pic = "file://" + Globals.imageDir + "5.png";
		await(() -> pic.equals(Utils.execSqlRetStr("select pic from channel where id=5", a)));

		assertTrue(new File(Globals.imageDir + "5.png").length() > 0);
		assertEquals(5, Utils.execSqlRetInt("select rank from channel where id=5", a));
		assertTrue(jsn(a).getGridList().endsWith("5|" + pic + "|体育"));
	}

	/**
	 * Only wifi changes; the context argument is unused.
	 */
	static void wifi(Context c, boolean connected) {
		network(ConnectivityManager.TYPE_WIFI, connected);
	}

	@Test
	public void gridListsSubscribedChannelsByRank() {
		WeikdActivity a = launch();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());
		// With channel 2 unsubscribed and channel 1 raised to rank 9, the grid lists 3, 4, then 1.
		// Each entry has the form id|pic|name.
		jsn(a).changeOrder("2", "0");
		Utils.execSql("update channel set rank=9 where id=1", a);

		assertEquals("3|http://img.videosite.example/icon/3.png|影视,4|http://img.videosite.example/icon/4.png|新闻,"
				+ "1|http://img.videosite.example/icon/1.png|爆笑", jsn(a).getGridList());
		// Order list entries start with id|name|pic. The fourth field matches subscibe: 1 for
		// channel 1 and 0 for channel 2.
		assertTrue(jsn(a).getOrderList().startsWith("1|爆笑|http://img.videosite.example/icon/1.png|1|0,2|音乐|"));
		assertTrue(jsn(a).getOrderList().contains(",2|音乐|http://img.videosite.example/icon/2.png|0|0,"));
	}

	@Test
	public void startPlayerWithoutWifiOnlyWarns() {
		WeikdActivity a = launch();
		wifi(a, false);
		// Without wifi and with no local copy, the call only shows a toast and starts nothing.
		jsn(a).startPlayer("XNDAx", "101", "1", "youku", "猫咪弹琴", "一只会弹琴的猫", "1");

		assertEquals("Wifi没有连接，不建议启动播放", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void startPlayerOpensThePlayerWithTheVideo() {
		WeikdActivity a = launch();
		wifi(a, true);
		jsn(a).startPlayer("XNDAx", "101", "1", "youku", "猫咪弹琴", "一只会弹琴的猫", "1");

		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SysPlayerActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("101", i.getStringExtra("ID"));
		assertEquals("XNDAx", i.getStringExtra("VID"));
		assertEquals("youku", i.getStringExtra("SITE"));
		assertEquals("1", i.getStringExtra("TYPE"));
		assertEquals("一只会弹琴的猫", i.getStringExtra("TEXT"));
		assertEquals("1", i.getStringExtra("FORMAT"));
		// The home page passes QUDAO "2" and CACHE false.
		assertEquals("2", i.getStringExtra("QUDAO"));
		assertFalse(i.getBooleanExtra("CACHE", true));
	}

	@Test
	public void startPlayerWithoutWifiPlaysALocalCopy() {
		WeikdActivity a = launch();
		wifi(a, false);
		// A video row with status 3 and a path lets the player start even without wifi.
		Utils.execSql("insert into video (id, status, path) values (101, 3, '/sdcard/101.mp4')", a);
		jsn(a).startPlayer("XNDAx", "101", "1", "youku", "猫咪弹琴", "", "1");

		assertEquals(SysPlayerActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void hrefOpensScreensOrLoadsPages() {
		WeikdActivity a = launch();
		jsn(a).href("setting.class");
		assertEquals(Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		jsn(a).href("cache.class");
		assertEquals(CacheActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		jsn(a).href("file:///android_asset/error.html");
		assertEquals("file:///android_asset/error.html", web(a).getLastLoadedUrl());
		// startUrl prefixes the relative path with the site's base address.
		jsn(a).startUrl("list.php?channel=2");
		assertEquals("http://apk.video-portal.example/list.php?channel=2", web(a).getLastLoadedUrl());
	}

	@Test
	public void ownLinksStayInTheWebViewOthersOpenInTheBrowserAndLoadErrorsShowTheErrorPage() {
		WeikdActivity a = launch();
		WebView view = (WebView) a.findViewById(R.id.web);
		WebViewClient client = web(a).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(view, "http://apk.video-portal.example/list.php?channel=1"));
		assertEquals("http://apk.video-portal.example/list.php?channel=1", web(a).getLastLoadedUrl());
		// A foreign link is also consumed, but it goes to the browser, so the WebView's last URL
		// stays as it was.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://www.elsewhere.example/page.html"));
		assertEquals("http://apk.video-portal.example/list.php?channel=1", web(a).getLastLoadedUrl());
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.elsewhere.example/page.html", browser.getDataString());
		// A load error replaces the page with the bundled error page.
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://x/");
		assertEquals("file:///android_asset/error.html", web(a).getLastLoadedUrl());
	}

	@Test
	public void backReturnsHomeThenAsksToExit() {
		WeikdActivity a = launch();
		jsn(a).startUrl("list.php?channel=1");
		web(a).pushEntryToHistory("file:///android_asset/index.html"); // the device's WebView keeps history
		web(a).pushEntryToHistory("http://apk.video-portal.example/list.php?channel=1");
		// The first back from a list page returns to the home page and reports the key handled.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("file:///android_asset/index.html", web(a).getLastLoadedUrl());

		// Back on the home page asks before exiting. Confirming finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("是否退出软件?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(a::isFinishing);
	}

	@Test
	public void exitReleasesTheApp() {
		SecurityManager before = System.getSecurityManager();
		// checkPermission allows everything, and checkExit turns System.exit into an exception.
		// The test process survives, and the exit status can be checked.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			org.robolectric.android.controller.ActivityController<WeikdActivity> c = Robolectric
					.buildActivity(WeikdActivity.class, launcher).setup();
			// destroy is the step that calls exit with status 0. It must come after finish, pause
			// and stop.
			c.get().finish();
			c.pause().stop();
			try {
				c.destroy();
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			// On exit, app_status becomes "stop:" plus a millisecond count, and the database
			// connection is closed.
			String status = PreferenceManager.getDefaultSharedPreferences(c.get()).getString("app_status", "");
			assertTrue(status, status.matches("stop:\\d+"));
			assertNull(Globals.dbConn);
		} finally {
			// The previous security manager is restored even if an assertion fails.
			System.setSecurityManager(before);
		}
	}

	@Test
	public void loadLocalJsonGivesTheSavedFirstPage() {
		WeikdActivity a = launch();
		// A missing file gives an empty string. Only page 1 reads the saved file; page 2 stays
		// empty.
		assertEquals("", jsn(a).loadLocalJson(2, 1));
		Utils.writeFile(Globals.jsonDir + "2.json", "[[{\"id\":\"201\"}]]");

		assertEquals("[[{\"id\":\"201\"}]]", jsn(a).loadLocalJson(2, 1));
		assertEquals("", jsn(a).loadLocalJson(2, 2));
	}

	@Test
	public void pageInfoCalls() {
		WeikdActivity a = launch();
		WeikdActivity.JSNative jsn = jsn(a);

		assertEquals(Globals.VersionName, jsn.getVersion());
		// 1 while wifi is connected; 0 once both wifi and mobile are down.
		assertEquals(1, jsn.getNetworkStatus());
		assertEquals(1, jsn.getMp4Support());
		android.util.DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// Page info is "width|height" in pixels.
		assertEquals(dm.widthPixels + "|" + dm.heightPixels, jsn.getPageInfo());
		// An unknown cookie name reads as an empty string.
		assertEquals("", jsn.getCookie("uid"));
		jsn.setCookie("uid", "42");
		assertEquals("42", jsn.getCookie("uid"));

		wifi(a, false);
		network(ConnectivityManager.TYPE_MOBILE, false);
		assertEquals(0, jsn.getNetworkStatus());
	}

	@Test
	public void updateAppDownloadsTheApkAndOpensTheInstaller() {
		WeikdActivity a = launch();
		// updateApp shows a toast, then downloads on a background thread.
		jsn(a).updateApp("http://apk.videoapp.example/apk/kudou-1.6.0.apk");
		assertEquals("开始下载更新...", ShadowToast.getTextOfLatestToast());

		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it polled.
		await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The APK is saved under the home folder as today's date plus ".apk".
		assertEquals(Globals.getDefaultHome() + Utils.getNowDate() + ".apk", apk.getPath());
		assertTrue(apk.length() > 0);
	}
}
