/*
 * Home-screen widget provider that shows one sign's daily horoscope per widget instance. onUpdate
 * and onAppWidgetOptionsChanged both go through updateWidget. updateWidget reads the instance's
 * own preferences (sign, colors, layout), gets the entry from loadEntry and fills a RemoteViews
 * with updateViews. It then attaches a tap broadcast that carries the widget id. loadEntry reuses
 * the per-widget cached entry when it is dated today. Otherwise it runs HoroscopeFetcher on a
 * thread, waits for it, and parses the JSON left in the default preferences. Widgets without a
 * saved sign are skipped.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Widget extends AppWidgetProvider
{
	/**
	 * Uses the entry cached in pref_id when it is from today. Otherwise it runs
	 * HoroscopeFetcher, parses the stored JSON and caches the result. The result can be null.
	 */
	private Horoscope loadEntry(Context c, final SharedPreferences preference, final SharedPreferences pref_id, String sign)
	{
		final Date now = new Date();
		// １度保存した値が使えるか
		Horoscope entry = Horoscope.load(pref_id);
		// Dates are compared as formatted strings, so an entry saved at any time today counts as
		// fresh. The empty branch keeps it unchanged.
		if ((entry != null) && HoroscopeFetcher.formatDate(entry.date).equals(HoroscopeFetcher.formatDate(now)))
		{
		}
		else
		{
			entry = null;
			HoroscopeFetcher hf = new HoroscopeFetcher(c.getApplicationContext(), now);
			Thread thread = new Thread(hf);
			thread.start();
			try
			{
				// join makes this method wait for the fetch to finish before it reads the stored
				// JSON. An interrupt while waiting is ignored, and the method goes on with
				// whatever JSON is stored at that moment.
				thread.join();
			}
			catch (InterruptedException e)
			{
			}
			thread.interrupt();

			String json = preference.getString("json", "");
			if (json != null)
			{
				// The update date given to the entry comes from the fetcher, not from now.
				final String updateDate = hf.getFormattedDate();
				entry = Horoscope.fromJson(json, Horoscope.toJapaneseSign(sign, c), now, updateDate);
				// Only a parsed entry is saved; with none, updateViews shows the error text.
				if (entry != null)
				{
					Horoscope.save(entry, pref_id);
				}
			}
		}
		return entry;
	}

	/**
	 * Returns the layout last stored for that widget, or R.layout.widget_main if none is stored.
	 */
	public static int getLayoutIdForWidget(Context context, int id)
	{
		return getLayoutId(WidgetConfig.getPreferences(context, id));
	}

	public static int getLayoutId(SharedPreferences pref)
	{
		return pref.getInt("layoutId", R.layout.widget_main);
	}

	public static void updateViews(Context c, RemoteViews views, final String sign, final Horoscope entry, final SharedPreferences pref_id)
	{
		// The layout chosen in updateWidget decides which views are filled. widget_minimum gets a
		// short sign and date and no comment.
		final int layoutId = views.getLayoutId();

		// Before WidgetConfig has saved colors, the background is white with alpha 0xAA (170 of
		// 255, about two-thirds opaque) and the text is black.
		int a = pref_id.getInt("colorA", 0xAA);
		int r = pref_id.getInt("colorR", 0xFF);
		int g = pref_id.getInt("colorG", 0xFF);
		int b = pref_id.getInt("colorB", 0xFF);
		final int textColor = pref_id.getInt("colorText", Color.BLACK);
		// Half-transparent black behind white text, half-transparent white otherwise; only exactly
		// Color.WHITE counts as white.
		final int commentBackground = (textColor == Color.WHITE) ? 0x88000000 : 0x88FFFFFF;

		views.setInt(R.id.widget_layout_main, "setBackgroundColor", Color.argb(a, r, g, b));

		if (entry == null)
		{
			// On failure only textViewDate receives the error text. The other views keep what the
			// layout defines.
			views.setTextViewText(R.id.textViewDate, c.getResources().getString(R.string.error_widget_update));
		}
		else
		{
			final int idSign;
			String txtSign;

			if (layoutId == R.layout.widget_minimum)
			{
				idSign = R.id.textViewShortSign;
				// Only the first character of the sign is shown in the minimum layout.
				txtSign = sign.substring(0, 1);

				final String dateFormat = c.getResources().getString(R.string.veryShortDateFormat);
				final SimpleDateFormat shortDateFormat = new SimpleDateFormat(dateFormat, Locale.JAPANESE);
				final String txtDate = shortDateFormat.format(entry.date);

				views.setTextViewText(R.id.textViewShortDate, txtDate);
			}
			else
			{
				idSign = R.id.textViewSign;
				txtSign = sign;

				final String dateFormat = c.getResources().getString(R.string.shortDateFormat);
				final SimpleDateFormat shortDateFormat = new SimpleDateFormat(dateFormat, Locale.JAPANESE);
				final String txtDate = shortDateFormat.format(entry.date);

				views.setTextViewText(R.id.textViewDate, txtDate);
			}
			views.setTextViewText(idSign, txtSign);
			views.setInt(R.id.widget_layout_main, "setVisibility", View.VISIBLE);

			views.setInt(R.id.textViewLuckyItem, "setTextColor", textColor);
			views.setTextViewText(R.id.textViewLuckyItemName, entry.luckyItem);
			views.setInt(R.id.textViewLuckyItemName, "setTextColor", textColor);
			views.setInt(R.id.textViewLuckyColor, "setTextColor", textColor);
			views.setInt(R.id.textViewLuckyColorCode, "setTextColor", entry.color);
			views.setTextViewText(R.id.textViewLuckyColorName, entry.colorName);
			views.setInt(R.id.textViewLuckyColorName, "setTextColor", textColor);

			if (layoutId != R.layout.widget_minimum)
			{
				views.setTextViewText(R.id.textViewComment, entry.comment);
				views.setInt(R.id.textViewComment, "setBackgroundColor", commentBackground);
				views.setInt(R.id.textViewComment, "setTextColor", textColor);
			}
		}
	}

	private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int oldLayoutId)
	{
		// A negative value (onUpdate passes -1) means keep the layout stored for this widget. Any
		// other value is stored before drawing, so later onUpdate calls reuse it.
		int layoutId = oldLayoutId;
		if (layoutId < 0)
		{
			layoutId = getLayoutIdForWidget(context, appWidgetId);
		}
		final SharedPreferences pref_id = WidgetConfig.getPreferences(context, appWidgetId);
		pref_id.edit().putInt("layoutId", layoutId).commit();
		// ウィジェット毎に設定した星座を取得
		final String sign = pref_id.getString("sign", null);
		// The sign is saved only by WidgetConfig.saveSettings, so a widget that has not been
		// configured is left as it is.
		if (sign == null)
		{
			return;
		}

		Context c = context.getApplicationContext();
		RemoteViews views = null;

		// preferenceから取得
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(c);
		final Horoscope entry = loadEntry(context, preference, pref_id, sign);

		views = new RemoteViews(context.getPackageName(), layoutId);
		updateViews(context, views, sign, entry, pref_id);

		// widgetのクリックしたIDを送信
		Intent intent = new Intent(c, WidgetReceiver.class);
		intent.putExtra("id", appWidgetId);
		intent.setAction(WidgetReceiver.OPEN_ACTIVITY);

		// Using the widget id as the request code keeps a separate PendingIntent per widget, so
		// each tap carries its own id extra.
		views.setOnClickPendingIntent(R.id.layout, PendingIntent.getBroadcast(c, appWidgetId, intent, 0));
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions)
	{
		// The layout follows the host size. Keyguard widgets and widgets wider than 317 dp get the
		// horizontal layout. Widths up to 158 dp get the minimum layout, and widths in between get
		// the main one; for example, a max width of 200 gives widget_main. A missing width reads
		// as -1 and so picks widget_minimum.
		int layoutId = R.layout.widget_horizontal;
		if (newOptions != null)
		{
			int width = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, -1);
			int category = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			if ((category != AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) && (width <= 317))
			{
				if (width <= 158)
				{
					layoutId = R.layout.widget_minimum;
				}
				else
				{
					layoutId = R.layout.widget_main;
				}
			}
		}
		else
		{
			layoutId = R.layout.widget_main;
		}
		updateWidget(context, appWidgetManager, appWidgetId, layoutId);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);
		// Handles the same OPEN_ACTIVITY action as WidgetReceiver, starting MainActivity with the
		// tapped widget id (0 if absent). NEW_TASK is required because a receiver's context has no
		// task.
		if (WidgetReceiver.OPEN_ACTIVITY.equals(intent.getAction()))
		{
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("id", intent.getIntExtra("id", 0));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// Each id is redrawn with its stored layout. loadEntry may run one fetch for each widget
		// whose cached entry is stale.
		for (int appWidgetId : appWidgetIds)
		{
			updateWidget(context, appWidgetManager, appWidgetId, -1);
		}
	}

}
