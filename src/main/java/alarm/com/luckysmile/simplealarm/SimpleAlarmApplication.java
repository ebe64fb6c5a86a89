package alarm.com.luckysmile.simplealarm;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application holding the one analytics tracker that every screen reports to.
 */
public class SimpleAlarmApplication extends Application {

	static final String TRACKING_ID = "UA-XXXXXXXX-X";

	private Tracker mTracker;

	// Made on first use and kept for the life of the application.
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
