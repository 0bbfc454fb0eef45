/*
 * Makes sure the horoscope data for one requested date is cached as JSON in the default
 * SharedPreferences, downloading it from the remote API when needed. The cache has the shape
 * {"horoscope": {date: array}} and is reused only on the day it was written (key "gotDate"); on a
 * new day it starts empty. Before downloading, run resets the daily DailyReceiver alarm to 0:01. A
 * handler set with setHandler before run receives empty message 0 on every exit path, whether data
 * was fetched, already cached or not obtained.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class HoroscopeFetcher implements Runnable {
	private Date date;
	private Handler handler;
	private Context context;
	
	@SuppressLint("DefaultLocale")
	public static String formatDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String year = String.format("%02d", cal.get(Calendar.YEAR));
		String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
		String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
		return year + "/" + month + "/" + day;
	}
	
	/**
	 * Decodes with the platform default charset and reads until read returns -1; the caller closes
	 * the stream.
	 */
	public static String readStream(InputStream in) throws IOException {
		InputStreamReader reader = new InputStreamReader(in);
		char buffer[] = new char[1024];
		StringBuilder sb = new StringBuilder();
		int numRead;
		while ((numRead = reader.read(buffer)) >= 0) {
			sb.append(buffer, 0, numRead);
		}
		return sb.toString();
	}
	
	public HoroscopeFetcher(Context context, Date date) {
		this.date = date;
		this.context = context;
	}

	public String getFormattedDate() {
		return formatDate(date);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public void run() {
		try {
			//アプリ起動日
			String today = formatDate(new Date());
			//要求するデータの日
			String reqDay = getFormattedDate();
			
			//既存のJSONを読み込み
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String jsonStr = prefs.getString("json", "");
			JSONObject all;
			JSONObject horoscope;
			// The cache counts only when it was written today and is not empty; if it already
			// holds the requested day, run ends without any network access.
			if (today.equals(prefs.getString("gotDate", "")) 
					&& jsonStr != null && !jsonStr.isEmpty()) 
			{
				try {
					all = new JSONObject(jsonStr);
					horoscope = all.getJSONObject("horoscope");
					if (horoscope.has(reqDay)) return;
				} catch (Exception e) {
					return;
				}
			} else {
				all = new JSONObject();
				horoscope = new JSONObject();
				try {
					all.put("horoscope", horoscope);
				} catch(Exception e) {
					return;
				}
			}
			//毎日0:01にアラーム設定
			new AlarmScheduler(context.getApplicationContext()).cancelServiceAlarm(DailyReceiver.class, 0, 0);
			new AlarmScheduler(context.getApplicationContext()).scheduleDailyBroadcastAt(DailyReceiver.class, 0, 1, 0);
			//データ取得
			String resJsonStr;
			try {
				URL url = new URL("http://api.jugemkey.jp/api/horoscope/free/" + reqDay);
				URLConnection con = url.openConnection();
				InputStream in = new BufferedInputStream(con.getInputStream());
				try {
					resJsonStr = readStream(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return;
			}
			JSONObject resJson;
			try {
				resJson = new JSONObject(resJsonStr);
				// Only the array for the requested day is copied, so arrays for other days already
				// cached today are kept.
				horoscope.put(reqDay, resJson.getJSONObject("horoscope").getJSONArray(reqDay));
			} catch (Exception e) {
				return;
			}
			jsonStr = all.toString();
			// "gotDate" is set to today's date, not the requested one, so the cache expires on the
			// next calendar day.
			prefs.edit()
					.putString("json", jsonStr)
					.putString("gotDate", today).commit();
		} finally {
			// Runs on each return above as well, so a waiting UI always gets its message.
			if (handler != null) handler.sendEmptyMessage(0);
		}
	}
}
