/*
 * Runs NotifyService through one check at a time. Each check seeds the app_status and
 * setting_msg_notify settings, creates the service, and waits until notify_uptime holds today's
 * date or three seconds pass. It then reads notification 20120906, destroys the service and joins
 * its worker thread. The tests cover the short reminder text after six hours and the longer one
 * after forty-nine. They also cover the quiet cases: notification turned off, already stamped
 * today, app running, and a stop only four hours ago.
 */
package com.telmeza.kudou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.telmeza.AppTestCase;
import com.telmeza.player.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class NotifyServiceTest extends AppTestCase {
	/**
	 * One hour in milliseconds, for building "stop:<millis>" values in the past.
	 */
	static final long HOUR = 3600 * 1000L;

	Context c = RuntimeEnvironment.getApplication();

	NotificationManager manager() {
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs the service's check once with the app stopped this long ago; gives what it posted. */
	Notification check(String appStatus, boolean notifyOn) throws Exception {
		Utils.setSettingKeyString("app_status", appStatus, c);
		Utils.setSettingKeyBoolean("setting_msg_notify", notifyOn, c);
		ServiceController<NotifyService> service = Robolectric.buildService(NotifyService.class).create();
		long end = System.currentTimeMillis() + 3000;
		// In the quiet cases where the stamp is never written, this loop waits the full three
		// seconds.
		while (!Utils.getSettingKeyString("notify_uptime", c).equals(Utils.getNowDate())
				&& System.currentTimeMillis() < end)
			Thread.sleep(20);
		// Read before destroy, since destroying the service removes the notification.
		Notification posted = shadowOf(manager()).getNotification(20120906);
		service.destroy(); // cancels it
		// Joining the NotifyingService thread keeps one check's writes from landing in the next.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("NotifyingService"))
				t.join();
		return posted;
	}

	@Test
	public void remindsOnceADayAfterFiveHours() throws Exception {
		Notification n = check("stop:" + (System.currentTimeMillis() - 6 * HOUR), true);

		assertEquals("裤兜视频", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("精彩随时看！", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.notify_icon, n.icon);
		assertEquals(WeikdActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Utils.getNowDate(), Utils.getSettingKeyString("notify_uptime", c));
	}

	@Test
	public void remindsLongerAfterTwoDays() throws Exception {
		Notification n = check("stop:" + (System.currentTimeMillis() - 49 * HOUR), true);

		assertEquals("你已经好久没有开启裤兜视频了，精彩不容错过哦！",
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void staysQuietWhenTurnedOffNotifiedOrRunning() throws Exception {
		// Even with notifications off, the check stamps today's date. The next call with
		// notifications on therefore finds the stamp and stays quiet.
		assertEquals(null, check("stop:" + (System.currentTimeMillis() - 6 * HOUR), false));
		assertEquals(Utils.getNowDate(), Utils.getSettingKeyString("notify_uptime", c));
		assertEquals(null, check("stop:" + (System.currentTimeMillis() - 6 * HOUR), true));

		// Clearing the stamp makes the remaining cases turn on app_status alone.
		Utils.setSettingKeyString("notify_uptime", "", c);
		assertEquals(null, check("start", true));
		assertEquals(null, check("stop:" + (System.currentTimeMillis() - 4 * HOUR), true));
		// Neither a running app nor a four-hour-old stop writes the stamp.
		assertTrue(Utils.getSettingKeyString("notify_uptime", c).isEmpty());
	}
}
