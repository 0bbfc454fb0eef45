/*
 * Exercises the fixed notification and the daily refresh: the fixedNotificationShown setting in
 * SettingActivity, the boot and package-replaced broadcasts, BootService's start command, and the
 * alarm that DailyReceiver answers. assertPosted checks notification 0 against the cached entry
 * for the sign, so a test that expects content fetches first. When the sign has no entry, the big
 * text must be empty.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppTest
{
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);

	/**
	 * Builds SettingActivity from the given intent and finds the preference fragment placed in
	 * android.R.id.content. The icon preference must exist as well.
	 */
	private CheckBoxPreference shownSetting(Intent intent)
	{
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		assertNotNull(fragment.findPreference("fixedNotificationIconShown"));
		return (CheckBoxPreference) fragment.findPreference("fixedNotificationShown");
	}

	/** Checks the notification that BootService.updateNotification posts for the sign. */
	private void assertPosted(String sign)
	{
		Notification notification = notifications.getNotification(0);
		assertEquals(sign + "の今日の運勢", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("fortuneResult", notification.getChannelId());
		Horoscope h = cached(sign);
		assertEquals(h == null ? "" : "ラッキーアイテム：" + h.luckyItem + "\nラッキーカラー：" + h.colorName + "\n\n" + h.comment,
				notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
	}

	@Test
	public void theSettingPostsAndCancelsTheNotification() throws Exception
	{
		MainActivity main = shown(2).get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		CheckBoxPreference shown = shownSetting(shadowOf(main).getNextStartedActivity());
		// idle runs what the preference change queued on the main looper, so the check sees its
		// result.
		shown.setChecked(true);
		idle();
		assertPosted("双子座");
		shown.setChecked(false);
		idle();
		assertNull(notifications.getNotification(0));
	}

	@Test
	public void withoutASignTheSettingToastsThenFindsTheOlderFile()
	{
		// With no sign in the default preferences, turning the setting on gives the no-data toast
		// and posts nothing.
		CheckBoxPreference shown = shownSetting(new Intent(app, SettingActivity.class));
		shown.setChecked(true);
		idle();
		assertEquals(app.getString(R.string.error_fixed_notification_nodata), ShadowToast.getTextOfLatestToast());
		assertNull(notifications.getNotification(0));

		shown.setChecked(false);
		// A sign kept in the separate preferences file named pref is picked up and posted, and it
		// is copied into the default preferences as 3.
		app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putInt("sign", 3).commit();
		shown.setChecked(true);
		idle();
		assertPosted("蟹座");
		assertEquals(3, pref.getInt("sign", -1));
	}

	@Test
	public void bootAndUpdateRebuildTheNotification()
	{
		pref.edit().putBoolean("fixedNotificationShown", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(app.getString(R.string.error_fixed_notification_nodata), ShadowToast.getTextOfLatestToast());

		pref.edit().putInt("sign", 8).commit();
		// A time-tick intent delivered straight to MyReceiver posts nothing, even with a sign
		// saved and the setting on.
		new MyReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
		assertNull(notifications.getNotification(0));
		// Robolectric joins a receiver's filters into one without their data, so no package: URI here.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED));
		idle();
		assertPosted("射手座");
		// After cancelAll, a boot broadcast posts the notification again.
		manager.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertPosted("射手座");
	}

	@Test
	public void theServiceRebuildsTheNotification()
	{
		BootService service = Robolectric.buildService(BootService.class).create().get();
		pref.edit().putBoolean("fixedNotificationShown", true).commit();
		// onStartCommand returns START_NOT_STICKY while no sign is saved. Once a sign is saved it
		// returns START_STICKY and posts the notification.
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
		pref.edit().putInt("sign", 11).commit();
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		assertPosted("魚座");
	}

	@Test
	public void theDailyAlarmRefetchesAndRefreshesWidgetsAndNotification() throws Exception
	{
		shown(0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals(24 * 60 * 60 * 1000, alarm.interval);
		// The expected trigger is 00:01:00 Tokyo time today, or tomorrow if that moment has
		// passed. For example, at 15:30 JST it is 00:01 the next day. Both sides are cut to whole
		// seconds, because next keeps the sub-second part of now.
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Tokyo"));
		ZonedDateTime next = now.withHour(0).withMinute(1).withSecond(0);
		next = next.isBefore(now) ? next.plusDays(1) : next;
		assertEquals(next.toEpochSecond(), alarm.triggerAtTime / 1000);
		assertEquals(DailyReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		int widgetId = 5;
		shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, Widget.class));
		// Removing json and gotDate makes the fired alarm fetch afresh. Broadcasts are cleared
		// first, so the widget update for bound id 5 is the second broadcast sent after the alarm
		// fires.
		pref.edit().putBoolean("fixedNotificationShown", true).remove("json").remove("gotDate").commit();
		shadowOf(app).clearBroadcastIntents();
		alarms.fireAlarm(alarm);
		waitFor(() -> notifications.getNotification(0) != null);
		assertPosted("牡羊座");
		Intent update = shadowOf(app).getBroadcastIntents().get(1);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(new int[] { widgetId }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
	}
}
