/*
 * Covers the home-screen widget: WidgetConfig saving a widget's sign and colours in its own
 * preferences, Widget drawing from those and the cached fortune, the choice of layout by width and
 * host, the error shown when no entry exists, and a tap opening MainActivity over the lock screen.
 * placed() writes a configuration directly. update() sends the same broadcast the app sends, then
 * idles so the RemoteViews are applied before ShadowAppWidgetManager.getViewFor is read.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest
{
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager widgets = shadowOf(manager);

	private static int background(View view)
	{
		// Widget and preview backgrounds are plain ColorDrawables, so their colour can be read
		// back as an ARGB int.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private String widgetText(int id, int viewId)
	{
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	@Test
	public void configurationSavesTheWidgetsSignAndColours()
	{
		Intent intent = new Intent(app, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		WidgetConfig activity = Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
		TextView preview = activity.findViewById(R.id.widget_preview);
		// The preview starts at RGB 255,102,153. Setting the G bar to 0 gives 255,0,153.
		assertEquals(Color.rgb(255, 102, 153), background(preview));
		((SeekBar) activity.findViewById(R.id.colorPickerSeekBarG)).setProgress(0);
		assertEquals(Color.rgb(255, 0, 153), background(preview));
		((CheckBox) activity.findViewById(R.id.switch_text_white)).setChecked(true);
		assertEquals(Color.WHITE, preview.getCurrentTextColor());
		((CheckBox) activity.findViewById(R.id.switch_back_alpha)).setChecked(true);
		((Spinner) activity.findViewById(R.id.Spinner1)).setSelection(3);
		// Until menu_set is chosen, the result stays RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

		// menu_set saves into the preferences file Widget7, named for the id: spinner index 3 as
		// ♋蟹座, alpha 0xAA from the alpha switch, the RGB bars, and white text. It then broadcasts
		// an update for id 7 and finishes with RESULT_OK.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_set));
		SharedPreferences saved = app.getSharedPreferences("Widget7", Context.MODE_PRIVATE);
		assertEquals("♋蟹座", saved.getString("sign", null));
		assertEquals(0xAA, saved.getInt("colorA", 0));
		// colorG is read with a default of -1, so a missing key cannot pass as the expected 0.
		assertEquals(Color.rgb(255, 0, 153), Color.rgb(saved.getInt("colorR", 0), saved.getInt("colorG", -1), saved.getInt("colorB", 0)));
		assertEquals(Color.WHITE, saved.getInt("colorText", 0));
		Intent update = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
		assertArrayEquals(new int[] { 7 }, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertTrue(activity.isFinishing());
	}

	/** A placed widget, configured as WidgetConfig saves it: white text on navy. */
	private int placed(String sign)
	{
		int id = widgets.createWidget(Widget.class, R.layout.widget_main);
		// Writes under WidgetConfig.getPreferences for the id the same keys menu_set saves: opaque
		// alpha, RGB 0,0,0x80 and white text.
		WidgetConfig.getPreferences(app, id).edit().putString("sign", sign).putInt("colorA", 0xFF).putInt("colorR", 0)
				.putInt("colorG", 0).putInt("colorB", 0x80).putInt("colorText", Color.WHITE).commit();
		return id;
	}

	/** The update broadcast, as WidgetConfig and BootService.refreshWidgets send it. */
	private void update(int id)
	{
		app.sendBroadcast(new Intent(app, Widget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id }));
		idle();
	}

	private static Bundle options(int width, int category)
	{
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, category);
		return options;
	}

	@Test
	public void aConfiguredWidgetIsDrawnInItsColoursAndSize() throws Exception
	{
		server(true);
		int unconfigured = widgets.createWidget(Widget.class, R.layout.widget_main);
		// A widget with no saved configuration draws an empty sign line rather than failing.
		update(unconfigured);
		assertEquals("", widgetText(unconfigured, R.id.textViewSign));

		int id = placed("♌獅子座");
		update(id);
		Horoscope h = cached("獅子座");
		View view = widgets.getViewFor(id);
		assertEquals("♌獅子座", widgetText(id, R.id.textViewSign));
		assertEquals(formatted(R.string.shortDateFormat, new Date()), widgetText(id, R.id.textViewDate));
		assertEquals(h.luckyItem, widgetText(id, R.id.textViewLuckyItemName));
		assertEquals(h.colorName, widgetText(id, R.id.textViewLuckyColorName));
		assertEquals(h.comment, widgetText(id, R.id.textViewComment));
		assertEquals(Color.rgb(0, 0, 0x80), background(view.findViewById(R.id.widget_layout_main)));
		assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.textViewLuckyItemName)).getCurrentTextColor());
		assertEquals(h.color, ((TextView) view.findViewById(R.id.textViewLuckyColorCode)).getCurrentTextColor());
		// The comment's background is translucent black 0x88000000, separate from the navy layout
		// colour.
		assertEquals(0x88000000, background(view.findViewById(R.id.textViewComment)));
		// With the server stopped and every default preference cleared, a new update still draws
		// today's short date rather than the error text.
		stopServer();
		pref.edit().clear().commit();
		update(id);
		assertEquals(formatted(R.string.shortDateFormat, new Date()), widgetText(id, R.id.textViewDate));

		// Options for a 150 dp wide home-screen widget switch it to the compact layout: a
		// one-character sign, a veryShortDateFormat date, the item, and no comment view.
		widgets.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(app, manager, id,
				options(150, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN));
		assertEquals("♌", widgetText(id, R.id.textViewShortSign));
		assertEquals(formatted(R.string.veryShortDateFormat, new Date()), widgetText(id, R.id.textViewShortDate));
		assertEquals(h.luckyItem, widgetText(id, R.id.textViewLuckyItemName));
		assertNull(widgets.getViewFor(id).findViewById(R.id.textViewComment));
	}

	@Test
	public void theLayoutFollowsTheWidthAndTheHost()
	{
		int id = widgets.createWidget(Widget.class, R.layout.widget_main);
		Widget widget = new Widget();
		int home = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
		// The cases set the thresholds: 158 gives widget_minimum, 159 to 317 give widget_main, and
		// 318 gives widget_horizontal. The keyguard host is horizontal even at width 100, and null
		// options fall back to widget_main.
		Object[][] cases = { { options(158, home), R.layout.widget_minimum }, { options(159, home), R.layout.widget_main },
				{ options(317, home), R.layout.widget_main }, { options(318, home), R.layout.widget_horizontal },
				{ options(100, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD), R.layout.widget_horizontal },
				{ null, R.layout.widget_main } };
		for (Object[] c : cases)
		{
			// The options change goes through a fresh Widget instance, yet the static
			// getLayoutIdForWidget reads the choice back by id, so the choice is kept per id
			// outside the instance.
			widget.onAppWidgetOptionsChanged(app, manager, id, (Bundle) c[0]);
			assertEquals(c[1], Widget.getLayoutIdForWidget(app, id));
		}
	}

	@Test
	public void withoutAnEntryTheWidgetShowsTheError() throws Exception
	{
		// The server stays stopped, so no fortune is cached. The date line shows
		// error_widget_update, and Horoscope.load finds nothing in the widget's preferences.
		int id = placed("♈牡羊座");
		update(id);
		assertEquals(app.getString(R.string.error_widget_update), widgetText(id, R.id.textViewDate));
		assertNull(Horoscope.load(WidgetConfig.getPreferences(app, id)));
	}

	@Test
	public void aTapOpensThatWidgetsFortuneOverTheLockScreen() throws Exception
	{
		server(true);
		int id = placed("♑山羊座");
		update(id);
		widgets.getViewFor(id).performClick();
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getIntExtra("id", 0));

		// Changing colorB after the tap shows that opening MainActivity from the widget redraws it
		// with the current configuration.
		WidgetConfig.getPreferences(app, id).edit().putInt("colorB", 0x40).commit();
		MainActivity fromWidget = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		waitFor(() -> fromWidget.findViewById(R.id.ScrollView).getVisibility() == View.VISIBLE);
		assertEquals(Color.rgb(0, 0, 0x40), background(widgets.getViewFor(id).findViewById(R.id.widget_layout_main)));
		// Opened from a widget, MainActivity shows over the lock screen and selects that widget's
		// sign, index 9 for ♑山羊座.
		assertTrue((fromWidget.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
		assertEquals(9, ((Spinner) fromWidget.findViewById(R.id.Spinner1)).getSelectedItemPosition());
		assertTrue(text(fromWidget, R.id.textViewRank).startsWith("♑山羊座は"));

		// Screen off finishes only the activity opened from a widget; the one launched normally
		// stays open.
		MainActivity launched = Robolectric.buildActivity(MainActivity.class).setup().get();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertTrue(fromWidget.isFinishing());
		assertFalse(launched.isFinishing());

		// An OPEN_ACTIVITY broadcast to Widget with an id starts MainActivity with that id, as the
		// tap did.
		app.sendBroadcast(new Intent(app, Widget.class).setAction(WidgetReceiver.OPEN_ACTIVITY).putExtra("id", id));
		idle();
		assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra("id", 0));
	}
}
