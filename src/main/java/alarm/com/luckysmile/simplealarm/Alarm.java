package alarm.com.luckysmile.simplealarm;

import android.content.Context;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Alarm set for hours:minutes on the weekdays flagged in enabledDays; timeInMilis holds the next
 * firing instant.
 */
public class Alarm implements Serializable {
	/**
	 * UUID for serialization
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Creation time in milliseconds; the debugging report uses it for "Created minutes ago".
	 */
	public long uniqueId;

	public int hours = 0;
	public int minutes = 0;

	public boolean enabled = true;

	public String message = "";

	public int pauseMinutes = 0;
	public long timeInMilis = 0;
	static final boolean[] defaultDays = { false, false, false, false, false, false, false };
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so index 0 is Sunday and 6 is Saturday.
	 */
	boolean[] enabledDays = { false, false, false, false, false, false, false };

	public Alarm(int _hours, int _minutes, String _message, boolean[] _enabledDays) {
		hours = _hours;
		minutes = _minutes;
		message = _message;

		// default values
		enabled = true;
		pauseMinutes = 0;
		uniqueId = Calendar.getInstance().getTimeInMillis();

		enabledDays = _enabledDays;

		// set time in milis
		setTimeInMilis();
	}

	// Switch enabled status of alarm
	public void switchStatus() {
		// switch status
		enabled = enabled ? false : true;
		// Clearing the pause makes a re-enabled alarm fire at its set time rather than the snoozed
		// time.
		pauseMinutes = 0;

		// set time of alarm
		setTimeInMilis();
	}

	// Stop alarm, reset dates
	public void stop() {
		// if not repeating this days, stop permanently
		if (!hasEnabledDays()) {
			// A repeating alarm stays enabled and, with pauseMinutes reset, moves to its next
			// enabled day.
			enabled = false;
		}

		pauseMinutes = 0;

		// set time of alarm
		setTimeInMilis();
	}

	// Pause alarm, increase dates
	public void pause() {
		pause(5);
	}

	public void pause(int minutesToPause) {
		// add repost time to repostMinutes
		pauseMinutes += minutesToPause;

		// set time of alarm with pause
		setTimeInMilisForPause(minutesToPause);
	}

	// check if any day is activated
	public boolean hasEnabledDays() {
		// create empty array if week days never instantiated
		if (enabledDays == null) {
			// A null array counts as no enabled days.
			enabledDays = Alarm.defaultDays;
		}

		// check if there is any enabled day
		for (boolean day : enabledDays) {
			if (day) {
				return true;
			}
		}

		return false;
	}

	// Set the time that remains for alarm in millis after repostMinutes
	public void setTimeInMilisForPause(int minutesToPause) {
		Calendar calendarNow = Calendar.getInstance();
		// Measured from now, not from the alarm time, then cut to the whole minute: 10:03:42 plus
		// 5 gives 10:08:00.
		calendarNow.add(Calendar.MINUTE, minutesToPause);

		// Round dates to minutes
		long millisWithDay = calendarNow.getTimeInMillis();
		timeInMilis = millisWithDay - (millisWithDay % 60000L);
	}

