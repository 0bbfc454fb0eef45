/*
 * Holds one day's horoscope for one zodiac sign and moves it between a JSON response,
 * SharedPreferences and a Parcel. fromJson finds the entry for a sign in a parsed response and
 * builds it with the JSON constructor, while load and save store the same fields under fixed
 * preference keys. Both public constructors derive the display color from the color name.
 * Conversion between the localized sign names of the string resource and the Japanese names used
 * in the data goes through two static maps that are filled together on first use.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Horoscope implements Parcelable {
	public Date date;
	public String sign;
	public String luckyItem;
	public String colorName;
	public int color;
	public String comment;
	public int rank;
	public int total;
	public int love;
	public int money;
	public int job;
	
	/**
	 * Both maps are null until initSignMaps builds them at the same time, so checking either one
	 * is enough to know both exist.
	 */
	private static Map<String,String> localToJapanese = null;
	private static Map<String,String> japaneseToLocal = null;
	
	/**
	 * Each field uses -1 or null as the marker for a missing key, so an incomplete save makes the
	 * whole load return null. A stored int that really equals -1 is treated the same way.
	 */
	public static Horoscope load(SharedPreferences prefs) {
		long date;
		String name, item, colorName, comment;
		int rank, total, love, money, job;
		if ((date = prefs.getLong("date", -1)) == -1) return null;
		if ((name = prefs.getString("name", null)) == null) return null;
		if ((item = prefs.getString("luckyItem", null)) == null) return null;
		if ((colorName = prefs.getString("colorName", null)) == null) return null;
		if ((comment = prefs.getString("comment", null)) == null) return null;
		if ((rank = prefs.getInt("rank", -1)) == -1) return null;
		if ((total = prefs.getInt("total", -1)) == -1) return null;
		if ((love = prefs.getInt("love", -1)) == -1) return null;
		if ((money = prefs.getInt("money", -1)) == -1) return null;
		if ((job = prefs.getInt("job", -1)) == -1) return null;
		return new Horoscope(new Date(date), name, item, colorName, comment, rank, total, love, money, job);
	}
	
	/**
	 * The sign is stored under the key "name", matching what load reads back. The color int is not
	 * stored, because the constructor derives it again from colorName.
	 */
	public static void save(Horoscope h, SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("date", h.date.getTime());
		editor.putString("name", h.sign);
		editor.putString("luckyItem", h.luckyItem);
		editor.putString("colorName", h.colorName);
		editor.putString("comment", h.comment);
		editor.putInt("rank", h.rank);
		editor.putInt("total", h.total);
		editor.putInt("love", h.love);
		editor.putInt("money", h.money);
		editor.putInt("job", h.job);
		editor.commit();
	}
	
	/**
	 * Builds a five-slot bar: rating 3 with star and blank characters gives three stars and then
	 * two blanks. A rating above 5 gives that many stars and no blanks, and a rating of 0 or less
	 * gives five blanks.
	 */
	public static String makeRating(int rating, char star, char blank) {
		StringBuilder b = new StringBuilder();
		int i;
		for (i=0; i<rating; i++) b.append(star);
		for (; i<5; i++) b.append(blank);
		return b.toString();
	}
	
	/**
	 * Looks up json.horoscope[period], an array of per-sign entries, and returns the first entry
	 * whose "sign" equals the argument. It returns null when no entry matches or when any key is
	 * missing or the text is not valid JSON.
	 */
	public static Horoscope fromJson(String json, String sign, Date date, String period) 
	{
		try {
			JSONArray arr = new JSONObject(json)
				.getJSONObject("horoscope")
				.getJSONArray(period);
			for (int i=0; i<arr.length(); i++) {
				JSONObject cur = arr.getJSONObject(i);
				if (cur.getString("sign").equals(sign)) {
					return new Horoscope(date, cur);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
	
	public Horoscope(Date date, String sign, String luckyItem, String colorName, String comment,
			int rank, int total, int love, int money, int job) 
	{
		this.date = date;
		this.sign = sign;
		this.luckyItem = luckyItem;
		this.colorName = colorName;
		this.color = colorFromName(colorName);
		this.comment = comment;
		this.rank = rank;
		this.total = total;
		this.love = love;
		this.money = money;
		this.job = job;
	}
	
	/**
	 * Reads the keys of one entry in the response; a missing key or a non-integer rating throws
	 * JSONException to the caller.
	 */
	public Horoscope(Date date, JSONObject hjo) throws JSONException {
		this.date = date;
		sign = hjo.getString("sign");
		luckyItem = hjo.getString("item");
		colorName = hjo.getString("color");
		color = colorFromName(colorName);
		comment = hjo.getString("content");
		rank = hjo.getInt("rank");
		total = hjo.getInt("total");
		love = hjo.getInt("love");
		money = hjo.getInt("money");
		job = hjo.getInt("job");
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing either method without
	 * the other shifts every later field.
	 */
	private Horoscope(Parcel src) {
		date = (Date)src.readValue(Date.class.getClassLoader());
		sign = src.readString();
		luckyItem = src.readString();
		colorName = src.readString();
		color = src.readInt();
		comment = src.readString();
		rank = src.readInt();
		total = src.readInt();
		love = src.readInt();
		money = src.readInt();
		job = src.readInt();
	}
	
	/**
	 * Each known Japanese color name maps to a fixed hex code parsed by Color.parseColor, or
	 * straight to a Color constant. Any other name, including an empty one, gives white.
	 */
	private int colorFromName(String name) {
		String code;
		if (name.equals("オレンジ")) {
			code = "#FFA500";
		} else if (name.equals("ブルー")) {
			return Color.BLUE;
		} else if (name.equals("ピンク")) {
			code = "#FFC0CB";
		} else if (name.equals("ゴールド")) {
			code = "#FFD700";
		} else if (name.equals("レッド")) {
			return Color.RED;
		} else if (name.equals("シルバー")) {
			code = "#C0C0C0";
		} else if (name.equals("アイボリー")) {
			code = "#FFFFCC";
		} else if (name.equals("スカイブルー")) {
			code = "#89CEEB";
		} else if (name.equals("ラベンダー")) {
			code = "#E6E6FA";
		} else if (name.equals("ブラウン")) {
			code = "#A52A2A";
		} else if (name.equals("ブラック")) {
			return Color.BLACK;
		} else if (name.equals("グレー")) {
			code = "#808080";
		} else if (name.equals("グリーン")) {
			code = "#00FF00";
		} else if (name.equals("パープル")) {
			code = "#800080";
		} else if (name.equals("イエロー")) {
			code = "#FFFF00";
		} else {
			return Color.WHITE;
		}
		return Color.parseColor(code);
	}
	
	/**
	 * Pairs the first 12 entries of R.array.sign with the Japanese names by index, so the resource
	 * array must list the signs in the same order and hold at least 12 items.
	 */
	private static void initSignMaps(Context context) {
		String[] localSigns = context.getResources().getStringArray(R.array.sign);
		String[] jpnSigns = new String[] {
			"牡羊座", "牡牛座", "双子座", "蟹座", "獅子座", "乙女座", "天秤座",
			"蠍座", "射手座", "山羊座", "水瓶座", "魚座"
		};
		localToJapanese = new Hashtable<String,String>();
		japaneseToLocal = new Hashtable<String,String>();
		for (int i=0; i<12; i++) {
			localToJapanese.put(localSigns[i], jpnSigns[i]);
			japaneseToLocal.put(jpnSigns[i], localSigns[i]);
		}
	}
	
	public static String toJapaneseSign(String localSign, Context context) {
		if (localToJapanese == null) {
			initSignMaps(context);
		}
		// Returns null for a name that is not one of the 12 localized signs.
		return localToJapanese.get(localSign);
	}
	
	public static String toLocalSign(String jpnSign, Context context) {
		if (japaneseToLocal == null) {
			initSignMaps(context);
		}
		return japaneseToLocal.get(jpnSign);
	}

	public static final Parcelable.Creator<Horoscope> CREATOR 
	= new Parcelable.Creator<Horoscope>() {
		@Override
		public Horoscope createFromParcel(Parcel in) {
			return new Horoscope(in);
		}
		
		@Override
		public Horoscope[] newArray(int size) {
			return new Horoscope[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The date goes through writeValue so it can be read back with readValue; the rest follow the
	 * field order that the Parcel constructor expects.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(date);
		dest.writeString(sign);
		dest.writeString(luckyItem);
		dest.writeString(colorName);
		dest.writeInt(color);
		dest.writeString(comment);
		dest.writeInt(rank);
		dest.writeInt(total);
		dest.writeInt(love);
		dest.writeInt(money);
		dest.writeInt(job);
	}
}
