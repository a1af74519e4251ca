/*
 * Tests CacheActivity's two lists, cached videos and favourites. Each test starts from a
 * first-started app seeded with two video rows and one fav row. Video 201 is finished at 34000 of
 * 34000 bytes. Video 202 has status 0 at 1048576 of 2097152 bytes. Favourite 301 is not yet
 * cached. Rows are built through each list's adapter, and long presses pick an item from the
 * dialog that opens.
 */
package com.telmeza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmeza.AppTestCase;
import com.telmeza.kudou.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CacheActivityTest extends AppTestCase {
	Context c;

	@Before
	public void firstStart() {
		// startedOnce runs before any insert, so the tables and folders exist.
		c = startedOnce();
		Utils.execSql("insert into video (id, channel, video_id, site, status, pic, size, download, uptime, title)"
				+ " values (201, 2, '201201', 'yinyuetai', 3, '', 34000, 34000, '2', '夏日之歌')", c);
		Utils.execSql("insert into video (id, channel, video_id, site, status, pic, size, download, uptime, title)"
				+ " values (202, 2, '202202', 'sohu', 0, '', 2097152, 1048576, '1', '钢琴独奏')", c);
		Utils.execSql("insert into fav (id, channel, video_id, site, title, pic, ismp4, cache, uptime)"
				+ " values (301, 3, 'XMzAy', 'youku', '经典片段', '', 1, 0, '1')", c);
	}

	/**
	 * Passing null as the old view makes the adapter build a fresh row each time.
	 */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * In these tests, menu item 0 deletes and item 1 plays.
	 */
	static void longPress(ListView list, int position, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
	}

	@Test
	public void listsCachedVideosRefreshedWhileShown() {
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listCache);

		// Row 0 is video 201 and row 1 is video 202.
		assertEquals(2, list.getAdapter().getCount());
		View partial = row(list, 1);
		assertEquals("钢琴独奏", text(partial, R.id.video_title));
		// 1048576 of 2097152 bytes shows as 1.0MB/2.0MB, with progress 1048576 * 100 / 2097152 =
		// 50.
		assertEquals("1.0MB/2.0MB", text(partial, R.id.video_downinfo));
		assertEquals(50, ((ProgressBar) partial.findViewById(R.id.video_progress)).getProgress());
		assertEquals("下载未启动", text(partial, R.id.video_status));
		assertEquals("下载完成", text(row(list, 0), R.id.video_status));

		int[] refreshed = new int[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				refreshed[0]++;
			}
		});
		// The observer counts change notices. At least two shows the list keeps refreshing while
		// on screen.
		await(() -> refreshed[0] >= 2);
	}

	@Test
	public void tappingPlaysPausesOrStartsTheDownload() {
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listCache);

		// A finished video plays its file under videoDir, with CACHE true and QUDAO "3".
		list.performItemClick(row(list, 0), 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(SysPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("CACHE", false));
		assertEquals("201", play.getStringExtra("ID"));
		assertEquals(Globals.videoDir + "201.mp4", play.getStringExtra("URL"));
		assertEquals("3", play.getStringExtra("QUDAO"));

		Video partial = (Video) list.getAdapter().getItem(1);
		// Setting the status by hand makes the adapter treat 202 as downloading, so the tap pauses
		// it.
		partial.info.setStatus(VideoInfo.ST_DOWNING); // a download in flight
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("暂停视频下载！", ShadowToast.getTextOfLatestToast());

		partial.info.setStatus(VideoInfo.ST_FILE_ERROR);
		// From the file-error status, a tap restarts the download. The finished file's length
		// equals the row's size of 2097152 bytes.
		list.performItemClick(row(list, 1), 1, 1);
		assertEquals("启动视频下载！", ShadowToast.getTextOfLatestToast());
		await(() -> partial.getStatus() == VideoInfo.ST_FINISH);
		assertEquals(2097152, new File(Globals.videoDir + "202.mp4").length());
	}

	@Test
	public void longPressDeletesOrPlays() throws Exception {
		// The empty file lets the test check that deleting the row also removes the file.
		new File(Globals.videoDir + "201.mp4").createNewFile();
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.listCache);

		// Play on an unfinished video only shows a toast.
		longPress(list, 1, 1);
		assertEquals("视频还没下载完成！", ShadowToast.getTextOfLatestToast());
		longPress(list, 0, 1);
		assertEquals("201", shadowOf(a).getNextStartedActivity().getStringExtra("ID"));
		longPress(list, 0, 0);
		await(() -> list.getAdapter().getCount() == 1);
		assertFalse(new File(Globals.videoDir + "201.mp4").exists());
		assertEquals(-10000, Utils.execSqlRetInt("select id from video where id=201", a));
		// Deletion also drops the entry from Globals.cacheVideo, keyed by the id as a string.
		assertFalse(Globals.cacheVideo.containsKey("201"));
	}

	@Test
	public void theButtonsSwitchLists() {
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		a.findViewById(R.id.list_button_fav).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.listFav).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listCache).getVisibility());
		a.findViewById(R.id.list_button_cache).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.listFav).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.listCache).getVisibility());
	}

	@Test
	public void favouritesPlayAndGetDeleted() {
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView favs = (ListView) a.findViewById(R.id.listFav);
		assertEquals("经典片段", text(row(favs, 0), R.id.video_title));

		// A favourite plays online, with CACHE false. TYPE is its channel, 3, FORMAT is its ismp4
		// value, 1, and QUDAO is "4".
		favs.performItemClick(row(favs, 0), 0, 0);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertFalse(play.getBooleanExtra("CACHE", true));
		assertEquals("301", play.getStringExtra("ID"));
		assertEquals("XMzAy", play.getStringExtra("VID"));
		assertEquals("youku", play.getStringExtra("SITE"));
		assertEquals("3", play.getStringExtra("TYPE"));
		assertEquals("1", play.getStringExtra("FORMAT"));
		assertEquals("4", play.getStringExtra("QUDAO"));

		longPress(favs, 0, 1);
		assertEquals("301", shadowOf(a).getNextStartedActivity().getStringExtra("ID"));
		longPress(favs, 0, 0);
		await(() -> favs.getAdapter().getCount() == 0);
		assertEquals(-10000, Utils.execSqlRetInt("select id from fav where id=301", a));
	}

	@Test
	public void theFavouriteCacheIconQueuesTheDownload() {
		CacheActivity a = Robolectric.buildActivity(CacheActivity.class).setup().get();
		ListView favs = (ListView) a.findViewById(R.id.listFav);
		ImageView icon = (ImageView) row(favs, 0).findViewById(R.id.video_cache);
		// Tapping the cache icon sets cache=1 and swaps in the done icon. The download then
		// finishes with a 33000-byte file at the video's local path.
		icon.performClick();

		assertEquals("视频已经加入缓存队列", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.cache_icon_done, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(1, Utils.execSqlRetInt("select cache from fav where id=301", a));
		await(() -> Utils.getVideoLocalPath("301", a).equals(Globals.videoDir + "301.mp4"));
		assertEquals(33000, new File(Globals.videoDir + "301.mp4").length());
	}
}
