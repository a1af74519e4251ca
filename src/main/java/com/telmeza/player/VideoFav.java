/*
 * Keeps one favourite video as a row of the fav table and can queue it for download. save inserts
 * the row only for a new id and then, on a background thread, fetches a thumbnail and writes the
 * picture path back through update. addCache creates a Video, registers it in Globals.cacheVideo
 * under the id as a string and starts its download, then marks the favourite as cached.
 */
package com.telmeza.player;

import android.content.Context;
import android.widget.Toast;

public class VideoFav {

	private int id;
	private int cid;
	private String vid;
	private String site;
	private String title;
	private int ismp4;
	private String pic;
	private int cache;
	private final String table="fav";
	private Context context;
	
	public VideoFav( int id, int cid, String vid, String site, String title, int isMp4, Context con){
		this.id = id;
		this.cid = cid;
		this.vid = vid;
		this.site = site;
		this.title = title;
		this.ismp4 = isMp4;
		this.context = con;
		this.pic = "";
		this.cache = 0;
		
	}
	
	public VideoFav( int id, int cid, String vid, String site, String title, int isMp4, String pic, int cache, Context con){
		this.id = id;
		this.cid = cid;
		this.vid = vid;
		this.site = site;
		this.title = title;
		this.ismp4 = isMp4;
		this.context = con;
		this.pic = pic;
		this.cache = cache;
	}
	
	public String toString(){
		return "VideoFav [id=" + id + ", cid=" + cid + ", vid=" + vid + ", site=" + site + ", title=" + title + ", ismp4="
				+ ismp4 + ", pic=" + pic + ", cache=" + cache + "]";
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String s)
	{
		// Doubling each single quote lets text such as a title containing ' sit inside the quoted
		// SQL literals built below.
		return s == null ? null : s.replace("'", "''");
	}
	
	public boolean save(){
		
		//如果已经存在，什么也不做
		String sql = "select id from "+ table +" where id = "+id;
		int retId = Utils.execSqlRetInt(sql, context);
		
		// Any result other than NULLINT means the id is already saved. In that case nothing is
		// written and save returns false.
		if ( retId != Globals.NULLINT )
		{
			return false;
		}else
		{
			sql = "insert  into  "+ table +" (id, channel, video_id, site,  title,  pic, ismp4,cache, uptime)values (";
			sql += id+", ";
			sql += cid+", ";
			sql += "'"+escapeSql(vid)+"', ";
			sql += "'"+escapeSql(site)+"', ";
			sql += "'"+escapeSql(title)+"', ";
			sql += "'"+escapeSql(pic)+"',";
			sql += ismp4+",";
			sql += cache+",";
			sql += "'"+Utils.getNowDate()+"')";
			Utils.execSql(sql, context);
			
			// The insert has already run, so the thread only fills in the picture; update writes
			// pic and cache, and pic stays empty if the download fails.
			final VideoFav self = this;
			Thread thd = new Thread() {
		         public void run() {
		        	 self.downLoadPic();
		        	 self.update();
		         }
			};
			thd.start();
		}
		return true;
	}
	
	public boolean update(){
		String sql = "update "+ table +" set ";
		sql += "`pic`= '" + escapeSql(pic)+"', ";
		sql += "`cache` =" + cache+" ";
		sql +="where id= "+id;
		Utils.execSql(sql, context);
		return true;
	}
	
	public void clear()
	{
		String sql = "delete from "+table+" where id="+id;
		Utils.execSql(sql, context);
	}
	
	public boolean downLoadPic()
	{
		String url = "http://apk.videohost.example/getniceid.php?id=" + id;
		String res = Utils.execUrl(url);
		// Same local thumbnail path that Video builds for this id.
		String dstPic = "" + Globals.videoDir+ id + ".jpg";
		
		int nice_id;
		try {
			nice_id = Integer.parseInt(res);
		} catch (NumberFormatException e) {
			return false; // 没有拿到nice id，pic不变
		}
		int mod = nice_id % 1000;
		String srcPicUrl = "http://img.videohost.example/data/d/"+mod+"/"+nice_id+"/440x0.jpg";
		Boolean ret = Utils.download(srcPicUrl,dstPic);
		// pic changes only on a successful download, so a failure keeps the earlier value.
		if ( ret == true )
			pic = dstPic;
		return ret;
		
	}
	
	/**
	 * Returns false only when already cached. Otherwise it returns true, sets cache to 1 and saves
	 * it, even when the id was already queued and no new download starts.
	 */
	public boolean addCache()
	{
		//如果已经缓存过了，什么也不做
		if ( this.getCache() == 1)
		{
			return false;
		}else
		{
			// Keys are the id as a string, so this lookup must use the same ""+id form as the put
			// below.
			if ( Globals.cacheVideo.containsKey(""+id))
			{	
				Toast.makeText(context, "视频已经加入缓存队列，无需再添加", Toast.LENGTH_SHORT).show();
			}else
			{
				// Passing pic stores it in the video row before the download starts, so
				// downLoadVideo skips fetching a picture when pic is not empty.
				Video tmpv = new Video(id, cid, vid, site, title, pic,  context);
				Globals.cacheVideo.put(""+id, tmpv);
				tmpv.startDownLoadVideo();
				Toast.makeText(context, "视频已经加入缓存队列", Toast.LENGTH_SHORT).show();
			}
			this.setCache(1);
			update();
		}
		return true;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getVid() {
		return vid;
	}

	public void setVid(String vid) {
		this.vid = vid;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIsmp4() {
		return ismp4;
	}

	public void setIsmp4(int ismp4) {
		this.ismp4 = ismp4;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public int getCache() {
		return cache;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}
	
}
