package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.HoroscopeServer;

/**
 * Runs the app under Robolectric, with the horoscope stand-in reached through the JVM's proxy
 * settings as the README describes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	private HttpServer server;
	protected final Application app = RuntimeEnvironment.getApplication();
	protected final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Points the JVM's HTTP proxy at a new stand-in on a free port. When running is false it is
	 * stopped at once, so that fetches fail; every test starts so, and none reaches the real host.
	 */
	@Before
	public void stoppedServer() throws IOException
	{
		server(false);
	}

	protected void server(boolean running) throws IOException
	{
		stopServer();
		server = HoroscopeServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		if (!running)
		{
			stopServer();
		}
	}

	@After
	public void stopServer()
	{
		if (server != null)
		{
			server.stop(0);
			server = null;
		}
	}

	/** MainActivity launched with a saved sign, once the fortune that it fetches at once is shown. */
	protected ActivityController<MainActivity> shown(int sign) throws Exception
	{
		server(true);
		pref.edit().putInt("sign", sign).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> controller.get().findViewById(R.id.ScrollView).getVisibility() == View.VISIBLE);
		return controller;
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The entry of the cached JSON for today and the sign's Japanese name. */
	protected Horoscope cached(String sign)
	{
		Date now = new Date();
		return Horoscope.fromJson(pref.getString("json", ""), sign, now, HoroscopeFetcher.formatDate(now));
	}

	/** The date as the app formats it with the given pattern resource. */
	protected String formatted(int pattern, Date date)
	{
		return new SimpleDateFormat(app.getString(pattern), Locale.JAPANESE).format(date);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds: fetches answer from their own threads. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}
}
