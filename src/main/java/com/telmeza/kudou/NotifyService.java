/*
 * Background service that reminds the user to return once the app has been stopped for long
 * enough. onCreate starts a worker thread running mTask, which rereads stored settings on each
 * pass and usually waits three minutes on mCondition between passes. onDestroy sets mStopped and
 * opens mCondition, so any wait ends and the loop exits. Storing today's date in notify_uptime
 * limits reminders to one per day.
 */
package com.telmeza.kudou;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.telmeza.player.Globals;
import com.telmeza.player.Utils;

public class NotifyService extends Service{
	private NotificationManager mNM;
	/**
	 * One fixed id is shared by notify and cancel, so onDestroy removes whatever reminder
	 * showNotification posted.
	 */
	private static int notify_id = 20120906; //通知标识符
	private ConditionVariable mCondition;
	// Set when the service is destroyed so the worker loop ends
	private volatile boolean mStopped;

	@Override
	public void onCreate() {

		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		Thread notifyingThread = new Thread(null, mTask, "NotifyingService");
		// Starts closed, so block waits its full timeout unless onDestroy opens it; it must exist
		// before the thread starts at the next line.
		mCondition = new ConditionVariable(false);
		notifyingThread.start();
	}

	@Override
	public void onDestroy() {
		// Cancel notification
		mNM.cancel(notify_id);
		// Unblock the running thread and force a finish
		mStopped = true;
		// mStopped is set first, so the woken thread sees it and leaves the loop instead of
		// waiting again.
		mCondition.open();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Binder of this Service.
	 */
	private final IBinder mBinder = new Binder() {

		@Override
		protected boolean onTransact(int code, Parcel data,Parcel reply, int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		};
	};

	private Runnable mTask = new Runnable() {
		public void run() {
			while(!mStopped){
				long start_time;
				long system_time = System.currentTimeMillis();
				String today = Utils.getNowDate();
				
				if(Utils.getSettingKeyString("notify_uptime", NotifyService.this).equals(today)){
					//当日已经通知，则3分钟后再检查
					mCondition.block(180000);
				}else{
					// app_status is read as "stop:<millis>"; any value not starting with "stop"
					// means the app is not stopped.
					if(!Utils.getSettingKeyString ("app_status", NotifyService.this).startsWith("stop")){
						//软件运行状态非stop，则3分钟后再检查
						mCondition.block(180000);
					}else{
						//软件运行状态为stop,分析是否需要提醒
						String app_stop_time = Utils.getSettingKeyString ("app_status", NotifyService.this).split(":")[1];
						// For "stop:5000", split gives "5000" and start_time becomes 5000.
						start_time = Long.parseLong(app_stop_time);
						
						// The larger threshold is tested first, so when elapsed time exceeds both,
						// this message is chosen.
						if(system_time - start_time > Globals.NOTIFY_TOO_LONG_TIME){
							//停留超过2天
							showNotification(R.drawable.notify_icon, "", "裤兜视频",
									"你已经好久没有开启裤兜视频了，精彩不容错过哦！");
							Utils.setSettingKeyString("notify_uptime", today, NotifyService.this);
							// 43200000 ms is 12 hours, followed by a further 3 minutes before the
							// next pass.
							mCondition.block(43200000);
							mCondition.block(180000);
						}else if(system_time - start_time > Globals.NOTIFY_TIME){
							//停留超过5小时
							showNotification(R.drawable.notify_icon, "", "裤兜视频",
									"精彩随时看！");
							Utils.setSettingKeyString("notify_uptime", today, NotifyService.this);
							mCondition.block(43200000);
							mCondition.block(180000);
						}else{
							mCondition.block(180000);
						}
					}
				}
			}
		}
	};

	/**
	 * Show a notification while this service is running.
	 */
	public void showNotification(int icon,String tickertext,String title,String content) {
		
		// Returns early, but the caller still writes notify_uptime, so that day counts as
		// notified.
		if(!Utils.getSettingKeyBool("setting_msg_notify", this)){
			System.out.println("setting_msg_notify is false");
			return;
		}
		Notification notification = new Notification(icon, tickertext, System.currentTimeMillis());
		
		Intent intent = new Intent(this, WeikdActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
		notification.setLatestEventInfo(this, title, content,contentIntent);
		// Reusing notify_id replaces any earlier reminder rather than adding another.
		mNM.notify(notify_id, notification);
	}
}
