/*
 * Drives the main screen and the screens it opens by clicking buttons found by their text or id.
 * It then checks both the views and the settings reloaded from storage, so each change is shown to
 * be saved and not only held in memory. Dialogs, toasts, alert lists, web views, the tab host,
 * alarms and the media player are read through Robolectric shadows. Buttons sharing a label such
 * as "?", "Select" or "Play" are picked by their order in the view tree, so reordering a layout
 * shifts those indexes.
 */
package ru.nortetia.morpheus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The jobs reached from the main screen, each through the buttons that the layouts wire up. */
public class ScreensTest extends AppTest
{
	/**
	 * Fails unless the latest dialog is still showing, then reads the text of one of its views by
	 * id.
	 */
	static String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void modesAreSavedAndExplained()
	{
		MainActivity activity = launch(null);
		// mode2 is clicked directly; the value in memory and the one reloaded from storage must
		// both be 2.
		activity.findViewById(R.id.mode2).performClick();
		assertEquals(2, Settings.programREM);
		Settings.loadSettings(context);
		assertEquals(2, Settings.programREM);

		// The fourth "?" in tree order explains mode 4.
		click(activity, "?", 3);
		assertEquals(activity.getString(R.string.about_mode4), dialogText(R.id.detail));
	}

	@Test
	public void flagsAndTimesAreSavedAndAWrongBedtimeIsRefused()
	{
		MainActivity activity = launch(null);
		((CheckBox) activity.findViewById(R.id.soundFlag)).performClick();
		((CheckBox) activity.findViewById(R.id.vibroFlag)).performClick();
		TimePicker wake = (TimePicker) activity.findViewById(R.id.wakeText);
		TimePicker sleep = (TimePicker) activity.findViewById(R.id.sleepText);
		// Only the wake hour and the sleep minute change, so sleep keeps its default hour of 22:
		// 22 × 3600 + 30 × 60 = 81000 s.
		wake.setCurrentHour(7);
		sleep.setCurrentMinute(30);
		((TimePicker) activity.findViewById(R.id.asleepText)).setCurrentMinute(25);
		Settings.loadSettings(context);
		assertFalse(Settings.soundOn);
		assertFalse(Settings.vibrator);
		assertEquals(7 * HOUR, Settings.wake);
		assertEquals(22 * HOUR + 1800, Settings.sleep);
		assertEquals(25, Settings.fallingAsleep);

		// Bedtime 08:00 against wake 07:00 is refused: a toast appears, both pickers are
		// unchanged, and the stored bedtime stays 22:30.
		sleep.setCurrentHour(8);
		assertEquals(activity.getString(R.string.incorrect_time), ShadowToast.getTextOfLatestToast());
		assertEquals(22, (int) sleep.getCurrentHour());
		assertEquals(7, (int) wake.getCurrentHour());
		Settings.loadSettings(context);
		assertEquals(22 * HOUR + 1800, Settings.sleep);
	}

