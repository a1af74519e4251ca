/*
 * Holds one channel's id, name, picture path, rank and cache flag. Its picture loads from a local
 * file, an app asset or over HTTP, depending on the prefix of pic. Download progress is stored in
 * the SQLite cache table through Globals.getDbConn and Utils.execSql, and it counts only while its
 * stored date equals Utils.getNowDate.
 */
package com.telmeza.player;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Channel {
	private int id;
	private String name;
	private String pic; 
	private int rank;
	private boolean cache;
	private Context context = null;
	private int flag;
	
	public Channel(int id, String name, String pic, int rank, int flag, Context con) {
		this.id = id;
		this.name = name;
		this.pic = pic;
		this.rank = rank;
		this.context = con;
		this.flag = flag;
	}
	/**
	 * Builds a placeholder channel with id and rank -1, an empty picture and flag 0.
	 */
	public Channel(String name, Context con) {
		this.name = name;
		this.id = -1;
		this.pic = ""; 
		this.rank = -1;
		this.cache = false;
		this.context = con;
		this.flag = 0;
	}
	public void setCacheAble(boolean f){
		this.cache = f;
	}
	public boolean getCacheAble(){
		return this.cache;
	}
	public void setId(int id){
		this.id = id;
	}
	public int getId(){
		return this.id;
	}
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return this.name;
	}	
	public void setPic(String pic){
		this.pic = pic;
	}
	public String getPic(){
		return this.pic;
	}
	public int hasPic(){
		if(this.pic.indexOf("file://")>=0) return 1;
		if(this.pic.indexOf("http://")>=0) return 2;
		return 0;
	}
	public Bitmap getPicBitmap(){
		Bitmap bit = null;
		if(hasPic() == 1){
			bit = getLoacalBitmap(this.pic);
		}
		if(hasPic() == 2){
			bit = Utils.getHttpBitmap(this.pic);
		}
		return bit;
	}
	public void setRank(int rank){
		this.rank = rank;
	}
	public int getRank(){
		return this.rank;
	}
	public String toString() {
   	    return this.name;
    }
	/**
	 * Swaps only the rank values, then calls save on both channels.
	 */
	public void exChange(Channel other) {
		int tmp = this.rank;
		this.rank = other.rank;
		other.rank = tmp;
		this.save();
		other.save();
    }
	public void save(){
	}
    public Bitmap getLoacalBitmap(String url) {
   	InputStream is = null;
   	url = url.replace("file://", "");
   	if(url.startsWith("/android_asset")){
   		url = url.replace("/android_asset/", "");
   		AssetManager am = this.context.getAssets();
   		try {
			is = am.open(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
   	}else{
	   	try {
	   		is = new FileInputStream(url);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
   	}
   	Bitmap bitmap = BitmapFactory.decodeStream(is);
   	try {
   		if (is != null)
   			is.close();
   	} catch (IOException e) {
   		e.printStackTrace();
   	}
   	return bitmap;
    }
    public int getDownloadStatus(){
    	SQLiteDatabase conn = Globals.getDbConn(this.context);
		//查询数据库里面该频道的下载进度。
		String sql = "SELECT finish, uptime from cache where id="+this.id;
		int rate = 0;
		Cursor result = conn.rawQuery(sql, null);
		result.moveToFirst();
		// Every matching row is read and the last one wins. A row dated other than today yields 0,
		// so yesterday's progress reads as not started.
		while(!result.isAfterLast()){
			int finish = result.getInt(0);
			String uptime = result.getString(1);
			if(uptime.equals(Utils.getNowDate())){
				rate = finish;
			}else{
				rate = 0;
			}
			result.moveToNext();
		}
		result.close();
    	return rate;
    }
    public void setDownloadStatus(int rate){
		//更新数据库里面该频道的下载进度。
		String uptime = Utils.getNowDate();
		// Each write stamps the rate with today's date, which is what getDownloadStatus compares
		// against.
		String sql = "replace into cache (id, uptime, finish)" +
		"values (" +
		this.id + ",'" +
		uptime + "', " +
        rate
        + ")";
		Utils.execSql(sql, this.context);
    }
}
