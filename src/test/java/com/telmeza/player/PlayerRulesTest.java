/*
 * Checks player rules that need no player screen: which play-status moves are accepted, how the
 * cached-video list is walked with wrap-around, that a missing picture or native library does not
 * stop a download, and that a stopped download resumes from its stored byte count. Before each
 * test, firstStart gets a Context from startedOnce. The tests work through the static Globals and
 * the app database reached with that Context.
 */
package com.telmeza.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telmeza.AppTestCase;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

public class PlayerRulesTest extends AppTestCase {
	Context c;

	@Before
	public void firstStart() {
		c = startedOnce();
	}

	@Test
	public void playStatusAllowsOnlyTheLifecycleMoves() {
		// PlayStatus is an inner class, so it needs an enclosing SysPlayerActivity instance. The
		// sequence checks several moves. URL_INIT is accepted at first and after PLAY_FINISH, but
		// not after itself or PLAY_ERROR. PLAY_START needs PLAY_INIT first and may repeat. Other
		// repeats and the value 9 are refused.
		SysPlayerActivity.PlayStatus s = new SysPlayerActivity().new PlayStatus();
		assertFalse(s.set(s.PLAY_INIT));
		assertFalse(s.set(s.PLAY_FINISH));
		assertTrue(s.set(s.URL_INIT));
		assertFalse(s.set(s.URL_INIT));
		assertFalse(s.set(s.PLAY_START));
		assertTrue(s.set(s.PLAY_INIT));
		assertTrue(s.set(s.PLAY_START));
		assertTrue(s.set(s.PLAY_START));
		assertTrue(s.set(s.PLAY_ERROR));
		assertFalse(s.set(s.PLAY_ERROR));
		assertFalse(s.set(s.URL_INIT));
		assertTrue(s.set(s.PLAY_FINISH));
		assertFalse(s.set(s.PLAY_FINISH));
		assertFalse(s.set(9));
		assertTrue(s.set(s.URL_INIT));
		// get returns the last accepted status.
		assertEquals(s.URL_INIT, s.get());
	}

	@Test
	public void theCachedListWrapsAround() {
		// Ids 1, 2 and 3 get uptime 8, 7 and 6, all with status 3; the steps below match a list
		// ordered 1, 2, 3.
		for (int id = 1; id <= 3; id++)
			Utils.execSql("insert into video (id, status, title, uptime, pic) values (" + id + ", 3, 'v" + id + "', '"
					+ (9 - id) + "', '')", c);
		// The list goes into the shared static field that getNextCacheUrl reads, so it must be set
		// before the calls below.
		Globals.cacheListDataContain = Utils.getCacheVideodList(c);

		Globals.curVideo.put("wid", "1");
		// Stepping back from id 1, the first entry, wraps to 3, and the same call updates
		// curVideo's wid and fileName.
		assertEquals(3, Globals.getNextCacheUrl(Globals.MSG_PLAY_PRE, c).getId());
		assertEquals("3", Globals.curVideo.get("wid"));
		assertEquals(Globals.videoDir + "3.mp4", Globals.curVideo.get("fileName"));
		// Forward from 3, the last entry, wraps to 1, then moves to 2.
		assertEquals(1, Globals.getNextCacheUrl(Globals.MSG_PLAY_NEXT, c).getId());
		assertEquals(2, Globals.getNextCacheUrl(Globals.MSG_PLAY_NEXT, c).getId());
		// With an id that is not in the list, MSG_PLAY_CUR is expected to fall back to the first
		// entry.
		Globals.curVideo.put("wid", "none");
		assertEquals(1, Globals.getNextCacheUrl(Globals.MSG_PLAY_CUR, c).getId());
	}

	@Test
	public void aMissingPictureOrNativeLibraryIsNotFatal() {
		Video v = new Video(999, 1, "XNDAx", "youku", "无图", c); // the picture id service knows no 999
		v.startDownLoadVideo();
		await(() -> v.getStatus() == VideoInfo.ST_FINISH);
		// The picture lookup fails, but the download still reached ST_FINISH and the row keeps an
		// empty pic.
		assertEquals("", Utils.execSqlRetStr("select pic from video where id=999", c));
		assertFalse(new VideoFav(999, 1, "XNDAx", "youku", "无图", 1, c).downLoadPic());
		assertNull(Utils.getHttpBitmap("no address"));
		Globals.LoadNativeLibraries(); // none is shipped here
	}

	@Test
	public void aStoppedDownloadResumesFromItsByteCount() throws Exception {
		// The row says 1000 of 40000 bytes are downloaded, and a 1000-byte part file of zeros
		// matches it.
		Utils.execSql("insert into video (id, status, pic, size, download) values (101, 0, 'p', 40000, 1000)", c);
		RandomAccessFile part = new RandomAccessFile(Globals.videoDir + "101.mp4.wei", "rw");
		part.write(new byte[1000]);
		part.close();
		Video v = new Video(101, 1, "XNDAx", "youku", "猫咪弹琴", c);
		// Stopping a download that was never started leaves it ST_UNINIT.
		v.stopDownLoadVideo();
		assertEquals(VideoInfo.ST_UNINIT, v.getStatus());

		v.startDownLoadVideo();
		await(() -> v.getStatus() == VideoInfo.ST_FINISH);
		byte[] file = java.nio.file.Files.readAllBytes(new File(Globals.videoDir + "101.mp4").toPath());
		assertEquals(40000, file.length);
		// Byte 999 is still 0 from the part file, so those bytes were kept rather than fetched.
		// The stub builds byte i as vid.charAt(i % 5) + i / 256 for XNDAx, so byte 1000 is 'X' +
		// 3.
		assertEquals(0, file[999]);
		assertEquals((byte) ('X' + 1000 / 256), file[1000]); // the media's byte 1000, asked for by Range
		// Status 3 is the finished state, as in the cached-list rows above.
		assertEquals(3, Utils.execSqlRetInt("select status from video where id=101", c));
	}
}
