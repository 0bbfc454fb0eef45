/*
 * Keeps an ongoing notification in step with the user's saved sign and the last fetched horoscope,
 * and asks all placed widgets to refresh. The service, refreshWidgets and the receivers each read
 * the same two default-preference flags and pass them to updateNotification. That method either
 * cancels notification id 0 or rebuilds it. To rebuild, it finds the sign index, falling back to
 * the private "pref" file and copying the value over. It then draws the sign's first character as
 * the large icon, parses the stored "json" into the expanded text, and posts through a builder
 * picked by SDK level.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.util.Date;

/**
 * A started-only service: its work happens in onStartCommand, which rebuilds the notification each
 * time the service is started.
 */
public class BootService extends Service {

	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	/**
	 * Returning null means nothing can bind; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The flags are read fresh on each start, so a restart after the process is killed uses
		// the latest settings.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (pref == null)
			return START_NOT_STICKY;
		boolean isShowNotification = pref.getBoolean("fixedNotificationShown", false);
		boolean isShownNotificationIcon = pref.getBoolean("fixedNotificationIconShown", false);

		try {
			updateNotification(this, isShowNotification, isShownNotificationIcon);
		} catch (Exception e) {
			// On missing preferences or any notification error, return START_NOT_STICKY so the
			// system does not restart the service only to fail the same way again.
			return START_NOT_STICKY;
		}

		// With START_STICKY, if the process is killed the service is recreated and the
		// notification is rebuilt.
		return START_STICKY; // リソース落とされたらリトライ
	}

	/**
	 * A failed notification update is swallowed here, so the widget broadcast below still goes out
	 * after a new fetch.
	 */
	public static void refreshWidgets(Context self) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(self);
		boolean isShowNotification = pref.getBoolean("fixedNotificationShown", false);
		boolean isShownNotificationIcon = pref.getBoolean("fixedNotificationIconShown", false);

		try {
			updateNotification(self, isShowNotification, isShownNotificationIcon);
		} catch (Exception e) {
		}
		
		Context context = self.getApplicationContext();

		AppWidgetManager am = AppWidgetManager.getInstance(context);
		ComponentName app = new ComponentName(context, Widget.class);
		// With no widgets placed, the array is empty and the broadcast is still sent, carrying an
		// empty id list.
		int[] appWidgetIds = am.getAppWidgetIds(app);
		Intent intent = new Intent(context, Widget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		context.sendBroadcast(intent);
	}

