/*
 * Shows the horoscope for a sign picked in a spinner. From there the user can share it, open the
 * lucky item as a link, or open a ranking. Each fetch shows a progress dialog and runs a
 * HoroscopeFetcher on a new thread. The fetcher signals FortuneHandler or RankingHandler, which
 * read the JSON stored under "json", dismiss the dialog, and then either fill the views or start
 * RankingActivity. The sign index under "sign" is shared with BootService. A shown fortune is
 * parceled under today's yyyyMMdd key, so recreating the activity on the same day skips the fetch.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.IdRes;

import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Last parsed horoscope. It is null until a fetch succeeds or state is restored, and
	 * showFortune needs it to be non-null.
	 */
	private Horoscope fortune = null;
	/**
	 * Widget id from the launching intent; 0 means the activity was opened normally rather than
	 * from a widget.
	 */
	int widgetId = 0;
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only widget-launched instances close when the screen turns off; a normal launch
			// ignores the broadcast.
			if (widgetId != 0)
			finish();
		}
	};
	/**
	 * Both handlers are built on the main thread along with the activity, so their messages are
	 * handled there and can touch views.
	 */
	FortuneHandler fortuneHandler = new FortuneHandler(this);
	RankingHandler rankingHandler = new RankingHandler(this);
	private ProgressDialog progressDialog;
	
	/**
	 * setRequest must be called before each fetch starts, because handleMessage uses the stored
	 * request, spinner, sign and date. A newer request overwrites them.
	 */
	private static class FortuneHandler extends Handler {

		private HoroscopeFetcher request;
		private Spinner spinner;
		private String sign;
		private Date date;
		private final WeakReference<MainActivity> activityRef;
		private boolean save;

		public FortuneHandler(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		public void setRequest(HoroscopeFetcher request, Spinner spinner, String sign, Date date, boolean save) {
			this.request = request;
			this.spinner = spinner;
			this.sign = sign;
			this.date = date;
			this.save = save;
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			String json = pref.getString("json", null);
			
			activity.progressDialog.dismiss();
			Resources res = activity.getResources();

			// A missing "json" entry is treated as a connection failure.
			if (json == null) {
				activity.showMessageDialog(res.getText(R.string.error_title_connect), res.getText(R.string.error_connect));
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				return;
			}
			// Parsed for the requested sign and date (today or tomorrow), using the fetcher's
			// formatted form of that date.
			activity.fortune = Horoscope.fromJson(json,
					Horoscope.toJapaneseSign(sign, activity), date, request.getFormattedDate());
			if (activity.fortune == null) {
				activity.showMessageDialog(res.getText(R.string.error_title_parse), res.getText(R.string.error_parse));
				return;
			}
			// Only fetches the user starts store the spinner position and refresh the notification
			// and widgets. The automatic fetch in onCreate passes save=false because its sign was
			// already read from storage.
			if (save) {
				// The position is read when the result arrives, not when the request was made.
				pref.edit().putInt("sign", spinner.getSelectedItemPosition()).commit();
				try {
					BootService.refreshWidgets(activity);
				} catch (Exception e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			activity.showFortune();
		}
	}

	/**
	 * Checks only that fetched JSON is present and does not parse it. RankingActivity receives
	 * just the saved sign name under "saved", and only when one exists.
	 */
	private static class RankingHandler extends Handler {
		private final WeakReference<MainActivity> activityRef;

		public RankingHandler(MainActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			String json = pref.getString("json", null);
			
			activity.progressDialog.dismiss();
			Resources res = activity.getResources();

			if (json == null) {
				activity.showMessageDialog(res.getText(R.string.error_title_connect), res.getText(R.string.error_connect));
				if (activity.progressDialog != null) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				return;
			}
			Spinner spinner = activity.findViewById(R.id.Spinner1);
			int position = pref.getInt("sign", -1);
			Intent intent = new Intent(activity, RankingActivity.class);
			if (position != -1) {
				// The highlighted sign comes from the saved preference, not from the current
				// spinner selection.
				intent.putExtra("saved", spinner.getItemAtPosition(position).toString());
			}
			activity.startActivity(intent);
		}
	}

	private void setTextViewText(@IdRes int id, String text) {
		TextView text_view = findViewById(id);
		text_view.setText(text);
	}

	/**
	 * The name is URL-encoded twice, so "a b" becomes "a+b" and then "a%2Bb", and every '%' from
	 * the first pass becomes "%25". If encoding fails, no link is opened.
	 */
	private void openAffiliateLink(String name) {
		String encodeName;
		try {
			encodeName = URLEncoder.encode(name, "UTF-8");
			encodeName = URLEncoder.encode(encodeName, "UTF-8");
		} catch (Exception e) {
			return;
		}
		Resources res = getResources();
		// The link is the prefix resource, then the encoded name, then the suffix resource.
		String tag = res.getString(R.string.aff_prefix) + encodeName + res.getString(R.string.aff_suffix);
		Uri uri = Uri.parse(tag);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public static boolean isHoneycombOrNewer() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * True only on API 11 or later with the extra-large screen size class.
	 */
	public static boolean isLargeScreen(Context context) {
		return isHoneycombOrNewer() &&
				(context.getResources().getConfiguration().screenLayout &
						Configuration.SCREENLAYOUT_SIZE_MASK) ==
						Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	private void applyLayout() {
		int orientation = getResources().getConfiguration().orientation;
		int layout = R.layout.activity_main;

		// The landscape layout is used only on extra-large screens in landscape; every other case
		// uses activity_main.
		if (isLargeScreen(this) && (orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			layout = R.layout.activity_landscape;
		}
		setContentView(layout);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The old spinner is read before setContentView replaces the views, so its adapter and
		// selection can be carried over.
		Spinner old = findViewById(R.id.Spinner1);
		applyLayout();
		super.onConfigurationChanged(newConfig);
		// The new layout's views get the listeners, the signs, the chosen sign and the fortune again.
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.textViewLuckyItemName).setOnClickListener(this);
		Spinner spinner = findViewById(R.id.Spinner1);
		spinner.setAdapter(old.getAdapter());
		spinner.setSelection(old.getSelectedItemPosition());
		if (fortune != null)
			showFortune();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		applyLayout();
		
		Context context = getApplicationContext();

		// Set on each create and applies process-wide, replacing any earlier default handler.
		Thread.setDefaultUncaughtExceptionHandler(new BugReportHandler(context));
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// Registration errors are ignored; the receiver only has an effect for widget launches.
		try {
			registerReceiver(screenOffReceiver, filter);
		} catch (RuntimeException e) {
		}
		
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.textViewLuckyItemName).setOnClickListener(this);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.sign, android.R.layout.simple_spinner_dropdown_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = findViewById(R.id.Spinner1);
		spinner.setAdapter(adapter);

		int spinnerPosition = -1;

		widgetId = getIntent().getIntExtra("id", 0);
		// Widget launch: the sign name comes from that widget's own file (widget 7 reads
		// "Widget7") and is matched against the sign array. If nothing matches, position stays -1
		// and no fetch starts.
		if (0 != widgetId) {
			// ウィジェットを更新
			Intent intent = new Intent(context, Widget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
			sendBroadcast(intent);

			// ロック画面の上に表示し、キーガードを解除する
			final Window win = getWindow();
			win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

			SharedPreferences sp = getSharedPreferences("Widget" + widgetId, Context.MODE_PRIVATE);
			String sign = sp.getString("sign", null);
			Resources res = getResources();
			String[] signs = res.getStringArray(R.array.sign);
			for (int i = 0; i < signs.length; i++) {
				if (signs[i].equals(sign)) {
					spinnerPosition = i;
					break;
				}
			}
		} else {
			// Normal launch: uses the same fallback as BootService, reading the private "pref"
			// file and copying any index it finds into default preferences.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			spinnerPosition = pref.getInt("sign", -1);
			
			if (spinnerPosition == -1) {
				SharedPreferences sp = getSharedPreferences("pref", Context.MODE_PRIVATE);
				spinnerPosition = sp.getInt("sign", -1);
				if (spinnerPosition != -1) {
					pref.edit().putInt("sign", spinnerPosition).commit();
				}
			}
		}
		if (spinnerPosition != -1) {
			spinner.setSelection(spinnerPosition);
			boolean isRequest = true;
			// If the saved bundle holds today's key, onRestoreInstanceState restores the fortune,
			// so no fetch is made. A bundle from an earlier day leads to a new fetch.
			if (savedInstanceState != null &&
					savedInstanceState.containsKey(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()))) {
				isRequest = false;
			}
			if (isRequest) {
				requestFortune(new Date(), false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(screenOffReceiver);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Back, on key release, moves the task to the background instead of finishing, so the
			// activity and its fortune stay alive.
			moveTaskToBack(true);
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.textViewLuckyItemName:
			// アフィリンク
			TextView t = (TextView) v;
			String name = t.getText().toString();
			openAffiliateLink(name);
			return;
		case R.id.button1:
			// The button fetches today's fortune and saves the current selection.
			requestFortune(new Date(), true);
			return;
		default:
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_intent:
			// Sharing reads the result views, so it is refused until a fortune exists.
			if (fortune == null) {
				showMessageDialog(null, getResources().getText(R.string.message_intent_nodata));
				break;
			}
			shareFortune();
			break;
		case R.id.menu_ranking:
			requestRanking(new Date());
			break;
		case R.id.menu_review:
			// マーケットのレビューページ
			Uri uri = Uri.parse("market://details?id=jp.gr.java_conf.sampledev.fortune_jugem");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.menu_tomorrow:
			// Tomorrow is the current time plus one calendar day; like the button, this fetch
			// saves the selection.
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.setTimeInMillis(System.currentTimeMillis());
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);
			requestFortune(tomorrow.getTime(), true);
			break; 
		}
		// Returns true for every item, whether or not it matched a case.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// The key is the current day, so a bundle saved on an earlier day restores nothing.
		String key = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		if (state.containsKey(key)) {
			fortune = state.getParcelable(key);
			if (fortune == null) {
				Resources res = getResources();
				showMessageDialog(res.getText(R.string.error_title_parse), res.getText(R.string.error_parse));
				return;
			}
			showFortune();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String key = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
		// Saved only once a fortune is shown; otherwise onCreate fetches again.
		if (fortune != null)
			outState.putParcelable(key, fortune);
	}

	@Override
	protected void onStart() {
		super.onStart();

		BugReportHandler.showBugReportDialog(this);
	}

	private void requestRanking(Date date) {
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.message_get_ranking));
		progressDialog.show();
		
		// The fetcher gets the application context, and the result comes back through
		// rankingHandler, which holds this activity only weakly.
		HoroscopeFetcher task = new HoroscopeFetcher(getApplicationContext(), date);
		task.setHandler(rankingHandler);
		Thread thread = new Thread(task);
		thread.start();
	}

	private void requestFortune(Date date, boolean save) {
		// Each fortune request also loads a fresh ad into the banner.
		AdRequestHelper adHelper = new AdRequestHelper();
		AdView adView = findViewById(R.id.adView);
		adHelper.loadAd(adView);
		
		progressDialog = new ProgressDialog(MainActivity.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.message_fortune));
		progressDialog.show();

		HoroscopeFetcher task = new HoroscopeFetcher(getApplicationContext(), date);
		Spinner spinner = findViewById(R.id.Spinner1);
		// The sign name is captured now, so changing the spinner during the fetch does not change
		// which sign is parsed.
		String sign = spinner.getSelectedItem().toString();
		fortuneHandler.setRequest(task, spinner, sign, date, save);
		task.setHandler(fortuneHandler);
		Thread thread = new Thread(task);
		thread.start();
		
	}

	private void showFortune() {
		Resources res = getResources();
		
		Spinner s = findViewById(R.id.Spinner1);
		String sign = s.getSelectedItem().toString();

		SimpleDateFormat format =
				new SimpleDateFormat(res.getString(R.string.dateFormat), Locale.JAPANESE);
		// The window title is the fortune's date in the localized dateFormat pattern; the rank
		// line uses the spinner's current sign name.
		String title = format.format(fortune.date);
		setTitle(title);
		String rank = String.format(
				res.getString(R.string.Rank), sign, fortune.rank);

		setTextViewText(R.id.textViewRank, rank);
		// Each score is turned into a row of filled and empty stars by Horoscope.makeRating.
		setTextViewText(R.id.textViewTotalPoint, Horoscope.makeRating(fortune.total, '★', '☆'));
		setTextViewText(R.id.textViewLovePoint, Horoscope.makeRating(fortune.love, '★', '☆'));
		setTextViewText(R.id.textViewMoneyPoint, Horoscope.makeRating(fortune.money, '★', '☆'));
		setTextViewText(R.id.textViewJobPoint, Horoscope.makeRating(fortune.job, '★', '☆'));
		setTextViewText(R.id.textViewLuckyItemName, fortune.luckyItem);
		((TextView) findViewById(R.id.textViewLuckyColorCode)).setTextColor(fortune.color);
		setTextViewText(R.id.textViewLuckyColorName, fortune.colorName);
		setTextViewText(R.id.textViewComment, fortune.comment);

		// The results area becomes visible only after every field has been filled.
		findViewById(R.id.ScrollView).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Builds the shared text from what the views currently show: each label is joined with its
	 * value, one pair per line, followed by the comment and the store link. It relies on
	 * showFortune having filled the views.
	 */
	private void shareFortune() {
	    Resources res = getResources();

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getTitle());
		intent.putExtra(Intent.EXTRA_TEXT,
				((TextView)findViewById(R.id.textViewRank)).getText().toString()
				+ '\n' + ((TextView)findViewById(R.id.textViewTotal)).getText()
				+ ((TextView)findViewById(R.id.textViewTotalPoint)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewLove)).getText()
				+ ((TextView)findViewById(R.id.textViewLovePoint)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewMoney)).getText()
				+ ((TextView)findViewById(R.id.textViewMoneyPoint)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewJob)).getText()
				+ ((TextView)findViewById(R.id.textViewJobPoint)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewLuckyItem)).getText()
				+ ((TextView)findViewById(R.id.textViewLuckyItemName)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewLuckyColor)).getText()
				+ ((TextView)findViewById(R.id.textViewLuckyColorName)).getText()
				+ '\n' + ((TextView)findViewById(R.id.textViewComment)).getText()
				+ "\n\n" + res.getString(R.string.store_url));

		try {
			startActivity(Intent.createChooser(intent, res.getText(R.string.message_intent)));
		} catch (ActivityNotFoundException e) {
			showMessageDialog(null, res.getText(R.string.message_intent_noapp));
		}
	}
	
	private void showMessageDialog(CharSequence title, CharSequence text) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// A null title leaves the dialog without a title; the OK button sets RESULT_OK.
		if (title != null)
			alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(text);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				setResult(RESULT_OK);
			}
		});
		alertDialogBuilder.create();
		alertDialogBuilder.show();
	}
}
