/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the served 6.x
 * release lacks onError and updateOnlineConfig. It sends nothing; each call the app makes is a
 * no-op.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void setDebugMode(boolean debug) {
	}

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
