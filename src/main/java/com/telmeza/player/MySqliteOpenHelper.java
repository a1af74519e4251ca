/*
 * Opens and versions the app's SQLite database "weikd.db" at schema version 15. A fresh database
 * gets its five tables in one transaction. An upgrade rebuilds the channel table from the bundled
 * resource arrays and re-adds any channels read by Utils.getChannelListWithoutFlag whose id the
 * bundle lacks. It also adds the fav and his tables if they are absent. The Globals
 * channel_last_pos counter serves as the running rank for inserted channels and is saved once the
 * rebuild ends.
 */
package com.telmeza.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telmeza.kudou.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MySqliteOpenHelper extends SQLiteOpenHelper {
	private Context mContext;
	
	/**
	 * Raising this makes existing installs run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION = 15;	

	public MySqliteOpenHelper(Context context) {
		super(context, "weikd.db", null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {		
		db.beginTransaction();
		onCreateTables(db);
		// Commits only after all five CREATE statements have run.
		db.setTransactionSuccessful();
		db.endTransaction();

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		// keep user-added channels across the channel table rebuild
		ArrayList<Channel> lst = Utils.getChannelListWithoutFlag(db, mContext);
		// The old rows were read just above, before this drop; reading after it would find no
		// table.
		db.execSQL("drop table channel");
		db.execSQL("CREATE TABLE IF NOT EXISTS channel( id int NOT NULL, name varchar(30) NOT NULL, pic varchar(255), rank int, subscibe int,  flag int,  PRIMARY KEY (id))");
		String[] channel_name = mContext.getResources().getStringArray(R.array.channel_name);
		String[] channel_id = mContext.getResources().getStringArray(R.array.channel_id);
		String[] channel_pic = mContext.getResources().getStringArray(R.array.channel_pic);
		String[] channel_rank = mContext.getResources().getStringArray(R.array.channel_rank);
		String sql = "";
		for (int i = 0; i < channel_name.length; i++) {
			// Assumes the four resource arrays are parallel and at least as long as channel_name;
			// id and rank go into the SQL text, while name and pic are bound.
			sql = "insert into channel (id, name, pic, rank, subscibe, flag) values ("
					+ channel_id[i] + ", ?, ?,  " + channel_rank[i] 
					+ ",1, 0)";
			db.execSQL(sql, new Object[] { channel_name[i], channel_pic[i] });
			Globals.addChannelLastPos();
		}
		List<String> bundledIds = Arrays.asList(channel_id);

		for (int i=0; i<lst.size(); i++) {
			Channel ch= lst.get(i);
			// Ids compare as strings, so channel 7 matches a bundled "7" but not "07".
			if (!bundledIds.contains(String.valueOf(ch.getId()))) {
				sql = "insert into channel (id, name, pic, rank, subscibe, flag) values ("
						+ ch.getId() + ", ?, ?,  " + Globals.getChannalLastPos() 
						+ ",1, 0)";
				db.execSQL(sql, new Object[] { ch.getName(), ch.getPic() });
				Globals.addChannelLastPos();
			}
		}
		Utils.saveChannelPos(mContext);
		
		
		// The video and cache tables are left as they were.
		db.execSQL("CREATE TABLE IF NOT EXISTS  fav( `id` int  primary key, `channel` int , `video_id` varchar(20) , `site` varchar(20) , `pic` varchar(255) , `ismp4` int, `cache` int , `uptime` varchar(10) ,  `title` varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS  his(`uri` varchar(255) , `playtime` int)");

		

	}

	private void onCreateTables(SQLiteDatabase db) {
		Utils.ShowLog("create table at MySqliteOpenHelper");
		db.execSQL("CREATE TABLE IF NOT EXISTS channel( id int NOT NULL, name varchar(30) NOT NULL, pic varchar(255), rank int, subscibe int,  flag int,  PRIMARY KEY (id))");
		db.execSQL("CREATE TABLE IF NOT EXISTS cache(`id` int NOT NULL , `uptime` varchar(10) ,  `finish` int , PRIMARY KEY (`id`))");
		db.execSQL("CREATE TABLE IF NOT EXISTS  video( `id` int  primary key, `channel` int , `video_id` varchar(20) , `site` varchar(20) , `status` int , `path` varchar(255) , `pic` varchar(255) , `size` int,`download` int,`uptime` varchar(10) ,  `title` varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS  fav( `id` int  primary key, `channel` int , `video_id` varchar(20) , `site` varchar(20) , `pic` varchar(255) , `ismp4` int, `cache` int , `uptime` varchar(10) ,  `title` varchar(100))");
		db.execSQL("CREATE TABLE IF NOT EXISTS  his(`uri` varchar(255) , `playtime` int)");
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}
	
}
