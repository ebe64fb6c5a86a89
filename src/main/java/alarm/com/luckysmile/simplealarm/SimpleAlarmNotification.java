/*
 * Shows and removes one ongoing notification for an alarm. create builds the title from the
 * alarm's time text, adding AM/PM in 12-hour format and the long day text when it is not empty,
 * and uses the alarm's message as the body. It posts under the fixed NOTIFICATION_ID, so each call
 * replaces the one shown before, and hide cancels that same id.
 */
package alarm.com.luckysmile.simplealarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Notification of the next alarm; tapping it opens the alarm list.
 */
public class SimpleAlarmNotification {

	static final int NOTIFICATION_ID = 1;
	static final String CHANNEL_ID = "nextAlarm";

	public static void create(Context context, Alarm alarm) {
		// Same text as the alarm's row: time, AM/PM in 12-hour format and the day when not today.
		boolean amPm = context.getSharedPreferences(SimpleAlarm.PREFS_FILE, Context.MODE_PRIVATE).getInt("timeFormat", 1) == 0;
		String time = alarm.textWithPause(amPm);
		if (amPm) {
			time += " " + alarm.amPmText(true);
		}
		String day = alarm.getLongDayText(context);
		if (!day.equals("")) {
			time += " (" + day + ")";
		}

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From API 26 a builder must name a channel, so the low-importance channel is created
		// before the builder; the call runs each time a notification is made.
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		// FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent for every call,
		// refreshing its extras.
		PendingIntent openList = PendingIntent.getActivity(context, 0, new Intent(context, SimpleAlarm.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
				.setContentTitle(time)
				.setContentText(alarm.message)
				.setContentIntent(openList)
				.setOngoing(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public static void hide(Context context) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
