/*
 * Tests of an alarm's next firing time, measured as milliseconds ahead of now. Each alarm comes
 * from Screens.alarmIn, and some checks allow a one-minute window because alarm times sit on whole
 * minutes. They cover one-shot and weekly days, stop, pause, and how old times are moved forward.
 */
package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.alarmIn;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/**
 * When an alarm fires next: one-shot and repeating, after stop, pause and a long time unseen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	/**
	 * DAY is 1440 minutes, in milliseconds.
	 */
	static final long MINUTE = 60000L, DAY = 24 * 60 * MINUTE;

	long ahead(Alarm alarm) {
		return alarm.timeInMilis - System.currentTimeMillis();
	}

	/**
	 * A weekly day array with only the day that many days from today: index 0 is Sunday, as
	 * Calendar.SUNDAY is 1. On a Friday (6), onlyOn(2) sets (6 - 1 + 2) % 7 = 0, Sunday.
	 */
	boolean[] onlyOn(int daysFromToday) {
		boolean[] days = new boolean[7];
		days[(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1 + daysFromToday) % 7] = true;
		return days;
	}

	// alarmIn(0) is for the current minute, which has just passed.
	@Test
	public void oneShotAlarmFiresTodayOrElseTomorrow() {
		long soon = ahead(alarmIn(60, "", false));
		assertTrue(soon > 59 * MINUTE && soon <= 60 * MINUTE);
		long passed = ahead(alarmIn(0, "", false));
		// The current minute has passed, so a one-shot alarm for it goes to the same minute
		// tomorrow.
		assertTrue(passed > DAY - MINUTE && passed <= DAY);
	}

	@Test
	public void repeatingAlarmFiresOnItsNextEnabledDay() {
		Alarm alarm = alarmIn(0, "", false);
		alarm.enabledDays = onlyOn(2);
		alarm.setTimeInMilis();
		assertTrue(ahead(alarm) > 2 * DAY - MINUTE && ahead(alarm) <= 2 * DAY);

		alarm.enabledDays = onlyOn(0);
		alarm.setTimeInMilis();
		// Only today enabled, and today's minute has passed, so the next firing is a week ahead.
		assertTrue(ahead(alarm) > 7 * DAY - MINUTE && ahead(alarm) <= 7 * DAY);
	}

	@Test
	public void stopEndsAOneShotAlarmAndMovesARepeatingOneToItsNextDay() {
		Alarm oneShot = alarmIn(0, "", false);
		oneShot.pause(5);
		oneShot.stop();
		assertFalse(oneShot.enabled);
		// Stopping also clears the pause count.
		assertEquals(0, oneShot.pauseMinutes);

		Alarm daily = alarmIn(0, "", false);
		daily.enabledDays = new boolean[] { true, true, true, true, true, true, true };
		daily.pause(5);
		daily.stop();
		assertTrue(daily.enabled);
		assertEquals(0, daily.pauseMinutes);
		// A two-minute margin allows for the minute boundary passing during the test.
		assertTrue(ahead(daily) > DAY - 2 * MINUTE && ahead(daily) <= DAY);
	}

	@Test
	public void pauseMovesTheAlarmToTheWholeMinuteThatManyMinutesFromNow() {
		Alarm alarm = alarmIn(120, "", true);
		long now = System.currentTimeMillis();
		alarm.pause(10);
		// pause() with no argument adds 5 minutes: the count becomes 15, but the time is 5 minutes
		// from now, not 15.
		alarm.pause();
		assertEquals(15, alarm.pauseMinutes);
		// Whole minute: the time is a multiple of 60000 ms.
		assertEquals(0, alarm.timeInMilis % MINUTE);
		assertTrue(alarm.timeInMilis > now + 4 * MINUTE && alarm.timeInMilis <= now + 5 * MINUTE);
	}

	@Test
	public void oldAlarmsAreRescheduled() {
		Alarm disabled = alarmIn(60, "", false);
		disabled.enabled = false;
		disabled.timeInMilis = System.currentTimeMillis() - MINUTE;
		// A disabled alarm one minute old keeps its time; three minutes old, it is moved into the
		// future.
		assertEquals(disabled.timeInMilis, disabled.getTimeInMillis());
		disabled.timeInMilis -= 2 * MINUTE;
		assertTrue(disabled.getTimeInMillis() > System.currentTimeMillis());

		Alarm enabled = alarmIn(60, "", false);
		enabled.timeInMilis = System.currentTimeMillis() - 80 * MINUTE;
		// An enabled alarm 80 minutes overdue keeps its time; at 100 minutes it is moved into the
		// future.
		assertEquals(enabled.timeInMilis, enabled.getTimeInMillis());
		enabled.timeInMilis -= 20 * MINUTE;
		assertTrue(enabled.getTimeInMillis() > System.currentTimeMillis());
	}
}
