package alarm.com.luckysmile.simplealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's settings and alarms file, and the screens and system services
 * that its jobs reach.
 */
class Screens {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences settings() {
		return app().getSharedPreferences(SimpleAlarm.PREFS_FILE, Context.MODE_PRIVATE);
	}

	// An alarm for the minute that lies the given minutes from now, on the given weekdays.
	static Alarm alarmIn(int minutes, String message, boolean repeating) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutes);
		boolean[] days = new boolean[7];
		days[at.get(Calendar.DAY_OF_WEEK) - 1] = repeating;
		Alarm alarm = new Alarm(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), message, days);
		// Alarms made within the same millisecond would share their id.
		alarm.uniqueId += minutes;
		return alarm;
	}

	// Saves the alarms as the list does, which also schedules the system alarm.
	static void save(Alarm... alarms) {
		Alarm[] all = new Alarm[SimpleAlarm.MAX_ALARMS];
		System.arraycopy(alarms, 0, all, 0, alarms.length);
		SimpleAlarm.saveAlarms(app(), all);
	}

	static List<Alarm> saved() throws Exception {
		List<Alarm> alarms = new ArrayList<Alarm>();
		ObjectInputStream in = new ObjectInputStream(app().openFileInput("alarms"));
		try {
			while (true) {
				alarms.add((Alarm) in.readObject());
			}
		} catch (EOFException end) {
			in.close();
		}
		return alarms;
	}

	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static Intent nextStarted() {
		idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs the main looper until the condition holds, for at most ten seconds.
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	// The threads of this kind that started after "before" was taken.
	static List<Thread> started(Class<?> kind, Set<Thread> before) {
		List<Thread> started = new ArrayList<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (kind.isInstance(thread) && !before.contains(thread)) {
				started.add(thread);
			}
		}
		return started;
	}

	// A store link opens on the web while no store app is there, then in the store app.
	static void opensInTheStoreOrElseOnTheWeb(Runnable tap, String market, String web) {
		shadowOf(app()).checkActivities(true);
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		tap.run();
		assertEquals(web, nextStarted().getDataString());
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
		tap.run();
		assertEquals(market, nextStarted().getDataString());
	}

	static ScheduledAlarm scheduled() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	static Notification notification() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(SimpleAlarmNotification.NOTIFICATION_ID);
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	// Presses the editor's keypad buttons with these labels, one character each.
	static void type(NewAlarmActivity editor, String keys) {
		for (char key : keys.toCharArray()) {
			press(editor, String.valueOf(key));
		}
	}

	static void press(NewAlarmActivity editor, String label) {
		ViewGroup keypad = (ViewGroup) editor.findViewById(R.id.buttonsContainer);
		for (int i = 0; i < keypad.getChildCount(); i++) {
			if (keypad.getChildAt(i) instanceof Button && ((Button) keypad.getChildAt(i)).getText().toString().equals(label)) {
				keypad.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no key " + label);
	}
}
