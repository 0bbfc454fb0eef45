/*
 * Drives MainActivity under Robolectric: the sign spinner and menu at start, fetching and showing
 * a day's fortune, merging tomorrow into the cache, the error dialogs, sharing, the store and shop
 * links, crash reports, recreation and the xlarge-land layout. Most tests reach a shown fortune
 * through AppTest.shown, which starts the server and runs the main looper until the ScrollView is
 * visible. By then the cached JSON in preferences holds the entries the assertions compare
 * against. RankingActivityTest also uses sharedText.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest
{
	private static String message(AlertDialog dialog)
	{
		// The message is read through the shadow, because AlertDialog itself has no getter for it.
		return shadowOf(dialog).getMessage().toString();
	}

	/** The text of the ACTION_SEND intent inside the chooser that the activity started. */
	static String sharedText(android.app.Activity activity)
	{
		// getNextStartedActivity removes the intent it returns, so a second call sees the activity
		// started after it.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void startsWithTheSignsAndItsMenu()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Spinner spinner = activity.findViewById(R.id.Spinner1);
		assertEquals(12, spinner.getCount());
		assertEquals("♈牡羊座", spinner.getItemAtPosition(0));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ScrollView).getVisibility());
		// No sign saved and no crash report: nothing is fetched and no dialog opens.
		assertNull(ShadowDialog.getLatestDialog());
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to inflate into. The options
		// menu is expected to hold five items.
		Menu menu = new PopupMenu(activity, spinner).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_tomorrow));
		assertEquals(5, menu.size());
	}

	@Test
	public void todaysFortuneIsShownAndTheChosenSignSaved() throws Exception
	{
		// Spinner index 4 is ♌獅子座, and the title is today's date in dateFormat.
		MainActivity activity = shown(4).get();
		assertTrue(text(activity, R.id.textViewRank).startsWith("♌獅子座は"));
		assertEquals(formatted(R.string.dateFormat, new Date()), activity.getTitle().toString());

		((Spinner) activity.findViewById(R.id.Spinner1)).setSelection(7);
		activity.findViewById(R.id.button1).performClick();
		waitFor(() -> text(activity, R.id.textViewRank).startsWith("♏蠍座"));
		Horoscope h = cached("蠍座");
		assertEquals("♏蠍座は" + h.rank + "位", text(activity, R.id.textViewRank));
		assertEquals(Horoscope.makeRating(h.total, '★', '☆'), text(activity, R.id.textViewTotalPoint));
		assertEquals(Horoscope.makeRating(h.love, '★', '☆'), text(activity, R.id.textViewLovePoint));
		assertEquals(Horoscope.makeRating(h.money, '★', '☆'), text(activity, R.id.textViewMoneyPoint));
		assertEquals(Horoscope.makeRating(h.job, '★', '☆'), text(activity, R.id.textViewJobPoint));
		assertEquals(h.luckyItem, text(activity, R.id.textViewLuckyItemName));
		assertEquals(h.colorName, text(activity, R.id.textViewLuckyColorName));
		assertEquals(h.color, ((TextView) activity.findViewById(R.id.textViewLuckyColorCode)).getCurrentTextColor());
		assertEquals(h.comment, text(activity, R.id.textViewComment));
		// The chosen spinner index replaces the sign saved before start, and a widget update
		// broadcast is sent.
		assertEquals(7, pref.getInt("sign", -1));
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE,
				shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void tomorrowIsMergedIntoTheCacheAndShown() throws Exception
	{
		MainActivity activity = shown(0).get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_tomorrow));
		// This is 24 hours ahead of now. The tomorrow item retitles the activity with that date
		// once its fetch returns, and the cache then holds both days, not only the newer one.
		Date tomorrow = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
		waitFor(() -> formatted(R.string.dateFormat, tomorrow).equals(activity.getTitle().toString()));
		JSONObject days = new JSONObject(pref.getString("json", "")).getJSONObject("horoscope");
		assertTrue(days.has(HoroscopeFetcher.formatDate(new Date())));
		assertTrue(days.has(HoroscopeFetcher.formatDate(tomorrow)));
	}

	@Test
	public void aFailedFetchEndsInTheErrorDialog() throws Exception
	{
		// A sign is saved, but AppTest left the server stopped, so the fetch at start fails.
		pref.edit().putInt("sign", 0).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the latest dialog is no longer the progress dialog. The first shown dialog
		// must be that progress dialog, and it must already be dismissed.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
		assertEquals(activity.getString(R.string.error_connect), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ScrollView).getVisibility());

		// With {} cached, the next press ends in error_parse rather than error_connect, even
		// though the server is still stopped.
		pref.edit().putString("json", "{}").commit();
		activity.findViewById(R.id.button1).performClick();
		waitFor(() -> message(ShadowAlertDialog.getLatestAlertDialog()).equals(activity.getString(R.string.error_parse)));
	}

	@Test
	public void sharingNeedsAFortuneThenSendsItsLines() throws Exception
	{
		// With no fortune shown, the share item only opens the no-data dialog and starts no
		// activity.
		MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
		empty.onOptionsItemSelected(new RoboMenuItem(R.id.menu_intent));
		assertEquals(empty.getString(R.string.message_intent_nodata), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertNull(shadowOf(empty).getNextStartedActivity());

		MainActivity activity = shown(2).get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_intent));
		String text = sharedText(activity);
		// The shared text is the shown lines joined by newlines under Japanese labels, then a
		// blank line and store_url.
		assertTrue(text.startsWith(text(activity, R.id.textViewRank) + "\n総合運："
				+ text(activity, R.id.textViewTotalPoint) + "\n恋愛運："));
		assertTrue(text.contains("\nラッキーアイテム：" + text(activity, R.id.textViewLuckyItemName) + "\n"));
		assertTrue(text.endsWith(text(activity, R.id.textViewComment) + "\n\n" + activity.getString(R.string.store_url)));
	}

	@Test
	public void reviewOpensTheMarket()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_review));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=jp.gr.java_conf.sampledev.fortune_jugem", intent.getDataString());
	}

	@Test
	public void luckyItemOpensTheShopLinkWithTheNameEncodedTwice() throws Exception
	{
		MainActivity activity = shown(1).get();
		String name = text(activity, R.id.textViewLuckyItemName);
		activity.findViewById(R.id.textViewLuckyItemName).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The item name is URL-encoded twice between aff_prefix and aff_suffix. For a non-ASCII
		// name the first pass yields %XX escapes, and the second pass turns each % into %25.
		assertEquals(activity.getString(R.string.aff_prefix) + URLEncoder.encode(URLEncoder.encode(name, "UTF-8"), "UTF-8")
				+ activity.getString(R.string.aff_suffix), intent.getDataString());
	}

	private void crash() throws InterruptedException
	{
		// The exception escapes on its own thread, so it reaches the default uncaught-exception
		// handler instead of failing the test. join waits until the BugReport file has been
		// written.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crashed for the report");
		});
		thread.start();
		thread.join();
	}

	@Test
	public void aCrashIsReportedAtTheNextStart() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		crash();
		File report = app.getFileStreamPath("BugReport");
		assertTrue(report.exists());

		// The next start finds BugReport and shows an ERROR dialog. Its positive button starts a
		// mailto SENDTO carrying the stack trace and deletes the file.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ERROR", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: crashed for the report"));
		assertFalse(report.exists());

		// A second crash checks the negative button: the report is deleted without sending any
		// mail.
		crash();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(report.exists());
	}

	@Test
	public void theFortuneSurvivesRecreationAndBackKeepsTheTask() throws Exception
	{
		ActivityController<MainActivity> controller = shown(3);
		String rank = text(controller.get(), R.id.textViewRank);
		// This is the progress dialog from the first fetch. It is still the latest dialog after
		// recreate, so recreating showed no new dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		controller.recreate();
		MainActivity activity = controller.get();
		assertEquals(rank, text(activity, R.id.textViewRank));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ScrollView).getVisibility());
		assertSame(progress, ShadowDialog.getLatestDialog());
		// After a configuration change, the rank text, spinner index 3 and the button's click
		// listener are all still in place.
		controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
		assertEquals(rank, text(activity, R.id.textViewRank));
		assertEquals(3, ((Spinner) activity.findViewById(R.id.Spinner1)).getSelectedItemPosition());
		assertTrue(activity.findViewById(R.id.button1).hasOnClickListeners());

		// Back is consumed by dispatchKeyEvent and moves the task to the back; the activity is not
		// finished.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void anXlargeLandscapeScreenUsesTheLandscapeLayout() throws Exception
	{
		MainActivity activity = shown(5).get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The xlarge-land qualifier selects a layout whose root LinearLayout is horizontal.
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) content.getChildAt(0)).getOrientation());
		assertTrue(text(activity, R.id.textViewRank).startsWith("♍乙女座"));
	}
}
