package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectOutputStream;
import java.util.Map;

/**
 * The jobs that reach the apps server, here its stand-in: other apps, feedback and error reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	@Before
	public void startServer() throws Exception {
		// Also clears posts left by earlier tests.
		AppServerStandIn.start();
	}

	@Test
	public void otherAppsListsTheServedAppsButThisOneWithTheirImages() throws Exception {
		final OtherApps screen = open(OtherApps.class, null).get();
		// Rows come from the network, so the test waits until the table is filled.
		waitFor(() -> screen.table.getChildCount() > 0);
		// The loading view is removed once the list is shown.
		assertNull(screen.loading.getParent());
		assertEquals(2, screen.table.getChildCount());
		assertEquals("World Clock", Start.shownText(screen.table.getChildAt(0)).trim());
		assertEquals("Kitchen Timer", Start.shownText(screen.table.getChildAt(1)).trim());
		// Images load after the rows, so a second wait covers them.
		waitFor(() -> ((ImageView) screen.findViewById(1234000)).getDrawable() != null
				&& ((ImageView) screen.findViewById(1234002)).getDrawable() != null);

		opensInTheStoreOrElseOnTheWeb(() -> screen.table.getChildAt(1).performClick(),
				"market://details?id=com.example.kitchentimer", "http://play.google.com/store/apps/details?id=com.example.kitchentimer");
	}

	// The button or text in the feedback panel that shows this text.
	static View shown(RateApp screen, int textId) {
		// Searches by the shown string, not by id, so the panel's views need no ids.
		View view = find(screen.contentLayout, screen.getString(textId));
		assertNotNull("not shown: " + screen.getString(textId), view);
		return view;
	}

	/**
	 * Depth-first search for the first TextView, including buttons, whose text equals the given
	 * text; a TextView that does not match ends that branch.
	 */
	static View find(View view, String text) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString().equals(text) ? view : null;
		}
		// The instanceof check in the condition makes the loop run zero times for plain views.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void likingTheAppLeadsToItsMarketPage() {
		RateApp screen = open(RateApp.class, null).get();
		shown(screen, R.string.yes).performClick();
		shown(screen, R.string.greatPleaseRate);
		opensInTheStoreOrElseOnTheWeb(() -> shown(screen, R.string.rateIt).performClick(),
				"market://details?id=" + SimpleAlarm.PACKAGE_NAME, "http://play.google.com/store/apps/details?id=" + SimpleAlarm.PACKAGE_NAME);
	}

	@Test
	public void feedbackPostsWhatWasTypedAndRefusesAnEmptyMessage() throws Exception {
		RateApp screen = open(RateApp.class, null).get();
		shown(screen, R.string.no).performClick();
		shown(screen, R.string.tellUsWhy);
		Button send = (Button) shown(screen, R.string.send);
		send.performClick();
		// An empty message is refused with an error and nothing is posted.
		assertEquals(screen.getString(R.string.noOpinion), screen.messageError.getText().toString());

		screen.messageField.setText("Too loud");
		screen.emailField.setText("me@mail.example");
		send.performClick();
		shown(screen, R.string.dislikeThanks);
		Map<String, String> post = AppServerStandIn.awaitPost("Too loud");
		assertEquals("me@mail.example", post.get("email"));
		// The app name is sent in the field named "game".
		assertEquals(screen.getString(R.string.app_name), post.get("game"));
		assertTrue(post.get("message").contains("API Version: "));
	}

	@Test
	public void listReportsAnEnabledAlarmLongOverdueAndReschedulesIt() throws Exception {
		Alarm overdue = alarmIn(60, "Overdue", false);
		overdue.timeInMilis = System.currentTimeMillis() - 100 * 60000L;
		// Written straight to the "alarms" file, so no broadcast is scheduled and the old time is
		// not moved forward before the list reads it.
		ObjectOutputStream file = new ObjectOutputStream(app().openFileOutput("alarms", 0));
		file.writeObject(overdue);
		file.close();

		open(SimpleAlarm.class, null);
		// 100 minutes overdue is reported as "VERY OLD ALARM ENABLED", and the list then schedules
		// it in the future.
		assertTrue(AppServerStandIn.awaitPost("VERY OLD ALARM ENABLED").get("message").contains("Set for minutes ago: 100"));
		assertTrue(scheduled().triggerAtTime > System.currentTimeMillis());
	}
}