	// Set the time that remains for alarm in millis
	public void setTimeInMilis() {
		// Get current calendar
		Calendar calendarProxAlarm = Calendar.getInstance();

		long now = calendarProxAlarm.getTimeInMillis();

		// Seconds are zeroed here but milliseconds are not; they are stripped at the end.
		calendarProxAlarm.set(calendarProxAlarm.get(Calendar.YEAR), calendarProxAlarm.get(Calendar.MONTH),
				calendarProxAlarm.get(Calendar.DATE), hours, minutes, 0);

		// Add repostMinutes
		calendarProxAlarm.add(Calendar.MINUTE, pauseMinutes);

		// create empty array if week days never instantiated
		if (enabledDays == null) {
			enabledDays = Alarm.defaultDays;
		}

		// repetitive alarms getting the next date/day
		if (hasEnabledDays() && (pauseMinutes == 0)) {

			// max 7 iterations
			while (!enabledDays[calendarProxAlarm.get(Calendar.DAY_OF_WEEK) - 1]
					|| calendarProxAlarm.getTimeInMillis() <= now)
				calendarProxAlarm.add(Calendar.DATE, 1);
		} else {
			// If no repetitive days get the first one or the
			// next one depending on current time
			while (calendarProxAlarm.getTimeInMillis() <= now) {
				calendarProxAlarm.add(Calendar.DATE, 1);
			}
		}

		// Remove millis
		long millisWithDay = calendarProxAlarm.getTimeInMillis();
		timeInMilis = millisWithDay - (millisWithDay % 1000L);
	}
	
	
	public long getTimeInMillis(){
		rescheduleIfOld();
		
		return timeInMilis;
	}
	
	/**
	 * Reschedules the alarm if its time lies too far in the past:
	 * more than 2 minutes for disabled alarms, more than 90 minutes for enabled ones.
	 * Enabled alarms that old are also reported through the debugging info.
	 */
	public void rescheduleIfOld(){
		boolean wasDisabledLongTimeRemain = enabled == false && timeInMilis < System.currentTimeMillis() - (60000L * 2L);
		// The threshold for enabled alarms is 30 + 60 = 90 minutes in the past.
		boolean wasEnabledLongTimeRemain = enabled == true && timeInMilis < System.currentTimeMillis() - (30L * 60000L) - (60L * 60000L);
		
		
if (wasEnabledLongTimeRemain){
	try{
		String msg = "VERY OLD ALARM ENABLED! \n\n";
		msg += "Set for minutes ago: " + (System.currentTimeMillis() - timeInMilis) / 60000L + "\n";
		msg += "Created minutes ago: " + (System.currentTimeMillis() - uniqueId) / 60000L  + "\n";
		msg += "Pause minutes: " + pauseMinutes + "\n";
		msg += "Enabled Days: " + activeDay(0) + " " + activeDay(1) + " " + activeDay(2) + " " + activeDay(3) + " " + activeDay(4) + " " + activeDay(5) + " " + activeDay(6) + "\n";
		msg += "Alarm set for: " + hours + ":" + minutes + "\n";
		msg += "Current time: " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + Calendar.getInstance().get(Calendar.MINUTE) + "\n";

		SimpleAlarm.sendDebuggingInfo(msg);
	}catch (Exception e){
		e.printStackTrace();
	}
}
		
		if (wasDisabledLongTimeRemain || wasEnabledLongTimeRemain) {
			this.setTimeInMilis();
		}
	}
	
	// helper to add info to debugging alarm
	public String activeDay(int number){
		return enabledDays[number] ? "ACTIVO" : "NO";
	}

	// get seconds left to alarm event
	public long getSecondsLeftToAlarm() {
		return (timeInMilis - System.currentTimeMillis()) / 1000;
	}

	public String getLongDayText(Context c) {
		return getDayText(c, false);
	}

	public String getShortDayText(Context c) {
		return getDayText(c, true);
	}

	// get name of the day of the alarm
	public String getDayText(Context c, boolean shortText) {
		Calendar rightNow = Calendar.getInstance();
		int nowDay = rightNow.get(Calendar.DAY_OF_WEEK);
		long nowMilis = rightNow.getTimeInMillis();

		// If next alarm is not set in the following 24hrs, add the day of week
		rightNow.setTimeInMillis(timeInMilis);

		// Returns the weekday name when the alarm falls on another weekday or more than 24 hours
		// ahead, otherwise an empty string.
		if (rightNow.get(Calendar.DAY_OF_WEEK) != nowDay || rightNow.getTimeInMillis() - nowMilis > 24L * 60 * 60 * 1000) {
			return shortText ? shortDayName(c, rightNow.get(Calendar.DAY_OF_WEEK)) : dayName(c, rightNow
					.get(Calendar.DAY_OF_WEEK));
		}

		return "";
	}

