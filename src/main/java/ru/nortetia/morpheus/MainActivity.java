/*
 * Single Android activity that is both the app's launcher and the target of its own alarm, marker
 * and notification intents, and that draws every screen by swapping content views. onCreate reads
 * the "Alarm", "Marker" and "Notify" extras. With no extras it runs startMain, which loads
 * settings into the static Settings fields, picks sound resource ids for Generator, schedules the
 * next RTC_WAKEUP intent back to this activity and draws the tabbed main screen. Screen wake locks
 * are kept in the shared Shell.wl, which each screen replaces and which onStart, onUserLeaveHint,
 * showMain and closeCommand acquire or release. Setup widgets write to Settings and save on every
 * change, and the dream test and the one-minute test lead to startProgram.
 */
package ru.nortetia.morpheus;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AnalogClock;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen state lives in fields of this one instance, while program state lives in static Settings
 * and Generator fields shared with the intent branches of onCreate.
 */
public class MainActivity extends Activity
{
	/*
	 * Объекты и переменные программы
	 */

	// Вкладки
	TabHost mTabHost;
	// Массив вопросов теста про сны, и переменные теста
	public String[] questArray;
	/**
	 * In the dream test this counts shown screens: 0 means not started, and 20 ends the test. The
	 * minute test then reuses it as an attempt counter. The dream test leaves it at 0 when it
	 * ends, so the minute test's attempts run 1, 2, 3.
	 */
	public int testCount;
	/**
	 * These are yes-answer tallies from testMyDreamYes, keyed by the question's 1-based position
	 * in the full resource array. Only A, B and C decide Settings.programABC; D is counted but not
	 * read in this class.
	 */
	public int dreamA, dreamB, dreamC, dreamD;
	/**
	 * Holds the wall-clock milliseconds at which the minute test's count starts;
	 * finishTestMyMinute subtracts it from the current time.
	 */
	public long testPoint;
	/**
	 * Set when the alarm screen opens, and cleared by either answer handler or by passAlarm. It is
	 * volatile because passAlarm reads and writes it on timer2's thread while the answer handlers
	 * write it on the UI thread.
	 */
	public volatile boolean alarmWaiting;
	// The alarm screen's timers; closeCommand cancels them.
	Timer timer1, timer2;

