package ru.nortetia.morpheus;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part shared by the tests: sounds that Robolectric can "play", the saved settings the
 * app reads, launches with the extras that Generator puts in, and taps on buttons by their text.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	static final int HOUR = 3600, DAY = 86400;

	Context context;

	@Before
	public void setUpHost()
	{
		context = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The app's static state outlives an activity; each test starts as a fresh process would.
		Shell.wl = null;
		Generator.mediaPlayer = null;
		Generator.mainContext = context;
		Settings.sPref = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
		Settings.loadSettings(context);
	}

	/** Saves a program state, with the sleep window put around the current moment or away from it. */
	void save(boolean active, int mode, boolean asleep)
	{
		int now = Shell.getSecInDay(Shell.getSecNow());
		Settings.active = active;
		Settings.start = active ? Shell.getTodayMin() : 0;
		Settings.programREM = mode;
		Settings.sleep = (now + (asleep ? DAY - HOUR : 3 * HOUR)) % DAY;
		Settings.wake = (now + (asleep ? 3 * HOUR : DAY - 3 * HOUR)) % DAY;
		Settings.saveSettings();
	}

	ShadowAlarmManager alarms()
	{
		return Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	MainActivity launch(String extra)
	{
		Intent intent = new Intent(context, MainActivity.class);
		if (extra != null) intent.putExtra(extra, true);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	static List<TextView> withText(View view, String text, List<TextView> found)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			found.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				withText(((ViewGroup) view).getChildAt(i), text, found);
		return found;
	}

	static boolean shows(Activity activity, int textId)
	{
		return !withText(activity.getWindow().getDecorView(), activity.getString(textId),
				new ArrayList<TextView>()).isEmpty();
	}

	static void click(Activity activity, String text, int index)
	{
		withText(activity.getWindow().getDecorView(), text, new ArrayList<TextView>()).get(index)
				.performClick();
	}

	static void click(Activity activity, int textId)
	{
		click(activity, activity.getString(textId), 0);
	}
}
