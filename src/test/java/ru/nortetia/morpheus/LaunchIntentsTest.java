/*
 * Launches MainActivity with the extras that Generator's alarms carry ("Alarm", "Marker" with
 * "Zone", and "Notify") and checks what each screen plays, schedules, saves and releases. Settings
 * are staged through save, which puts now inside or outside the sleep window. Because of that, the
 * same extra leads to a day alarm, a night alarm or a closing screen depending on the stored
 * state. Effects are read through Robolectric shadows: the player left in Generator.mediaPlayer,
 * the music stream volume, the latest wake lock, notifications and scheduled alarms.
 */
package ru.nortetia.morpheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The screens that Generator's alarms, markers and notification open. */
public class LaunchIntentsTest extends AppTest
{
	int streamVolume()
	{
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The share of the music stream's maximum is rounded down by integer division; with a maximum
	 * of 15, 55 percent gives 825 / 100 = 8.
	 */
	int share(int percent)
	{
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100;
	}

	@Test
	public void dayAlarmSignalsRemindsAndClosesReleasingEverything()
	{
		// Mode 0 with now three hours before bedtime, so the launch gets the day alarm.
		save(true, 0, false);
		long now = Shell.getSecNow();
		MainActivity activity = launch("Alarm");

		ShadowMediaPlayer player = shadowOf(Generator.mediaPlayer);
		assertEquals(R.raw.marker1, player.getSourceResId());
		assertEquals(share(55), streamVolume());
		// Finishing the marker sound must end that player and replace Generator.mediaPlayer with
		// the reminder sound.
		player.invokeCompletionListener();
		assertEquals(ShadowMediaPlayer.State.END, player.getState());
		assertEquals(R.raw.sound1, shadowOf(Generator.mediaPlayer).getSourceResId());
		assertEquals(777, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notes).getNotification("Morpheus", 1));
		// now was taken before the launch, so the 2000 ms tolerance covers the time the launch
		// itself takes.
		assertEquals((now + 5400) * 1000, Settings.alarmTime, 2000);
		assertEquals(Settings.alarmTime, alarms().getNextScheduledAlarm().triggerAtTime);

		assertEquals(Settings.hint, ((TextView) activity.findViewById(R.id.hintText)).getText().toString());
		assertNotNull(activity.findViewById(R.id.bellImage).getAnimation());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Answering no is expected to undo everything the alarm took: the wake lock, the
		// notification, the playing sound and the activity.
		click(activity, R.string.bt_dream_no);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertNull(shadowOf(notes).getNotification("Morpheus", 1));
		assertFalse(Generator.mediaPlayer.isPlaying());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dayAlarmInModesOneAndTwoGivesAdviceOnce()
	{
		save(true, 1, false);
		MainActivity activity = launch("Alarm");
		assertEquals(activity.getString(R.string.rcm_ok),
				((TextView) activity.findViewById(R.id.rcmAlarm)).getText().toString());
		assertTrue(Settings.rcmMessage);
		click(activity, R.string.bt_close);
		assertTrue(activity.isFinishing());

		Settings.rcmMessage = false;
		// With rcmMessage cleared again, the stored shift and marker scores of 2 pick the
		// alarm-shift and marker-low advice instead of rcm_ok.
		Settings.rcmAlarmShift = 2;
		Settings.rcmMarkerLoud = 2;
		Settings.saveSettings();
		activity = launch("Alarm");
		assertEquals(activity.getString(R.string.rcm_alarm_shift),
				((TextView) activity.findViewById(R.id.rcmAlarm)).getText().toString());
		assertEquals(activity.getString(R.string.rcm_marker_low),
				((TextView) activity.findViewById(R.id.rcmMarker)).getText().toString());

		// Kept so the test can show that the advice screen's wake lock is let go; the third launch
		// shows the bell screen rather than advice.
		PowerManager.WakeLock advice = ShadowPowerManager.getLatestWakeLock();
		activity = launch("Alarm");
		assertNotNull(activity.findViewById(R.id.bellImage));
		assertFalse(advice.isHeld());
	}

	@Test
	public void hintLeftWithHomeOrBackGivesUpItsWakeLock()
	{
		save(true, 0, false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("Alarm", true)).setup();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Leaving by Home must drop the lock, and coming back must take the same lock object
		// again.
		controller.userLeaving().pause().stop();
		assertFalse(lock.isHeld());
		controller.restart().resume();
		assertTrue(lock.isHeld());
		// Back also drops the lock, and instead of finishing it shows the main screen.
		controller.get().onBackPressed();
		assertFalse(lock.isHeld());
		assertNotNull(controller.get().findViewById(R.id.statusText));
	}

	@Test
	public void dayAlarmAfterTheSeventhDayEndsTheProgram()
	{
		save(true, 0, false);
		// start is counted in minutes, so this moves the program's first day seven days back.
		Settings.start -= 7 * 1440;
		Settings.saveSettings();
		MainActivity activity = launch("Alarm");
		assertTrue(shows(activity, R.string.finish_hint));
		Settings.loadSettings(context);
		assertFalse(Settings.active);
		assertEquals(0, Settings.alarmTime);
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		// An alarm left from the program closes at once, drawing nothing and taking no wake lock.
		PowerManager.WakeLock farewell = ShadowPowerManager.getLatestWakeLock();
		activity = launch("Alarm");
		assertTrue(activity.isFinishing());
		assertFalse(shows(activity, R.string.finish_hint));
		// The same object still being the latest lock shows that no new wake lock was made.
		assertSame(farewell, ShadowPowerManager.getLatestWakeLock());
	}

	// The fourth phase: its markers are set and the alarm asks about the dream.
	@Test
	public void nightAlarmSetsTheMarkersAndAsksAboutTheDream()
	{
		save(true, 2, true);
		Settings.programABC = 2;
		Settings.dreamStart = Shell.getSecNow() - 3 * 5400 - 60;
		Settings.saveSettings();
		MainActivity activity = launch("Alarm");

		assertEquals(1 + 3 + 8, alarms().getScheduledAlarms().size());
		assertEquals(R.raw.alarm1, shadowOf(Generator.mediaPlayer).getSourceResId());
		assertTrue(Generator.mediaPlayer.isLooping());
		assertEquals(share(75), streamVolume());

		click(activity, R.string.alarm_dream_no);
		// Pressing OK with no marker answer chosen must be refused with a toast and keep the
		// screen open.
		click(activity, R.string.bt_ok);
		assertEquals(activity.getString(R.string.alarm_empty_msg), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		((RadioGroup) activity.findViewById(R.id.radioMarker)).check(R.id.radioMarker1);
		click(activity, R.string.bt_ok);
		Settings.loadSettings(context);
		assertEquals(1, Settings.rcmAlarmShift);
		assertEquals(1, Settings.rcmMarkerLow);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nightAlarmInModeOneCanBeMutedAndPassed()
	{
		save(true, 1, true);
		// dreamStart falls exactly on a phase boundary, 4 × 5400 s back.
		Settings.dreamStart = Shell.getSecNow() - 4 * 5400;
		Settings.saveSettings();
		MainActivity activity = launch("Alarm");
		assertNull(activity.findViewById(R.id.radioMarker));
		click(activity, R.string.bt_mute);
		assertFalse(Generator.mediaPlayer.isPlaying());
		activity.passAlarm();
		Settings.loadSettings(context);
		assertEquals(1, Settings.rcmAlarmLow);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void nightAlarmWithoutSleepStartTakesTodaysBedtime()
	{
		save(true, 1, true);
		launch("Alarm");
		Settings.loadSettings(context);
		// save sets no dreamStart, so the alarm must derive it: today's start in minutes times 60,
		// plus bedtime in seconds, plus 600 s. The 60L keeps the arithmetic in long.
		assertEquals(Shell.getTodayMin() * 60L + Settings.sleep + 600, Settings.dreamStart);
	}

	@Test
	public void markerPlaysAtTheVolumeOfItsZone()
	{
		save(true, 2, true);
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("Marker", true);
		intent.putExtra("Zone", 4);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals(R.raw.marker1, shadowOf(Generator.mediaPlayer).getSourceResId());
		// Zone 4 sets the player's own volume to 0.236, while the stream is set to 30 percent, the
		// default night volume.
		assertEquals(0.236f, shadowOf(Generator.mediaPlayer).getLeftVolume(), 0.0001f);
		assertEquals(share(30), streamVolume());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void notificationTapOpensTheMainScreen()
	{
		save(true, 0, false);
		// The notification's extra must open the main screen and keep it open.
		MainActivity activity = launch("Notify");
		assertNotNull(activity.findViewById(R.id.statusText));
		assertFalse(activity.isFinishing());
	}
}
