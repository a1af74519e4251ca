/*
 * Process-wide static state for the player: storage directories under one home folder, a lazily
 * opened shared SQLite connection, the current video's attributes in the curVideo map, message
 * codes, and device data such as the /proc/cpuinfo string. getNextVideoUrl and getNextCacheUrl
 * switch playback to another video. The first asks the server for the neighbour of curVideo's wid
 * and resolves it through ParseUrl, and the second steps through cacheListDataContain. Both write
 * the new video back into curVideo, which getCurPrivateUri then reads. Static fields initialize in
 * declaration order, which matters for the home directory.
 */
package com.telmeza.player;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class Globals {
	public final static String WEIKDVIDEO = "video";
	public final static String WEIKDVIDEOFAV = "fav";
	public final static String WEIKDVIDEOHIS = "his";
	public final static String WEIKDCH = "channel";
	public final static String WEIKDJSNO = "cache";
	public static String MSG_HIDE_KEY = null;
	public final static String LOGTAG = "WEIKD";
	public final static String SITEURL = "http://apk.videosite.example/";
	public static final String AGENT = "GStreamer souphttpsrc libsoup";

	public static final String ApplicationName = "Weikd";

	public final static String SdkVersion = Build.VERSION.SDK;
	public final static int SdkVersionInt = Build.VERSION.SDK_INT;
	public final static String SdkRelease = Build.VERSION.RELEASE;
	/**
	 * Computed once at class load by reading /proc/cpuinfo.
	 */
	public final static String Hardware = getHardwareInfo();

	public static String VersionName = "1.5.0";
	final public static int ARM_ASM = 0;

	public static String cpuType = "unknown";

	public static String UUID = "";

	public static boolean localPlay = true;

	public final static String UPDATAURL = SITEURL + "checkversion.php?ver=";
	public final static String IMGURL = "http://img.videosite.example/data/d/";
	public static String defaultDir = "/sdcard/";
	public static String assetsPath = "";
	public static String curDecodeMode = "0";
	/**
	 * These initializers run in order at class load and each calls getDefaultHome, so the first
	 * one creates or picks the home directory before dbDefaultHome's own initializer below runs.
	 */
	public static String jsonDir = getDefaultHome() + "json/";
	public static String imageDir = getDefaultHome() + "image/";
	public static String videoDir = getDefaultHome() + "video/";
	public static String bshDir = getDefaultHome() + "bsh/";
	public static String cacheDir = getDefaultHome() + "cache/";
	public static SQLiteDatabase dbConn = null;
	public static int channel_last_pos = 0;
	public static boolean downloadRun = false;
	public static boolean softDecodeSupport = false;
	public static boolean hasInit = false;

	public static ArrayList<Video> cacheListDataContain = null;

	public static HashMap<String, Integer> channelMap = new HashMap<String, Integer>();
	public static HashMap<String, String> webCookie = new HashMap<String, String>();
	public static HashMap<String, String> curVideo = new HashMap<String, String>();

	public static HashMap<String, Video> cacheVideo = new HashMap<String, Video>();


	/**
	 * This explicit null runs after the directory fields above were built, so it clears the home
	 * they set and the next getDefaultHome call runs setDefaultHome again.
	 */
	public static String dbDefaultHome = null;

	public static String weikDbPath = null;
	public final static int NULLINT = -10000;
	public final static String BSH_NEED = "need";
	public final static String BSH_NONE = "";

	public final static int DOWNLOAD_TIMEOUT = 30 * 60;
	/**
	 * NOTIFY_TIME is 5 hours in milliseconds (18,000,000) and NOTIFY_TOO_LONG_TIME is 2 days
	 * (172,800,000), which still fits the int arithmetic done before widening to long.
	 */
	public final static long NOTIFY_TIME = 1000 * 60 * 60 * 5;
	public final static long NOTIFY_TOO_LONG_TIME = 1000 * 60 * 60 * 24 * 2;


	public static final int pixelformat_RGB565 = 0;
	public static final int pixelformat_RGB8888 = 1;

	public final static int MSG_PLAY_PRE = 100;
	public final static int MSG_PLAY_NEXT = 101;
	public final static int MSG_SOFT_PLAY_QUIT = 102;
	public final static int MSG_SOFT_SDL_QUIT = 103;
	public final static int MSG_PLAY_FINISH = 104;
	public final static int MSG_SURFACE_INIT = 105;
	public final static int MSG_LIST_FINISH = 106;
	public final static int MSG_URL_OK = 107;
	public final static int MSG_SOFT_PLAY_ERROR = 108;

	public final static int MSG_SOFT_PLAY_FINISH = 109;
	public final static int MSG_PLAY_CUR = 110;
	public final static int MSG_PLAY_LOCAL = 111;
	public final static int MSG_NETWORK_ERROR = 112;
	public final static int MSG_PLAY_SPECIFIC = 113;
	public final static int MSG_SOFT_NORMAL_FINISH = 114;
	
	public final static int MSG_PLAY_URLERROR = 215;
	public static final int MSG_PLAY_SHOWERROR = 216;
	public final static int MSG_INIT_FINISH = 9;
	public final static int MSG_LOAD_FINISH = 10;
	public final static int MSG_LOAD_UNFINISH = 11;
	public final static int MSG_BAR_HIDE = 12;

	public final static int MSG_PLAY_UPDATE = 14;
	

	public final static int MSG_PLAYLIST_LOAD = 400;
	public final static int MSG_PLAYLIST_CHG = 401;
	public final static int MSG_SEEK_UPDATE = 402;
	
	public final static int MSG_SHORTMSG_HIDE= 300;
	public final static int MSG_VIEW_VOLUME_HIDE = 301;
	public final static int MSG_VIEW_BRIGHT_HIDE = 302;
	
	

	public static final boolean DEBUG = false;

	public static String getHardwareInfo() {
		FileReader fr = null;
		BufferedReader reader = null;
		String tHardware = "";
		String tRevision = "";
		String tSerial = "";
		try {
			// Only lines starting with Hardware, Revision or Serial count, and each keeps the text
			// between its first and second colon with all spaces removed; e.g. "Hardware : Foo
			// Board" gives "FooBoard".
			fr = new FileReader("/proc/cpuinfo");
			reader = new BufferedReader(fr);
			String line = "";
			while ((line = reader.readLine()) != null) {
				line = line.replace("\n", "");
				if (line.startsWith("Hardware"))
					tHardware = line.split(":")[1].replace(" ", "");
				else if (line.startsWith("Revision"))
					tRevision = line.split(":")[1].replace(" ", "");
				else if (line.startsWith("Serial"))
					tSerial = line.split(":")[1].replace(" ", "");
			}
			reader.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable /proc/cpuinfo yields "" instead of the dashed triple.
			return "";
		}
		// Missing fields stay empty, so a file with only a Hardware line gives "FooBoard--".
		return String.format("%s-%s-%s", tHardware, tRevision, tSerial);
	}

	public static String getCurPrivateUri() {
		String result = "";
		// Local playback is identified by file name, network playback by video id; a key absent
		// from curVideo appears as the text "null".
		if (localPlay)
			result = "F:" + Globals.curVideo.get("fileName");
		else
			result = "N:" + Globals.curVideo.get("wid");
		return result;
	}

	public static int getChannalLastPos() {
		return channel_last_pos;
	}

	public static void setChannelLastPos(int num) {
		channel_last_pos = num;
	}

	public static void addChannelLastPos() {
		channel_last_pos++;
	}

	public static SQLiteDatabase getDbConn(Context context) {
		// Opened once and shared by every caller until closeDbConn clears it, after which the next
		// call reopens through MySqliteOpenHelper, which may run onCreate or onUpgrade.
		if (dbConn == null) {
			MySqliteOpenHelper dbHelper = new MySqliteOpenHelper(context);
			dbConn = dbHelper.getWritableDatabase();
		}
		return dbConn;
	}

	public static void setAssetsPath(String path) {
		assetsPath = path;
	}

	public static void closeDbConn() {
		if (dbConn != null) {
			dbConn.close();
			dbConn = null;
		}
	}

	public static void setLocalPlay(boolean b) {
		localPlay = b;
	}

	public static boolean isLocalPlay() {
		return localPlay;
	}

	public static void setCpuType(String cpu) {
		cpuType = cpu;
	}

	public static String getCpuType() {
		// Null and empty both read as "unknown".
		return (cpuType == null || cpuType.equals("")) ? "unknown" : cpuType;
	}

	public static void setUUID(String uuid) {
		UUID = uuid;
	}

	public static String getUUID() {
		return UUID;
	}

	public static void setadvyuv2rgb(int mode) {
		dbadvancedyuv = mode;
	}

	public static void setadvpixelformat(int format) {
		dbadvancedpixelformat = format;

	}

	public final static String[] supportedVideoStreamFileFormats = new String[] { "vstream", };
	public static int dbadvancedpixelformat = 0;
	public static int dbadvancedyuv = 0;

	public static void setDefaultHome() {
		String sdcardPath = getSdcardPath();
		String path = sdcardPath + "/weikd/";
		Utils.ShowLog("setDefault Home value:" + path);
		File f = new File(path);
		// An existing directory is used as is. Otherwise mkdirs is tried, and on failure,
		// including when the path already exists as a plain file, the home falls back to
		// defaultDir "/sdcard/".
		if (f.isDirectory()) {
			dbDefaultHome = path;
		} else {
			boolean creadok = f.mkdirs();
			if (creadok) {
				Utils.ShowLog("setDefault Home value:" + path + " 创建成功！ ");
				dbDefaultHome = path;
			} else {
				Utils.ShowLog("setDefault Home value:" + path + " 创建失败！ ");
				dbDefaultHome = defaultDir;
			}
		}
	}

	public static String getDefaultHome() {
		// Lazily fills dbDefaultHome on first use; jsonDir, imageDir and the other dir fields are
		// all built from it.
		if (dbDefaultHome == null)
			setDefaultHome();
		return dbDefaultHome;
	}

	public static String getSdcardPath() {
		String sdcardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();

		return sdcardPath;
	}

	/**
	 * A library that fails to load (an UnsatisfiedLinkError) skips the libraries listed after it.
	 */
	public static void LoadNativeLibraries() {
		try {
			System.loadLibrary("ffmpeg");
			System.loadLibrary("sdl");
			System.loadLibrary("yuv2rgb");
			System.loadLibrary("application");
		} catch (Exception | UnsatisfiedLinkError ue) {
			// The failure is only printed; callers get no indication of which libraries loaded.
			System.out.println("load lib error!");
		}
	}

	private static boolean nativeVideoPlayer = false;

	public static void setNativeVideoPlayer(boolean flag) {
		nativeVideoPlayer = flag;
	}

	public static boolean getNativeVideoPlayer() {
		return nativeVideoPlayer;

	}

	public static String getNextVideoUrl(int command, Context context) {
		String url = "";
		String OriUrl = "";
		String id = "";
		String type = "";
		String site = "";
		String vid = "";
		String title = "";
		String weibo_text = "";
		String ismp4 = "";
		String bsh = "";

		String curId = Globals.curVideo.get("wid");
		String curPlayVid = Globals.curVideo.get("vid");
		String curSite = Globals.curVideo.get("site");
		String curType = Globals.curVideo.get("fileType");
		String curBsh = Globals.curVideo.get("bsh");
		// Replaying the current or a chosen video re-resolves its stream URL from curVideo's wid,
		// vid, site and bsh without asking the server for a neighbour.
		if (command == Globals.MSG_PLAY_CUR || command == Globals.MSG_PLAY_SPECIFIC) {
			ParseUrl pu = new ParseUrl("");
			url = pu.getRealUrl(curId, curPlayVid, curSite, curBsh, context);
			Globals.curVideo.put("fileName", url);
		} else {
			int onlymp4 = Utils.isMp4SupportOnly(context);
			if (command == Globals.MSG_PLAY_PRE) {
				// E.g. id 42, type 3 and onlymp4 1 give
				// getvideo.php?id=42&type=3&flag=n&onlymp4=1. PRE sends flag=n and NEXT sends
				// flag=p, and any other command leaves the query URL empty.
				OriUrl = Globals.SITEURL + "getvideo.php?" + "id=" + curId
						+ "&type=" + curType + "&flag=n&onlymp4=" + onlymp4;
			}
			if (command == Globals.MSG_PLAY_NEXT) {
				OriUrl = Globals.SITEURL + "getvideo.php?" + "id=" + curId
						+ "&type=" + curType + "&flag=p&onlymp4=" + onlymp4;
			}
			Utils.ShowLog("getnext oriUrl:" + OriUrl);
			// Without a current id nothing is fetched or changed and "" is returned.
			if (curId != null && !curId.equals("") && curId.length() != 0) {
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpGet request = new HttpGet(OriUrl);
					String result = httpclient.execute(request,
							new BasicResponseHandler());
					Utils.ShowLog(result.trim());
					try {
						// A JSONException stops at the first missing key, leaving that field and
						// the later ones empty.
						JSONObject jsonObject = new JSONObject(result.trim());
						id = jsonObject.getString("id");
						type = jsonObject.getString("type");
						site = jsonObject.getString("site");
						vid = jsonObject.getString("vid");
						title = jsonObject.getString("title");
						weibo_text = jsonObject.getString("weibo_text");
						ismp4 = jsonObject.getString("ismp4");
						bsh = jsonObject.getString("bsh");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
					return "error:[network error]";
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}

				// An empty id, from any failed request or parse, skips URL resolution, so url
				// stays "".
				if (!id.equals(""))
					{
						ParseUrl pu = new ParseUrl("");
						url = pu.getRealUrl(id, vid, site, bsh, context);
					}

				// On success every listed field of curVideo is replaced and error is reset to "0".
				// Otherwise only wid, fileName and bsh are overwritten, leaving the old title and
				// the rest in place.
				if (url != null && !url.equals("")) {
					Globals.curVideo.put("wid", id);
					Globals.curVideo.put("fileName", url);
					Globals.curVideo.put("vid", vid);
					Globals.curVideo.put("fileType", type);
					Globals.curVideo.put("site", site);
					Globals.curVideo.put("title", title);
					Globals.curVideo.put("detail", weibo_text);
					Globals.curVideo.put("format", ismp4);
					Globals.curVideo.put("error", "0");
					Globals.curVideo.put("bsh", bsh);

				} else {
					Globals.curVideo.put("wid", id);
					Globals.curVideo.put("fileName", url);
					Globals.curVideo.put("bsh", "");
				}
				Utils.ShowLog("getnext url: " + url);
			}
		}
		return url;
	}

	public static Video getNextCacheUrl(int command, Context context) {
		// Expects cacheListDataContain to be set; an unparsable wid becomes id 0.
		String curId = Globals.curVideo.get("wid");
		Video video = null;
		int id = 0;
		try {
			id = Integer.parseInt(curId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Index of the first cached video with that id, or 0 when none matches.
		int pos = getPostionById(id);

		if (command == Globals.MSG_PLAY_CUR || command == Globals.MSG_PLAY_SPECIFIC) {
			video = cacheListDataContain.get(pos);
		}
		if (command == Globals.MSG_PLAY_PRE) {
			// Steps wrap around: with three videos, PRE from index 0 goes to 2 and NEXT from index
			// 2 goes to 0.
			pos--;
			if (pos < 0)
				pos = cacheListDataContain.size() - 1;
			if (pos >= 0)
				video = cacheListDataContain.get(pos);
		}
		if (command == Globals.MSG_PLAY_NEXT) {
			pos++;
			if (pos >= cacheListDataContain.size())
				pos = 0;
			if (pos < cacheListDataContain.size())
				video = cacheListDataContain.get(pos);
		}
		String nextId = video.info.getId() + "";
		String title = video.info.getTitle();
		String url = video.info.getVideoPath();

		// Only title, wid and fileName change in curVideo; the other keys keep their earlier
		// values.
		Globals.curVideo.put("title", title);
		Globals.curVideo.put("wid", nextId);
		Globals.curVideo.put("fileName", url);
		Utils.ShowLog("getnext url: " + url);

		return video;
	}

	private static int getPostionById(int id) {
		int result = 0;
		for (int i = 0; i < cacheListDataContain.size(); i++) {
			Video vv = cacheListDataContain.get(i);
			if (vv.info.getId() == id) {
				result = i;
				break;
			}
		}

		return result;
	}

	public static void setDecodeMode(String cpuType, Context context) {
		// Only the exact string "armv7/neon" enables software decoding; any other value also
		// stores "sys_mode" under "setting_decode_mode".
		if (!cpuType.equals("armv7/neon")) {
			softDecodeSupport = false;
			Utils.setSettingKeyString("setting_decode_mode", "sys_mode", context);
		} else 
			softDecodeSupport = true;
	}
}
