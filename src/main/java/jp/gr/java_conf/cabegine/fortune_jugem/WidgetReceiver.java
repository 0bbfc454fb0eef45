/*
 * Receives the tap broadcast that Widget attaches to each widget and opens MainActivity with that
 * widget's id, using 0 when the extra is missing. NEW_TASK is added because the start comes from a
 * receiver rather than an activity. A null intent or null context makes it do nothing.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class WidgetReceiver extends BroadcastReceiver
{
	public static final String OPEN_ACTIVITY = "jp.gr.java_conf.cabegine.fortune_jugem.OPEN_ACTIVITY";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = (intent != null)? intent.getAction(): null;
		if (OPEN_ACTIVITY.equals(action))
		{
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("id", intent.getIntExtra("id", 0));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (context != null)
			{
				context.startActivity(i);
			}
		}
	}

}
