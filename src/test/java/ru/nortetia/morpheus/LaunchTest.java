/*
 * Checks what a launch without extras shows: three tabs with their English labels, the program tab
 * selected, the idle status and the Start button, and the stored defaults. The defaults are
 * bedtime hour 22, wake hour 8, and volume bars of 55, 30 and 75 percent. These are the same
 * shares that the alarm and marker tests expect on the stream.
 */
package ru.nortetia.morpheus;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTabHost;

public class LaunchTest extends AppTest
{
	@Test
	public void plainLaunchShowsMainScreenWithDefaultSettings()
	{
		MainActivity activity = launch(null);

		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		ShadowTabHost shadowTabs = Shadows.shadowOf(tabs);
		assertEquals("Program", Shadows.shadowOf(shadowTabs.getSpecByTag("program")).getIndicatorLabel());
		assertEquals("Setup", Shadows.shadowOf(shadowTabs.getSpecByTag("setup")).getIndicatorLabel());
		assertEquals("Description", Shadows.shadowOf(shadowTabs.getSpecByTag("help")).getIndicatorLabel());
		assertEquals("program", tabs.getCurrentTabTag());
		assertEquals(activity.getString(R.string.not_run_program),
				((TextView) activity.findViewById(R.id.statusText)).getText().toString());
		assertEquals(activity.getString(R.string.bt_start),
				((Button) activity.findViewById(R.id.butStart)).getText().toString());

		TimePicker wake = (TimePicker) activity.findViewById(R.id.wakeText);
		TimePicker sleep = (TimePicker) activity.findViewById(R.id.sleepText);
		// getCurrentHour returns an Integer, so the cast makes the call resolve to
		// assertEquals(long, long).
		assertEquals(8, (int) wake.getCurrentHour());
		assertEquals(22, (int) sleep.getCurrentHour());
		assertEquals(55, ((SeekBar) activity.findViewById(R.id.dayVolumeBar)).getProgress());
		assertEquals(30, ((SeekBar) activity.findViewById(R.id.nightVolumeBar)).getProgress());
		assertEquals(75, ((SeekBar) activity.findViewById(R.id.alarmVolumeBar)).getProgress());
	}
}
