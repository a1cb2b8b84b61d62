/*
 * Checks Generator's scheduling rules directly, without launching an activity. It covers whether a
 * moment lies in the sleep window, which count a moment gets from dreamStart, the spread of the
 * next interval, and the alarms that setAlarm and run leave in the shadow alarm manager. Each test
 * sets the Settings fields it relies on itself.
 */
package ru.nortetia.morpheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** The rules under the schedule: sleep windows, phases, day intervals and the alarms set. */
public class GeneratorTest extends AppTest
{
	// Today at the given local time, in seconds.
	static long at(int hour, int minute)
	{
		// The millisecond field is not cleared, but the integer division by 1000 drops it, so the
		// result is whole seconds.
		Calendar cld = Calendar.getInstance();
		cld.set(Calendar.HOUR_OF_DAY, hour);
		cld.set(Calendar.MINUTE, minute);
		cld.set(Calendar.SECOND, 0);
		return cld.getTimeInMillis() / 1000;
	}

	@Test
	public void sleepingFollowsTheWindowOnEitherSideOfNoonAndDreamMode()
	{
		Settings.dreamMode = false;
		// The window 22:00 to 07:00 wraps past midnight, so 23:00 and 03:00 count as sleeping and
		// noon does not. dreamMode is cleared first because with it set, noon counts too.
		Settings.sleep = 22 * HOUR;
		Settings.wake = 7 * HOUR;
		assertTrue(Generator.sleeping(at(23, 0)));
		assertTrue(Generator.sleeping(at(3, 0)));
		assertFalse(Generator.sleeping(at(12, 0)));

		Settings.sleep = 1 * HOUR;
		assertTrue(Generator.sleeping(at(3, 0)));
		assertFalse(Generator.sleeping(at(0, 30)));
		assertFalse(Generator.sleeping(at(23, 0)));

		Settings.dreamMode = true;
		assertTrue(Generator.sleeping(at(12, 0)));
	}

	@Test
	public void remCountTakesASlightlyLateAlarmIntoTheNextPhase()
	{
		Settings.dreamStart = 1000000;
		// Phases are 5400 s long from dreamStart. The expected count is 2 at 120 s past the first
		// boundary, 3 at 240 s past it, and 4 at 170 s past the third boundary.
		assertEquals(1, Generator.getRemCount(1000000 + 100));
		assertEquals(2, Generator.getRemCount(1000000 + 5400 + 120));
		assertEquals(3, Generator.getRemCount(1000000 + 5400 + 240));
		assertEquals(4, Generator.getRemCount(1000000 + 3 * 5400 + 170));
	}

	@Test
	public void nextDelayIsNinetyMinutesOnAverageWithASpreadWideningToDaySeven()
	{
		assertEquals(5400, Generator.nextDelay(1));
		assertEquals(5400, Generator.nextDelay(8));
		// Each range is centred on 5400, for example 5137 + 5663 = 10800. The widths grow from 526
		// on day 2 to 5820 on day 7.
		int[][] bounds = { { 5137, 5663 }, { 4975, 5825 }, { 4712, 6088 }, { 4288, 6512 },
				{ 3601, 7199 }, { 2490, 8310 } };
		for (int day = 2; day <= 7; day++)
		{
			long sum = 0;
			int min = Integer.MAX_VALUE, max = 0;
			for (int i = 0; i < 400; i++)
			{
				int delay = Generator.nextDelay(day);
				sum += delay;
				min = Math.min(min, delay);
				max = Math.max(max, delay);
			}
			assertTrue(min >= bounds[day - 2][0] && max <= bounds[day - 2][1]);
			assertEquals(5400, sum / 400, 300);
			// The observed spread must exceed the previous day's allowed width; on day 3 that
			// means max - min > 5663 - 5137 = 526.
			if (day > 2) assertTrue(max - min > bounds[day - 3][1] - bounds[day - 3][0]);
		}
	}

	@Test
	public void setAlarmIgnoresPastTimesAndStoresMilliseconds()
	{
		Settings.alarmTime = 0;
		Generator.setAlarm(Shell.getSecNow() - 10, false, 0, 0);
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals(0, Settings.alarmTime);

		long time = Shell.getSecNow() + HOUR;
		Generator.setAlarm(time, false, 0, 0);
		assertEquals(time * 1000, Settings.alarmTime);
		assertEquals(time * 1000, alarms().getScheduledAlarms().get(0).triggerAtTime);
	}

	// The third phase: markers without an alarm, 13 of them for pattern C.
	@Test
	public void remMarkersHaveDistinctRequestCodesAndTheirZones()
	{
		// The program runs in mode 3 with now inside the sleep window, and dreamStart sits 60 s
		// into the third 5400 s phase.
		save(true, 3, true);
		Settings.programABC = 3;
		Settings.dreamStart = Shell.getSecNow() - 2 * 5400 - 60;
		Settings.saveSettings();
		assertFalse(Generator.run(false));

		// Markers are keyed by request code, so two sharing a code would collapse into one entry
		// and fail the count of 16.
		Map<Integer, Integer> zones = new HashMap<Integer, Integer>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
		{
			ShadowPendingIntent pending = shadowOf(alarm.operation);
			if (pending.getSavedIntent().getBooleanExtra("Marker", false))
				zones.put(pending.getRequestCode(), pending.getSavedIntent().getIntExtra("Zone", -1));
			else
				assertEquals(0, pending.getRequestCode());
		}
		assertEquals(3 + 13, zones.size());
		assertEquals(4, (int) zones.get(1));
		assertEquals(0, (int) zones.get(2));
		assertEquals(4, (int) zones.get(3));
		for (int code = 4; code <= 16; code++)
			assertTrue(zones.get(code) >= 1 && zones.get(code) <= 3);
	}
}
