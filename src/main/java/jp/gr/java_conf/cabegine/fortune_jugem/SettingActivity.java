/*
 * Shows the preference screen and refreshes the fixed notification when either of its two switches
 * changes. onCreate puts a SettingsFragment in place and stores the application context in a
 * static field. It then registers that fragment as a listener on the default shared preferences.
 * The fragment reads both flags and passes them to BootService.updateNotification, showing any
 * exception's message as a toast.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SettingActivity extends PreferenceActivity
{
	private static Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		SettingsFragment fragment = new SettingsFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

		appContext = getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		OnSharedPreferenceChangeListener listener = fragment;
		// The listener is attached to the application-wide preferences, and each onCreate
		// registers the new fragment it just created.
		pref.registerOnSharedPreferenceChangeListener(listener);
	}

	public static class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			if ("fixedNotificationShown".equals(key) || "fixedNotificationIconShown".equals(key))
			{
				// Both flags are read when either key changes, so the notification always receives
				// the full current state. Each flag counts as false when unset.
				boolean isShowText = sharedPreferences.getBoolean("fixedNotificationShown", false);
				boolean isShowIcon = sharedPreferences.getBoolean("fixedNotificationIconShown", false);
				try
				{
					BootService.updateNotification(appContext, isShowText, isShowIcon);
				}
				catch (Exception e)
				{
					Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
