/*
 * Forwards each received alarm broadcast to AlarmRingingActivity, copying all its extras so the
 * ringing screen gets the alarm details.
 */
package alarm.com.luckysmile.simplealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// create intent to show dialog
		Bundle extras = intent.getExtras();

		Intent intent_ringing = new Intent(context, AlarmRingingActivity.class);

		// put alarm info in new activity
		intent_ringing.putExtras(extras);
		// NEW_TASK is needed to start an activity from a receiver's non-activity context.
		intent_ringing.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent_ringing);
	}
}
