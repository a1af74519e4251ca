package com.telmeza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import backend.Backend;

import com.telmeza.AppTestCase;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestCase {
	/**
	 * Rebuilt in open before each test.
	 */
	Settings a;

	@Before
	public void open() {
		startedOnce();
		// setup takes the activity through create, start and resume so its preferences exist
		// before findPreference.
		a = Robolectric.buildActivity(Settings.class).setup().get();
	}

	void click(String key) {
		// performClick with the screen runs the same handlers as a tap.
		a.findPreference(key).performClick(a.getPreferenceScreen());
	}

	static void awaitToast(String text) {
		// Polls because the update and cache-clearing toasts come some time after the click; the
		// history toast is checked at once.
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void offlineDownloadOpensTheCacheScreen() {
		click("setting_offline_download");
		// The test reads the next intent the activity started.
		assertEquals(CacheActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void clearCacheRemovesTheCachedVideos() throws Exception {
		// A finished cached row (status 3) with its file in the video folder; clearing must remove
		// both.
		Utils.execSql("insert into video (id, status, pic, title, uptime) values (201, 3, '', 't', '1')", a);
		File video = new File(Globals.videoDir + "201.mp4");
		video.createNewFile();
		click("setting_clear_cache");

		awaitToast("缓存清除完成！");
		assertFalse(video.exists());
		// count(*) covers every row, not just 201.
		assertEquals(0, Utils.execSqlRetInt("select count(*) from video", a));
	}

	@Test
	public void clearHistoryForgetsPlayPositions() {
		Utils.updateHis("N:101", 12, a);
		click("setting_clear_his");

		assertEquals("清空播放记忆完成！", ShadowToast.getTextOfLatestToast());
		// -10000 is what getPlayHis gives once the history is cleared, as after a completed play
		// in SysPlayerActivityTest.
		assertEquals(-10000, Utils.getPlayHis("N:101", a));
	}

	@Test
	public void checkUpdateDownloadsANewerVersion() {
		// The stub's checkversion.php gives an APK address when its catalog version is newer than
		// the ver sent; the APK is a small zip.
		click("setting_check_update");
		awaitToast("版本更新中...");

		Intent[] install = new Intent[1];
		// The install intent comes only after the download, so it is polled for.
		await(() -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertTrue(new File(install[0].getData().getPath()).length() > 0);
	}

	@Test
	public void checkUpdateSaysWhenCurrentOrFailed() throws Exception {
		String version = Globals.VersionName;
		// 1.6.0 is expected to be no older than the catalog version, so the stub answers 304 and
		// the app says it is current.
		Globals.VersionName = "1.6.0";
		try {
			click("setting_check_update");
			awaitToast("已是最新版本");
		} finally {
			// Restored in finally because VersionName is static and later tests read it.
			Globals.VersionName = version;
		}
		// With the port closed the request is refused, which should give the failure toast;
		// start(80) in finally reopens it for later tests.
		Backend.stop();
		try {
			click("setting_check_update");
			awaitToast("版本更新失败");
		} finally {
			Backend.start(80);
		}
	}

	@Test
	public void softDecodingIsRefusedWhereUnsupported() {
		Preference mode = a.findPreference("setting_decode_mode");
		// The change listener refuses soft_mode here, matching isMp4SupportOnly returning 1.
		assertFalse(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "soft_mode"));
		assertEquals("此机型只支持硬解播放！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Utils.isMp4SupportOnly(a));
	}

	@Test
	public void switchesStoreUnderTheKeysTheAppReads() {
		for (String key : new String[] { "setting_msg_notify", "setting_skip_frame", "setting_fast_mode" }) {
			boolean was = ((CheckBoxPreference) a.findPreference(key)).isChecked();
			assertFalse(key, was); // a new install: shown as the app reads it, off
			click(key);
			// One click flips each value, checked per key through the same reader the app uses.
			assertEquals(key, !was, Utils.getSettingKeyBool(key, a));
		}
	}
}
