/*
 * Responds to any broadcast it receives by starting the SimpleAlarm activity with the extra "boot"
 * set to "true". FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
 */
package alarm.com.luckysmile.simplealarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BootReceiver extends BroadcastReceiver { 
	@Override
	public void onReceive(Context context, Intent intent) { 
		Intent intent_boot;
		SimpleAlarm.println("RECIBIDO UN BOOTEO");
		intent_boot = new Intent(context, SimpleAlarm.class);
		Bundle extras = new Bundle();
		extras.putString("boot", "true");
		intent_boot.putExtras(extras);
		intent_boot.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent_boot);
	}
}
