/*
 * Static helpers for a video player app: time and date formatting, network and CPU detection,
 * preference access, file and HTTP input/output, and SQLite access to the channel, video, fav,
 * cache and his tables. Shared state lives in Globals and in the default SharedPreferences, and
 * most methods get their database from Globals.getDbConn. On first launch checkFirstAndSet seeds
 * the preferences, fills the channel table and creates the working directories. SetGolbals then
 * loads those preferences into Globals at start-up, and ReleaseGolbals stops downloads, saves the
 * channel counter and closes the database at shutdown. Several network methods block, so they are
 * either wrapped in threads here or must be called off the UI thread.
 */
package com.telmeza.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.telmeza.kudou.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class holds no state of its own and works through Globals and
 * preferences.
 */
public class Utils {
	/**
	 * Splits a count of seconds into days, hours, minutes and seconds. For example, 90061 gives
	 * d=1, h=1, m=1, s=1, so the result is "1d 01:01:01", while 125 gives "02:05". The hour field
	 * is left out whenever h is 0, even if there are days, so 86461 gives "1d 01:01".
	 */
	public static String formatTime(long second)
	{
		String outstr = "";
		long s, m, h, d;
		d = second;
		s = second % 60;
		m = d / 60;
		m = m % 60;
		h = d /3600;
		h = h % 24;
		d = d / (3600 * 24);
		String ss = String.valueOf(s);
		String sm = String.valueOf(m);
		String sh = String.valueOf(h);
		if(s < 10)
			ss  =  "0" + s;
		if(m < 10)
			sm  =  "0" + m;
		if(h < 10)
			sh  =  "0" + h;
		if(d > 0)
		{
			outstr =  d + "d ";
		}
		if(h> 0)
		{
			outstr += sh + ":";
		}
		
		outstr +=  sm + ":"+ss;
		return outstr;
	}
	
	public static String getNowDate()
	{
		// The pattern ends with a space, so every returned date carries a trailing blank; it is
		// stored that way in the cache table and passed to ThreadUpdate.
		SimpleDateFormat   sf   =   new   SimpleDateFormat("yyyy-MM-dd ");    
	    Date date = new Date(System.currentTimeMillis());
	    return sf.format(date);
	}
	
	public static String getLocalIpAddress() {  
	    try {  
	        // Collections.list copies the enumeration so the interfaces can be walked with a
	        // for-each loop; interfaces are tried in the order the system reports them.
	        ArrayList<NetworkInterface>  nilist = Collections.list(NetworkInterface.getNetworkInterfaces());  
	        for (NetworkInterface ni: nilist)  
	        {           
            	ArrayList<InetAddress>  ialist = Collections.list(ni.getInetAddresses());  
	            for (InetAddress address: ialist){  
	            	// The first IPv4 address that is not loopback wins; IPv6 addresses are
	            	// skipped, and null is returned if no address matches or enumeration fails.
	            	if (!address.isLoopbackAddress() && address instanceof Inet4Address)
	                {  
	                    String ip = address.getHostAddress();
	                    ShowLog("***** IP="+ip);
	                    return ip;
	                }  
	            }  
	        }  
	    } catch (SocketException ex){  
	    	ShowLog(ex.toString());
	    }  
	    return null;  
	}
	
	// Logging is disabled.
	public static void ShowLog(String str)
	{
	}
	
