/*
 * Configuration screen started with a widget id. onCreate marks the result as cancelled and reads
 * the id from the intent. It then sets up a sign spinner, RGB seek bars that preview the
 * background color, and a checkbox for white text. saveSettings writes these into the per-widget
 * preferences file that Widget reads. It then broadcasts an update for that single id and returns
 * RESULT_OK with the id. getPreferences names that file as the widget class's simple name followed
 * by the id.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class WidgetConfig extends Activity
{
	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no extras, and saveSettings then saves and
	 * broadcasts under that value.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private View previewView;
	private SeekBar redSeekBar;
	private SeekBar greenSeekBar;
	private SeekBar blueSeekBar;

	/**
	 * Both the live change and the end of a drag recolor the preview from all three bars. The
	 * preview is always opaque, because the transparency checkbox is applied only when saving.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			previewView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			previewView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));
		}

	};

	public static SharedPreferences getPreferences(Context c, int appWidgetId)
	{
		// Must match the name saveSettings writes to; for example, widget id 12 maps to the file
		// "Widget12".
		return c.getSharedPreferences(Widget.class.getSimpleName() + appWidgetId, Context.MODE_PRIVATE);
	}

	private void saveSettings()
	{
		final Spinner spinnerSign = findViewById(R.id.Spinner1);
		String text = spinnerSign.getSelectedItem().toString();
		// ウィジェット毎の設定をIDをつけて保存する
		final SharedPreferences pref_id = getSharedPreferences(Widget.class.getSimpleName() + appWidgetId, Context.MODE_PRIVATE);
		boolean checked = ((CheckBox) findViewById(R.id.switch_back_alpha)).isChecked();
		// Alpha is 0xAA when the transparency box is checked and 0xFF (opaque) otherwise. The text
		// color is read back from the preview, where the checkbox listener set it to white or
		// black. commit writes synchronously, so the update broadcast below sees the new values.
		pref_id.edit().putString("sign", text).putInt("colorA", checked ? 0xAA : 0xFF).putInt("colorR", redSeekBar.getProgress()).putInt("colorG", greenSeekBar.getProgress())
				.putInt("colorB", blueSeekBar.getProgress()).putInt("colorText", ((TextView) findViewById(R.id.widget_preview)).getCurrentTextColor()).commit();

		// ウィジェットを更新
		Intent intent = new Intent(WidgetConfig.this, Widget.class);
		int ids[] = new int[] { appWidgetId };
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Sends the standard update action directly to Widget so it redraws only this id with the
		// new settings.
		sendBroadcast(intent);

		// 追加が成功したことをホームに返す
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// RESULT_OK with the id lets the host keep the widget. Without it, the cancelled result
		// set in onCreate stands.
		setResult(RESULT_OK, result);

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// 失敗時の戻り値を設定しておく
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		setResult(RESULT_CANCELED);

		AdRequestHelper adRequestHelper = new AdRequestHelper();
		AdView adView = findViewById(R.id.adView);
		adRequestHelper.loadAd(adView);

		previewView = findViewById(R.id.widget_preview);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sign, android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner spinnerSign = findViewById(R.id.Spinner1);
		spinnerSign.setAdapter(adapter);

		// Before Honeycomb there is no action bar for the menu_set item, so a visible button
		// triggers saving instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			Button setBtn = findViewById(R.id.button1);
			setBtn.setVisibility(View.VISIBLE);
			setBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					saveSettings();
				}
			});
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		redSeekBar = findViewById(R.id.colorPickerSeekBarR);
		// The starting color is RGB(255, 102, 153), used for the preview and saved as the
		// background unless the user moves a bar.
		redSeekBar.setProgress(255);
		redSeekBar.setOnSeekBarChangeListener(seekBarListener);
		greenSeekBar = findViewById(R.id.colorPickerSeekBarG);
		greenSeekBar.setProgress(102);
		greenSeekBar.setOnSeekBarChangeListener(seekBarListener);
		blueSeekBar = findViewById(R.id.colorPickerSeekBarB);
		blueSeekBar.setProgress(153);
		blueSeekBar.setOnSeekBarChangeListener(seekBarListener);
		previewView.setBackgroundColor(Color.rgb(redSeekBar.getProgress(), greenSeekBar.getProgress(), blueSeekBar.getProgress()));

		final CheckBox switchTextWhite = findViewById(R.id.switch_text_white);
		switchTextWhite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((TextView) previewView).setTextColor(switchTextWhite.isChecked() ? Color.WHITE : Color.BLACK);
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_config, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_set:
				saveSettings();
				break;
		}
		return true;
	}

}
