/*
 * Downloads one video to local storage with resume support and mirrors its progress in the video
 * table. Construction loads any saved row into a VideoInfo and inserts a row when none exists.
 * startDownLoadVideo starts a DownTask thread for the object. downLoadVideo fetches the thumbnail,
 * resolves the stream URL and reads its length, then appends bytes to a .wei file that becomes the
 * .mp4 once complete. The VideoInfo status is the signal between threads: stopDownLoadVideo sets
 * ST_PAUSEING, and the download steps return as soon as they see it.
 */
package com.telmeza.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Video {

	private int id;
	private int chId;
	public VideoInfo info;
	private String realUrl = null;
	public String msg = null;
	private String vid;
	private String site;
	/**
	 * Target of the finished video; bytes still in progress are kept at this path plus ".wei"
	 * until the download completes.
	 */
	private String filePath = null;
	private String picPath = null;
	private Context context;
	private DownTask task = null;
	
	Video(int id, int chId, String vid, String site, String title,  Context context)
	{
		VideoObjBase(id,chId,vid,site,title,context);
	}
	
	Video(int id, int chId, String vid, String site, String title, String pic, Context context)
	{
		VideoObjBase(id,chId,vid,site,title,context);
		info.setPic(pic);
		updateVideoDB(info);
	}
	
	
	/**
	 * Restores saved progress before the insert, so a known id resumes from its stored byte count.
	 * With no row, the defaults are 0 bytes of a size of 1, status ST_UNINIT and an empty picture.
	 */
	void VideoObjBase(int id, int chId, String vid, String site, String title, Context context)
	{
		this.id = id;
		this.vid = vid;
		this.chId = chId;
		this.site = site;
		
		int download=0;
		int size = 1;
		int status = 0;
		String pic = "";
		
		String sql = "select download, size, status, pic from video where id = " + id;
		SQLiteDatabase conn = Globals.getDbConn(context);
		Utils.ShowLog(sql);
		Cursor res = conn.rawQuery(sql, null);
		res.moveToFirst();
		if ( !res.isAfterLast())
		{
			download = res.getInt(0);
			size = res.getInt(1);
			status = res.getInt(2);
			// Any unfinished state, including a download or pause that was live when the row was
			// saved, reopens as not started so that startDownLoadVideo can run again.
			if ( status != VideoInfo.ST_FINISH )
				status = VideoInfo.ST_UNINIT;
			pic = res.getString(3);
		}
		res.close();
		this.info = new VideoInfo(id,title,pic,download,size, status);
		this.context = context;
		filePath = Globals.videoDir + id+".mp4";
		picPath = Globals.videoDir + id+".jpg";
		// Runs after info is built because the insert takes the status and title from it; an
		// existing row is left untouched.
		initVideoDB();
	}
	public void clear()
	{
		stopDownLoadVideo();
		
		Utils.rm(filePath);
		Utils.rm(filePath+".wei");
		Utils.rm(info.getPic());
		String sql = "delete from video where id="+id;
		Utils.execSql(sql, context);
	
	}
	public int getStatus()
	{
		return info.getStatus();
	}
	
	public int getId()
	{
		return id;
	}
	
	public String getRealUrl()
	{
		if ( this.realUrl == null )
		{
			ParseUrl pu = new ParseUrl("");
			this.realUrl = pu.getRealUrl(""+vid, this.site);
		}
		return this.realUrl;
	}
	
	public void startDownLoadVideo()
	{
		synchronized (this)
		{
			// Refused while a download runs, while a pause is pending or once finished; ST_UNINIT
			// and both error states may start a fresh thread.
			if ( getStatus() == VideoInfo.ST_DOWNING 
					|| getStatus() == VideoInfo.ST_PAUSEING
					|| info.getStatus() == VideoInfo.ST_FINISH )
			{
				return ;
			}else
			{
				info.setStatus(VideoInfo.ST_DOWNING);
				Utils.ShowLog("start download");
				task = new DownTask(this);
				task.start();
			}
		}
	}
	
	public void stopDownLoadVideo()
	{
		synchronized (this)
		{
			if ( info.getStatus() != VideoInfo.ST_DOWNING )
			{
				return ;
			}
			if ( task != null )
			{
				// The read loop and the checks in downLoadVideo stop when they see this value,
				// which lets the join below return.
				info.setStatus(VideoInfo.ST_PAUSEING);
				try
				{
					task.join();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				// Reset and saved once the thread has ended, so the stored byte count becomes the
				// resume offset for the next start.
				info.setStatus(VideoInfo.ST_UNINIT);
				updateVideoDB(info);
				task = null;
			}
		}
	}
	
	private String getDbPic(){
		
		String sql = "select  pic from video where id="+id;
		return Utils.execSqlRetStr(sql, context);
		
	}
	
	// 转义SQL字符串中的单引号
	private static String escapeSql(String s)
	{
		return s == null ? null : s.replace("'", "''");
	}
	
	/**
	 * INSERT OR IGNORE gives a row only to a new id; that row starts with an empty picture, zero
	 * size and zero download.
	 */
	public void initVideoDB()
	{
		String sql = "insert or IGNORE into  video (id, channel, video_id, site, status, path, uptime,  title,  pic,size, download)values (";
		sql += id+", ";
		sql += chId+", ";
		sql += "'"+escapeSql(vid)+"', ";
		sql += "'"+escapeSql(site)+"', ";
		sql += info.getStatus()+", ";
		sql += "'"+escapeSql(filePath)+"', ";
		sql += "'"+Utils.getNowDate()+"' , ";
		sql += "'"+escapeSql(info.getTitle())+"', ";
		sql += "'', 0, 0)";
		Utils.execSql(sql, context);
	}
	
	public void updateVideoDB(VideoInfo v)
	{
		String sql = "update video set ";
		sql += "`pic`= '" + escapeSql(v.getPic())+"' , ";
		sql += "`size` = " + v.getTotalSize() + " , ";
		sql += "`download` = " +   v.getDownloadSize() + " , ";
		sql += "`status` = " +  v.getStatus();
		sql +=" where id= "+id;
		Utils.execSql(sql, context);
	}
	
	public boolean downLoadPic()
	{
		String url = "http://apk.videohost.example/getniceid.php?id=" + id;
		String res = Utils.execUrl(url);

		int nice_id;
		try {
			nice_id = Integer.parseInt(res);
		} catch (NumberFormatException e) {
			return false; // 没有拿到nice id，就没有图片
		}
		// Pictures are grouped by nice_id % 1000. For example, 123456 maps to
		// .../456/123456/440x0.jpg.
		int mod = nice_id % 1000;
		String srcPicUrl = "http://img.videohost.example/data/d/"+mod+"/"+nice_id+"/440x0.jpg";
		return Utils.download(srcPicUrl,picPath);
		
	}
	
	/**
	 * Returns false only when no stream URL resolves or the header check fails. A pause at any
	 * step returns true at once, and a failed content read sets ST_FILE_ERROR but still returns
	 * true.
	 */
	public boolean downLoadVideo()
	{
		
		Boolean result = true;
		
		// This local holds the picture stored in the database, not the field of the same name,
		// which is the local jpg target.
		String picPath = getDbPic();
		if ( info.getStatus() == VideoInfo.ST_PAUSEING )
		{
			return result;
		}
		if ( picPath == null || picPath.equals("") )
		{
			if ( !downLoadPic() )
			{
				this.picPath = "";
			}
			info.setPic(this.picPath);
			updateVideoDB(info);
		}
		
		if ( info.getStatus() == VideoInfo.ST_PAUSEING )
		{
			return result;
		}
		
		int offset = info.getDownloadSize();

		getRealUrl();
		if ( info.getStatus() == VideoInfo.ST_PAUSEING )
		{
			return result;
		}
		if ( this.realUrl == null || this.realUrl.equals("") )
		{
			info.setStatus(VideoInfo.ST_FILE_ERROR);
			result = false;
		}else
		{
			Boolean ret = getVideoHeader(this.realUrl);
			if ( !ret )
			{
				info.setStatus(VideoInfo.ST_FILE_ERROR);
				result = false;
			}else
			{
				if ( info.getStatus() == VideoInfo.ST_PAUSEING )
				{
					return result;
				}
				ret = getVideoContent(this.realUrl, this.filePath, offset);
				if ( !ret )
				{
					info.setStatus(VideoInfo.ST_FILE_ERROR);
				}else
				//下载完毕
				if (info.getDownloadSize() == info.getTotalSize())
				{
					// The count reached the header's total size, so the .wei file is complete, and
					// renaming it makes the .mp4 path valid.
					File f = new File(filePath+".wei");
					f.renameTo(new File(filePath));
					
					info.setStatus(VideoInfo.ST_FINISH);
				} else if (info.getStatus() != VideoInfo.ST_PAUSEING)
				{
					// 连接提前结束，没下载完：标为出错，可以再次开始
					info.setStatus(VideoInfo.ST_DOWN_ERROR);
				}
				//视频信息更新入库
				updateVideoDB(info);
			}
		}
		
		return result;
	}
	
	public boolean getVideoContent(String uri,String filePath, int offset)
	{
		Boolean ret = false;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(uri);
	        conn = (HttpURLConnection) url.openConnection();
	        //创建一个Http连接  
	        conn.setRequestProperty("User-Agent", Globals.AGENT);
	        // An open-ended range from the resume offset: with 4096 bytes already saved, this
	        // sends "bytes=4096-", and the seek in readStreamToFile writes from byte 4096 on.
	        conn.setRequestProperty("Range", "bytes="+offset+"-");
	        InputStream inStream = conn.getInputStream();
	        this.readStreamToFile(inStream, filePath, offset);
			ret = true;
		
		} catch(Exception e){
			e.printStackTrace();
			ret = false;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return ret;
	}
	
	public void readStreamToFile(InputStream inStream,String filePath, int offset) throws Exception{  
		File f = new File(filePath+".wei");
        RandomAccessFile outStream = new RandomAccessFile(f,"rw");
        outStream.seek(offset);
        byte[] buffer = new byte[1024];//缓冲数组1kB 
        int len =0;  
        try {
	        // The status is checked after each 1 KB read and before its write, so a pause stops
	        // the transfer within one chunk; each written chunk is added to the download count.
	        while( (len = inStream.read(buffer)) != -1 && info.getStatus() != VideoInfo.ST_PAUSEING ){  
	            outStream.write(buffer, 0, len);
	            info.addDownloadSize(len);
	        }  
        } finally {
	        outStream.close();  
	        inStream.close();
        }
    }  
	
	/**
	 * Requests the whole resource without a range, so the content length is the full file size;
	 * only a 200 answer with a positive length succeeds and sets the total size.
	 */
	private boolean getVideoHeader(String uri)
	{
		boolean ret = false;
		URL url;
		try {
			int stateCode = 0;
			url = new URL(uri);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setRequestProperty("User-Agent", Globals.AGENT);
	        stateCode = conn.getResponseCode();
	        
	        if ( stateCode != 200)
	        {
	        	conn.disconnect();
	        	return ret;
	        }
	        int length = conn.getContentLength();
	        System.out.println("ContenLeng: "+length);
	        if ( length > 0 )
	        {
	        	this.info.setTotalSize(length);
	        }
	        conn.disconnect();
	        if ( length > 0)
	        	ret=true;
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return ret;
	}
	
	public float getDownProccess()
	{
		return info.getProccess();
		
	}
}
