/*
 * Sets and cancels alarms through the system AlarmManager for the stored context.
 * scheduleDailyBroadcastAt works out the next time the given hour and minute occur in the
 * Asia/Tokyo zone and passes that time to setDailyBroadcast, which registers a broadcast that
 * repeats once a day. cancelServiceAlarm cancels any alarm matching a service PendingIntent built
 * for the same class and request code.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmScheduler {
	private Context context;
	
	public AlarmScheduler(Context context) {
		this.context = context;
	}

	public <T> void cancelServiceAlarm(Class<T> clazz, long timeInMs, int reqCode) {
		Intent intent = new Intent(context, clazz);
		// FLAG_CANCEL_CURRENT replaces any existing matching PendingIntent before it is handed to
		// AlarmManager.cancel, which drops alarms whose intent matches this one.
		PendingIntent pi = PendingIntent.getService(context, reqCode, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	public <T> void setDailyBroadcast(Class<T> clazz, long timeInMs, int reqCode) {
		Intent intent = new Intent(context, clazz);
		// FLAG_UPDATE_CURRENT reuses an existing PendingIntent with the same class and request
		// code, so calling again with the same reqCode resets that one alarm instead of adding
		// another.
		PendingIntent pi = PendingIntent.getBroadcast(context, reqCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The interval is one day. RTC does not wake a sleeping device.
		am.setRepeating(AlarmManager.RTC, timeInMs, AlarmManager.INTERVAL_DAY, pi);
	}
	
	public <T> void scheduleDailyBroadcastAt(Class<T> clazz, int hour, int min, int reqCode) {
		//アラームを設定する日時
    	TimeZone timeZone = TimeZone.getTimeZone("Asia/Tokyo");
    	Calendar calAlarmAt = Calendar.getInstance(timeZone);
    	// Only hour, minute and second are overwritten, so the date stays today in Tokyo and the
    	// milliseconds keep the current value.
    	calAlarmAt.set(Calendar.HOUR_OF_DAY, hour);
    	calAlarmAt.set(Calendar.MINUTE, min);
    	calAlarmAt.set(Calendar.SECOND, 0);
    	//現在の日時
    	Calendar calNow = Calendar.getInstance();
    	calNow.setTimeZone(timeZone);
    	long msecAlarmAt = calAlarmAt.getTimeInMillis();
    	// If today's target time has not passed yet, the first alarm fires today; otherwise it
    	// moves one day ahead. For example, hour 0 and minute 1 requested at 10:00 gives a time
    	// already past, so the alarm starts at 00:01 tomorrow.
    	if (msecAlarmAt >= calNow.getTimeInMillis()) {
    		setDailyBroadcast(clazz, msecAlarmAt, reqCode);
    	} else {
    		calAlarmAt.add(Calendar.DATE, 1);
    		setDailyBroadcast(clazz, calAlarmAt.getTimeInMillis(), reqCode);
    	}
	}
}
