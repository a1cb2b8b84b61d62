package ru.nortetia.morpheus;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

public class Generator {
	public static Context mainContext = null; 
	public static int alarmId;
	public static int markerId;
	public static AlarmManager am = null; 
	public static boolean marker = false; 
	public static MediaPlayer mediaPlayer = null;
	public static AudioManager aum = null;
	public static float sc; // Множитель громкости
	public static int soundId;

	public static void sound(int track, boolean test, boolean dream, int zone, boolean alarm) {
    	// Устанавливается громкость воспроизведения
		aum = (AudioManager) mainContext.getSystemService(Context.AUDIO_SERVICE);
		int maxVol = aum.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int vol; // Текущее значение
		if(alarm) {
			// Percent of the stream maximum, rounded down: a maximum of 15 at 70 gives 10.
			vol = (maxVol * Settings.alarmVolume) / 100;
		} else {
		    if(dream) {
			    vol = (maxVol * Settings.nightVolume) / 100;
	    	} else {
				vol = (maxVol * Settings.dayVolume) / 100;
			}
		}
		aum.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
		// Громкость метки уменьшается в зависимости от зоны
		switch(zone) {
		case 1: sc = 0.618f; break;
		case 2: sc = 0.500f; break;
		case 3: sc = 0.382f; break;
		case 4: sc = 0.236f; break;
		default: sc = 1.0f;
		}
		// The player before it is released, or it would keep playing out of reach.
		if(mediaPlayer != null) mediaPlayer.release();
    	mediaPlayer = MediaPlayer.create(mainContext, track);
        mediaPlayer.start(); // Старт воспроизведения
        mediaPlayer.setVolume(sc, sc); // Громкость по зоне
        // Only real alarms loop; tests play once.
        if(!test && alarm) {
            mediaPlayer.setLooping(true); // Воспроизведение зациклено
        }
        if(!alarm && Settings.soundOn && !test) {
	        // По окончании метки воспроизводится звук
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		        @Override
		        public void onCompletion(MediaPlayer mp) {
			        mp.release();
			        mediaPlayer = MediaPlayer.create(mainContext, soundId);
			        mediaPlayer.start();
			        mediaPlayer.setVolume(sc, sc);
		        }
	        });
        }
	}

	// Воспроизведение метки
    public static void play(boolean start, boolean marker, boolean dream, int zone) {
	    if(dream) {
		    if(marker) sound(Generator.markerId, false, dream, zone, false);
	        else sound(Generator.alarmId, false, dream, zone, true);
		} else {
		    sound(Generator.markerId, false, dream, zone, false); // Воспроизведение метки
	    }
	    // Вибросигнал метки для дневного режима
		if(!dream && Settings.vibrator) ((Vibrator) mainContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(777);
		// Показ иконки в статусной строке для дневного режима, кроме запуска программы
		if (!start && !dream) {
			String notifHeader = mainContext.getString(R.string.notif_header);
			NotificationManager mNotifManager =	(NotificationManager)
					mainContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification(R.drawable.icon, notifHeader, System.currentTimeMillis());
			Intent notIntent = new Intent(mainContext, MainActivity.class);
			notIntent.putExtra("Notify", true);
			notification.setLatestEventInfo(mainContext, notifHeader, Settings.hint, // Текст подсказки
			    PendingIntent.getActivity(mainContext, 100, notIntent, PendingIntent.FLAG_CANCEL_CURRENT));
			notification.flags = Notification.FLAG_INSISTENT | Notification.FLAG_AUTO_CANCEL;
			mNotifManager.notify("Morpheus", 1, notification);
		}
	}
	
	// Планирование меток. Возвращает true, если наступило событие REM.
	public static boolean run(boolean start) {
		boolean remEvent = false;

		Settings.loadSettings(mainContext); // Читаются настройки
		if (Settings.active) {
		    long now = Shell.getSecNow(); // Текущее время
    		long pointTime = 0; // Время метки
    		if (sleeping(now) && !start) { // Событие во время сна
    			if(Settings.dreamStart == 0) {
    				// Zero means no sleep start yet. It is set from today's sleep time plus the
    				// falling-asleep minutes.
    				Settings.dreamStart = Shell.getTodayMin() * 60 + Settings.sleep + 60 * Settings.fallingAsleep; // Начало сна с учетом времени засыпания
    				Settings.initStat();
    			}
    			int remCount = getRemCount(now); // Номер фазы сна
    			if(remCount >= 4 && Settings.dreamMode) { // С четвертой фазы режим сна сбрасывается
            		Settings.dreamMode = false;
            		Settings.updateSettings();
    			}
    			if(remCount > 2 && remCount < 8) { // На фазу REM нанизываются метки
    				int remStart = 60 * getRemStart(remCount); // Начало фазы REM
    				int remFinish = 60 * getRemFinish(remCount); // Окончание фазы REM
    				int center = (remStart + remFinish) /2; // Середина фазы
    				// Метки на начало, середину и конец фазы
        			pointTime = Settings.dreamStart + remStart;
    				// Request codes 1 to 3 for the fixed marks and i + 3 for the random ones keep
    				// every pending intent distinct, while 0 belongs to the main event. The edges
    				// play in zone 4, the centre in zone 0 at full volume.
    				Generator.setAlarm(pointTime, true, 1, 4);
        			pointTime = Settings.dreamStart + center;
    				Generator.setAlarm(pointTime, true, 2, 0);
        			pointTime = Settings.dreamStart + remFinish;
    				Generator.setAlarm(pointTime, true, 3, 4);
        			// Нанизываются метки
        			for(int i = getPointCount(); i > 0; i--) {
        				pointTime = nextGaussian(remStart, remFinish); // Смещение метки по Гауссу
        				// One sixth of the phase is one sigma of nextGaussian. Section 1 is within
        				// one sigma of the centre, 2 within two, and 3 covers the rest, including
        				// points outside the phase.
        				int z = (remFinish - remStart) / 6; // Шестая часть фазы
        				int section;
	        			if(pointTime < (center + z) && pointTime > (center - z))
	        			    section = 1; // Центральная часть
	                	else
	        			    if(pointTime < (center + 2 * z) && pointTime > (center - 2 * z))
		        			    section = 2; // Соседние части
	        			    else
	        			        section = 3; // Края фазы
        				pointTime = Settings.dreamStart + pointTime;
        				// Marks whose time has already passed are dropped by setAlarm.
        				Generator.setAlarm(pointTime, true, i + 3, section);
        			}
    			}
	    		if(remCount > 3 && remCount < 9) { // Фазы с четвертой по восьмую дают событие REM
    				remEvent = true;
    				if(Settings.programREM == 1 || Settings.programREM == 2) // Сигнал для программ REM 1 и 2
			    	    Generator.play(false, false, true, 0);
    			}
    		} else { // Дневное событие воспроизводится как метка
    			Generator.play(start, false, false, 0);
    		}
    		// Both values are in minutes; every 1440 minutes is one program day, counting from 1.
    		int day = (Shell.getTodayMin() - Settings.start) / 1440 + 1; // День программы
		    // Планируется время следующего события
    		pointTime = now;
		    if(start) { // Запуск программы
		    	if(sleeping(now)) {
	    	    	while(sleeping(pointTime)) { // Пропускается время сна
	    		    	pointTime += 60;
	    	    	}
    		    	pointTime += nextDelay(day);
		    	} else {
	   	    		// One second past wake keeps this time outside sleep. The check in sleeping()
	   	    		// is strict, so in the wrap-around case the wake second itself counts as
	   	    		// sleep.
	   	    		pointTime = Shell.getTodayMin() * 60L + Settings.wake + 1; // Время первой метки дня
		    	}
	    	}
    		if(!sleeping(pointTime)) {
    		    // setAlarm ignores times that are not in the future, so the next event is pushed
    		    // strictly past now.
    		    while(pointTime <= now) { // Метка переносится в будущее
    			    pointTime += nextDelay(day);
    		    }
    		    // A day mark that falls into the night switches to the phase schedule with a fresh
    		    // sleep start.
    		    if(sleeping(pointTime)) { // Метка попала в сон
        			Settings.dreamStart = Shell.getTodayMin() * 60 + Settings.sleep + 60 * Settings.fallingAsleep;
        			Settings.initStat();
        			pointTime = nextRemDelay();
            	}
    		} else {
    			pointTime = nextRemDelay();
    		}
    		// After day 7, while awake, the program stops and no further event is scheduled.
    		if(day > 7 && !sleeping(now)) { // Если метки кончились
    	        // Приложение переводится в режим бездействия 
    			Settings.active = false; 
    			Settings.start = 0;
    			Settings.alarmTime = 0;
    			Settings.dreamStart = 0;
        		Settings.dreamMode = false;
    			Settings.updateSettings();
            } else {
                Generator.setAlarm(pointTime, false, 0, 0); // Планируется запуск следующего события
            }
		}
		return remEvent;
	}
	
	// Запуск режима сна
	public static void startDream() {
		Settings.dreamStart = Shell.getSecNow() + 60 * Settings.fallingAsleep;
		Settings.dreamMode = true;
		Settings.initStat();
		long pointTime = nextRemDelay();
		Generator.setAlarm(pointTime, false, 0, 0);
	}

	public static void setAlarm(long timeStamp, boolean marker, int requestCode, int zone) {
		if(timeStamp > Shell.getSecNow()) {
			am = (AlarmManager) mainContext.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(mainContext, MainActivity.class);
			if(marker) {
			    intent.putExtra("Marker", true);
			    intent.putExtra("Zone", zone); // Зона громкости метки
			} else {
			    intent.putExtra("Alarm", true);
			}
			PendingIntent pendingIntent;
			if(marker) {
	    	    pendingIntent = PendingIntent.getActivity(mainContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				pendingIntent = PendingIntent.getActivity(mainContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				am.cancel(pendingIntent);
			}
			// Seconds become milliseconds here, and alarmTime is stored in milliseconds.
			timeStamp *= 1000;
			am.set(AlarmManager.RTC_WAKEUP, timeStamp, pendingIntent);
			if(!marker) {
                Settings.alarmTime = timeStamp;
                Settings.updateSettings();
            }
		}
	}

	// Время начала следующей фазы сна; если оно вне сна, планируется первая дневная метка
	public static long nextRemDelay() {
		int remCount = 1;
		long rem = Shell.getSecNow();
		long remEnd = Settings.dreamStart;
		// The <= makes the returned boundary strictly later than now.
		while(remEnd <= rem) {
			remEnd += 90 * 60;
			remCount++;
		}
		if(!sleeping(remEnd)) {
			int day = (Shell.getTodayMin() - Settings.start) / 1440 + 1;
			remEnd = Shell.getTodayMin() * 60L + Settings.wake + nextDelay(day);
		}
		return remEnd;
	}

	// Возвращает номер фазы сна с запасом в три минуты
	public static int getRemCount(long now) {
		int remCount = 1;
		long remEnd = Settings.dreamStart;
		// A boundary is counted only once it is more than three minutes past. So an alarm set for
		// dreamStart plus n times 5400 s that is delivered a little late still gets number n + 1.
		while(remEnd < now - 3 * 60) {
			remEnd += 90 * 60;
			remCount++;
		}
		return remCount;
	}

	// Возвращает число меток на фазу в зависимости от программы
	public static int getPointCount() {
		switch(Settings.programABC) {
		case 1: return 5;
		case 2: return 8;
		case 3: return 13;
		default: return 5;
		}
	}
	
	// Возвращает начало фазы REM в минутах от начала сна
	public static int getRemStart(int remCount) {
		switch(remCount) {
	 	case 3: return 240;
		case 4: return 325;
		case 5: return 410;
		case 6: return 495;
		case 7: return 585;
		default: return (remCount-1)*90 + 45;
		}
	}
	
	// Возвращает окончание фазы REM в минутах от начала сна
	public static int getRemFinish(int remCount) {
		switch(remCount) {
	 	case 3: return 270;
		case 4: return 360;
		case 5: return 450;
		case 6: return 540;
		case 7: return 630;
		default: return 90*(remCount-1) + 88;
		}
	}
	
	// Возвращает интервал между дневными событиями в зависимости от дня программы
	// Интервал распределен нормально и ограничен границами дня
	public static int nextDelay(int day) {
		// Day 1 and days after 7 get a fixed 5400 s. A day below 1 matches no case, leaves all
		// bounds at 0 and returns 0.
		if(day > 7 || day == 1) return 90 * 60; // В первый день и после программы интервал равен 90 минутам
        int type = 0;
        switch(day) {
        case 2: type = 1; break;
        case 3: type = 2; break;
        case 4: type = 3; break;
        case 5: type = 4; break;
        case 6: type = 5; break;
        case 7: type = 6; break;
        }
        int typeA = 0; // Границы распределения
        int typeB = 0;
        int typeC = 0; // Допустимые границы интервала
        int typeD = 0;
        switch(type) {
        case 1: typeA = 5006; typeB = 5794; typeC = 5137; typeD = 5663; break;
        case 2: typeA = 4763; typeB = 6037; typeC = 4975; typeD = 5825; break;
        case 3: typeA = 4369; typeB = 6431; typeC = 4712; typeD = 6088; break;
        case 4: typeA = 3731; typeB = 7069; typeC = 4288; typeD = 6512; break;
        case 5: typeA = 2702; typeB = 8098; typeC = 3601; typeD = 7199; break;
        case 6: typeA = 1034; typeB = 9766; typeC = 2490; typeD = 8310; break;
        }
        int timeDelta = nextGaussian(typeA, typeB); // Интервал по нормальному закону
        // Rejection sampling: typeC..typeD lies inside typeA..typeB, so redraws only trim the
        // tails. Every row is centred on 5400 s, so the mean delay stays 90 minutes while the
        // spread widens each day.
        while(timeDelta < typeC || timeDelta > typeD) { // Значения вне допустимых границ отбрасываются
    		timeDelta = nextGaussian(typeA, typeB);
    	}
    	return timeDelta;
	}
	
	public static int nextGaussian(int start, int end) {
		if(Shell.rnd == null) Shell.init();
		double sGauss = Shell.rnd.nextGaussian(); // Отрезок отображается на интервал от -3 до +3 сигм
		// Maps minus three to plus three sigma onto start..end, so the mean is the midpoint and
		// one sixth of the span is one sigma. For example, 14400..16200 with a draw of 0 gives
		// 15300. Draws beyond three sigma land outside the span and are not clamped.
		return (int)((sGauss + 3) * (end - start) / 6d + start);
	}
	
	// Сон в этот момент?
    public static boolean sleeping(long now) {
	    boolean sleep;
	    int today = Shell.getSecInDay(now);
	    // A sleep time before noon puts the whole window inside one day; otherwise it wraps past
	    // midnight. For example, sleep 82800 with wake 25200 makes 10800 a sleep time. Both ends
	    // are excluded.
	    if(Settings.sleep < 12 * 60 * 60) {
	        sleep = today > Settings.sleep && today < Settings.wake;	
	    } else {
	        sleep =  today > Settings.wake && today < Settings.sleep ? false : true;	
	    }
        if(Settings.dreamMode) sleep = true; // В режиме сна время всегда считается сном
        return sleep;
	}
	
}