	public String text(boolean amPm) {
		int hoursText = hours;
		// 13 to 23 become 1 to 11, 0 becomes 12, and 12 stays 12; both parts are padded, so 7:5
		// gives "07:05".
		if (amPm) {
			if (hoursText > 12) {
				hoursText -= 12;
			} else if (hoursText == 0) {
				hoursText = 12;
			}
		}

		String strHours = String.valueOf(hoursText);
		String strMinutes = String.valueOf(minutes);

		if (hoursText < 10) {
			strHours = "0" + strHours;
		}
		if (minutes < 10) {
			strMinutes = "0" + strMinutes;
		}

		return strHours + ":" + strMinutes;
	}

	public String textWithPause(boolean amPm) {
		int hoursText;
		int minutesText;

		// use adjusted time
		Calendar calendar = Calendar.getInstance();
		// Reads the adjusted firing time, so snoozes and day changes show up, unlike text().
		calendar.setTimeInMillis(timeInMilis);
		hoursText = calendar.get(Calendar.HOUR_OF_DAY);
		minutesText = calendar.get(Calendar.MINUTE);

		if (amPm) {
			if (hoursText > 12) {
				hoursText -= 12;
			} else if (hoursText == 0) {
				hoursText = 12;
			}
		}

		String strHours = String.valueOf(hoursText);
		String strMinutes = String.valueOf(minutesText);

		if (hoursText < 10) {
			strHours = "0" + strHours;
		}
		if (minutesText < 10) {
			strMinutes = "0" + strMinutes;
		}

		return strHours + ":" + strMinutes;
	}

	public String amPmText(boolean forPause) {
		String amPmText;

		if (forPause) {
			Calendar calendarProxAlarm = Calendar.getInstance();
			calendarProxAlarm.setTimeInMillis(timeInMilis);
			amPmText = calendarProxAlarm.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM";
		} else {
			amPmText = hours >= 12 ? "PM" : "AM";
		}

		return amPmText;
	}

	// Returns day name from Calendar (ex: Sunday = 1)
	public static String shortDayName(Context c, int dayOfWeek) {
		String dayName = "";

		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			dayName = c.getString(R.string.sundayShort);
			break;
		case Calendar.MONDAY:
			dayName = c.getString(R.string.mondayShort);
			break;
		case Calendar.TUESDAY:
			dayName = c.getString(R.string.tuesdayShort);
			break;
		case Calendar.WEDNESDAY:
			dayName = c.getString(R.string.wednesdayShort);
			break;
		case Calendar.THURSDAY:
			dayName = c.getString(R.string.thursdayShort);
			break;
		case Calendar.FRIDAY:
			dayName = c.getString(R.string.fridayShort);
			break;
		case Calendar.SATURDAY:
			dayName = c.getString(R.string.saturdayShort);
			break;
		}

		return dayName;
	}

	// Returns day name from Calendar (ex: Sunday = 1)
	public static String dayName(Context c, int dayOfWeek) {
		String dayName = "";

		switch (dayOfWeek) {
		case Calendar.SUNDAY:
			dayName = c.getString(R.string.sunday);
			break;
		case Calendar.MONDAY:
			dayName = c.getString(R.string.monday);
			break;
		case Calendar.TUESDAY:
			dayName = c.getString(R.string.tuesday);
			break;
		case Calendar.WEDNESDAY:
			dayName = c.getString(R.string.wednesday);
			break;
		case Calendar.THURSDAY:
			dayName = c.getString(R.string.thursday);
			break;
		case Calendar.FRIDAY:
			dayName = c.getString(R.string.friday);
			break;
		case Calendar.SATURDAY:
			dayName = c.getString(R.string.saturday);
			break;
		}

		return dayName;
	}

}
