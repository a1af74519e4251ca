/*
 * Refreshes the order list through Utils, and only then stores the given timestamp under the
 * channel_uptime setting.
 */
package com.telmeza.player;

import android.content.Context;

class ThreadUpdate extends Thread {
	
	  private String timestamp;
	  private Context mContext;

	  ThreadUpdate(String time, Context context) {
	      mContext = context;
	      timestamp = time;
	  }
	  
	  @Override
	  public void run() {
	      Utils.updateOrderList(mContext);
	      Utils.setSettingKeyString("channel_uptime", timestamp, mContext);
	  }
	}
