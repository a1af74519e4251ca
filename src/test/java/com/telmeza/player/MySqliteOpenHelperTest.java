/*
 * Builds a version-14 weikd.db by hand and marks the app as already started, with channel_last_pos
 * 5. It then launches WeikdActivity and checks the upgrade to version 15.
 */
package com.telmeza.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.telmeza.AppTestCase;
import com.telmeza.kudou.WeikdActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MySqliteOpenHelperTest extends AppTestCase {

	@Test
	public void aVersion14DatabaseIsRebuiltKeepingUserChannels() {
		Context c = RuntimeEnvironment.getApplication();
		// The databases folder may not exist yet in a fresh test app.
		c.getDatabasePath("weikd.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath("weikd.db"), null);
		old.execSQL("CREATE TABLE channel( id int NOT NULL, name varchar(30) NOT NULL, pic varchar(255), rank int,"
				+ " subscibe int, flag int, PRIMARY KEY (id))");
		// Three cases are seeded. Channel 2 is known to the new list but unsubscribed. Channel 9
		// is user-only and subscribed. Channel 10 is user-only and unsubscribed.
		old.execSQL("insert into channel values (2, '旧音乐', 'http://old/2.png', 7, 0, 0)");
		old.execSQL("insert into channel values (9, '自选', 'http://old/9.png', 8, 1, 0)");
		old.execSQL("insert into channel values (10, '退订', 'http://old/10.png', 9, 0, 0)");
		old.setVersion(14);
		old.close();
		// With firstStart false, the launch takes the returning path, so the open helper meets the
		// old file.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("firstStart", false)
				.putInt("channel_last_pos", 5).commit();

		WeikdActivity a = Robolectric.buildActivity(WeikdActivity.class).setup().get();
		await(() -> !Utils.getSettingKeyString("channel_uptime", a).isEmpty());

		assertEquals(15, Globals.getDbConn(a).getVersion());
		// Five subscribed channels: the four defaults plus channel 9.
		assertEquals(5, Utils.execSqlRetInt("select count(*) from channel where subscibe=1", a));
		assertEquals("http://img.videosite.example/icon/2.png", Utils.execSqlRetStr("select pic from channel where id=2", a));
		// Channel 2 takes its picture and rank 1 from the new data.
		assertEquals(1, Utils.execSqlRetInt("select rank from channel where id=2", a));
		assertEquals("自选", Utils.execSqlRetStr("select name from channel where id=9", a));
		// Channel 9 keeps its name and rank 9. Channel 10 is gone.
		assertEquals(9, Utils.execSqlRetInt("select rank from channel where id=9", a));
		assertEquals(-10000, Utils.execSqlRetInt("select id from channel where id=10", a));
		// channel_last_pos moves from 5 to 10.
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(a).getInt("channel_last_pos", 0));
		// Both the fav and his tables exist and are empty after the rebuild.
		assertEquals(0, Utils.execSqlRetInt("select count(*) from fav", a));
		assertEquals(0, Utils.execSqlRetInt("select count(*) from his", a));
	}
}