	// 固定通知更新
	@SuppressLint("InlinedApi")
	public static void updateNotification(Context context, boolean isShow, boolean isShowIcon) throws Exception {
		// When isShow is true, a sign index must already be stored; otherwise an Exception with
		// the localized no-data message is thrown and nothing is posted. Both cancel and notify
		// use id 0, so each call replaces the previous notification.
		Resources res = context.getResources();
		if (!isShow) {
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
			return;
		} else {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			if (pref == null) {
				throw new Exception(res.getText(R.string.error_fixed_notification_nodata).toString());
			}
			// -1 marks "not set"; any other value is used directly as an index into R.array.sign,
			// so it must be a valid position in that array.
			int signPosition = pref.getInt("sign", -1);
			if (signPosition == -1) {
				// デフォルトプリファレンスから読めなかった場合
				SharedPreferences sp = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
				signPosition = sp.getInt("sign", -1);
				if (signPosition != -1) {
					// データが取れたらデフォルトプリファレンスにも書き込み
					pref.edit().putInt("sign", signPosition).commit();
				}
			}
			if (signPosition == -1) {
				throw new Exception(res.getText(R.string.error_fixed_notification_nodata).toString());
			}
			String[] signs = res.getStringArray(R.array.sign);
			String sign = signs[signPosition];
			Bitmap iconBitmap;
			int sdkVer = Build.VERSION.SDK_INT;
			// From API 17 the first character of the sign name becomes the large icon and the
			// title shows only the rest. For a name "ABC", "A" is drawn and "BC" goes into the
			// title. Older versions use the launcher icon and the full name.
			if (sdkVer >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				// bitmapを生成、大きい四角アイコンに1文字表示させる
				String signt = sign.substring(0, 1);		// 表示する文字(星座名の一文字目)
				sign = sign.substring(1);					// 表示するタイトル(星座名の２文字目以降)
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setColor(Color.YELLOW);						// 文字色:イエロー
				p.setTextSize(100);
				Rect rect = new Rect();
				p.getTextBounds(signt, 0, signt.length(), rect);
				Paint.FontMetrics fm = p.getFontMetrics();
				float textWidth = p.measureText(signt);
				// fm.top is negative (above the baseline), so its absolute value plus fm.bottom
				// gives the full line height.
				float textHeight = fm.bottom + Math.abs(fm.top);
				// Sizes are truncated and then padded by the 2-pixel margin: a measured width of
				// 100.7 and height of 117.3 give a 102x119 bitmap.
				iconBitmap = Bitmap.createBitmap((int)textWidth + 2, (int)textHeight + 2, Bitmap.Config.ARGB_8888); // +2=縁の空白
				Canvas canvas = new Canvas(iconBitmap);
				// Putting the baseline at 1 + |ascent| keeps the glyph one pixel inside the top
				// margin; x = 1 matches the left margin.
				canvas.drawText(signt, 1, 1 + Math.abs(fm.ascent), p);
			} else {
				iconBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
			}
			// If the sign came only from the fallback file, the synchronous commit above has
			// already copied it, so this read matches signPosition.
			int position = pref.getInt("sign", -1);
			String json = pref.getString("json", "");
			String message = "";
			// Without stored json, the message stays empty and the expanded view has no horoscope
			// text.
			if (position != -1 && json != null && !json.isEmpty()) {
				Date now = new Date();
				// The stored JSON is parsed for today's date; the sign name at the stored position
				// is first passed through Horoscope.toJapaneseSign.
				Horoscope h = Horoscope.fromJson(json, Horoscope.toJapaneseSign(
						context.getResources().getStringArray(R.array.sign)[position], context),
						now, HoroscopeFetcher.formatDate(now));
				message = res.getString(R.string.LuckyItem)
						+ res.getString(R.string.LuckyItemColorSeparater) + h.luckyItem + '\n'
						+ res.getString(R.string.LuckyColor)
						+ res.getString(R.string.LuckyItemColorSeparater) + h.colorName + "\n\n"
						+ h.comment;
			}

			Intent notificationIntent = new Intent(context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
			String title = String.format(res.getString(R.string.fixed_notification_title), sign);
			final String contText = res.getString(R.string.fixed_notification_message);
			Notification notification;
			if (sdkVer >= Build.VERSION_CODES.LOLLIPOP) {
				// Android 5.0
				Notification.Builder builder;
				// From API 26 the builder must name a channel; the same id is registered with
				// createNotificationChannel further down, before notify.
				if (sdkVer >= Build.VERSION_CODES.O) {
					// Android 8.0 Oで通知の種類指定が必要になった
					String channelId = "fortuneResult";		// 通知チャンネルID
					builder = new Notification.Builder(context, channelId);
				} else {
					builder = new Notification.Builder(context);
				}
				builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_stat)
					.setColor(Color.rgb(255, 105, 180))		// アイコンの色を設定する
					.setContentTitle(title)
					.setContentText(contText)
					.setLargeIcon(iconBitmap)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(false)
					.setVisibility(Notification.VISIBILITY_PUBLIC);
				// On API 26 and later importance comes from the channel, so this priority only
				// takes effect below that level.
				if (!isShowIcon) {
					// アイコンを出さない
					builder.setPriority(Notification.PRIORITY_MIN);
				}
				// The BigTextStyle constructor attaches the style to the builder, so no reference
				// needs to be kept.
				new Notification.BigTextStyle(builder).bigText(message).setSummaryText(contText);
				notification = builder.build();
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentIntent(contentIntent)
					.setContentTitle(title)				// タイトル
					.setContentText(contText)			// 本文
					.setLargeIcon(iconBitmap)			// 大きいアイコン
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(false);				// 通知クリック後消えるかどうか(trueで消える)
				if (sdkVer >= Build.VERSION_CODES.JELLY_BEAN) {
					NotificationCompat.BigTextStyle detail = new NotificationCompat.BigTextStyle(builder);
					detail.bigText(message);
					detail.setSummaryText(contText);
					// Notification.PRIORITY_MIN....下の方にぶち込まれる(優先順位低)
					builder.setSmallIcon(R.drawable.ic_stat);
					if (!isShowIcon) {
						builder.setPriority(Notification.PRIORITY_MIN);
					}
				} else {
					// Before API 16 there is no notification priority, so hiding is done by
					// choosing a transparent small icon.
					builder.setSmallIcon(isShowIcon ? R.drawable.ic_stat : R.drawable.ic_stat_transparent);
				}
				notification = builder.build();
			}
			notification.flags += Notification.FLAG_NO_CLEAR; // 通知をクリアできないようにする
			// 通知をためずに常に更新
			NotificationManager notificationManager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (sdkVer >= Build.VERSION_CODES.O) {
				// Android 8.0 Oで通知の種類指定が必要になった
				String channelId = "fortuneResult";		// 通知チャンネルID (チャンネル名はタイトル)
				// The channel name is the current title, so it follows the chosen sign.
				// Registering an existing channel id again updates its name instead of adding a
				// second channel.
				NotificationChannel channel = new NotificationChannel(channelId, title,
						NotificationManager.IMPORTANCE_DEFAULT);
				notificationManager.createNotificationChannel(channel);
			}
			notificationManager.notify(0, notification);

		}
		
	}
}
