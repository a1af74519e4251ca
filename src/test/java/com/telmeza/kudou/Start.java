package com.telmeza.kudou;

import android.content.Intent;
import android.webkit.WebView;

import com.telmeza.AppTestCase;
import com.telmeza.player.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README): the host's part only. It launches WeikdActivity as the launcher
 * does, with the backend stand-in up, and prints what the home screen holds.
 */
public class Start extends AppTestCase {

	@Test
	public void start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		WeikdActivity a = Robolectric.buildActivity(WeikdActivity.class, launcher).setup().get();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

		ShadowWebView web = Shadows.shadowOf((WebView) a.findViewById(R.id.web));
		WeikdActivity.JSNative jsn = (WeikdActivity.JSNative) web.getJavascriptInterface("jsn");
		System.out.println("page loaded:  " + web.getLastLoadedUrl());
		System.out.println("version:      " + jsn.getVersion());
		System.out.println("channel grid: " + jsn.getGridList());
		System.out.println("channel list: " + jsn.getOrderList());
	}
}
