/*
 * Checks the Horoscope value type and the HoroscopeFetcher cache: reading one dated entry out of
 * the cached JSON, turning scores into star strings and colour names into colours, a Parcel round
 * trip, and how a fetch replaces the saved JSON. Only the fetcher test turns the HoroscopeServer
 * on; the other tests use fixed JSON and need no network.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Parcel;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;

public class HoroscopeTest extends AppTest
{
	/**
	 * One entry in the shape fromJson reads: sign name, item, colour name, comment and five
	 * integer scores. love 0 and money 7 let the rating test cover an all-empty row and a row
	 * longer than five marks.
	 */
	private static final String ENTRY = "{\"sign\":\"蟹座\",\"item\":\"傘\",\"color\":\"オレンジ\",\"content\":\"吉\","
			+ "\"rank\":3,\"total\":5,\"love\":0,\"money\":7,\"job\":1}";

	@Test
	public void fromJsonGivesNullForWhatItCannotRead()
	{
		Date date = new Date();
		// Wraps ENTRY as {"horoscope":{date:[entries]}}. A wrong sign or a wrong date key each
		// gives null.
		String json = "{\"horoscope\":{\"2026/01/02\":[" + ENTRY + "]}}";
		assertEquals("傘", Horoscope.fromJson(json, "蟹座", date, "2026/01/02").luckyItem);
		assertNull(Horoscope.fromJson(json, "魚座", date, "2026/01/02"));
		assertNull(Horoscope.fromJson(json, "蟹座", date, "2026/01/03"));
		// Renaming the job key leaves one required field missing, and the result is null rather
		// than an exception.
		assertNull(Horoscope.fromJson(json.replace("\"job\":1", "\"work\":1"), "蟹座", date, "2026/01/02"));
		assertNull(Horoscope.fromJson("", "蟹座", date, "2026/01/02"));
	}

	@Test
	public void ratingsAndColours() throws Exception
	{
		Horoscope h = new Horoscope(new Date(), new JSONObject(ENTRY));
		// Worked numbers: total 5 gives five filled marks, love 0 gives five empty marks, and
		// money 7 gives seven filled marks.
		assertEquals("★★★★★", Horoscope.makeRating(h.total, '★', '☆'));
		assertEquals("☆☆☆☆☆", Horoscope.makeRating(h.love, '★', '☆'));
		assertEquals("★★★★★★★", Horoscope.makeRating(h.money, '★', '☆'));
		// The colour name オレンジ maps to #FFA500. A name the colour table does not hold (虹色, here
		// through the ten-argument constructor) gives white.
		assertEquals(Color.parseColor("#FFA500"), h.color);
		assertEquals(Color.WHITE, new Horoscope(new Date(), "蟹座", "傘", "虹色", "吉", 1, 1, 1, 1, 1).color);
	}

	@Test
	public void aParcelKeepsEveryField() throws Exception
	{
		Horoscope h = new Horoscope(new Date(12345), new JSONObject(ENTRY));
		Parcel parcel = Parcel.obtain();
		h.writeToParcel(parcel, 0);
		// The position must be rewound before reading, because writeToParcel leaves it at the end
		// of the written data.
		parcel.setDataPosition(0);
		Horoscope copy = Horoscope.CREATOR.createFromParcel(parcel);
		assertEquals(h.date, copy.date);
		assertEquals(h.sign + h.luckyItem + h.colorName + h.comment, copy.sign + copy.luckyItem + copy.colorName + copy.comment);
		assertEquals(h.color, copy.color);
		assertEquals("" + h.rank + h.total + h.love + h.money + h.job, "" + copy.rank + copy.total + copy.love + copy.money + copy.job);
	}

	@Test
	public void theFetcherKeepsOnlyTodaysCache() throws Exception
	{
		server(true);
		pref.edit().putString("json", "{\"horoscope\":{\"2000/01/01\":[]}}").putString("gotDate", "2000/01/01").commit();
		new HoroscopeFetcher(app, new Date()).run();
		String today = HoroscopeFetcher.formatDate(new Date());
		JSONObject days = new JSONObject(pref.getString("json", "")).getJSONObject("horoscope");
		assertFalse(days.has("2000/01/01"));
		assertEquals(12, days.getJSONArray(today).length());
		assertEquals(today, pref.getString("gotDate", ""));

		// With the server stopped, a failed fetch for today and one for two days ahead both leave
		// the saved JSON exactly as it was, and today's entry in it is still readable.
		server(false);
		String cached = pref.getString("json", "");
		new HoroscopeFetcher(app, new Date()).run();
		assertEquals(cached, pref.getString("json", ""));
		new HoroscopeFetcher(app, new Date(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000)).run();
		assertEquals(cached, pref.getString("json", ""));
		assertTrue(Horoscope.fromJson(cached, "蟹座", new Date(), today) != null);
	}
}