	@Test
	public void reminderAndSoundsAreChosenFromTheirLists()
	{
		MainActivity activity = launch(null);
		// The first "Select" opens a list whose item 2 sets the reminder text to hint3, both on
		// screen and in storage.
		click(activity, "Select", 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(activity.getString(R.string.hint3),
				((TextView) activity.findViewById(R.id.hintText)).getText().toString());
		Settings.loadSettings(context);
		assertEquals(activity.getString(R.string.hint3), Settings.hint);

		click(activity, "Select", 1);
		// List positions are 0-based while sounds are numbered from 1, so item 4 is sound 5.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(5, Settings.sound);
		assertEquals("Sound 5: night", ((TextView) activity.findViewById(R.id.soundText)).getText());
		ShadowMediaPlayer sound5 = shadowOf(Generator.mediaPlayer);
		assertEquals(R.raw.sound5, sound5.getSourceResId());

		click(activity, "Select", 3);
		// Choosing alarm 6 previews it and must end the sound 5 preview player kept above.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		Settings.loadSettings(context);
		assertEquals(6, Settings.alarm);
		assertEquals("Alarm 6: siren", ((TextView) activity.findViewById(R.id.alarmText)).getText());
		assertEquals(R.raw.alarm6, shadowOf(Generator.mediaPlayer).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.END, sound5.getState());

		// The second "Play" button previews the marker sound.
		click(activity, "Play", 1);
		assertEquals(R.raw.marker1, shadowOf(Generator.mediaPlayer).getSourceResId());
		assertTrue(Generator.mediaPlayer.isPlaying());

		click(activity, "?", 5);
		assertEquals(activity.getString(R.string.hint_marker), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeBarsSetTheirShareOfTheStream()
	{
		MainActivity activity = launch(null);
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int[] bars = { R.id.dayVolumeBar, R.id.nightVolumeBar, R.id.alarmVolumeBar };
		for (int i = 0; i < bars.length; i++)
		{
			((SeekBar) activity.findViewById(bars[i])).setProgress(40 + 20 * i);
			// Each bar sets the stream to its percentage of the maximum, rounded down; with a
			// maximum of 15, 60 percent gives 9.
			assertEquals((40 + 20 * i) * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		Settings.loadSettings(context);
		assertEquals(40, Settings.dayVolume);
		assertEquals(60, Settings.nightVolume);
		assertEquals(80, Settings.alarmVolume);
	}

	// Answers yes to the questions of pattern C alone, so C wins.
	@Test
	public void dreamTestAsksEveryQuestionOnceAndSavesTheWinningPattern()
	{
		MainActivity activity = launch(null);
		// The first Start opens the manual; the second starts the questions.
		click(activity, R.string.bt_start);
		assertTrue(shows(activity, R.string.md_manual));
		click(activity, R.string.bt_start);

		String[] all = activity.getResources().getStringArray(R.array.dream_test__array);
		Set<String> asked = new HashSet<String>();
		for (int i = 0; i < 19; i++)
		{
			String q = ((TextView) activity.findViewById(R.id.questionText)).getText().toString();
			asked.add(q);
			// n is the question's 1-based place in the array, and only places 11 to 15 get yes. A
			// text that is not found makes indexOf return -1, so n = 0 and the answer is no.
			int n = java.util.Arrays.asList(all).indexOf(q) + 1;
			click(activity, n > 10 && n <= 15 ? R.string.bt_yes : R.string.bt_no);
		}
		// Nineteen distinct texts over nineteen answers shows that no question was asked twice.
		assertEquals(19, asked.size());
		assertTrue(shows(activity, R.string.md_finish));
		Settings.loadSettings(context);
		assertEquals(3, Settings.programABC);
	}

	@Test
	public void minuteTestPassedStartsTheProgram()
	{
		MainActivity activity = launch(null);
		activity.testMyMinute(null);
		// The clock stays hidden until the test is started.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.clock).getVisibility());
		click(activity, R.string.mm_start);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clock).getVisibility());
		// Moving testPoint 60 000 ms back makes the stop right after it count as a minute, which
		// the screen accepts with mm_ok.
		activity.testPoint -= 60 * 1000;
		click(activity, R.string.mm_stop);
		assertEquals(activity.getString(R.string.mm_ok),
				((TextView) activity.findViewById(R.id.resultText)).getText().toString());

		long before = Shell.getSecNow();
		// Running from a passed test starts the program today and arms the first alarm in the
		// future. It then switches to the setup tab with the instructions dialog.
		click(activity, R.string.mm_run);
		Settings.loadSettings(context);
		assertTrue(Settings.active);
		assertEquals(Shell.getTodayMin(), Settings.start);
		assertEquals(Settings.alarmTime, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertTrue(Settings.alarmTime > before * 1000);
		assertEquals("setup", ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		assertEquals(activity.getString(R.string.instruction_text), dialogText(R.id.detail));
	}

	@Test
	public void minuteTestFailedThreeTimesLeadsToStress()
	{
		MainActivity activity = launch(null);
		activity.testMyMinute(null);
		// Stopping at once, with no time elapsed, fails the test. The first two failures offer a
		// repeat, and the third leads to the stress screen.
		for (int i = 0; i < 2; i++)
		{
			click(activity, R.string.mm_start);
			click(activity, R.string.mm_stop);
			assertTrue(shows(activity, R.string.mm_nexttest));
			click(activity, R.string.mm_repeat);
		}
		click(activity, R.string.mm_start);
		click(activity, R.string.mm_stop);
		click(activity, R.string.mm_stress);
		assertTrue(shows(activity, R.string.mm_whystress));
		// Back from the stress explanation returns to the tabbed main screen with the program
		// still stopped.
		click(activity, R.string.bt_back);
		assertNotNull(activity.findViewById(android.R.id.tabhost));
		assertFalse(Settings.active);
	}

	@Test
	public void runningProgramShowsItsDayAndReArmsTheAlarm()
	{
		save(true, 0, false);
		// A stored alarm an hour ahead must be scheduled again on launch, exactly once and at the
		// same time.
		Settings.alarmTime = (Shell.getSecNow() + HOUR) * 1000;
		Settings.saveSettings();
		MainActivity activity = launch(null);
		assertEquals("The program is running: 1-st day.",
				((TextView) activity.findViewById(R.id.statusText)).getText().toString());
		assertEquals(activity.getString(R.string.bt_finish),
				((Button) activity.findViewById(R.id.butStart)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.butSleep).getVisibility());
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(Settings.alarmTime, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void finishingTheProgramClearsItAndClosesTheApp()
	{
		save(true, 0, false);
		MainActivity activity = launch(null);
		click(activity, R.string.bt_finish);
		// program_continue keeps the program running and returns to the main screen.
		click(activity, R.string.program_continue);
		assertNotNull(activity.findViewById(android.R.id.tabhost));

		NotificationManager notes = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification is posted by hand so that cancelling the program can be seen to remove
		// it.
		notes.notify("Morpheus", 1, new Notification());
		click(activity, R.string.bt_finish);
		click(activity, R.string.program_cancel);
		Settings.loadSettings(context);
		assertFalse(Settings.active);
		assertEquals(0, Settings.start);
		assertEquals(0, Settings.alarmTime);
		assertNull(shadowOf(notes).getNotification("Morpheus", 1));
		assertEquals(activity.getString(R.string.program_finish), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goingToSleepStartsTheDreamSchedule()
	{
		save(true, 2, false);
		MainActivity activity = launch(null);
		long now = Shell.getSecNow();
		// Going to sleep sets dreamStart 600 s from now, within 2 s, and turns dreamMode on. It
		// also arms the alarm at that same moment in milliseconds.
		click(activity, R.string.bt_go_sleep);
		Settings.loadSettings(context);
		assertEquals(now + 600, Settings.dreamStart, 2);
		assertTrue(Settings.dreamMode);
		assertEquals(Settings.dreamStart * 1000, Settings.alarmTime);
		assertEquals(Settings.alarmTime, alarms().getNextScheduledAlarm().triggerAtTime);
		assertEquals(activity.getString(R.string.start_dream), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void descriptionShowsTheManualAndInstructions()
	{
		MainActivity activity = launch(null);
		String manual = shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
		assertTrue(manual.contains("<b><u>About the trainer</u></b><br/>"));

		// The description screen shows the same manual in webView1 and the instructions in
		// webView2.
		click(activity, R.string.bt_description);
		assertEquals(manual, shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data);
		String instruction = shadowOf((WebView) activity.findViewById(R.id.webView2)).getLastLoadDataWithBaseURL().data;
		assertTrue(instruction.contains("<b><u>How the program runs</u></b>"));
		((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("back");
		// Selecting the "back" tab returns to the main screen.
		assertNotNull(activity.findViewById(R.id.statusText));

		// showInstructions loads the instructions into the main screen's web view.
		activity.showInstructions();
		assertEquals(instruction, shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void backReturnsToTheMainScreenFromAScreenWithoutTabs()
	{
		MainActivity activity = launch(null);
		// Start opens the manual screen, which has no tab host; Back must bring the tabs back
		// without finishing.
		click(activity, R.string.bt_start);
		activity.onBackPressed();
		assertNotNull(activity.findViewById(android.R.id.tabhost));
		assertFalse(activity.isFinishing());
	}
}
