/*
 * Rebuilds or cancels the ongoing notification after the device boots or the app package is
 * replaced, using the same two preference flags as BootService. A failure, such as no saved sign,
 * is shown as a short toast with the exception's message.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null intent is rejected with an exception before its action is read.
		if (intent == null) {
			Intrinsics.throwNpe();
		}
		String action = intent.getAction();
		if (Intrinsics.areEqual(Intent.ACTION_BOOT_COMPLETED, action)
				|| Intrinsics.areEqual(Intent.ACTION_PACKAGE_REPLACED, action)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			boolean isShowNotification = pref.getBoolean("fixedNotificationShown", false);
			boolean isShownNotificationIcon = pref.getBoolean("fixedNotificationIconShown", false);

			try {
				BootService.updateNotification(context, isShowNotification, isShownNotificationIcon);
			} catch (Exception e) {
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
