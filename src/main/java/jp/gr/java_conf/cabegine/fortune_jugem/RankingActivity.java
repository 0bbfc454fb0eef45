/*
 * Shows today's horoscope for every sign, sorted by rank, and lets the user share that list as
 * text or open the app's store page. onCreate installs the crash handler and loads an ad. It then
 * reads the JSON string stored under "json" in the default preferences and parses one Horoscope
 * for each name in the sign array resource. If any of those cannot be parsed, the activity
 * finishes. The sorted entries feed both the list, through RankingAdapter, and the share text
 * built by shareRanking.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RankingActivity extends Activity
{
	/**
	 * Filled once in onCreate and sorted with RankComparator. The adapter and shareRanking read
	 * this same list, so the shared text follows the on-screen order.
	 */
	private final ArrayList<Horoscope> entries = new ArrayList<Horoscope>();

	private void shareRanking()
	{
		final Resources res = getResources();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		final Context c = getApplicationContext();

		StringBuilder line = new StringBuilder();
		// Each sign becomes four lines: rank with the localized sign, lucky item, lucky color
		// name, and a blank separator. The store URL follows the last block.
		for (int i = 0; i < entries.size(); i++)
		{
			Horoscope e = entries.get(i);
			line.append(e.rank).append(' ').append(Horoscope.toLocalSign(e.sign, c)).append('\n');
			line.append(res.getString(R.string.LuckyItem)).append(res.getString(R.string.LuckyItemColorSeparater)).append(e.luckyItem).append('\n');
			line.append(res.getString(R.string.LuckyColor)).append(res.getString(R.string.LuckyItemColorSeparater)).append(e.colorName).append('\n');
			line.append('\n');
		}
		line.append(res.getString(R.string.store_url));
		intent.putExtra(Intent.EXTRA_TEXT, line.toString());

		// ActivityNotFoundException is swallowed, so if no app can receive the text, the menu tap
		// has no effect.
		try
		{
			startActivity(Intent.createChooser(intent, res.getText(R.string.message_intent)));
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ranking);

		final Context c = getApplicationContext();
		// Installed as the process-wide default, so any uncaught exception on any thread after
		// this point ends up in the bug report file.
		Thread.setDefaultUncaughtExceptionHandler(new BugReportHandler(c));

		AdRequestHelper adRequestHelper = new AdRequestHelper();
		AdView adView = findViewById(R.id.adView);
		adRequestHelper.loadAd(adView);

		// preferenceから取得
		final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(c);
		String json = preference.getString("json", "");
		if (json == null)
		{
			finish();
			return;
		}

		final Date now = new Date();
		// The title resource is used as a SimpleDateFormat pattern, so today's date is formatted
		// into the title. The Japanese locale fixes the month and weekday names.
		final String title = new SimpleDateFormat(getResources().getString(R.string.rankingTitle), Locale.JAPANESE).format(now);
		setTitle(title);

		String[] signs = getResources().getStringArray(R.array.sign);
		for (int i = 0; i < signs.length; i++)
		{
			// Each sign name from the resource array is converted to its Japanese form for the
			// JSON lookup. Today's date is passed both as a Date and as the fetcher's formatted
			// string.
			Horoscope entry = Horoscope.fromJson(json, Horoscope.toJapaneseSign(signs[i], this), now, HoroscopeFetcher.formatDate(now));
			if (entry == null)
			{
				// A single sign that fails to parse closes the whole screen rather than showing a
				// partial ranking.
				finish();
				return;
			}
			entries.add(entry);
		}
		Collections.sort(entries, new RankComparator());

		RankingAdapter adapter = new RankingAdapter(this, entries);
		final ListView listview = findViewById(R.id.listview);
		listview.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_ranking, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Like shareRanking, the tap does nothing when no store app is installed.
			case R.id.menu_review:
				Uri uri = Uri.parse("market://details?id=jp.gr.java_conf.cabegine.fortune_jugem");
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				catch (ActivityNotFoundException e)
				{
				}
				break;
			case R.id.menu_intent:
				shareRanking();
				break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Fills one listrow layout per Horoscope. It reuses convertView when the list recycles a row
	 * and inflates a new one only when none is given.
	 */
	private static class RankingAdapter extends ArrayAdapter<Horoscope>
	{
		private Context context;
		private LayoutInflater inflater;

		public RankingAdapter(Context context, List<Horoscope> objects)
		{
			super(context, R.layout.listrow, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Horoscope entry = getItem(position);
			View rowView = convertView;

			if (rowView == null)
			{
				rowView = inflater.inflate(R.layout.listrow, parent, false);
			}
			TextView txtRank = rowView.findViewById(R.id.rowTextViewRank);
			TextView txtSign = rowView.findViewById(R.id.rowTextViewSign);
			TextView txtLuckyItem = rowView.findViewById(R.id.rowTextViewItem);
			TextView txtLuckyColorCode = rowView.findViewById(R.id.rowTextViewColorCode);
			TextView txtLuckyColorName = rowView.findViewById(R.id.rowTextViewColorName);

			txtRank.setText(Integer.toString(entry.rank));
			txtSign.setText(Horoscope.toLocalSign(entry.sign, context));
			txtLuckyItem.setText(entry.luckyItem);
			// The color-code view shows the lucky color as its text color, not as text.
			txtLuckyColorCode.setTextColor(entry.color);
			txtLuckyColorName.setText(entry.colorName);

			return rowView;
		}

	}

}
