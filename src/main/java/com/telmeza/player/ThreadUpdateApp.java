package com.telmeza.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Downloads the APK at url to the home folder as <date>.apk, then, when the download is whole,
 * opens the package installer on it.
 */
class ThreadUpdateApp extends Thread {

	private String mUrl;
	private Context mContext;

	ThreadUpdateApp(String url, Context context) {
		mUrl = url;
		mContext = context;
	}

	@Override
	public void run() {
		String filePath = Globals.getDefaultHome() + Utils.getNowDate() + ".apk";
		if (!Utils.download(mUrl, filePath))
			return;
		Uri uri = Uri.fromFile(new File(filePath));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
