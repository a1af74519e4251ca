package com.telmeza.kudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.telmeza.AppTestCase;
import com.telmeza.player.Globals;
import com.telmeza.player.Utils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WeikdActivityTest extends AppTestCase {

	static WeikdActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(WeikdActivity.class, launcher).setup().get();
	}

	static WeikdActivity.JSNative jsn(WeikdActivity a) {
		return (WeikdActivity.JSNative) web(a).getJavascriptInterface("jsn");
	}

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
	public void subscribingFetchesTheChannelPicture() {
		WeikdActivity a = launch();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

		jsn(a).changeOrder("5", "1");
		String pic = "file://" + Globals.imageDir + "5.png";
		await(() -> pic.equals(Utils.execSqlRetStr("select pic from channel where id=5", a)));

		assertTrue(new File(Globals.imageDir + "5.png").length() > 0);
		assertEquals(4, Utils.execSqlRetInt("select rank from channel where id=5", a));
		assertTrue(jsn(a).getGridList().endsWith("5|" + pic + "|体育"));
	}
}
