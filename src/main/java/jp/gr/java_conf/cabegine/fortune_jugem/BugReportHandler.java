/*
 * Saves crash traces to a private file and offers to mail them later. uncaughtException writes the
 * stack trace of any uncaught throwable into the app-private file "BugReport". It then passes the
 * crash on to the handler that was the default when this class loaded. When that file exists,
 * showBugReportDialog asks the user to post it. Post calls sendBugReport, which reads the file,
 * hands its text to a mail app through a SENDTO intent and deletes the file. Cancel only deletes
 * the file. The context comes from the constructor and is kept in a static field.
 */
package jp.gr.java_conf.cabegine.fortune_jugem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintWriter;

public class BugReportHandler implements Thread.UncaughtExceptionHandler
{
	/**
	 * Read once at class load, before any instance is installed, so it holds the handler in place
	 * before this one. uncaughtException passes each crash on to it after writing the file, so the
	 * usual crash handling still runs.
	 */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private static Context appContext;

	public BugReportHandler(Context applicationContext)
	{
		// The field is static, so every instance shares the context passed to the most recent
		// constructor.
		appContext = applicationContext;
	}

	public static void showBugReportDialog(final Activity activity)
	{
		final File file = activity.getFileStreamPath("BugReport");
		if (file.exists() == false)
		{
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("ERROR");
		builder.setMessage("予期しないエラーが発生しました。開発元にエラーを送信してください。");
		builder.setPositiveButton("Post", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int i)
			{
				sendBugReport(activity, file);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int i)
			{
				file.delete();
			}
		});
		builder.show();
	}

	private static void sendBugReport(Activity activity, File file)
	{
		StringBuilder line = new StringBuilder();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			while (true)
			{
				String text = reader.readLine();
				if (text == null)
				{
					break;
				}
				// readLine strips line endings, so each line gets its newline back here.
				line.append(text + "\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				reader.close();
			}
			catch (Exception ex)
			{
			}
		}

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:bugreport@mail.example"));
		intent.putExtra(Intent.EXTRA_SUBJECT, "[BugReport] 2131558443");
		intent.putExtra(Intent.EXTRA_TEXT, line.toString());
		activity.startActivity(intent);
		// The file is deleted right after the mail app starts, so the dialog is not offered again
		// whether or not the mail is actually sent.
		file.delete();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(appContext.openFileOutput("BugReport", Context.MODE_PRIVATE));
			ex.printStackTrace(writer);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
		defaultHandler.uncaughtException(thread, ex);
	}

}
