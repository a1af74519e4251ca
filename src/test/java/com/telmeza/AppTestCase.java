package com.telmeza;

import static org.junit.Assert.fail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import backend.Backend;

import com.telmeza.player.Globals;

import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs each test in a fresh app: the backend stand-in is up, and the app's static state, which
 * outlives a test in Robolectric's class loader, starts as on a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@BeforeClass
	public static void startBackend() throws Exception {
		Backend.start(80);
	}

	@Before
	public void freshProcess() {
		Globals.closeDbConn();
		Globals.dbDefaultHome = null;
		Globals.jsonDir = Globals.getDefaultHome() + "json/";
		Globals.imageDir = Globals.getDefaultHome() + "image/";
		Globals.videoDir = Globals.getDefaultHome() + "video/";
		Globals.bshDir = Globals.getDefaultHome() + "bsh/";
		Globals.cacheDir = Globals.getDefaultHome() + "cache/";
		Globals.cacheVideo.clear();
		Globals.curVideo.clear();
		Globals.webCookie.clear();
		Globals.cacheListDataContain = null;
		Globals.hasInit = false;
		Globals.channel_last_pos = 0;
		Globals.localPlay = true;
		Globals.softDecodeSupport = false;
		network(ConnectivityManager.TYPE_WIFI, true);
		network(ConnectivityManager.TYPE_MOBILE, false);
	}

	/** Sets the device's network of this type, named as a device names it. */
	public static void network(int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
				connected);
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setNetworkInfo(type, info);
	}

	private Set<Thread> before;

	@Before
	public void noteThreads() {
		before = Thread.getAllStackTraces().keySet();
	}

	/** Stops the downloads and lets the app's other threads of this test end before the next. */
	@After
	public void stopDownloads() throws InterruptedException {
		com.telmeza.player.Utils.stopDownThread();
		long end = System.currentTimeMillis() + 2000;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t))
				t.join(Math.max(1, end - System.currentTimeMillis()));
	}

	/** The app's state after its first start, as WeikdActivity leaves it: folders, database, settings. */
	public static Context startedOnce() {
		Context c = RuntimeEnvironment.getApplication();
		com.telmeza.player.Utils.checkFirstAndSet(c);
		com.telmeza.player.Utils.SetGolbals(c);
		return c;
	}

	/** Runs the main looper until the condition holds, as the app's background threads finish. */
	public static void await(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end)
					fail("timed out waiting");
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}
}