    public static boolean isWiFiActive(Context inContext) {  
    	Context context = inContext.getApplicationContext();
    	ConnectivityManager connectivity = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null) 
    	{	 
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null) {
    			for (int i = 0; i < info.length; i++) {
    				// The type name must equal "WIFI" exactly, and any one connected Wi-Fi entry
    				// is enough to return true.
    				if (info[i].getTypeName().equals("WIFI") && info[i].isConnected()) {
    					return true;
    				}
    			}
    			}
    	}

    	return false;
    }  
    
    public static boolean isNetworkAvailable(Context inContext) {  
    	
    	Context context = inContext.getApplicationContext();
    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null) 
    	{
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null) {
    			for (int i = 0; i < info.length; i++) {
    				// Any network of any type in the CONNECTED state counts, so this is true on
    				// mobile data as well as Wi-Fi.
    				if (info[i].getState() == NetworkInfo.State.CONNECTED) {
    					return true;
    				}
    			}

    		}
    	}    
    	return false;
    }  
    
    public static String detectCpuType() throws IOException
    {
    	// Reads the kernel's CPU description line by line; the file usually repeats sections per
    	// core, and later matching lines overwrite earlier ones.
    	FileReader fr=new FileReader("/proc/cpuinfo");
		BufferedReader br = new BufferedReader(fr);  
		String line,cpuInfo="";
		String armVersion="";
		String armFlag="";
		while (null != (line =br.readLine())){
			line = line.replace("\n", "");
			if(line.startsWith("CPU architecture"))
			{
				// Takes the text after the colon and removes spaces, so "CPU architecture: 7"
				// yields "7".
				armVersion = line.split(":")[1].replace(" ", "");
			}
			if(line.startsWith("Features"))
			{
				// Only the presence of "neon" in the Features line matters; any other Features
				// line marks the CPU as "normal".
				if(line.indexOf("neon")>=0)
					armFlag = "neon";
				else
					armFlag = "normal";
			}
		}
		br.close();fr.close();
		
		// Both fields are needed; for example, "7" and "neon" give "armv7/neon", while a file
		// without a Features line gives "unknown".
		if(armVersion.equals("") || armFlag.equals(""))
		{
			cpuInfo = "unknown";
		}
		else
		{
			cpuInfo = "armv"+armVersion+"/"+armFlag;
		}
		
		return cpuInfo;
	    		
    }
    
    public static boolean checkFirstAndSet(Context context) 
    {  
    	boolean isFirstStart = false;
    	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);  
    	// A missing key defaults to true, so the block runs only until the first commit writes
    	// false.
    	if (setting.getBoolean("firstStart", true))
    	{
    		isFirstStart = true;
    		SharedPreferences.Editor editor = setting.edit();
    		editor.putBoolean("firstStart", false);
    		//////添加UUID 和 CPUTYPE
    		String uuid = UUID.randomUUID().toString();
    		editor.putString("uuid", uuid);
    		String cpu;
    		try {
				// If reading the CPU info fails, no "cpu" key is written and SetGolbals later
				// falls back to "unknown".
				cpu = detectCpuType();
				editor.putString("cpu", cpu);
			
			} catch (IOException e) {
				e.printStackTrace();
			}
    		editor.putInt("channel_last_pos", 1);	//添加频道显示的最后序号
    		
    		// The preferences are committed before the table and directories are set up;
    		// initSqlite then overwrites channel_last_pos through saveChannelPos with Globals'
    		// counter.
    		editor.commit();
    		
    		//////初始化节目列表
    		Utils.initSqlite(context);
    		///初始化所有的目录
    		mkdir(Globals.jsonDir);
    		// The boolean results of these mkdir calls are ignored, so a failed directory creation
    		// does not stop first-start setup.
    		mkdir(Globals.videoDir);
    		mkdir(Globals.imageDir);
    		mkdir(Globals.bshDir);
    		mkdir(Globals.cacheDir);
    		
    		Utils.ShowLog("The program is first start!");
    	}
    	return isFirstStart;
    }

	
	public static boolean mkdir(String path)
	{
		// The result is true when the path is already a directory or mkdirs created it, and false
		// when creation fails, for example when a plain file already occupies the path.
		boolean result = true;
		File file = new File(path);
		boolean creadok;
		if(!file.isDirectory())
		{
			creadok = file.mkdirs();
			if(creadok)
	        {
	                result = true;
	        }
	        else
	        {
	                result =  false;
	        }
		}
	        return result;
	        
	}
	
	public static boolean writeFile(String file, String s)
	{
		boolean success = false;
		
		try
		{
			// FileWriter without the append flag truncates any existing file and encodes with the
			// platform default charset.
			FileWriter f = new FileWriter(file);
			BufferedWriter w = new BufferedWriter(f);
			try {
				w.write(s);
				w.flush();
			} finally {
				w.close();
			}
			// This is reached only when write, flush and close all succeed; an IOException leaves
			// success as false.
			success = true;
		}catch (IOException e) {    
			e.printStackTrace();    
		}
		return success;
	}
	
	public static String readFile(String fileName)
	{
		File file=new File(fileName);
		Long filelength = file.length();
		// The buffer is sized from the file length; a missing file has length 0, so after the
		// logged exception the method returns an empty string.
		byte[] filecontent = new byte[filelength.intValue()];
		try {
			FileInputStream in = new FileInputStream(file);
			in.read(filecontent);
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The bytes are decoded with the platform default charset, matching how writeFile encodes
		// them.
		return new String(filecontent);
	}
	
	
	public static void saveChannelPos(Context context)
	{
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);  
		SharedPreferences.Editor editor = setting.edit();
		// Persists Globals' in-memory channel counter, which changeOrder and initSqlite advance
		// without saving themselves.
		editor.putInt("channel_last_pos", Globals.getChannalLastPos());	
		editor.commit();
	}
	
	public static void SetGolbals(Context context) 
	 {  
		 	SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);  
		 	// The defaults "0", "unknown" and 0 apply when first-start setup never stored these
		 	// keys.
		 	Globals.setUUID(setting.getString("uuid","0"));
		 	Globals.setCpuType(setting.getString("cpu","unknown"));
		 	// The decode mode is derived from the stored CPU string, not from a separate
		 	// preference.
		 	Globals.setDecodeMode(setting.getString("cpu", "unknown"), context);
		 	int channelLastPos = setting.getInt("channel_last_pos", 0);
		 	Globals.setChannelLastPos(channelLastPos);
		 	// Marks the app as running; ReleaseGolbals replaces this value with "stop:" followed
		 	// by the stop time in milliseconds.
		 	setSettingKeyString("app_status","start",context);
		 	Globals.setDefaultHome();
		 	Globals.hasInit = true;
		 	Globals.getDbConn(context);
	}
	 
	 public static Boolean  getSettingKeyBool(String key, Context context)
	 {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	 	// A key that was never set reads as false.
	 	return sharedPref.getBoolean(key, false);
	 }
	 
	 public static String  getSettingKeyString(String key, Context context)
	 {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	 	// A key that was never set reads as the empty string.
	 	return sharedPref.getString(key, "");
	 }
	 
	 public static void  setSettingKeyString(String key, String value, Context context)
	 {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);  
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(key, value);	
		// commit writes synchronously before returning, so a value set here is visible to the next
		// read.
		editor.commit();
	 }
	 
	 public static void  setSettingKeyBoolean(String key, boolean value, Context context)
	 {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);  
		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean(key, value);	
		editor.commit();
	 }
	 
	 public static void stopDownThread()
	 {
		 // Asks every Video held in Globals.cacheVideo to stop downloading; the map entries
		 // themselves are kept.
		 Set<Map.Entry<String, Video>> set=Globals.cacheVideo.entrySet();
		 Iterator<Map.Entry<String, Video>> iter = set.iterator();
		 while(iter.hasNext())
		 {
			Map.Entry<String,Video> entry=iter.next();
			Video v = entry.getValue();
			v.stopDownLoadVideo();
		 }
	 }
	 
	 public static  void ReleaseGolbals(Context context) 
	 {  
		 // Downloads are stopped first and the database is closed last, after the counter and
		 // status have been written to preferences.
		 stopDownThread();
		 saveChannelPos(context);
		
		 setSettingKeyString("app_status", "stop:"+System.currentTimeMillis(), context);
		 Globals.closeDbConn();
	 }  
	 
	 public static String getRedirectUrl(String oriUrl) {	 
		 String url = "";
		 try {	        
		        // 构造URL对象    
		        URL uri = new URL(oriUrl);
		        // 打开连接    
		        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
		        conn.setRequestProperty("User-Agent", Globals.AGENT);
		        // 获取响应    
		        conn.getResponseCode();
		       
		        url = conn.getURL().toString();
		        // 关闭连接    
		        conn.disconnect();  
		    } catch (Exception e) {   
		        // Any failure, including a malformed URL, leaves the result as the empty string.
		        e.printStackTrace();	       
		    }
		 return url;
	 }

	 public static String execUrl(String uri)
	 {
		 ShowLog("[thread safe]execUrl:"+uri);
		 String res = "";
		 try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", Globals.AGENT);
			// getInputStream throws for error responses and I/O failures; every exception is
			// caught and turns into an empty result, so callers cannot tell an error from an empty
			// body.
			res = readStream(conn.getInputStream());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		 return res;
	 }
	 
	 public static String readStream(InputStream inStream) throws Exception{
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			// Copies 1024-byte chunks until read returns -1 at end of stream.
			while( (len=inStream.read(buffer)) != -1){
				outStream.write(buffer, 0, len);
			}
			outStream.close();
			inStream.close();
			// The collected bytes are decoded with the platform default charset.
			return outStream.toString();
		}
	 
	 public static boolean download(String uri, String filePath)
	 {
		 ShowLog("[thread safe]download:"+uri);
		boolean success = true;
		try {
			URL url = new URL(uri);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("User-Agent", Globals.AGENT);
			// Any exception from opening or reading marks the download as failed; otherwise it
			// returns true.
			readStreamToFile(conn.getInputStream(), filePath);
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
			}
		return success;
	 }
	 
	 // Writes to a ".wei" temp file first and renames it when the stream is complete.
	 public static void readStreamToFile(InputStream inStream, String filePath) throws Exception{
		 // The final path is written only by the rename after the whole stream is copied, so a
		 // failed transfer leaves only the ".wei" file with partial data.
		 File file = new File(filePath+".wei");
		 RandomAccessFile outStream = new RandomAccessFile(file, "rw");
		 outStream.setLength(0); // 去掉上次留下的字节
		 outStream.seek(0);
		 byte[] buffer = new byte[1024];
			int len = 0;
			try {
				while( (len=inStream.read(buffer)) != -1){
					outStream.write(buffer, 0, len);
				}
			} finally {
				outStream.close();
				inStream.close();
			}
			// If reading throws, the finally block closes both streams and the exception skips
			// this rename.
			file.renameTo(new File(filePath));
	 }
 

		/*
		 * HttpClient variant of execUrl
		 */
	public static String execUrl_old(String url)
	 {
		 String res = "";
		 HttpClient httpclient = new DefaultHttpClient();
	     HttpGet request = new HttpGet(url);

	     try {
			// BasicResponseHandler returns the body as a string and throws a
			// ClientProtocolException subtype for statuses of 300 and above, which is caught here
			// and leaves an empty result.
			res = httpclient.execute(request, new BasicResponseHandler());
	     } catch (ClientProtocolException e) {
			e.printStackTrace();
	     } catch (IOException e) {
			e.printStackTrace();
		}
	     
		 return res;
	 }
	
	public static void vvlog()
	{
		Thread downThread = new Thread() 
		{
			@Override
			public void run() {
				  // Globals.curVideo is read when the thread runs, not when vvlog is called, so
				  // the report reflects the state at that later moment; a missing or empty id is
				  // sent as "0".
				  String vid = Globals.curVideo.get("wid");
				  if(null == vid || vid.equals(""))
						 vid = "0";
				 int local = 0;
				 if(Globals.isLocalPlay())
					local = 1;
				 // Builds a GET query from the current video, device and version fields; values
				 // are concatenated as they are, without URL encoding.
				 String url = "http://log.video-stats.example/mvv.php?uuid="+Globals.getUUID()+"&channel="+Globals.curVideo.get("fileType")+"&cvid="+
				 vid+"&local="+local+"&cpu="+
				 Globals.getCpuType()+"&source=android&site="+Globals.curVideo.get("site")+"&error="+Globals.curVideo.get("error")+"&mode="+Globals.curDecodeMode+"&ver="+Globals.VersionName+"&sys="+Globals.SdkRelease+"&hardware="+Globals.Hardware;
				 ShowLog("url:"+url);
				   
				 // The response is ignored; the request only reports the playback event.
				 Utils.execUrl(url);
				 
			}
		};
		downThread.start();
	}
	
	 public static void execSql(String sql, Context context)
	 {
		 // The statement runs on the shared connection from Globals and returns nothing, so it
		 // must not be a query whose rows are needed.
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 
		ShowLog(sql);
		conn.execSQL(sql);
	 }
	 
	 public static int execSqlRetInt(String sql, Context context)
	 {
		 // NULLINT means the query returned no row; otherwise it is the first column of the first
		 // row.
		 int ret = Globals.NULLINT;
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 Cursor result = conn.rawQuery(sql, null);
		 // On an empty result moveToFirst leaves the cursor after the last row, which is how the
		 // no-row case is detected below.
		 result.moveToFirst();
		 if(!result.isAfterLast())
			 ret = result.getInt(0);
		 
		 result.close();
		 return ret;
	 }
	 
	 
	 public static String execSqlRetStr(String sql, Context context)
	 {
		 // Returns the empty string when no row matches; otherwise the first column of the first
		 // row.
		 String ret = "";
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 Cursor result = conn.rawQuery(sql, null);
		 result.moveToFirst();
		 if(!result.isAfterLast())
			 ret = result.getString(0);
		 result.close();
		 return ret;
	 }
	 
	 public static void initSqlite(Context context)
	 {
		 SQLiteDatabase db = Globals.getDbConn(context);
		 // Clears the table first, so calling this again replaces every channel row rather than
		 // adding duplicates.
		 db.execSQL("delete from  channel");
		 String[] names = context.getResources().getStringArray(R.array.channel_name);
		 String[] ids =  context.getResources().getStringArray(R.array.channel_id);
		 String[] pics =  context.getResources().getStringArray(R.array.channel_pic);
		 String[] ranks =  context.getResources().getStringArray(R.array.channel_rank);
		 String sql;
		
		 // The four resource arrays are parallel and indexed by the names array, so each of the
		 // other three must have at least as many entries.
		 for(int i =0;i<names.length;i++)
		 {
			 // Values are inlined, with name and pic wrapped in single quotes, so those resource
			 // strings must not contain a single quote; every seeded channel starts subscribed
			 // with flag 0.
			 sql = "insert into channel (id, name, pic, rank, subscibe, flag) values ("+ids[i]+", '"+names[i]+"', '"+pics[i]+"',  "+ranks[i]+",1, 0)";
			 ShowLog(sql);
			 db.execSQL(sql);
			 // Each inserted channel advances Globals' counter, and the total is saved once after
			 // the loop.
			 Globals.addChannelLastPos();
		 }	 
		 saveChannelPos(context);	//保存频道最后序号
		 ShowLog("First Init Database ok");
		 
	 }
	 
	 public static void updateOrderList(Context context)
	 {
		 String url = "http://apk.video-host.example//channel.php";
		 // A blocking HTTP call; when it fails it returns "", which makes the JSON parse below
		 // throw and skip the update.
		 String res = Utils.execUrl(url);

		 SQLiteDatabase conn = Globals.getDbConn(context);
		 try {
			 // The response must be an object whose "info" array holds items with id, name,
			 // icon_url and flag.
			 JSONArray jsonArr = new JSONObject(res).getJSONArray("info");
			 for(int i = 0; i< jsonArr.length();i++)
			 {
				 JSONObject o = jsonArr.getJSONObject(i);
				 int id = o.getInt("id");
				 String name = o.getString("name");
				 String pic = o.getString("icon_url");
				 int flag = o.getInt("flag");
				 String sql="select id from channel where id="+id;
				 Cursor result = conn.rawQuery(sql, null);
				 int count = result.getCount();
				 result.close();
				 // An unknown id is inserted unsubscribed with rank 0 and its icon URL; a known id
				 // only gets its name and flag refreshed, leaving pic, rank and subscription
				 // untouched.
				 if(count==0) 
				 {
				 sql = "insert or IGNORE into channel (id, name, pic, rank, subscibe, flag) values (?, ?, ?, 0,0,?)";
				 ShowLog(sql);
				 conn.execSQL(sql, new Object[]{id, name, pic, flag});
				 }
				 else	 
				 { 
				 	sql = "update  channel set name=?, flag = ? where id=?";
				 	ShowLog(sql);
				 	conn.execSQL(sql, new Object[]{name, flag, id});
				 }
			 }
		} catch (JSONException e) {
			// A bad item stops the loop, but the rows already written for earlier items stay in
			// the table.
			e.printStackTrace();
		}
	 }

	 public static void threadUpdateOrderList(Context context)
	 {
		 // The date string includes the trailing space added by getNowDate.
		 String today = Utils.getNowDate();
		 ThreadUpdate tu = new ThreadUpdate(today, context);
		 tu.start();
		 
	 }
	 
	 public static void threadUpdateApp(String url, Context context)
	 {
		 ThreadUpdateApp tu = new ThreadUpdateApp(url, context);
		 tu.start();
	 }
	 
	 public static void changeOrder(int id, int st, Context context)
	 {
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 String sql;
		 // Subscribing gives the channel the current counter as its rank and then advances the
		 // counter, so it sorts last in getChannelList; for example, with the counter at 12 the
		 // channel gets rank 12 and the counter becomes 13.
		 if(st==1)
		 {
			 sql = "update  channel set subscibe="+st+", rank="+Globals.getChannalLastPos()+" where id="+id;//订阅
			 Globals.addChannelLastPos();	 
		 }
		 else
		 {
			 // Any st other than 1 unsubscribes, and the old rank is kept.
			 sql = "update  channel set subscibe="+st+" where id="+id;//退订
		 }
		 
		 // The counter advanced above is only in memory; it is persisted later by saveChannelPos.
		 conn.execSQL(sql);
		 if(st==1)
		 {
			 ShowLog("download image");
			 String pic = Utils.execSqlRetStr("select pic from channel where id = "+id, context);
			 
			 // Only pictures given as http URLs are fetched in a background DownImageThread; other
			 // pic values are left as they are.
			 if(pic.startsWith("http://"))
			 {
				 DownImageThread d = new DownImageThread(id,pic, context);
				 d.start();
			 }
			 
		 }
	 }
	 
	 public static ArrayList<Channel> getChannelList(Context con)
	 { 
		 SQLiteDatabase conn = Globals.getDbConn(con);
		 // Uses the shared connection from Globals and delegates to the overload.
		 return getChannelList(conn, con);
	 } 
	 
	 public static ArrayList<Channel> getChannelList(SQLiteDatabase conn, Context con)
	 {
		 ArrayList<Channel> lst = new ArrayList<Channel>();
		
		 Cursor result = 
		          conn.rawQuery("SELECT id, name, pic, rank, flag FROM channel where subscibe=1 order by rank ", null);

		 result.moveToFirst();
		 while (!result.isAfterLast()) {
			int id = result.getInt(0);
			 String name = result.getString(1);
			 String pic = result.getString(2);
			 int rank = result.getInt(3);
			 int flag = result.getInt(4);
			 result.moveToNext();
			 Channel ch = new Channel(id, name, pic, rank, flag, con);
			 lst.add(ch);
		 }
		 
		 result.close();
		 
		 return lst;
	 }
	 
	 public static ArrayList<Channel> getChannelListWithoutFlag(SQLiteDatabase conn, Context con)
	 {
		 ArrayList<Channel> lst = new ArrayList<Channel>();
		
		 Cursor result = 
		          conn.rawQuery("SELECT id, name, pic, rank FROM channel where subscibe=1 order by rank ", null);

		 result.moveToFirst();
		 while (!result.isAfterLast()) {
			 int id = result.getInt(0);
			 String name = result.getString(1);
			 String pic = result.getString(2);
			 int rank = result.getInt(3);
			 
			 result.moveToNext();
			 Channel ch = new Channel(id, name, pic, rank, 0, con);
			 lst.add(ch);
		 }
		 
		 result.close();
		 
		 return lst;
	 }
	 
	 public static String join(ArrayList<String> arr, String flag)
	 {
		 String ret=""; 
		 // The separator goes between items only, so ["a","b","c"] with "," gives "a,b,c", and an
		 // empty list gives "".
		 for(int i = 0 ; i < arr.size(); i++)
		 {
			 if(i!=(arr.size()-1))
				 ret += arr.get(i)+flag;
			 else
				 ret += arr.get(i);
		 }
		 return ret;
	 }
	 
 
	 public static String getOrderListStr(Context context)
	 {
		 ArrayList<String> lst = new ArrayList<String>();
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 Cursor result = 
		          conn.rawQuery("SELECT id, name, pic, rank,subscibe,flag FROM channel  order by id", null);
	
		 result.moveToFirst(); 
		 while (!result.isAfterLast()) {
			 int id = result.getInt(0);
			 String name = result.getString(1);
			 String pic = result.getString(2);
			 // The rank column is read but not used, so it is left out of the output.
			 result.getInt(3);
			 int subscibe = result.getInt(4);
			 int flag = result.getInt(5);
			 result.moveToNext();
			 // Each channel becomes "id|name|pic|subscibe|flag", for example "3|News|n.png|1|0",
			 // and the entries are joined with commas.
			 String s = id+"|"+name+"|"+pic+"|"+subscibe+"|"+flag;
			 lst.add(s);
		 }
		 
		 result.close();
		 return join(lst, ",");

	 }
	 
	 
	 public static ArrayList<Channel> getDownloadList(Context context)
	 {
		 ArrayList<Channel> chList= Utils.getChannelList(context);	 
		 ArrayList<Channel> lst = new ArrayList<Channel>();
		 for(int i = 0; i<chList.size();i++)
		 {
			 Channel ch = chList.get(i);
			 // A subscribed channel is chosen for download only when the boolean preference
			 // "channel_id_<id>" is true; the rank order from getChannelList is kept.
			 Boolean exist = Utils.getSettingKeyBool("channel_id_"+ch.getId(), context);
			 if(exist)
			 {
				 ShowLog("DonwloadList:channel_id_"+ch.getId());
				 lst.add(ch);
			 }
	 
		 }
		 return lst;
	 }
	 
	 
	 public static ArrayList<Video> getCacheVideodList(Context context)
	 {
		 ArrayList<Video> lst = new ArrayList<Video>();
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 Cursor result = 
		          conn.rawQuery("SELECT id, channel, video_id, site, title FROM video order by uptime desc", null);
	
		 result.moveToFirst();
		 while (!result.isAfterLast()) {
			 int id = result.getInt(0);
			 int ch = result.getInt(1);
			 String vid = result.getString(2);
			 String site = result.getString(3);
			 String title = result.getString(4);
			 result.moveToNext();
			
			 Video v;			 
			 // Existing Video objects are reused by their string id, so downloads started earlier
			 // keep their state across calls; new ones are added to the shared map, and entries
			 // are never removed here.
			 if(Globals.cacheVideo.containsKey(String.valueOf(id)))
			 {
				 v = Globals.cacheVideo.get(String.valueOf(id));
			 }
			 else
			 {
				 v = new Video(id, ch, vid, site, title,  context);
				 Globals.cacheVideo.put(String.valueOf(id), v);
			 }
			 lst.add(v);
		 }
		 result.close();
		 return lst;
	 }
	 
	 
	 public static ArrayList<VideoFav> getFavVideodList(Context context)
	 {
		 ArrayList<VideoFav> lst = new ArrayList<VideoFav>();
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 Cursor result = 
		          conn.rawQuery("SELECT id, channel, video_id, site, title, cache, ismp4, pic FROM fav order by uptime desc", null);
	
		 result.moveToFirst();
		 while (!result.isAfterLast()) {
			int id = result.getInt(0);
			 int ch = result.getInt(1);
			 String vid = result.getString(2);
			 String site = result.getString(3);
			 String title = result.getString(4);
			 int cache = result.getInt(5);
			 int ismp4 = result.getInt(6);
			 String pic = result.getString(7);
			 result.moveToNext();
			 // The constructor takes ismp4 and pic before cache, an order different from the
			 // selected columns.
			 VideoFav v = new VideoFav(id, ch, vid, site, title, ismp4, pic, cache, context);
			 lst.add(v);
		 }
		 result.close();
		 return lst;
	 }
	 
	 public static boolean rm(String path)
	 {
		 boolean deleted = false;
		 // Returns false for null and for a path that is exactly a single quote.
		 if(path==null || path.equals("'"))
			 return deleted;
		 File f = new File(path);
		 if(f.exists() && f.isFile())
		 {
			 f.delete();
			 // True means that a regular file existed at the path when it was checked; directories
			 // and missing paths return false.
			 deleted = true;
		 }
		 return deleted;
	 }
	 
	 public static String getDownloadListStr(Context context)
	 {
		 	ArrayList<Channel> lst = Utils.getDownloadList(context);
	 
		 	ArrayList<String> lstStr = new ArrayList<String>();
			for(int i=0;i<lst.size();i++)
			{
				Channel ch = lst.get(i);
				// Each entry is "id|name|downloadStatus", joined with commas.
				lstStr.add(ch.getId()+"|"+ch.getName()+"|"+ch.getDownloadStatus());
				ShowLog(ch.getId()+"|"+ch.getName()+"|"+ch.getDownloadStatus());
			}
	 		return Utils.join(lstStr, ",");
	 }
	 
	 public static String downloadJson(int ch, Context context)
	 {
		
		 // Fetches only page 1 of the channel's list over a blocking HTTP call.
		 String url = "http://apk.video-host.example/getlist.php?page=1&channel="+ch;
		 String res = Utils.execUrl(url);
		 if(res==null || res.equals(""))
		 {
			 ShowLog("download channel:"+ch+" error!");
			 res = "";
		 }
		 else
		 {
			 // The file name is the JSON directory string directly followed by the channel id and
			 // ".json".
			 Utils.writeFile(Globals.jsonDir+ch+".json", res);
			 
			 String uptime = Utils.getNowDate();
			 // The replace statement upserts one cache row per channel with today's date and
			 // finish set to 1; it runs only after a successful, non-empty fetch.
			 String sql = "replace into cache (id, uptime, finish)values ("+ch+",'"+uptime+"', 1)";
			 Utils.execSql(sql, context);
		 }
		 return res;
	 }
	 
	 /**
	  * Blocks for a long time because of network calls and one-second sleeps, so it must run off
	  * the UI thread; any JSON error is thrown and abandons the remaining channels.
	  */
	 public static boolean downloadAllChannel(Context context) throws Exception
	 {
		 ArrayList<Channel> lst = Utils.getDownloadList(context);
		 int i;
		 
		 //put all channel download rate 0 to map
		 for(i=0;i<lst.size();i++)
		 {
			 // Progress is kept per channel id in Globals.channelMap on a 0 to 1000 scale; every
			 // selected channel starts at 0.
			 Globals.channelMap.put(lst.get(i).getId()+"", 0);
		 }
		 
		 for(i=0;i<lst.size();i++)
		 {
			Channel ch = lst.get(i);
			// A channel already marked 1000 is complete and is skipped.
			if(ch.getDownloadStatus()==1000)
				continue;
			String json = downloadJson(lst.get(i).getId(), context);
			// A failed fetch leaves that channel's progress at 0 and moves on to the next channel.
			if(json==null || json.equals(""))	//下载该频道不成功
			{
				continue;
			}
			// The response is an array of pages, and each page is an array of video items.
			JSONArray jsonArr = new JSONArray(json);
			for(int j=0;j<jsonArr.length();j++)
			{
				JSONArray page = jsonArr.getJSONArray(j);
				int id, chId, rate;
				String site,title, vid;
				ShowLog("parse json");
				for(int z=0;z<page.length();z++)
				{
					JSONObject item = page.getJSONObject(z);
					id = item.getInt("id");
					chId = item.getInt("channel_id");
					site = item.getString("video_site");
					title = item.getString("video_title");
					vid = item.getString("video_id");
					// Assumes 6 items per page and 30 in all; for example, page 2 item 3 gives
					// (2*6+3)*1000/30 = 500.
					rate =(j*6+z)*1000/30;
					Globals.channelMap.put(lst.get(i).getId()+"", rate);
					ShowLog("id:"+id+" channel:"+chId+" site:"+site+" vid:"+vid+" title:"+title+" rate:"+rate);
					Video v = new Video(id, chId, vid, site, title, context);
					v.startDownLoadVideo();
					// Polls once a second for at most DOWNLOAD_TIMEOUT rounds, so one video can hold
					// this loop for up to 1800 seconds. It stops early on ST_DOWN_ERROR, ST_FINISH or
					// ST_FILE_ERROR. It also stops when the status is still ST_UNINIT after 100 rounds.
					for(int t = 0; t<Globals.DOWNLOAD_TIMEOUT; t++)
					{
						int st = v.getStatus();
						if(st==VideoInfo.ST_DOWN_ERROR ||st==VideoInfo.ST_FINISH || st == VideoInfo.ST_FILE_ERROR || (t>100 && st==VideoInfo.ST_UNINIT))
						{
								break;
						}
						// Adds the current video's share of its 1000/30 slot; at a download
						// progress of 50, rate 500 becomes 500 + 50/100*1000/30 = 516.
						int nRate = (int) (rate+v.getDownProccess()/100.0f*1000.0f/30.0f); 
						ShowLog("id:"+id+" channel:"+chId+" site:"+site+" vid:"+vid+" nRate:"+nRate);	
						Globals.channelMap.put(lst.get(i).getId()+"", nRate);
						Thread.sleep(1000);//每组节目下载间隔时间
					}
					ShowLog("download status----id:"+id+"status:"+v.getStatus()+ " realUrl:"+ v.getRealUrl());
				}
				
			}
			// The channel is marked complete even if some of its videos failed or timed out.
			Globals.channelMap.put(lst.get(i).getId()+"", 1000);
			ch.setDownloadStatus(1000);
			
		 }
		 
		 return true;//finish all 
	 }
	 
	 public static int isMp4SupportOnly(Context context)
	 {
		 // Returns 1 only when the decode mode preference equals "sys_mode"; a missing or
		 // different value gives 0.
		 return Utils.getSettingKeyString("setting_decode_mode", context).equals("sys_mode")? 1: 0;
	 }
	 
	 public static void activityGo(Context from, Class cls,String url )
	 {
		 Intent intent = new Intent();
		 Bundle bundle = new Bundle();
		 // The target activity receives the URL under the extra key "URL".
		 bundle.putString("URL", url);
		 intent.putExtras(bundle);
		 intent.setClass(from, cls);
		 from.startActivity(intent);
	 }
	 
	 
	 public static String getVideoLocalPath(String id, Context context)
	 {
		 String localPath = "";
		 if(id==null || id.equals(""))
			 return "";
		 // Only video rows with status 3 give a path; the id is bound as a parameter, and an empty
		 // id or no match returns "".
		 String sql = "select path from video where id=? and status=3";
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 Cursor result = conn.rawQuery(sql, new String[]{id});
		 result.moveToFirst();
		 if(!result.isAfterLast())
			 localPath = result.getString(0);
		 result.close();
		 return localPath;
	 }
	 
	 public static String md5(String string) {
	        byte[] hash;
	        try {
	            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
	        } catch (NoSuchAlgorithmException e) {
	            throw new RuntimeException("Huh, MD5 should be supported?", e);
	        } catch (UnsupportedEncodingException e) {
	            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	        }

	        StringBuilder hex = new StringBuilder(hash.length * 2);
	        for (byte b : hash) {
	            // Bytes below 0x10 get a leading zero so every byte takes two hex digits, for
	            // example 0x0a becomes "0a", giving 32 lowercase characters.
	            if ((b & 0xFF) < 0x10) 
	            	hex.append("0");
	            hex.append(Integer.toHexString(b & 0xFF));
	        }
	        return hex.toString();
	    }
	 
	 public static Bitmap getHttpBitmap(String url) 
	 { 
		    URL myFileUrl = null; 
		    Bitmap bitmap = null; 
		    try { 
		        myFileUrl = new URL(url); 
		        System.out.println("URL:"+url);
		    } catch (MalformedURLException e) {
		        e.printStackTrace(); 
		        return null;
		    }
		    try { 
		        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		        // A timeout of 0 means the connect waits with no limit.
		        conn.setConnectTimeout(0); 
		        conn.setDoInput(true); 
		        conn.connect(); 
		        InputStream is = conn.getInputStream(); 
		        // Returns null for a malformed URL or an I/O error, and also when decodeStream
		        // cannot decode the data.
		        bitmap = BitmapFactory.decodeStream(is); 
		        is.close(); 
		    } catch (IOException e) {
		        e.printStackTrace(); 
		    }
		    return bitmap; 
		} 
	 
	 public static void updateHis(String uri, int playTime, Context context)
	 {
		 int t = Utils.getPlayHis(uri,context);
		 String sql;
		 Object[] args;
		 // getPlayHis returns NULLINT when no row exists. A row counts as existing only if its
		 // stored playtime is zero or more.
		 if(t>=0)
		 {
			 sql = "update  his set playtime=? where uri=?";
			 // The argument order follows the placeholders: playtime first, then uri.
			 args = new Object[]{playTime, uri};
		 }
			else
			{
				sql = "insert into his (uri, playtime) values (?, ?)";
				// The insert binds uri first and playtime second, the reverse of the update.
				args = new Object[]{uri, playTime};
			}
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 conn.execSQL(sql, args);
	 }
	 
	 public static int getPlayHis(String uri, Context context)
	 {
		 String sql = "select playtime from his where uri = ?"; 
		 // Returns Globals.NULLINT when the uri has no row, otherwise its stored playtime.
		 int ret = Globals.NULLINT;
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 Cursor result = conn.rawQuery(sql, new String[]{uri});
		 result.moveToFirst();
		 if(!result.isAfterLast())
			 ret = result.getInt(0);
		 result.close();
		 return ret;
	 }
	 
	 public static void clearHis(Context context)
	 {
		 String sql = "delete from his"; 
		 // The delete is run through execSqlRetInt, and its returned value is discarded.
		 Utils.execSqlRetInt(sql, context);
	 }
	 
	 public static void delPlayHis(String uri, Context context)
	 {
		 String sql = "delete from his where uri =?"; 
		 SQLiteDatabase conn = Globals.getDbConn(context);
		 ShowLog(sql);
		 // The uri is bound as a parameter, so only rows whose uri matches exactly are deleted.
		 conn.execSQL(sql, new Object[]{uri});
	 }
}
