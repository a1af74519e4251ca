package com.telmeza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import backend.Backend;

import com.telmeza.AppTestCase;
import com.telmeza.kudou.R;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SysPlayerActivityTest extends AppTestCase {

	/**
	 * The app has been started once (its folders made), and the media's duration and size, which
	 * the device's decoder reads from the file, are known to the host's MediaPlayer.
	 */
	@Before
	public void media() {
		Utils.checkFirstAndSet(RuntimeEnvironment.getApplication());
		// Every source gets a 60000 ms duration and a preparation delay of 0; that 60 s length is
		// behind the time checks below.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			// Each new player's shadow reports a 640 by 360 video.
			ReflectionHelpers.setField(shadow, "videoWidth", 640);
			ReflectionHelpers.setField(shadow, "videoHeight", 360);
		});
	}

	/** The extras jsn.startPlayer gives. */
	static Intent online(String id, String vid, String site, String type, String format) {
		// CACHE false makes this an online play. URL stays empty, so the tests expect the address
		// to come from the site parser. TITLE and TEXT are built from the id so the views can be
		// checked.
		Bundle b = new Bundle();
		b.putBoolean("CACHE", false);
		b.putString("ID", id);
		b.putString("VID", vid);
		b.putString("SITE", site);
		b.putString("TITLE", "标题" + id);
		b.putString("URL", "");
		b.putString("TYPE", type);
		b.putString("TEXT", "详情" + id);
		b.putString("FORMAT", format);
		b.putString("QUDAO", "2");
		return new Intent().putExtras(b);
	}

	/** Starts the player and, as the device does, creates its surface; waits until it plays. */
	static SysPlayerActivity play(Intent i) {
		// setup runs create, start and resume, but Robolectric makes no surface, so createSurface
		// stands in for the device before the wait.
		SysPlayerActivity a = Robolectric.buildActivity(SysPlayerActivity.class, i).setup().get();
		createSurface(a);
		await(() -> player(a) != null && player(a).isPlaying());
		return a;
	}

	static void createSurface(SysPlayerActivity a) {
		SurfaceView surface = (SurfaceView) a.findViewById(R.id.surface);
		// Calls surfaceCreated on each callback the activity registered with the fake holder.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			cb.surfaceCreated(surface.getHolder());
	}

	static MediaPlayer player(SysPlayerActivity a) {
		// Read by reflection from the activity's mp field; null until a player exists.
		return ReflectionHelpers.getField(a, "mp");
	}

	static String text(SysPlayerActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void advance(int ms) {
		// idleFor moves the main looper's clock forward and runs the tasks due by then; 0 runs
		// only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsAnOnlineVideoThroughItsSiteParser() {
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));

		// The address the youku parser reaches through one of the stub's redirects to
		// /media/<vid>.mp4.
		assertEquals("http://media.videosite.example/media/XNDAx.mp4", Globals.curVideo.get("fileName"));
		assertEquals("标题101", text(a, R.id.videoTitle));
		assertEquals("youku", text(a, R.id.videoStatus));
		assertEquals("详情101", text(a, R.id.videoInfo));
		// 60000 ms shows as 01:00.
		assertEquals("01:00", text(a, R.id.totaltime));
		advance(3500);
		// 3500 ms shows as 00:03. The seek below sets 500 and lands at 30000 ms, which implies a
		// 1000-step bar. On that bar, 3.5 s of 60 s is about 58, hence at least 50.
		assertEquals("00:03", text(a, R.id.currenttime));
		assertTrue(((SeekBar) a.findViewById(R.id.progressbar)).getProgress() >= 50);

		// The play button pauses, and a second click plays again.
		click(a, R.id.img_vp_play);
		assertFalse(player(a).isPlaying());
		click(a, R.id.img_vp_play);
		assertTrue(player(a).isPlaying());

		SeekBar seek = (SeekBar) a.findViewById(R.id.progressbar);
		seek.setProgress(500);
		// Only onStopTrackingTouch is called, so the seek starts there; 500 of 1000 steps is 30 s,
		// checked within 100 ms.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		advance(0);
		assertEquals(30000, player(a).getCurrentPosition(), 100);

		View surface = a.findViewById(R.id.surface);
		int width = surface.getLayoutParams().width;
		click(a, R.id.fs_shadow);
		// The full-screen toggle widens the surface to the display width, and a second click
		// restores the width saved before.
		assertEquals(a.getWindowManager().getDefaultDisplay().getWidth(), surface.getLayoutParams().width);
		click(a, R.id.fs_shadow);
		assertEquals(width, surface.getLayoutParams().width);

		click(a, R.id.infoIcon);
		assertEquals(View.VISIBLE, a.findViewById(R.id.videoInfoLayout).getVisibility());
		click(a, R.id.vp_info_btn);
		assertEquals(View.VISIBLE, a.findViewById(R.id.playListLayout).getVisibility());

		// Both are upward flings from y 400 to 50 and differ only in x: 100 shows the brightness
		// overlay and 700 the volume one.
		a.onFling(touch(100, 400), touch(100, 50), 0, -500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.brightnessLayout).getVisibility());
		a.onFling(touch(700, 400), touch(700, 50), 0, -500);
		assertEquals(View.VISIBLE, a.findViewById(R.id.volumeLayout).getVisibility());
		advance(3100);
		// The overlay is expected to hide again within 3.1 s.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.brightnessLayout).getVisibility());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		// Back saves the position in seconds: the seek to 30 s plus the 3.1 s advanced gives at
		// least 33.
		assertTrue(Utils.getPlayHis("N:101", a) >= 33);
	}

	@Test
	public void resumesFromTheSavedHistory() {
		// History is kept in seconds, so 12 gives the 00:12 toast and a start at 12000 ms or
		// later.
		Utils.updateHis("N:101", 12, RuntimeEnvironment.getApplication());
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));

		assertEquals("上次播放到00:12，继续播放", ShadowToast.getTextOfLatestToast());
		assertTrue(player(a).getCurrentPosition() >= 12000);
	}

	@Test
	public void comingBackFromTheBackgroundReleasesTheOldPlayer() {
		ActivityController<SysPlayerActivity> c = Robolectric
				.buildActivity(SysPlayerActivity.class, online("101", "XNDAx", "youku", "1", "1")).setup();
		SysPlayerActivity a = c.get();
		createSurface(a);
		await(() -> player(a) != null && player(a).isPlaying());
		MediaPlayer first = player(a);

		// A full trip to the background and back; the surface is then created again, as on a
		// device.
		c.pause().stop().restart().start().resume();
		createSurface(a);
		await(() -> player(a) != first && player(a).isPlaying());
		// The first player must be released, reaching END, and a new one made.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
	}

	@Test
	public void resolvesAScriptSiteThroughItsBeanShellScript() throws Exception {
		// a longer script left half-written by an earlier attempt
		java.nio.file.Files.write(new File(Globals.bshDir + "ku6.bsh.wei").toPath(),
				(" ".repeat(100) + "\nurl = \"stale\";\n").getBytes());
		// The stale .wei file is 100 spaces and a wrong url line, longer than the stub's script;
		// the expected address shows the fetched script won over it.
		play(online("301", "KU301", "ku6", "3", "1"));

		// The stub's script sets url from site and vid, here ku6_KU301.mp4, and its media path
		// drops the part up to the underscore to find KU301.
		assertEquals("http://media.videosite.example/media/ku6_KU301.mp4", Globals.curVideo.get("fileName"));
		assertTrue(new File(Globals.bshDir + "ku6.bsh").isFile());
	}

	@Test
	public void playsAFinishedLocalCopyFirst() {
		// A finished local row (status 3) with its path.
		Utils.execSql("insert into video (id, status, path) values (101, 3, '/sdcard/weikd/video/101.mp4')",
				RuntimeEnvironment.getApplication());
		play(online("101", "XNDAx", "youku", "1", "1"));

		// The stored path is played instead of a network address.
		assertEquals("/sdcard/weikd/video/101.mp4", Globals.curVideo.get("fileName"));
	}

	@Test
	public void everySiteParserFindsTheMediaFile() {
		// Each expected address is what the parser derives from the stub's answers for that site.
		ParseUrl pu = new ParseUrl("");
		String media = "http://media.videosite.example/";
		assertEquals(media + "media/XNDAx.mp4", pu.getUrlByNet("XNDAx", "youku"));
		// Tudou's XML carries &amp; in the address, so the expected ?a=1&b=2 shows the entity is
		// unescaped.
		assertEquals(media + "media/TD102.mp4?a=1&b=2", pu.getUrlByNet("TD102", "tudou"));
		assertEquals(media + "media/MTAz.mp4", pu.getUrlByNet("MTAz", "56"));
		assertEquals(media + "media/104001.mp4", pu.getUrlByNet("104001", "sina"));
		assertEquals(media + "media/201201.mp4", pu.getUrlByNet("201201", "yinyuetai"));
		assertEquals(media + "media/202202.mp4", pu.getUrlByNet("202202", "sohu"));
		// Pomoho alone gets an flv path, built from the stub's stream_name and host answer.
		assertEquals(media + "pomoho_video/PM203.flv", pu.getUrlByNet("PM203", "pomoho"));
		// ku6 is served as a script site, and its expected empty answer leaves the address to the
		// script, as in the test above.
		assertEquals("", pu.getUrlByNet("KU301", "ku6"));
		ParseUrl oneLine = new ParseUrl("") { // the player's settings on one line
			public String execUrl(String url) {
				return "var player = {\"w\":640, \"url\":\"http://www.yinyuetai.com/uploads/videos/common/201201.mp4\", \"h\":360};";
			}
		};
		// The stub's /video/ page spreads these settings over several lines, while here they sit
		// on one. The address found is then redirected by the stub's /uploads/videos/common/ path
		// to media/201201.mp4.
		assertEquals(media + "media/201201.mp4", oneLine.getYinyuetaiUrlMp4("201201"));
	}

	@Test
	public void forwardAndBackwardPlayTheNeighbours() {
		// Counted first because Backend.reports is static and keeps the entries of earlier tests.
		int reports = Backend.reports.size();
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));

		click(a, R.id.img_vp_forward);
		awaitPlaying(a, "103");
		assertEquals("街头魔术", text(a, R.id.videoTitle));
		assertEquals("56", text(a, R.id.videoStatus));
		await(() -> Backend.reports.size() > reports);
		// The first new report should name the video just left, 101.
		assertTrue(Backend.reports.get(reports), Backend.reports.get(reports).contains("cvid=101&local=0"));

		click(a, R.id.img_vp_backward);
		awaitPlaying(a, "101");
		click(a, R.id.img_vp_backward);
		// The stub's getvideo.php steps one place through the channel's videos and wraps with
		// floorMod, so the second step back from 101 lands on 104.
		awaitPlaying(a, "104");
	}

	@Test
	public void thePlaylistLoadsAfterTheStartAndAPickPlaysIt() {
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));
		// The list is expected to load some time after the start, so 3 s are played first.
		advance(3000);
		ListView list = (ListView) a.findViewById(R.id.playList);
		await(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("2012-09-03", ((TextView) row.findViewById(R.id.video_time)).getText().toString());

		// Position 2 holds 104, which has no history of its own, so it starts near 0 without the
		// resume toast; String.valueOf covers there being no toast.
		list.performItemClick(row, 2, 2);
		awaitPlaying(a, "104");
		assertEquals("http://media.videosite.example/media/104001.mp4", Globals.curVideo.get("fileName"));
		assertTrue(player(a).getCurrentPosition() < 1000); // its own history: none
		assertFalse(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上次播放到"));
		// Leaving 101 after about 3 s of play saved its position.
		assertTrue(Utils.getPlayHis("N:101", a) >= 3);
	}

	@Test
	public void completionForgetsTheHistoryAndPlaysTheNext() {
		Utils.updateHis("N:101", 12, RuntimeEnvironment.getApplication());
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));
		// Starting from 12 s, 50 s more passes the 60 s end, so playback completes.
		advance(50000);

		awaitPlaying(a, "103");
		assertEquals(-10000, Utils.getPlayHis("N:101", a));
	}

	@Test
	public void aPlaybackErrorMovesOn() {
		ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
		// The error fires 1 s into this address only, and the 1.5 s advanced below passes it.
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://media.videosite.example/media/XNDAx.mp4"), broken);
		int reports = Backend.reports.size();
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));
		advance(1500);

		assertEquals("亲，无法播放此视频！", ShadowToast.getTextOfLatestToast());
		awaitPlaying(a, "103");
		await(() -> Backend.reports.size() > reports);
		// The error moves on to 103 and sends a report carrying error=2.
		assertTrue(Backend.reports.get(reports).contains("&error=2&"));
	}

	@Test
	public void aNetworkErrorIsReported() throws Exception {
		SysPlayerActivity a = play(online("101", "XNDAx", "youku", "1", "1"));
		// With the port closed, the request for the next video is refused.
		Backend.stop();
		try {
			click(a, R.id.img_vp_forward);
			await(() -> "网络出错，请稍后重试！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			Backend.start(80);
		}
	}

	@Test
	public void playsALocalFileAndRefusesToCacheOrKeepIt() {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/DCIM/clip.mp4"),
				"video/*");
		// The manifest must route a VIEW intent for a video file URI to this activity.
		assertEquals(SysPlayerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		SysPlayerActivity a = play(view);

		assertEquals("/sdcard/DCIM/clip.mp4", text(a, R.id.videoTitle));
		assertEquals("本地", text(a, R.id.videoStatus));
		// Local files hide the top-right panel, and the cache and favourite buttons only give
		// toasts.
		assertEquals(View.GONE, a.findViewById(R.id.topRightPanel).getVisibility());
		click(a, R.id.vp_cache_btn);
		assertEquals("本地视频无法缓存", ShadowToast.getTextOfLatestToast());
		click(a, R.id.vp_fav_btn);
		assertEquals("本地视频无需收藏", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playsCachedVideosAndWalksTheCachedList() {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// 201 and 203 are finished (status 3) and 202 has status 0; row 0 of the cache list is
		// expected to be 201, which has the largest uptime.
		Utils.execSql("insert into video (id, status, title, uptime, pic) values (201, 3, '夏日之歌', '2', '')", c);
		Utils.execSql("insert into video (id, status, title, uptime, pic) values (202, 0, '钢琴独奏', '1', '')", c);
		Utils.execSql("insert into video (id, status, title, uptime, pic) values (203, 3, '街头乐队', '0', '')", c);
		CacheActivity cache = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView list = (ListView) cache.findViewById(R.id.listCache);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The intent the cache screen started is handed to the player as it is.
		SysPlayerActivity a = play(shadowOf(cache).getNextStartedActivity());

		assertEquals(Globals.videoDir + "201.mp4", Globals.curVideo.get("fileName"));
		assertEquals("缓存", text(a, R.id.videoStatus));
		click(a, R.id.img_vp_forward);
		awaitPlaying(a, "203");
		click(a, R.id.img_vp_forward);
		// Forward skips 202, the unfinished one, and wraps from 203 back to 201.
		awaitPlaying(a, "201");
	}

	@Test
	public void theCacheButtonDownloadsTheVideo() {
		// Video 302 with TYPE 3, which the rows below store as channel 3.
		SysPlayerActivity a = play(online("302", "XMzAy", "youku", "3", "1"));
		click(a, R.id.vp_cache_btn);
		assertEquals("视频已经加入缓存队列", ShadowToast.getTextOfLatestToast());

		// The download runs in the background, and the local path is set once it ends.
		await(() -> Utils.getVideoLocalPath("302", a).equals(Globals.videoDir + "302.mp4"));
		// 33000 bytes is the stub's size for this video and equals the stored download count.
		assertEquals(33000, new File(Globals.videoDir + "302.mp4").length());
		assertTrue(new File(Globals.videoDir + "302.jpg").length() > 0);
		assertEquals(33000, Utils.execSqlRetInt("select download from video where id=302", a));
		assertEquals(3, Utils.execSqlRetInt("select channel from video where id=302", a));
		click(a, R.id.vp_cache_btn);
		// A second click on a queued video is refused.
		assertEquals("视频已经加入缓存队列，无需再添加", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theFavouriteButtonSavesOnceAndTheFavouritePlaysInItsChannel() {
		SysPlayerActivity a = play(online("302", "XMzAy", "youku", "3", "1"));
		click(a, R.id.vp_fav_btn);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		click(a, R.id.vp_fav_btn);
		assertEquals("已经添加收藏，无需再添加", ShadowToast.getTextOfLatestToast());

		// The picture is saved some time after the favourite row.
		await(() -> Utils.execSqlRetStr("select pic from fav where id=302", a).endsWith("302.jpg"));
		assertEquals("标题302", Utils.execSqlRetStr("select title from fav where id=302", a));
		assertEquals(3, Utils.execSqlRetInt("select channel from fav where id=302", a));
		// Back ends this player before the favourite is opened.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		CacheActivity cache = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView favs = (ListView) cache.findViewById(R.id.listFav);
		favs.performItemClick(favs.getAdapter().getView(0, null, favs), 0, 0);
		SysPlayerActivity fav = play(shadowOf(cache).getNextStartedActivity());
		click(fav, R.id.img_vp_forward);
		// Forward from the favourite plays 301, which the script test also plays with TYPE 3.
		awaitPlaying(fav, "301");
	}

	static void awaitPlaying(SysPlayerActivity a, String wid) {
		// Needs both the expected current id and a playing player.
		await(() -> wid.equals(Globals.curVideo.get("wid")) && player(a) != null && player(a).isPlaying());
	}

	static void click(SysPlayerActivity a, int id) {
		a.findViewById(id).performClick();
		// advance(0) runs what the click posted to the main looper.
		advance(0);
	}

	static MotionEvent touch(float x, float y) {
		// Times are 0 and the action is ACTION_MOVE; only the coordinates vary between uses.
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
	}
}
