/*
 * Resolves a video id and site key into a playable stream address. getRealUrl tries a locally
 * stored copy of the video first. Failing that, it uses either a BeanShell script, fetched and
 * cached on disk by getLocalBsh and run by getUrlByBsh, or the built-in per-site parsers chosen in
 * getUrlByNet. The built-in parsers build a site request URL. They then either fetch its body
 * through execUrl and cut the address out of text, JSON or query-string data, or let
 * getRedirectUrl follow HTTP redirects to the final location. Parse and network failures are
 * caught and logged, leaving the empty string the methods start from.
 */
package com.telmeza.player;

import android.content.Context;
import android.util.Log;

import bsh.Interpreter;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUrl {
	
	/**
	 * Host address; read only by the log line in getTudouUrl.
	 */
	private String local_ip;
	
	public ParseUrl(String ip) {
        this.local_ip = ip;
    }
	
	/**
	 * Resolution order: a non-empty local path for wid wins outright. Otherwise an empty bsh
	 * selects the built-in parsers, the Globals.BSH_NEED marker asks the server for a script path
	 * first, and any other value is taken as the script path itself. A null or empty server answer
	 * falls back to the built-in parsers.
	 */
	public String getRealUrl(String wid, String vid, String site, String bsh, Context context) {
	    String url = Utils.getVideoLocalPath(wid, context);
	    Utils.ShowLog("LocalUrl:" + url + " vid:" + vid + " wid:" + wid + " site:" + site);
	    if (url.equals("")) {
	            if (bsh.equals("")) {
	                url = getUrlByNet(vid, site);
	            } else {
	                if (bsh.equals(Globals.BSH_NEED)) {
	                    bsh = getBshUrl(site);
	                }
	                if (bsh == null || bsh.equals("")) {
	                    url = getUrlByNet(vid, site);
	                } else {
	                    url = getUrlByBsh(vid, site, bsh);
	                }
	            }
	    }
	    Utils.ShowLog("get RealUrl: id:" + vid + " site:" + site + " url:" + url);
	    return url;
	}
	
	/**
	 * Asks the script server which script path to use for this site and returns the raw response
	 * body; getRealUrl treats null or empty as no script.
	 */
	private String getBshUrl(String site) {
	    String url = "http://apk.videoapp.example/getbsh.php?site=" + site;
	    return Utils.execUrl(url);
	}
	
	/**
	 * Maps a script path to a cached file in Globals.bshDir named by its last path segment, e.g.
	 * "scripts/a.bsh" becomes bshDir + "a.bsh". The file is downloaded only when absent, so a
	 * changed script under the same name keeps the cached copy. Returns "" for null or empty input
	 * or a failed download.
	 */
	private String getLocalBsh(String url) {
	    // 返回bsh的本地存储位置
	    String localFileName = "";
	    if (url == null || url.equals("")) {
	        localFileName = "";
	    } else {
	        String bshFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
	        localFileName = Globals.bshDir + bshFileName;
	        File bshFile = new File(localFileName);
	        if (!bshFile.exists()) {
	            // 下载脚本文件
	           if (!Utils.download("http://apk.videoapp.example/" + url, localFileName)) {
	               localFileName = "";
	           }
	        }
	    }
	    return localFileName;
	}
	
	public String getUrlByBsh(String vid, String site, String bshFile) {
		Utils.ShowLog("Parse Url By BeanShell");
	    String url = "";
	    String localBsh = getLocalBsh(bshFile);
	    if (!localBsh.equals("")) {
		    Interpreter bsh = new Interpreter();
		    try{
		    	// The script sees vid and site as variables and must leave its answer in a
		    	// variable named url; an evaluation error or a non-String value is caught and
		    	// leaves url as "".
		    	bsh.set("vid", vid);
		    	bsh.set("site", site);
		        bsh.source(localBsh);
		        url = (String)bsh.get("url");
		        System.out.println(url);
		    } catch(Exception e) {
		    	e.printStackTrace();
		    }
	    }
	    return url;
	}
	
	public String getRealUrl(String vid, String site) {
		return getUrlByNet(vid, site);
	}
	
	/**
	 * Dispatches on the exact site key; an unrecognised key skips every parser and returns "".
	 */
	public String getUrlByNet(String vid, String site) {
	    Utils.ShowLog("Parse Url By LocalJava");
		String url = "";
		if(site.equals("tudou")) {
	        url = getTudouUrl1(vid);
		} else if(site.equals("youku")) {
	        url = getYoukuUrlMp4(vid);
		} else if(site.equals("pomoho")) {
	        url = getPomohoUrl(vid);
		} else if(site.equals("56")) {
	        url = get56UrlMp4(vid);
		} else if(site.equals("sina")) {
	        url = getSinaUrlMp4(vid);
		} else if(site.equals("yinyuetai")) {
	        url = getYinyuetaiUrlMp4(vid);
	    } else if(site.equals("sohu")) {
	        url = getSohuUrlMp4(vid);
	    }
	    Utils.ShowLog("get RealUrl: id:" + vid + " site:" + site + " url:" + url);
	    return url;
	}
	
	/**
	 * Lets the mobile endpoint redirect to the media file and returns the final address.
	 */
	public String getYoukuUrlMp4(String id) {
	    String OriUrl = "http://3g.youku.com/pvs?id=" + id + "&format=3gphd";
		Log.i("Json", "get Youku start ori url:" + OriUrl);
		return getRedirectUrl(OriUrl);
	}
	
	/**
	 * Same redirect approach as getYoukuUrlMp4, on the playlist endpoint.
	 */
	public String get56UrlMp4(String id) {
	    String OriUrl =  "http://vxml.56.com/m3u8/" + id + "/";
		Log.i("Json", "get 56 start ori url:" + OriUrl);
		return getRedirectUrl(OriUrl);
	}
	
	public String getYinyuetaiUrlMp4(String id) {
		String url = "";
	    String OriUrl = "http://www.yinyuetai.com/video/" + id;
	    String res = execUrl(OriUrl);
	    String[] resArr = res.trim().split("\n");
	    for(String elem: resArr) {
	    	if(elem.indexOf("yinyuetai.com/uploads/videos/common") >= 0){
	        	System.out.println(elem);
	            int start = elem.indexOf("http://");
	            int end = elem.indexOf(",", start) - 1;
	            if (start >= 0 && end > start)
	                url = elem.substring(start, end);
	    	}
	    }
	    url = getRedirectUrl(url);
		Log.i("Json", "get Yinyuetai last url:" + url);
	    return url;
	}
	
	/**
	 * Resolves the iPad playback endpoint by redirect.
	 */
	public String getSinaUrlMp4(String id) {
	    String OriUrl = "http://v.iask.com/v_play_ipad.php?vid=" + id;
		Log.i("Test", "get sina mp4:" + OriUrl);
		String url = getRedirectUrl(OriUrl);
		Log.i("Test", "get sina real mp4:" + url);
		return url;
	}
	
	/**
	 * Parses the JSON body and takes the first info.rfiles entry whose url mentions mp4 or flv; a
	 * missing key or malformed body is caught and yields "".
	 */
	public String get56Url(String id) {
		String url = "";
	    String OriUrl = "http://vxml.56.com/json/" + id +"/?src=site";
	    String res = execUrl(OriUrl);
	    res = res.trim();
	    try {
	    	JSONObject json = new JSONObject(res);
	    	JSONObject info = json.getJSONObject("info");
	    	JSONArray jsonArr = info.getJSONArray("rfiles");
	    	for(int i = 0; i < jsonArr.length(); i++) {
	    		JSONObject one = jsonArr.getJSONObject(i);
	    		String s = one.getString("url");
	    		System.out.println(s);
	    		if(s.endsWith("mp4") || s.endsWith("flv") || s.indexOf("mp4") > 0 || s.indexOf("flv") > 0) {
	    			url = s;
	    			break;
	    		}
	    	}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
	    return url;
	}
	
	public String getPomohoUrl(String id) {
		Log.i("Json", "get Pomoho url, id:" + id);
		String stream_name = "";
		String host = "";
		String url = "";
	    String OriUrl = "http://play.pomoho.com/getvideourl.aspx?flvid=" + id;
	    String res = execUrl(OriUrl);
	    String[] resArr = res.trim().split("&");
	    for(int i = 0; i < resArr.length; i++){
	    	System.out.println(resArr[i]);
	    	if(resArr[i].startsWith("stream_name")){
	    		stream_name = resArr[i].split("=")[1];
	    	} else if(resArr[i].startsWith("host")){
	    		host = resArr[i].split("=")[1];
	    	}
	    }
	    if((!stream_name.equals("")) && (!host.equals(""))) {
	    	url = "http://" + host + "/pomoho_video/" + stream_name + ".flv";
	    }
	    return url;
	}
	
	public String getTudouUrl(String id) {
	    String url = "";
	    String OriUrl = "http://minterface.tudou.com/MobileV2/PlayServlet2?itemid=" + id + "&td=0&ip=&tp=52:rtsp:http";
	    String res = execUrl(OriUrl);
	    res = res.trim();
	    res = res.substring(1, res.length()-1);
		try {
			JSONObject json = new JSONObject(res);
			url = json.getString("url");
			int i = url.indexOf("srcurl=");
			if(i > 0) {
				url = url.substring(i+7);
			}
		    Log.i("Json", "Json url:" + url + " ip:" + local_ip);
	    } catch (JSONException e) {
			e.printStackTrace();
		}
	    return url;
	}
	
	public String getTudouUrl1(String id) {
	    String url = "";
		try {
		    Log.i("Json", "get tudou url, id:" + id);
		    String oriUrl = "http://v2.tudou.com/v?st=2,1&retc=1&si=test&vn=02&sid=98001&it=" + id;
		    String res = execUrl(oriUrl);                 
		    res = res.substring(1, res.length()-1);
		    System.out.println(res);
		    String[] resArr = res.split(">");
		    for (String elem : resArr){
		    	System.out.println(elem);
		    	if(elem.startsWith("http://")){
		    		url = elem.substring(0, elem.length()-3);
		    		url = url.replace("&amp;", "&");
		    		break;
		    	}
		    }
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    Log.i("Json", "get tudou1 url:" + url);
	    return url;
	}
	
	public String getSinaUrl(String id) {
		Log.i("Json", "get Sina url, id:" + id);
		String url = "";
		// A fresh random value in the ran parameter makes each request URL distinct.
		double r = Math.random();
		String OriUrl = "http://v.iask.com/v_play.php?vid=" + id + "&uid=0&pid=0&tid=0&plid=4004&prid=0&referrer=&ran="+r+"&r=";
	    String res = execUrl(OriUrl);
	    String[] resArr = res.trim().split("\n");
	    for(String elem: resArr){
	    	if(elem.indexOf("<url><![CDATA[") >= 0){
	            // 14 is the length of the "<url><![CDATA[" prefix, so start points at the first
	            // character of the address; the last matching line wins.
	            int start = elem.indexOf("<url><![CDATA[") + 14;
	            int end = elem.indexOf("]]></url>");
	            url = elem.substring(start, end);
	    	}
	    }
	    return url;
	}
	
	public String getYinyuetaiUrl(String id) {
	    Log.i("Json", "get Yinyuetai url, id:" + id);
	    String url = "";
	    String OriUrl = "http://www.yinyuetai.com/explayer/get-video-info?videoId=" + id + "&flex=true&platform=null";
	    String res = execUrl(OriUrl);
	    String[] resArr = res.trim().split("\n");
	    for(String elem: resArr){
	    	if(elem.indexOf("yinyuetai.com/uploads/videos/common") >= 0){
	            // Takes a fixed 101-character window starting 10 characters before the marker,
	            // then appends the rd parameter; the last matching line wins.
	            int start = elem.indexOf("yinyuetai.com/uploads/videos/common") - 10;
	            int end = start + 101;
	            url = elem.substring(start, end);
	            url = url + "&rd=www.videoapp.example";
	    	}
	    }
	    return url;
	}
	
	public String getSohuUrlMp4(String id) {
	    String url = "";
	    String OriUrl = "http://my.tv.sohu.com/videinfo.jhtml?m=viewtv&vid=" + id;
	    String res = execUrl(OriUrl);
	    res = res.trim();
	    try {
	    	JSONObject jsonObject = new JSONObject(res);
	    	String host = jsonObject.getString("allot");
	    	String prefix = jsonObject.getJSONObject("data").getJSONArray("su").get(0).toString();
	    	if (host != null && prefix != null && !host.equals("") && !prefix.equals("")) {
	    		url = "http://" + host + prefix + "?type=2";
	    		Utils.ShowLog("get sohu mid url:" + url);
	    	}
	    	url = getRedirectUrl(url);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
	    return url;
	}
	
	/**
	 * getResponseCode forces the request to be sent, and HttpURLConnection follows same-protocol
	 * redirects by default, so getURL then reports the final location. Any failure, including an
	 * empty or malformed input, returns "", and a opened connection is released in finally.
	 */
	public String getRedirectUrl(String oriUrl) {
		String url = "";
		HttpURLConnection conn = null;
		try {
            URL uri = new URL(oriUrl);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setRequestProperty("User-Agent", Globals.AGENT);
			conn.getResponseCode();
			url = conn.getURL().toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return url;
	}
	
	/**
	 * Single point through which the parsers fetch response bodies, delegating to Utils.execUrl.
	 */
	public String execUrl(String url){
		return Utils.execUrl(url);
	}
}