	/**
	 * Without extras this is a normal launch. With extras the three flags are tested one after
	 * another and not as alternatives, so an intent with several flags runs the marker, alarm and
	 * notify branches in that order.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Загружаем данные по переданному контексту

		Bundle extras = getIntent().getExtras();

		// Extras are null when the launcher starts the activity, because only the intents built in
		// this class and elsewhere add the flags.
		if (extras == null)
		{
			startMain();
		} 
		else
		{
			// A missing key reads as false, or as 0 for "Zone", so the branches below run only for
			// flags that are present and set.
			boolean alarmFlag = extras.getBoolean("Alarm");
			boolean markerFlag = extras.getBoolean("Marker");
			boolean notiFlag = extras.getBoolean("Notify");
			int zone = extras.getInt("Zone"); // типа метки

			extras.clear();

			if (markerFlag == true)
			{
				// Every entry path assigns Settings.sPref before calling loadSettings, and the
				// load calls below read Settings.sound, marker and alarm only after that.
				Settings.sPref = getPreferences(MODE_PRIVATE);
				Settings.loadSettings(getApplicationContext());
				// Marker sounds play only while the program runs and programREM is 2 or 3;
				// otherwise the activity just finishes. This branch does not return after
				// finish(), so a notify flag on the same intent still runs startMain.
				if (Settings.active == true && Settings.programREM > 1)
				{
					Generator.mainContext = getApplicationContext();
					// Called with showName false, these only set Generator's resource ids and look
					// up no views, so they work here before any layout is set.
					loadSound(Settings.sound, false);
					loadMarker(Settings.marker, false);
					loadAlarm(Settings.alarm, false);
					Generator.play(false, true, true, zone);
				}
				finish();
			}

			if (alarmFlag == true)
			{
				Settings.sPref = getPreferences(MODE_PRIVATE);
				Settings.loadSettings(getApplicationContext());
				// An inactive program gets no alarm screen. The return also keeps the notify
				// branch below from opening the main screen.
				if (Settings.active == false)
				{
					finish();
					return;
				}
				Generator.mainContext = getApplicationContext();

				// This copy is taken before the generator runs; showHint uses it to choose between
				// the one-time advice layout and the wake layout.
				boolean rcmFlag = Settings.rcmMessage;
				loadSound(Settings.sound, false);
				loadMarker(Settings.marker, false);
				loadAlarm(Settings.alarm, false);
				boolean waking = Generator.run(false);

				long time = Shell.getSecNow();
				// If sleeping is true, only programREM 1 or 2 together with a true result from
				// Generator.run reaches the questionnaire, and every other case finishes with no
				// UI. If sleeping is false, the hint, advice or goodbye screen is shown.
				if (Generator.sleeping(time) == true)
				{
					boolean plan12 = Settings.programREM == 1 || Settings.programREM == 2;
					if (plan12 && (waking == true))
						showAlarm();
					else
						finish();
				} 
				else showHint(rcmFlag);
			}

			// A notification tap opens the full main screen, even when an earlier branch on the
			// same intent has already called finish().
			if (notiFlag == true) startMain();
		}
	}

	/**
	 * After showMain or closeCommand, Shell.wl is null, so returning to those screens acquires
	 * nothing.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		// A hint or alarm screen left with Home takes its wake lock again on return.
		if (Shell.wl != null && !Shell.wl.isHeld()) Shell.wl.acquire();
	}

	/**
	 * The lock is released here but the object stays in Shell.wl, which is what lets onStart take
	 * it again.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
	}

	// Главная процедура запуска программы

	public void startMain()
	{
		// Шаг 0. Подготовка

		Settings.sPref = getPreferences(MODE_PRIVATE);
		// Settings must be loaded first, because the three load calls read the chosen melody
		// numbers from it.
		Settings.loadSettings(getApplicationContext());
		loadSound(Settings.sound, false);
		loadMarker(Settings.marker, false);
		loadAlarm(Settings.alarm, false);
		Generator.mainContext = getApplicationContext();

		// Шаг 1. Если в процессе выполнения программы, то задаем периодическое
		// событие

		if (Settings.active == true && Settings.alarmTime != 0)
		{
			// The alarm is scheduled only while running with a non-zero alarmTime; finishProgram
			// zeroes alarmTime, so later launches schedule nothing. Request code 0,
			// FLAG_CANCEL_CURRENT and the explicit cancel make any earlier pending alarm intent
			// give way to this one. AlarmManager reads alarmTime as wall-clock milliseconds.
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.putExtra("Alarm", true);
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			am.cancel(pendingIntent);
			am.set(AlarmManager.RTC_WAKEUP, Settings.alarmTime, pendingIntent);
		}

		// Показываем экран (без сна)
		showMain();
	}

	// Рисуем и настраиваем главный экран

	public void showMain()
	{
		// The main screen, which Back also leads to, keeps no wake lock.
		if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
		// Nulling the field, and not only releasing the lock, stops onStart from taking the lock
		// again while the main screen is shown.
		Shell.wl = null;

		// This replaces whatever screen was shown; every findViewById below needs this layout.
		setContentView(R.layout.main);

		// Создание вкладок

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found by id rather than through a TabActivity needs setup() before addTab.
		mTabHost.setup();

		TabHost.TabSpec spec;

		spec = mTabHost.newTabSpec("program");
		spec.setIndicator(getString(R.string.bt_program), getResources().getDrawable(
				R.drawable.tab_icon_selector_1));
		spec.setContent(R.id.tvTab1);
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec("setup");
		spec.setIndicator(getString(R.string.bt_setup), getResources().getDrawable(
				R.drawable.tab_icon_selector_2));
		spec.setContent(R.id.tvTab2);
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec("help");
		spec.setIndicator(getString(R.string.bt_description),
				getResources().getDrawable(R.drawable.tab_icon_selector_3));
		spec.setContent(R.id.tvTab3);
		mTabHost.addTab(spec);

		mTabHost.setCurrentTabByTag("program");

		// Общие настройки

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{
			@Override
			public void onTabChanged(String tabId)
			{}
		});

		// These three look up views that exist only in the main layout, so they must run after
		// setContentView above.
		updateMain(null);
		updateSetup(null);
		updateDescription(null);
	}

	public void updateMain(View view)
	{
		// Подправляем надпись на кнопке = стоп/старт и саму кнопку

		Button btn = (Button) findViewById(R.id.butStart);

		// When the program is inactive, the button keeps the compound drawable given in the
		// freshly inflated layout.
		if (Settings.active == true) btn.setText(R.string.bt_finish);
		else btn.setText(R.string.bt_start);

		if (Settings.active == true)
		{
			Drawable img = getResources().getDrawable(R.drawable.stop);
			// setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon
			// would have zero size.
			img.setBounds(0, 0, 48, 48);
			btn.setCompoundDrawables(img, null, null, null);
		}

		btn = (Button) findViewById(R.id.butSleep);

		if (Settings.active == true)
			btn.setVisibility(View.VISIBLE);
		else
			btn.setVisibility(View.INVISIBLE);

		// Сообщение о состоянии

		TextView txt = (TextView) findViewById(R.id.statusText);

		if (Settings.active == true)
		{
			// The division by 60*24 treats both values as minutes and counts from day 1. For
			// example, start 1000 and today 3880 give 2880 / 1440 + 1 = day 3.
			int days = Shell.getTodayMin() - Settings.start;
			days = days / (60 * 24) + 1;
			String str = Integer.toString(days);
			String suffix = getString(R.string.day_suffix);
			// Only the exact strings "1", "2" and "3" change the suffix. Any other number, such as
			// 21, keeps the resource's "th".
			if (suffix.equals("th"))
			{
				if (str.equals("1")) suffix = "st";
				if (str.equals("2")) suffix = "nd";
				if (str.equals("3")) suffix = "rd";
			}
			str = getString(R.string.run_program) + str + "-" + suffix
					+ getString(R.string.day_program);
			txt.setText(str);
		} else txt.setText(R.string.not_run_program);
	}

	// Показать подсказку пользователю

	public void showHint(boolean rcmFlag)
	{
		// There are three outcomes. An inactive program gets the goodbye layout. Modes 1 and 2
		// with rcmFlag false get the advice layout once. Everything else gets the wake layout with
		// the user's hint. Each outcome takes a fresh dim wake lock.
		if (Settings.active == true)
		{
			boolean plan12 = (Settings.programREM == 1) || (Settings.programREM == 2);

			// The advice is shown, then rcmMessage is saved as true, so the next call shows the
			// wake layout. startProgram also sets it to true, so a newly started program skips the
			// advice.
			if (plan12 == true && rcmFlag == false)
			{

				// Рекомендации по графику и продолжительности звучания и силе сигналов

				setContentView(R.layout.advice);

				// A counter above 1 means the event was recorded at least twice. The alarm text
				// prefers rcmAlarmLow over rcmAlarmShift, and the marker text prefers rcmMarkerLow
				// over rcmMarkerLoud.
				TextView txt = (TextView) findViewById(R.id.rcmAlarm);
				if (Settings.rcmAlarmLow > 1) txt.setText(R.string.rcm_alarm_loud);
				else
					if (Settings.rcmAlarmShift > 1) txt.setText(R.string.rcm_alarm_shift);

				txt = (TextView) findViewById(R.id.rcmMarker);
				if (Settings.rcmMarkerLow > 1) txt.setText(R.string.rcm_marker_loud);
				else
					if (Settings.rcmMarkerLoud > 1) txt.setText(R.string.rcm_marker_low);

				// If no counter set a text and the layout's texts are empty, rcm_ok fills the
				// alarm field so the screen is not blank.
				TextView alarmTxt = (TextView) findViewById(R.id.rcmAlarm);
				CharSequence rcmAlarm = alarmTxt.getText();
				txt = (TextView) findViewById(R.id.rcmMarker);
				CharSequence rcmMarker = txt.getText();
				if (rcmAlarm.length() == 0 && rcmMarker.length() == 0) alarmTxt.setText(R.string.rcm_ok);

				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				// Each screen stores its wake lock in Shell.wl, and closeCommand releases it, as do
				// the next screen's acquire, Home and the main screen.
				// ACQUIRE_CAUSES_WAKEUP turns the screen on when the alarm or marker intent
				// arrives.
				if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
				// The old lock is released before its replacement is stored, so no held lock loses
				// its last reference.
				Shell.wl = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Morpheus");
				Shell.wl.acquire();

				Settings.rcmMessage = true;
				Settings.updateSettings();
			} 
			else
			{
				setContentView(R.layout.wake);

				// Показываем напоминание пользователя

				TextView txt = (TextView) findViewById(R.id.hintText);
				txt.setText(Settings.hint);

				ImageView img = (ImageView) findViewById(R.id.bellImage);
				// The bell grows from nothing to full size over one second and stays there, using
				// ImageAnimation below.
				Animation a = new ImageAnimation();
				img.setAnimation(a);

				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
				if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
				Shell.wl = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Morpheus");
				Shell.wl.acquire();
			}
		} 
		else
		{

			// Показываем прощальный экран

			setContentView(R.layout.finish);

			// The goodbye screen also turns the screen on through ACQUIRE_CAUSES_WAKEUP;
			// closeCommand or Home releases it.
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
			Shell.wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Morpheus");
			Shell.wl.acquire();
		}
	}

	// Показываем экран с будильником

	public void showAlarm()
	{
		// Mode 1 uses the one-question layout. Any other mode uses the layout that also asks about
		// markers, which onAlarm2 reads.
		if (Settings.active == true)
		{
			if (Settings.programREM == 1)
				setContentView(R.layout.alarm1);
			else
				setContentView(R.layout.alarm2);

			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (Shell.wl != null && Shell.wl.isHeld()) Shell.wl.release();
			Shell.wl = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Morpheus");
			Shell.wl.acquire();

			// This is set before the timers start, so passAlarm can tell an unanswered alarm from
			// one the user already handled.
			alarmWaiting = true;

			// Таймер на авто отключение звука через 1 минуту
			timer1 = new Timer();
			// Each Timer runs its task on its own background thread. After 60000 ms the sound is
			// stopped, but the screen stays up.
			timer1.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					muteSound(null);
				}
			}, 1L * 60 * 1000);

			// Таймер на пропуск будильника через 5 минут, если пользователь не ответил
			timer2 = new Timer();
			// After 300000 ms with no answer, passAlarm records a missed alarm and closes the
			// screen.
			timer2.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					passAlarm();
				}
			}, 5L * 60 * 1000);
		} else
			finish();
	}

	// Запуск программы

	public void startProgram()
	{
		// startMain shows the day count from Settings.start, which is set to today's minute stamp
		// and persisted here, and the dream-start fields are reset.
		Settings.active = true;
		Shell.init();

		Settings.start = Shell.getTodayMin();
		Settings.dreamStart = 0;
		Settings.dreamMode = false;

		// Set to true so the first hint of a new program shows the wake layout and skips the
		// advice.
		Settings.rcmMessage = true;

		Settings.updateSettings();

		Generator.mainContext = getApplicationContext();
		Generator.run(true);

		// The main screen is redrawn so the button and status text reflect active = true; then the
		// setup tab is selected.
		showMain();
		mTabHost.setCurrentTabByTag("setup");

		// Id 999 builds the instruction dialog in onCreateDialog.
		showDialog(999);
	}

	// Обработчик кнопки завершить программу

	public void finishProgram(View view)
	{
		// This tag and id are the same pair that closeCommand cancels.
		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel("Morpheus", 1);

		// An alarm already handed to AlarmManager still arrives, and onCreate's alarm branch then
		// finishes at once because active is now false.
		Settings.active = false;
		Settings.start = 0;
		Settings.alarmTime = 0;
		Settings.dreamStart = 0;
		Settings.dreamMode = false;
		Settings.updateSettings();

		Toast.makeText(this, R.string.program_finish, Toast.LENGTH_SHORT).show();
		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(777);

		// Собственно закрываем программу
		finish();
	}

	// Обработчик кнопки вопрос / старт программы

	public void onStartProgram(View view)
	{
		// The same button means stop or start. A running program goes to the qfinish screen, and a
		// stopped one resets testCount so testMyDream shows its intro.
		if (Settings.active == true)
		{
			// Поведение программы: переход на экран с новыми кнопками

			setContentView(R.layout.qfinish);
		} else
		{
			// Поведение программы: запуск Теста Про Сны

			testCount = 0;
			testMyDream(view);
		}

	}

	// Заполняем и настраиваем вкладку настроек

	public void updateSetup(View view)
	{
		// Получаем настроечные поля с экрана
		final RadioGroup radio = (RadioGroup) findViewById(R.id.radioMode);
		final CheckBox soundFlag = (CheckBox) findViewById(R.id.soundFlag);
		final CheckBox vibroFlag = (CheckBox) findViewById(R.id.vibroFlag);
		final TimePicker wakeText = (TimePicker) findViewById(R.id.wakeText);
		final TimePicker sleepText = (TimePicker) findViewById(R.id.sleepText);
		final TimePicker asleepText = (TimePicker) findViewById(R.id.asleepText);
		final EditText hintText = (EditText) findViewById(R.id.hintText);
		final SeekBar dayVolumeBar = (SeekBar) findViewById(R.id.dayVolumeBar);
		final SeekBar nightVolumeBar = (SeekBar) findViewById(R.id.nightVolumeBar);
		final SeekBar alarmVolumeBar = (SeekBar) findViewById(R.id.alarmVolumeBar);

		// Заполняем каждое настроечное поле данными из настроек
		if (Settings.programREM == 0) radio.check(R.id.mode0);
		// Only values 0 to 3 check a radio button; any other programREM leaves the layout's
		// default.
		if (Settings.programREM == 1) radio.check(R.id.mode1);
		if (Settings.programREM == 2) radio.check(R.id.mode2);
		if (Settings.programREM == 3) radio.check(R.id.mode3);

		soundFlag.setChecked(Settings.soundOn);
		vibroFlag.setChecked(Settings.vibrator);

		wakeText.setIs24HourView(true);
		// Wake and sleep are stored as seconds from midnight. For example, 27000 gives hour 7 and
		// minute (27000 - 25200) / 60 = 30.
		int hour = Settings.wake / 3600;
		wakeText.setCurrentHour(hour);
		wakeText.setCurrentMinute((Settings.wake - hour * 3600) / 60);

		sleepText.setIs24HourView(true);
		hour = Settings.sleep / 3600;
		sleepText.setCurrentHour(hour);
		sleepText.setCurrentMinute((Settings.sleep - hour * 3600) / 60);

		asleepText.setIs24HourView(true);
		// fallingAsleep is stored in minutes and shown as hours:minutes. For example, 20 shows as
		// 0:20 and 90 as 1:30.
		hour = Settings.fallingAsleep / 60;
		asleepText.setCurrentHour(hour);
		asleepText.setCurrentMinute(Settings.fallingAsleep - hour * 60);

		hintText.setText(Settings.hint);

		// Volumes are percents, so each bar runs from 0 to 100.
		dayVolumeBar.setMax(100);
		dayVolumeBar.setProgress(Settings.dayVolume);

		nightVolumeBar.setMax(100);
		nightVolumeBar.setProgress(Settings.nightVolume);

		alarmVolumeBar.setMax(100);
		alarmVolumeBar.setProgress(Settings.alarmVolume);

		// With showName true, these also write the chosen melody names into the setup tab's text
		// views.
		loadSound(Settings.sound, true);
		loadMarker(Settings.marker, true);
		loadAlarm(Settings.alarm, true);

		// Задаём каждое настроечное поле на автоматическое сохранение

		radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				saveModeSetup();
			}
		});

		soundFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked)
			{
				saveNotiSetup(v);
			}
		});

		vibroFlag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton v, boolean checked)
			{
				saveNotiSetup(v);
			}
		});

		wakeText.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				saveTimeSetup(view);
			}
		});

		sleepText.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				saveTimeSetup(view);
			}
		});

		asleepText.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
		{
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
			{
				saveTimeSetup(view);
			}
		});

		dayVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Every move saves the percent and sets the media stream at once. For example,
				// progress 50 with a stream maximum of 15 sets 750 / 100 = 7. The three bars all
				// write to STREAM_MUSIC.
				Settings.dayVolume = progress;
				Settings.saveSettings();

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_MUSIC;
				int max = audioManager.getStreamMaxVolume(streamType);
				audioManager.setStreamVolume(streamType, progress * max / 100, 0);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		nightVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Settings.nightVolume = progress;
				Settings.saveSettings();

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_MUSIC;
				int max = audioManager.getStreamMaxVolume(streamType);
				audioManager.setStreamVolume(streamType, progress * max / 100, 0);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});

		alarmVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				Settings.alarmVolume = progress;
				Settings.saveSettings();

				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int streamType = AudioManager.STREAM_MUSIC;
				int max = audioManager.getStreamMaxVolume(streamType);
				audioManager.setStreamVolume(streamType, progress * max / 100, 0);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{

			}
		});
	}

	// Проверка и сохранение времени сна и пробуждения
	public void saveTimeSetup(View view)
	{
		final TimePicker wakeText = (TimePicker) findViewById(R.id.wakeText);
		final TimePicker sleepText = (TimePicker) findViewById(R.id.sleepText);
		final TimePicker asleepText = (TimePicker) findViewById(R.id.asleepText);

		// Both times are in seconds from midnight. A sleep time before noon needs a later wake
		// time, and a sleep time from noon on needs a wake time at or before it. For example,
		// sleep 23:00 with wake 07:00 is accepted, while sleep 01:00 with wake 00:30 is rejected.
		int sleepTime = sleepText.getCurrentHour() * 60 * 60 + sleepText.getCurrentMinute() * 60;
		int wakeTime = wakeText.getCurrentHour() * 60 * 60 + wakeText.getCurrentMinute() * 60;

		if ((12 * 60 * 60 > sleepTime) && (sleepTime >= wakeTime))
		{
			Toast.makeText(this, R.string.incorrect_time, Toast.LENGTH_SHORT).show();
			// On rejection nothing is saved, and updateSetup resets every widget to the stored
			// settings.
			updateSetup(view);
		} else
			if ((12 * 60 * 60 <= sleepTime) && (sleepTime < wakeTime))
			{
				Toast.makeText(this, R.string.incorrect_time, Toast.LENGTH_SHORT).show();
				updateSetup(view);
			} else
			{
				// fallingAsleep is saved here in minutes, as hour * 60 + minute.
				Settings.wake = wakeTime;
				Settings.sleep = sleepTime;
				Settings.fallingAsleep = asleepText.getCurrentHour() * 60
						+ asleepText.getCurrentMinute();
				Settings.saveSettings();
			}
	}

	public void saveNotiSetup(View view)
	{
		final CheckBox soundFlag = (CheckBox) findViewById(R.id.soundFlag);
		final CheckBox vibroFlag = (CheckBox) findViewById(R.id.vibroFlag);

		// Both boxes are read whichever one changed, so a single handler serves both listeners.
		Settings.soundOn = soundFlag.isChecked();
		Settings.vibrator = vibroFlag.isChecked();
		Settings.saveSettings();
	}

	public void saveModeSetup()
	{
		final RadioGroup radio = (RadioGroup) findViewById(R.id.radioMode);
		// An id outside mode0 to mode3 leaves programREM unchanged, and the save still runs.
		if (radio.getCheckedRadioButtonId() == R.id.mode0) Settings.programREM = 0;
		if (radio.getCheckedRadioButtonId() == R.id.mode1) Settings.programREM = 1;
		if (radio.getCheckedRadioButtonId() == R.id.mode2) Settings.programREM = 2;
		if (radio.getCheckedRadioButtonId() == R.id.mode3) Settings.programREM = 3;
		Settings.saveSettings();
	}

	// Обработчик кнопки закрыть программу

	public void closeCommand(View view)
	{
		// Nulling as well as releasing keeps onStart from taking the lock again if the activity
		// comes back.
		if (Shell.wl != null)
		{
			if (Shell.wl.isHeld()) Shell.wl.release();
			Shell.wl = null;
		}

		// The alarm screen's timers end with it.
		if (timer1 != null)
		{
			// timer1 is non-null only after showAlarm has run. Cancelling here drops the mute and
			// pass tasks that have not fired yet.
			timer1.cancel();
			timer2.cancel();
		}

		NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNM.cancel("Morpheus", 1);

		// muteSound ignores its argument, so either a button view or null works.
		muteSound(view);

		finish();
	}

	// Обработчик авто выключения звука

	public void muteSound(View view)
	{
		// This is called from timer1's thread as well as from closeCommand. It does nothing when
		// Generator has no player.
		if (Generator.mediaPlayer != null)
		{
			Generator.mediaPlayer.stop();
		}
	}

	// Обработчик ответа пользователя — Шаг 1

	public void onAlarm1(View view)
	{
		// The flag is cleared before the answer is checked. An incomplete answer therefore shows
		// the toast and keeps the screen, and it also stops passAlarm from counting a missed alarm
		// later.
		alarmWaiting = false;
		final RadioGroup dreaming = (RadioGroup) findViewById(R.id.radioDream);
		if (dreaming.getCheckedRadioButtonId() == -1)
		{
			Toast.makeText(this, R.string.alarm_empty_msg, Toast.LENGTH_LONG).show();
		} else
		{
			if (dreaming.getCheckedRadioButtonId() == R.id.radioDreamNo)
			{
				// Each "no dream" answer adds to rcmAlarmShift, which showHint uses once it is
				// above 1.
				Settings.rcmAlarmShift++;
				Settings.saveSettings();
			}
			closeCommand(view);
		}
	}

	// Обработчик ответа пользователя — Шаг 2

	public void onAlarm2(View view)
	{
		alarmWaiting = false;
		final RadioGroup dreaming = (RadioGroup) findViewById(R.id.radioDream);
		final RadioGroup markers = (RadioGroup) findViewById(R.id.radioMarker);
		// Both questions must be answered before anything is recorded or the screen closes.
		if (dreaming.getCheckedRadioButtonId() == -1 || markers.getCheckedRadioButtonId() == -1)
		{
			Toast.makeText(this, R.string.alarm_empty_msg, Toast.LENGTH_LONG).show();
		} else
		{
			if (dreaming.getCheckedRadioButtonId() == R.id.radioDreamNo)
			{
				Settings.rcmAlarmShift++;
				Settings.saveSettings();
			}
			// Marker answers count only in mode 2. radioMarker1 adds to rcmMarkerLow and
			// radioMarker3 adds to rcmMarkerLoud, while any other choice records nothing.
			if (Settings.programREM == 2)
			{
				int res = markers.getCheckedRadioButtonId();
				if (res == R.id.radioMarker1)
				{
					Settings.rcmMarkerLow++;
					Settings.saveSettings();
				}
				if (res == R.id.radioMarker3)
				{
					Settings.rcmMarkerLoud++;
					Settings.saveSettings();
				}
			}
			closeCommand(view);
		}
	}

	public void passAlarm()
	{
		// This runs on timer2's thread after five minutes. It counts a missed alarm only if
		// neither answer handler has cleared the flag, and then closes the screen with a null
		// view.
		if (alarmWaiting == true)
		{
			alarmWaiting = false;
			Settings.rcmAlarmLow++;
			Settings.updateSettings();
			closeCommand(null);
		}
	}

	// Обработчик ответа пользователя ДА

	public void onDreamYes(View view)
	{
		closeCommand(view);
	}

	// Обработчик ответа пользователя НЕТ

	public void onDreamNo(View view)
	{
		closeCommand(view);
	}

	// Загружаем мелодии

	public void loadSound(int melody, boolean showName)
	{
		// Melodies 1 to 13 map to their raw resources, and any other number falls back to sound1.
		switch (melody)
		{
			case 1:
				Generator.soundId = R.raw.sound1;
				break;
			case 2:
				Generator.soundId = R.raw.sound2;
				break;
			case 3:
				Generator.soundId = R.raw.sound3;
				break;
			case 4:
				Generator.soundId = R.raw.sound4;
				break;
			case 5:
				Generator.soundId = R.raw.sound5;
				break;
			case 6:
				Generator.soundId = R.raw.sound6;
				break;
			case 7:
				Generator.soundId = R.raw.sound7;
				break;
			case 8:
				Generator.soundId = R.raw.sound8;
				break;
			case 9:
				Generator.soundId = R.raw.sound9;
				break;
			case 10:
				Generator.soundId = R.raw.sound10;
				break;
			case 11:
				Generator.soundId = R.raw.sound11;
				break;
			case 12:
				Generator.soundId = R.raw.sound12;
				break;
			case 13:
				Generator.soundId = R.raw.sound13;
				break;
			default:
				Generator.soundId = R.raw.sound1;
				break;
		}
		// The name list is 1-based, so melody 13 shows array[12], and a melody past the end of the
		// list shows the first name.
		if (showName == true)
		{
			String[] array = getResources().getStringArray(R.array.sound_array);
			TextView txt = (TextView) findViewById(R.id.soundText);
			if (melody <= array.length)
				txt.setText(array[melody - 1]);
			else
				txt.setText(array[0]);
		}
	}

	public void loadMarker(int melody, boolean showName)
	{
		// Melodies 1 to 13 map to their raw resources, and any other number falls back to marker1.
		switch (melody)
		{
			case 1:
				Generator.markerId = R.raw.marker1;
				break;
			case 2:
				Generator.markerId = R.raw.marker2;
				break;
			case 3:
				Generator.markerId = R.raw.marker3;
				break;
			case 4:
				Generator.markerId = R.raw.marker4;
				break;
			case 5:
				Generator.markerId = R.raw.marker5;
				break;
			case 6:
				Generator.markerId = R.raw.marker6;
				break;
			case 7:
				Generator.markerId = R.raw.marker7;
				break;
			case 8:
				Generator.markerId = R.raw.marker8;
				break;
			case 9:
				Generator.markerId = R.raw.marker9;
				break;
			case 10:
				Generator.markerId = R.raw.marker10;
				break;
			case 11:
				Generator.markerId = R.raw.marker11;
				break;
			case 12:
				Generator.markerId = R.raw.marker12;
				break;
			case 13:
				Generator.markerId = R.raw.marker13;
				break;
			default:
				Generator.markerId = R.raw.marker1;
				break;
		}
		if (showName == true)
		{
			String[] array = getResources().getStringArray(R.array.marker_array);
			TextView txt = (TextView) findViewById(R.id.markerText);
			if (melody <= array.length)
				txt.setText(array[melody - 1]);
			else
				txt.setText(array[0]);
		}
	}

	public void loadAlarm(int melody, boolean showName)
	{
		// Only six alarm melodies exist; any other number, including 0, selects alarm1.
		switch (melody)
		{
			case 1:
				Generator.alarmId = R.raw.alarm1;
				break;
			case 2:
				Generator.alarmId = R.raw.alarm2;
				break;
			case 3:
				Generator.alarmId = R.raw.alarm3;
				break;
			case 4:
				Generator.alarmId = R.raw.alarm4;
				break;
			case 5:
				Generator.alarmId = R.raw.alarm5;
				break;
			case 6:
				Generator.alarmId = R.raw.alarm6;
				break;
			default:
				Generator.alarmId = R.raw.alarm1;
				break;
		}
		if (showName == true)
		{
			String[] array = getResources().getStringArray(R.array.alarm_array);
			TextView txt = (TextView) findViewById(R.id.alarmText);
			if (melody <= array.length)
				txt.setText(array[melody - 1]);
			else
				txt.setText(array[0]);
		}
	}

	// Выбор звука

	public void selectSound(View view)
	{
		// showDialog builds each id's dialog once through onCreateDialog and reuses it on later
		// calls. Ids 1, 2 and 3 are the sound, marker and alarm pickers.
		showDialog(1);
	}

	public void selectMarker(View view)
	{
		showDialog(2);
	}

	public void selectAlarm(View view)
	{
		showDialog(3);
	}

	// Проигрывание звуков

	public void playSound(View view)
	{
		// The application context is set before every preview, because Generator plays through
		// that shared static field.
		Generator.mainContext = getApplicationContext();
		Generator.sound(Generator.soundId, true, false, 0, false);
	}

	public void playMarker(View view)
	{
		Generator.mainContext = getApplicationContext();
		Generator.sound(Generator.markerId, true, false, 0, false);
	}

	public void playAlarm(View view)
	{
		Generator.mainContext = getApplicationContext();
		// Only the alarm preview passes true as the last argument, unlike the sound and marker
		// previews.
		Generator.sound(Generator.alarmId, true, false, 0, true);
	}

	// Задать новый звук и сохранить его

	public void setSound(int which)
	{
		// The dialog passes a 1-based number. It is saved, shown by name in the setup tab, and
		// previewed at once.
		Settings.sound = which;
		Settings.saveSettings();
		loadSound(which, true);
		playSound(null);
	}

	public void setMarker(int which)
	{
		Settings.marker = which;
		Settings.saveSettings();
		loadMarker(which, true);
		playMarker(null);
	}

	public void setAlarm(int which)
	{
		Settings.alarm = which;
		Settings.saveSettings();
		loadAlarm(which, true);
		playAlarm(null);
	}

	public void setHint(String text)
	{
		// The chosen standard hint replaces the field's text and is saved as the text that
		// showHint displays.
		final EditText hintText = (EditText) findViewById(R.id.hintText);
		hintText.setText(text);
		Settings.hint = text;
		Settings.saveSettings();
	}

	public void selectHint(View view)
	{
		showDialog(0);
	}

	// Получаем текст для отображения во встроенном браузере
	// правила перевода: asc10 -> <br/> & bbb->"<b><u>" & bb->"</u></b>"

	public String getWebText(String text)
	{
		// The order matters. "bbb" must be replaced before "bb", or "bbbTitlebb" would become
		// "</u></b>bTitle</u></b>" rather than "<b><u>Title</u></b>".
		String out = text.replaceAll("\n", "<br/>");
		out = out.replaceAll("bbb", "<b><u>");
		out = out.replaceAll("bb", "</u></b>");

		String hw = "<html><head><title></title>";
		hw += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">";
		hw += "</head><body bgcolor=\"#666699\" text=\"#ccccff\">";
		hw += "<p align=\"left\">";

		// The converted text is wrapped in a full UTF-8 HTML page with fixed colours, ready for
		// loadDataWithBaseURL.
		out = hw + out + "</p></body></html>";

		return out;
	}

	// Задаём текст на вкладке описание

	public void updateDescription(View view)
	{
		// The main layout's description tab shows manual_text through the same HTML conversion.
		WebView wv = (WebView) findViewById(R.id.webView);

		String aboutText = getString(R.string.manual_text);
		aboutText = getWebText(aboutText);
		wv.loadDataWithBaseURL(null, aboutText, "text/html", "UTF-8", null);
	}

	// Создаём программу описание

	public void programDescription(View view)
	{

		// Рисуем основной экран
		setContentView(R.layout.description);

		// Создание вкладок

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec spec;

		// The third tab shows no content and acts as a Back button: selecting it rebuilds the main
		// screen through the listener below.
		spec = mTabHost.newTabSpec("about");
		spec.setIndicator(getString(R.string.bt_about));
		spec.setContent(R.id.tvTab1);
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec("manual");
		spec.setIndicator(getString(R.string.bt_manual));
		spec.setContent(R.id.tvTab2);
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec("back");
		spec.setIndicator(getString(R.string.bt_back));
		spec.setContent(R.id.tvTab3);
		mTabHost.addTab(spec);

		// The first tab is selected before the listener is attached, so this selection triggers no
		// callback.
		mTabHost.setCurrentTabByTag("about");

		// Общие настройки

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
		{

			@Override
			public void onTabChanged(String tab)
			{
				if (tab == "back")
				{
					showMain();
				}
			}
		});

		// Добавляем веб контент

		WebView wv1 = (WebView) findViewById(R.id.webView1);
		String aboutText = getString(R.string.manual_text);
		aboutText = getWebText(aboutText);
		wv1.loadDataWithBaseURL(null, aboutText, "text/html", "UTF-8", null);

		WebView wv2 = (WebView) findViewById(R.id.webView2);
		String manualText = getString(R.string.instruction_text);
		manualText = getWebText(manualText);
		wv2.loadDataWithBaseURL(null, manualText, "text/html", "UTF-8", null);
	}

	// Показываем инструкцию внутри программы

	public void showInstructions()
	{
		// Рисуем экран
		setContentView(R.layout.browser);

		// Добавляем веб контент

		WebView wv = (WebView) findViewById(R.id.webView);
		String manualText = getString(R.string.instruction_text);
		manualText = getWebText(manualText);
		wv.loadDataWithBaseURL(null, manualText, "text/html", "UTF-8", null);
	}

	// Начальный экран короткого теста на сновидения

	public void testMyDream(View view)
	{
		// This works as a state machine on testCount. At 0 it shows the intro and resets the
		// tallies; from 1 to 19 it shows a new random question; at 20 it scores. That makes 19
		// questions, so the array needs at least 19 entries.
		if (testCount == 0)
		{
			setContentView(R.layout.sdream);
			Shell.init();

			questArray = getResources().getStringArray(R.array.dream_test__array);

			testCount = 1;

			dreamA = 0;
			dreamB = 0;
			dreamC = 0;
			dreamD = 0;
		} else
		{
			if (testCount != 20)
			{
				setContentView(R.layout.qdream);

				TextView txt = (TextView) findViewById(R.id.questionText);
				int size = questArray.length;
				// n indexes the remaining questions, which shrink by one on each call.
				int n = Shell.getRandom(size);
				String q = questArray[n]; // выбрали новый вопрос

				txt.setText(q);

				// The chosen question is removed so it cannot repeat. For example, with size 5 and
				// n 2, the new array holds old entries 0, 1, 3 and 4.
				String[] newarr = new String[size - 1];
				for (int i = 0; i < n; i++)
				{
					newarr[i] = questArray[i];
				}
				for (int i = n + 1; i < size; i++)
				{
					newarr[i - 1] = questArray[i];
				}

				questArray = newarr;

				testCount++;
			} else
			{

				// Подсчитываем и записываем результат
				testCount = 0;

				// Settings are reloaded before programABC is written, so the save keeps the other
				// stored values.
				Settings.loadSettings(getApplicationContext());
				// Exactly one of these three conditions holds. A wins ties with B or C, B wins
				// ties only with C, and C needs a strict maximum. For example, A=1, B=3, C=3 gives
				// 2.
				if (dreamA >= dreamB && dreamA >= dreamC) Settings.programABC = 1;
				if (dreamB > dreamA && dreamB >= dreamC) Settings.programABC = 2;
				if (dreamC > dreamA && dreamC > dreamB) Settings.programABC = 3;
				Settings.saveSettings();

				setContentView(R.layout.fdream);
			}
		}
	}

	public void testMyDreamYes(View view)
	{
		// The question number is recovered by matching the displayed text against the full array,
		// giving a 1-based n. If nothing matches, n stays 0 and scores as A.
		TextView txt = (TextView) findViewById(R.id.questionText);
		String q = (String) txt.getText();
		String[] arr = getResources().getStringArray(R.array.dream_test__array);
		int n = 0;
		for (int i = 0; i < arr.length; i++)
			if (arr[i].equals(q)) n = i + 1;

		// Подсчитываем очки по номеру вопроса
		if (n <= 5) dreamA++;
		// Questions 6 to 10 score B and 11 to 15 score C. Questions 16 to 19 add weights 1, 1, 2
		// and 3 to D, so question 19 adds 3, and numbers above 19 score nothing.
		if (n > 5 && n <= 10) dreamB++;
		if (n > 10 && n <= 15) dreamC++;
		if (n == 16) dreamD++;
		if (n == 17) dreamD++;
		if (n == 18) dreamD += 2;
		if (n == 19) dreamD += 3;

		testMyDream(view);
	}

	public void testMyDreamNo(View view)
	{
		testMyDream(view);
	}

	// Начальный экран короткого теста на тренировку минуты

	public void testMyMinute(View view)
	{
		setContentView(R.layout.mtest);
	}

	// Справочный экран про стресс

	public void showWhyStress()
	{
		setContentView(R.layout.stress);
	}

	// Конец теста на тренировку минуты

	public void finishTestMyMinute(View view)
	{
		long now = System.currentTimeMillis();
		// This gives whole seconds, since integer division drops the fraction. The pass window is
		// 31 to 74 seconds, so 45 passes and 30 fails.
		long time = (now - testPoint) / 1000;

		testCount++;
		setContentView(R.layout.mresult);

		TextView txt = (TextView) findViewById(R.id.resultText);
		Button btn = (Button) findViewById(R.id.butNext);

		if (time > 30 && time < 75)
		{
			txt.setText(R.string.mm_ok);
			btn.setText(R.string.mm_run);
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startProgram();
				}
			});
		} else
		{
			// testCount counts every attempt, so only a third attempt that fails leads to the
			// stress screen. Failed attempts 1 and 2 offer a repeat.
			if (testCount == 3)
			{
				txt.setText(R.string.mm_noready);
				btn.setText(R.string.mm_stress);
				btn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						showWhyStress();
					}
				});
			} else
			{
				txt.setText(R.string.mm_nexttest);
				btn.setText(R.string.mm_repeat);
				btn.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						testMyMinute(v);
					}
				});
			}
		}
	}

	// Запуск отсчёта в тесте на тренировку минуты

	public void startTestMyMinute(View view)
	{
		// The layout's start button is given a new click handler, so the same button ends the
		// count and finishTestMyMinute measures from testPoint.
		AnalogClock clock = (AnalogClock) findViewById(R.id.clock);
		clock.setVisibility(View.VISIBLE);

		TextView txt = (TextView) findViewById(R.id.statusText);
		txt.setText(R.string.mm_test);

		testPoint = System.currentTimeMillis();

		Button btn = (Button) findViewById(R.id.butStart);
		btn.setText(R.string.mm_stop);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finishTestMyMinute(v);
			}
		});

		Animation a = new ImageAnimation();
		clock.setAnimation(a);
	}

	// Обработчик выход отовсюду

	public void exitTest(View view)
	{
		showMain();
	}

	// Задаем начало сна

	public void setDreamStart(View view)
	{
		// After Generator.startDream, the toast and the 777 ms vibration confirm the tap before
		// the activity closes.
		Generator.startDream();

		Toast.makeText(this, R.string.start_dream, Toast.LENGTH_SHORT).show();
		Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(777);

		// Собственно закрываем программу
		finish();
	}

	// Подсказки

	public void aboutSound(View view)
	{
		Toast.makeText(this, R.string.hint_sound, Toast.LENGTH_LONG).show();
	}

	public void aboutMarker(View view)
	{
		Toast.makeText(this, R.string.hint_marker, Toast.LENGTH_LONG).show();
	}

	public void aboutAlarm(View view)
	{
		Toast.makeText(this, R.string.hint_alarm, Toast.LENGTH_LONG).show();
	}

	public void aboutMode1(View view)
	{
		// Ids 1001 to 1004 each open the shared detail layout with one mode's title and text.
		showDialog(1001);
	}

	public void aboutMode2(View view)
	{
		showDialog(1002);
	}

	public void aboutMode3(View view)
	{
		showDialog(1003);
	}

	public void aboutMode4(View view)
	{
		showDialog(1004);
	}

	@Override
	public void onBackPressed()
	{
		// Only the main and description layouts have android's tabhost. Back on those uses the
		// default behaviour, while on any other screen it returns to the main screen.
		TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		if (mTabHost == null)
		{
			showMain();
		} else
		{
			super.onBackPressed();
		}
	}

	/**
	 * This is an inner class so it can use the activity's getSystemService. It backs the picker
	 * dialogs with one text row per string.
	 */
	class MenuAdapter extends BaseAdapter
	{
		private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
		private final LayoutInflater mInflater;

