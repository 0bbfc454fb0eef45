/*
 * Checks RankingActivity as MainActivity opens it after a fetch for ♍乙女座: the twelve signs listed
 * in rank order with each row matching the cached entry, the share text, and the review link.
 * ranking() runs that whole path, so the rows come from today's fetched JSON.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class RankingActivityTest extends AppTest
{
	/** The ranking as MainActivity's menu_ranking opens it. */
	private RankingActivity ranking() throws Exception
	{
		MainActivity main = shown(5).get();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_ranking));
		// The looper is run until an intent is queued. peekNextStartedActivity leaves that intent
		// in place for getNextStartedActivity.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(RankingActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("♍乙女座", intent.getStringExtra("saved"));
		return Robolectric.buildActivity(RankingActivity.class, intent).setup().get();
	}

	private static String rowText(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listsTheTwelveSignsByRank() throws Exception
	{
		RankingActivity activity = ranking();
		ListView list = activity.findViewById(R.id.listview);
		assertEquals(12, list.getCount());
		String[] signs = activity.getResources().getStringArray(R.array.sign);
		for (int i = 0; i < 12; i++)
		{
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(Integer.toString(i + 1), rowText(row, R.id.rowTextViewRank));
			String sign = rowText(row, R.id.rowTextViewSign);
			assertTrue(Arrays.asList(signs).contains(sign));
			// Each row's sign has a one-character symbol before the name. substring(1) drops it to
			// look up the cached entry, whose rank must equal the row position plus one.
			Horoscope h = cached(sign.substring(1));
			assertEquals(i + 1, h.rank);
			assertEquals(h.luckyItem, rowText(row, R.id.rowTextViewItem));
			assertEquals(h.color, ((TextView) row.findViewById(R.id.rowTextViewColorCode)).getCurrentTextColor());
			assertEquals(h.colorName, rowText(row, R.id.rowTextViewColorName));
		}
	}

	@Test
	public void sharesOneBlockPerSignAndOpensTheReview() throws Exception
	{
		RankingActivity activity = ranking();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_intent));
		String text = MainActivityTest.sharedText(activity);
		// Splitting on blank lines gives twelve sign blocks in list order, with store_url as the
		// thirteenth block.
		String[] blocks = text.split("\n\n");
		assertEquals(13, blocks.length);
		assertEquals(activity.getString(R.string.store_url), blocks[12]);
		ListView list = activity.findViewById(R.id.listview);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("1 " + rowText(first, R.id.rowTextViewSign) + "\nラッキーアイテム：" + rowText(first, R.id.rowTextViewItem)
				+ "\nラッキーカラー：" + rowText(first, R.id.rowTextViewColorName), blocks[0]);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_review));
		Intent review = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, review.getAction());
		assertEquals("market://details?id=jp.gr.java_conf.cabegine.fortune_jugem", review.getDataString());
		// With checkActivities on, no installed activity resolves the market intent, so the review
		// item then starts nothing.
		shadowOf(app).checkActivities(true);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_review));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
