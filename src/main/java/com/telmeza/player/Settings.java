/*
 * Settings screen built from the preferences XML resource. onCreate loads the preferences, then
 * findViews looks up the keyed entries, and setListen registers this activity as their click or
 * change listener and creates mHandler. That order matters because setListen dereferences the
 * entries found. Slow work (cache clearing, version check and download) runs on background
 * threads. These threads report back only by posting MSG_* codes to mHandler, which closes the
 * progress dialog and shows a toast on the thread that created it.
 */
package com.telmeza.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.Window;
import android.widget.Toast;

import com.telmeza.kudou.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Settings extends PreferenceActivity
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

	private Context mContext = this;
	private PreferenceScreen clearCache;
	private PreferenceScreen clearHis;
	private PreferenceScreen updateVersion;
	private PreferenceCategory cacheChannelList;
	private ListPreference decodeMode;
	private PreferenceScreen offlineDownload;
	private CheckBoxPreference nightModelPref;
	private ProgressDialog prepareProgress;
	
	private SharedPreferences preference = null;
	private Handler mHandler;
	private final int MSG_CLEAR_CACHE = 0;
	private final int MSG_VER_UPDATE = 1;
	private final int MSG_VER_NONEED = 2;
	private final int MSG_VER_ERROR = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// super.onCreate and the preference inflation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	    addPreferencesFromResource(R.xml.preferences);
	    findViews();
	    setListen();
	}
	
	public void findViews() {
		offlineDownload = (PreferenceScreen)findPreference("setting_offline_download");
		clearCache = (PreferenceScreen)findPreference("setting_clear_cache");
		clearHis = (PreferenceScreen)findPreference(
				"setting_clear_his");
		updateVersion = (PreferenceScreen)findPreference(
				"setting_check_update");
		cacheChannelList = (PreferenceCategory)findPreference("cache_channel_list");
		decodeMode = (ListPreference)findPreference("setting_decode_mode");
	}
	
	public void setListen() {
		 offlineDownload.setOnPreferenceClickListener(this);
		 clearCache.setOnPreferenceClickListener(this);
		 clearHis.setOnPreferenceClickListener(this);
		 updateVersion.setOnPreferenceClickListener(this);
		 decodeMode.setOnPreferenceChangeListener(this);
		 
		 // Created here on the UI thread, so handleMessage runs there and can touch the dialog and
		 // show toasts. doClearCache and ThreadUpdateApp depend on it, which holds once onCreate
		 // has run.
		 mHandler = new Handler() {
			 public void handleMessage(Message msg) {
				 if(!Thread.currentThread().isInterrupted()){
					 switch (msg.what) {
					 	case MSG_CLEAR_CACHE:
					 		dismissPrepareDialog();
					 		Toast.makeText(Settings.this, "缓存清除完成！", Toast.LENGTH_SHORT).show();
					 		break;
					 	case MSG_VER_UPDATE:
					 		dismissPrepareDialog();
				    		Toast.makeText(mContext, "版本更新中...", Toast.LENGTH_SHORT).show();
					 		break;
					 	case MSG_VER_NONEED:
					 		dismissPrepareDialog();
				    		Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
					 		break;
					 	case MSG_VER_ERROR:
					 		dismissPrepareDialog();
				    		Toast.makeText(mContext, "版本更新失败", Toast.LENGTH_SHORT).show();
					 		break;
				     }
				 }
				 super.handleMessage(msg);
			 };
		 };
	}

	/**
	 * Returning false rejects the new decode mode, so the list keeps its old value when the device
	 * lacks software decoding; every other change is accepted.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
     if(preference.getKey().equals("setting_decode_mode")) {
		Utils.ShowLog("setting_decode_mode:" + newValue.toString());
		if(!Globals.softDecodeSupport){
			Toast.makeText(this, "此机型只支持硬解播放！", Toast.LENGTH_SHORT).show();
			return false;
		}
    } else {
		Utils.ShowLog(preference.getKey() + " click");
	}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches on the preference key; returning true marks each click as handled.
		if(preference.getKey().equals("setting_clear_cache")) {
			  doClearCache();
		} else if(preference.getKey().equals("setting_clear_his")) {
			  Utils.clearHis(Settings.this);
			  Toast.makeText(this, "清空播放记忆完成！", Toast.LENGTH_SHORT).show();
		} else if(preference.getKey().equals("setting_check_update")) {
			  updateVersion();
		} else if(preference.getKey().equals("setting_offline_download")) {
			Utils.activityGo(this, CacheActivity.class, "");
		} else {
			Utils.ShowLog(preference.getKey() + " click");
		}
		return true;
	}

	/**
	 * Off the UI thread, clears each cached video and removes it from Globals.cacheVideo under its
	 * id as a string, then posts MSG_CLEAR_CACHE to close the dialog.
	 */
	public void doClearCache() {
		showPrepareDialog("缓存清除中，请稍后！");
		new Thread() {
			public void run() {
				ArrayList<Video> mCache;
				mCache = Utils.getCacheVideodList(Settings.this);
				for(Video v: mCache){
					v.clear();
					Globals.cacheVideo.remove(String.valueOf(v.getId()));
				}
				mHandler.sendEmptyMessage(MSG_CLEAR_CACHE);
			}
		}.start();
	}
	
	private void updateVersion() {
		showPrepareDialog("版本检查中...");
		ThreadUpdateApp t = new ThreadUpdateApp(mContext);
	    t.start();
	}
	
	/**
	 * A new dialog is created on every call and replaces the reference, so dismissPrepareDialog
	 * only closes the most recent one.
	 */
	private void showPrepareDialog(String s) {
		prepareProgress = new ProgressDialog(this);
	    prepareProgress.setMessage(s);
	    prepareProgress.setMax(100);
	    prepareProgress.show();
	}
	
	private void dismissPrepareDialog() {
		if(prepareProgress != null && prepareProgress.isShowing()) {
			prepareProgress.dismiss();
		}
	}
	
	
	/**
	 * Sends the current version name to the update server. Status 200 means an update:
	 * MSG_VER_UPDATE is posted first to close the dialog, then the package named by today's date
	 * is downloaded into the default home directory and the installer is opened on it. A failed
	 * download posts MSG_VER_ERROR. Any other status posts MSG_VER_NONEED, and an unparsable reply
	 * posts MSG_VER_ERROR.
	 */
	class ThreadUpdateApp extends Thread {
		
		private String mUrl;
		private Context mContext;
		
		ThreadUpdateApp(Context context) {
			mContext = context;
		}
		
		@Override
		public void run(){
			String ret = Utils.execUrl("http://apk.videoapp.example/checkversion.php?ver=" + Globals.VersionName);
		    try {
		        JSONObject json = new JSONObject(ret);
		        int status = json.getInt("status");
		        if (status == 200) {
		            String url = json.getJSONObject("data").getString("download_url");
		            mHandler.sendEmptyMessage(MSG_VER_UPDATE);
		            String today = Utils.getNowDate();
		            String filePath = Globals.getDefaultHome() + today + ".apk";
		            if (!Utils.download(url, filePath)) {
		            	mHandler.sendEmptyMessage(MSG_VER_ERROR);
		            	return;
		            }
		            Uri uri = Uri.fromFile(new File(filePath));
		            Intent intent = new Intent(Intent.ACTION_VIEW);
		            // This MIME type makes the view intent open the package installer.
		            intent.setDataAndType(uri, "application/vnd.android.package-archive");
		            mContext.startActivity(intent);
		        } else {
		        	mHandler.sendEmptyMessage(MSG_VER_NONEED);
		        }
		    } catch (JSONException e) {
		    	mHandler.sendEmptyMessage(MSG_VER_ERROR);
		        e.printStackTrace();
		    }
		}
	}
	
	
}
