/*
 * Keeps the app's settings and run state in static fields and copies them to and from the
 * SharedPreferences held in sPref. loadSettings fills each field from its stored key, using a
 * built-in default when the key is absent. saveSettings writes each field back. updateSettings
 * writes back only the run-state and counter subset. initStat clears the counters in memory only,
 * so a save or update must follow for the reset to reach storage.
 */
package ru.nortetia.morpheus;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	public static boolean active;
	public static int sound, alarm, marker;
	public static boolean vibrator;
	public static int sleep, wake, start;
	public static boolean soundOn, hintOn, looped;
	public static int hintId, fallingAsleep, rcmMarkerLoud, rcmMarkerLow, rcmAlarmLow, rcmAlarmShift;
	public static String hint;
	public static long alarmTime;
	public static int dayVolume, nightVolume, alarmVolume;
	public static int programABC, programREM;
	public static long dreamStart;
	public static boolean dreamMode, rcmMessage;

	/**
	 * Must be assigned before loadSettings, saveSettings or updateSettings runs, since each of
	 * them dereferences it at once and would throw NullPointerException while it is null.
	 */
	public static SharedPreferences sPref;

	/**
	 * Run this before reading the fields; until then they hold Java defaults (false, 0, null)
	 * rather than the defaults given here.
	 */
	public static void loadSettings(Context context) {
		active = sPref.getBoolean("active", false);
		sound = sPref.getInt("sound", 1);
		alarm = sPref.getInt("alarm", 1);
		marker = sPref.getInt("marker", 1);
		vibrator = sPref.getBoolean("vibrator", true);
		sleep = sPref.getInt("sleep", 79200);
		wake = sPref.getInt("wake", 28800);
		start = sPref.getInt("start", 0);
		soundOn = sPref.getBoolean("soundOn", true);
		hintOn = sPref.getBoolean("hintOn", true);
		looped = sPref.getBoolean("looped", true);
		hintId = sPref.getInt("hintId", 0);
		// The context is needed only for this default, and getString is evaluated on every call,
		// even when a stored hint exists.
		hint = sPref.getString("hint", context.getString(R.string.hint1));
		alarmTime = sPref.getLong("alarmTime", 0);
		dayVolume = sPref.getInt("dayVolume", 55);
		nightVolume = sPref.getInt("nightVolume", 30);
		alarmVolume = sPref.getInt("alarmVolume", 75);
		programABC = sPref.getInt("programABC", 1);
		programREM = sPref.getInt("programREM", 0);
		dreamStart = sPref.getLong("dreamStart", 0);
		fallingAsleep = sPref.getInt("fallingAsleep", 10);
		dreamMode = sPref.getBoolean("dreamMode", false);
		rcmMarkerLoud = sPref.getInt("rcmMarkerLoud", 0);
		rcmMarkerLow = sPref.getInt("rcmMarkerLow", 0);
		rcmAlarmLow = sPref.getInt("rcmAlarmLow", 0);
		rcmAlarmShift = sPref.getInt("rcmAlarmShift", 0);
		rcmMessage = sPref.getBoolean("rcmMessage", false);
	}

	/**
	 * The editor batches all puts, and commit writes them to storage synchronously, so stored
	 * values are only replaced when the method reaches the end.
	 */
	public static void saveSettings() {
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("active", active);
		ed.putInt("sound", sound);
		ed.putInt("alarm", alarm);
		ed.putInt("marker", marker);
		ed.putBoolean("vibrator", vibrator);
		ed.putInt("sleep", sleep);
		ed.putInt("wake", wake);
		ed.putInt("start", start);
		ed.putBoolean("soundOn", soundOn);
		ed.putBoolean("hintOn", hintOn);
		ed.putBoolean("looped", looped);
		ed.putInt("hintId", hintId);
		ed.putString("hint", hint);
		ed.putLong("alarmTime", alarmTime);
		ed.putInt("dayVolume", dayVolume);
		ed.putInt("nightVolume", nightVolume);
		ed.putInt("alarmVolume", alarmVolume);
		ed.putInt("programABC", programABC);
		ed.putInt("programREM", programREM);
		ed.putLong("dreamStart", dreamStart);
		ed.putInt("fallingAsleep", fallingAsleep);
		ed.putBoolean("dreamMode", dreamMode);
		ed.putInt("rcmMarkerLoud", rcmMarkerLoud);
		ed.putInt("rcmMarkerLow", rcmMarkerLow);
		ed.putInt("rcmAlarmLow", rcmAlarmLow);
		ed.putInt("rcmAlarmShift", rcmAlarmShift);
		ed.putBoolean("rcmMessage", rcmMessage);
		// commit returns whether the write succeeded; that result is not checked here.
		ed.commit();
	}

	/**
	 * Only the run-state keys and the statistics keys are written. Changes made in memory to other
	 * fields, such as volumes or sleep and wake, stay unsaved until saveSettings is called.
	 */
	public static void updateSettings() {
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean("active", active);
		ed.putInt("start", start);
		ed.putLong("alarmTime", alarmTime);
		ed.putLong("dreamStart", dreamStart);
		ed.putBoolean("dreamMode", dreamMode);
		ed.putInt("rcmMarkerLoud", rcmMarkerLoud);
		ed.putInt("rcmMarkerLow", rcmMarkerLow);
		ed.putInt("rcmAlarmLow", rcmAlarmLow);
		ed.putInt("rcmAlarmShift", rcmAlarmShift);
		ed.putBoolean("rcmMessage", rcmMessage);
		ed.commit();
	}

	/**
	 * Touches only the five statistics fields. saveSettings and updateSettings both write these
	 * keys, so either one persists the reset.
	 */
	public static void initStat() {
		rcmMarkerLoud = 0;
		rcmMarkerLow = 0;
		rcmAlarmLow = 0;
		rcmAlarmShift = 0;
		rcmMessage = false;
	}

}
