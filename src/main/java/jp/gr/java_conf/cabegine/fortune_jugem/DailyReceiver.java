/*
 * Runs a horoscope fetch on a new thread whenever its broadcast arrives. When the fetcher signals
 * its handler, the notification and the widgets are refreshed.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Date;

public class DailyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		HoroscopeFetcher task = new HoroscopeFetcher(context, new Date());
		task.setHandler(new RefreshHandler(context));
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * Created inside onReceive on the main thread, so handleMessage also runs on the main thread.
	 */
	private static class RefreshHandler extends Handler {
		private final WeakReference<Context> contextRef;

		public RefreshHandler(Context context) {
			contextRef = new WeakReference<>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			// The context is held weakly; if it has been collected, the refresh is skipped.
			Context context = contextRef.get();
			if (context == null) {
				return;
			}
			BootService.refreshWidgets(context);

		}
	}
}