		public MenuAdapter(String[] items)
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < items.length; i++)
			{
				// The item's index becomes its tag and the image is null, so rows show text only.
				mItems.add(new ListItem(items[i], null, i));
			}
		}

		public MenuAdapter(String[] items, Drawable[] picture)
		{
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < items.length; i++)
			{
				// picture must be at least as long as items, because it is indexed in step with
				// them.
				mItems.add(new ListItem(items[i], picture[i], i));
			}
		}

		public class ListItem
		{
			public final String text;
			public final Drawable image;
			public final int actionTag;

			public ListItem(String text, Drawable image, int actionTag)
			{
				this.text = text;
				this.image = image;
				this.actionTag = actionTag;
			}
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{

			final ListItem item = (ListItem) getItem(position);
			// The menu_item layout's root must be a TextView, because the inflated view is cast to
			// one directly.
			final View view = mInflater.inflate(R.layout.menu_item, parent, false);
			TextView tv = (TextView) view;
			tv.setTag(item);
			tv.setText(item.text);
			// A null image leaves the row with no left drawable.
			tv.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
			return view;
		}

		public int getCount()
		{
			return mItems.size();
		}

		public Object getItem(int position)
		{
			return mItems.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// One builder serves every id. An id that matches no branch gives an empty dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (id == 0)
		{
			final String[] items = new String[] { getString(R.string.hint1), getString(R.string.hint2),
					getString(R.string.hint3), getString(R.string.hint4), getString(R.string.hint5),
					getString(R.string.hint6), getString(R.string.hint7) };
			final ListAdapter mAdapter = new MenuAdapter(items);
			builder.setTitle(R.string.standart_hint);
			builder.setCancelable(true);
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// The click index matches the items array order, because MenuAdapter keeps
					// items in the order it receives them.
					setHint(items[item]);
				}
			});
		}
		if (id == 1)
		{
			String[] items = getResources().getStringArray(R.array.sound_array);
			final ListAdapter mAdapter = new MenuAdapter(items);
			builder.setTitle(R.string.sound_select);
			builder.setCancelable(true);
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// The list is 0-based while melodies are 1-based, so the first row selects
					// melody 1.
					setSound(item + 1);
				}
			});
		}
		if (id == 2)
		{
			String[] items = getResources().getStringArray(R.array.marker_array);
			final ListAdapter mAdapter = new MenuAdapter(items);
			builder.setTitle(R.string.marker_select);
			builder.setCancelable(true);
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					setMarker(item + 1);
				}
			});
		}
		if (id == 3)
		{
			String[] items = getResources().getStringArray(R.array.alarm_array);
			final ListAdapter mAdapter = new MenuAdapter(items);
			builder.setTitle(R.string.alarm_select);
			builder.setCancelable(true);
			builder.setAdapter(mAdapter, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					setAlarm(item + 1);
				}
			});
		}
		// OK and the cancelable flag both close the dialog without any other effect.
		if (id == 1001)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(R.string.mode_1_header);
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText(R.string.about_mode1);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		if (id == 1002)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(R.string.mode_2_header);
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText(R.string.about_mode2);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		if (id == 1003)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(R.string.mode_3_header);
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText(R.string.about_mode3);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		if (id == 1004)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(R.string.mode_4_header);
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText(R.string.about_mode4);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		// Shown by startProgram. The instruction text goes into a plain TextView here, without the
		// getWebText conversion.
		if (id == 999)
		{
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.detail, null);
			builder.setTitle(R.string.run_program);
			TextView text = (TextView) view.findViewById(R.id.detail);
			text.setText(R.string.instruction_text);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		}
		return builder.create();
	}

	/**
	 * A one-second linear grow-in, used for the wake screen's bell and the minute test's clock.
	 */
	public class ImageAnimation extends Animation
	{
		int centerX;
		int centerY;

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight)
		{
			super.initialize(width, height, parentWidth, parentHeight);
			// The duration, fill-after and interpolator are set when the view's size is known, so
			// each new instance configures itself.
			this.setDuration(1000);
			this.setFillAfter(true);
			this.setInterpolator(new LinearInterpolator());
			centerX = width / 2;
			centerY = height / 2;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t)
		{
			final Matrix matrix = t.getMatrix();
			// setScale without a pivot scales from the view's top-left corner. At halfway,
			// interpolatedTime 0.5 draws the view at half size.
			matrix.setScale(interpolatedTime, interpolatedTime);
		}
	}
}
