/*
 * Static helpers that read the current time through Calendar in the default time zone and draw
 * numbers from a shared Random. rnd stays null until init runs, so both getRandom overloads throw
 * NullPointerException if they are called first.
 */
package ru.nortetia.morpheus;

import android.os.PowerManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class Shell {
	public static Random rnd = null;
	public static boolean repeatMode = false;
	static PowerManager.WakeLock wl = null;

	public static void init() {
		rnd = new Random();
	}

	public static String getTimeStr() {
		Calendar cld = Calendar.getInstance();
		cld.setTime(new Date());
		int hour = cld.get(Calendar.HOUR_OF_DAY);
		int min = cld.get(Calendar.MINUTE);
		// Fields are not zero-padded, so 9:05 comes out as "9:5".
		return Integer.toString(hour) + ":" + Integer.toString(min);
	}

	public static int getTodayMin() {
		Calendar cld = Calendar.getInstance();
		cld.setTime(new Date());
		cld.set(Calendar.HOUR_OF_DAY, 0);
		cld.set(Calendar.MINUTE, 0);
		cld.set(Calendar.SECOND, 0);
		cld.set(Calendar.MILLISECOND, 0);
		// Gives the minutes since the epoch at today's local midnight, cast to int.
		return (int) (cld.getTime().getTime() / 1000 / 60);
	}

	public static long getSecNow() {
		return new Date().getTime() / 1000;
	}

	/**
	 * point is in epoch seconds. The result is seconds since local midnight, for example 14:30:15
	 * gives 14*3600 + 30*60 + 15 = 52215.
	 */
	public static int getSecInDay(long point) {
		Calendar cld = Calendar.getInstance();
		cld.setTime(new Date(point * 1000));
		int h = cld.get(Calendar.HOUR_OF_DAY);
		int m = cld.get(Calendar.MINUTE);
		int s = cld.get(Calendar.SECOND);
		return h * 60 * 60 + m * 60 + s;
	}

	public static int getRandom() {
		int r = rnd.nextInt();
		if (r < 0)
			r = -r;
		return r;
	}

	public static int getRandom(int n) {
		// n must be positive. The result lies in 0 to n-1.
		return rnd.nextInt(n);
	}

}
