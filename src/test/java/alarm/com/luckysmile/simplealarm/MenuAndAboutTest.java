/*
 * Robolectric tests of the alarm list's menu and back dialog, its link text, and the About screen.
 * Each test gets a new list screen from the field initializer. Taps are checked by the next
 * activity started: its class for menu items, and its data for links and dialog buttons. Store
 * links go through opensInTheStoreOrElseOnTheWeb.
 */
package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main screen's menu, its back dialog and link text, and the About screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuAndAboutTest {

	/**
	 * A field initializer, so JUnit opens a new list screen for each test.
	 */
	SimpleAlarm list = open(SimpleAlarm.class, null).get();

	@Test
	public void menuOpensSettingsAndAboutAndExits() {
		shadowOf(list).clickMenuItem(Menu.SETTINGS);
		assertEquals(SimpleAlarmSettings.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(list).clickMenuItem(Menu.ABOUT);
		assertEquals(AboutSimpleAlarm.class.getName(), nextStarted().getComponent().getClassName());
		shadowOf(list).clickMenuItem(Menu.EXIT);
		assertTrue(list.isFinishing());
	}

	// The menu items' ids, as SimpleAlarm adds them.
	interface Menu {
		/**
		 * clickMenuItem is given these ids, so they must match the ones the list adds.
		 */
		int SETTINGS = 1, ABOUT = 2, EXIT = 3;
	}

	// The first link of a text view, opened as a tap on it does.
	static Uri openLink(TextView view) {
		// Takes the first URLSpan and calls its onClick, which starts a view intent for its URL.
		URLSpan link = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class)[0];
		link.onClick(view);
		return nextStarted().getData();
	}

	@Test
	public void aboutShowsItsLinkAndBackCloses() {
		AboutSimpleAlarm about = open(AboutSimpleAlarm.class, null).get();
		assertEquals("mailto:developer@mail.example", openLink((TextView) about.findViewById(R.id.textAbout)).toString());
		about.findViewById(R.id.backButton).performClick();
		assertTrue(about.isFinishing());
	}

	// Presses a button of the dialog that back on the main screen shows.
	void backDialog(int button) {
		list.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit App", shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		// Runs the tasks the click posted, such as the start of the store activity.
		idle();
	}

	@Test
	public void backDialogExits() {
		backDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
	}

	@Test
	public void backDialogRatesInTheMarketOrElseOnTheWeb() {
		// The negative button rates this app.
		opensInTheStoreOrElseOnTheWeb(() -> backDialog(DialogInterface.BUTTON_NEGATIVE),
				"market://details?id=" + SimpleAlarm.PACKAGE_NAME, "http://play.google.com/store/apps/details?id=" + SimpleAlarm.PACKAGE_NAME);
	}

	@Test
	public void backDialogShowsMoreAppsOfTheDeveloperInTheMarketOrElseOnTheWeb() {
		String developer = list.getString(R.string.developer_name);
		// The neutral button searches the store for the developer's other apps.
		opensInTheStoreOrElseOnTheWeb(() -> backDialog(DialogInterface.BUTTON_NEUTRAL),
				"market://search?q=pub:" + developer, "http://play.google.com/store/search?q=pub:" + developer);
	}

	@Test
	public void linkTextOffersProOrWithTwoAlarmsSometimesRating() {
		TextView link = (TextView) list.findViewById(R.id.textTryPro);
		assertEquals(list.getText(R.string.tryPro).toString(), link.getText().toString());
		assertEquals("market://details?id=" + SimpleAlarm.PACKAGE_NAME_PRO, openLink(link).toString());

		// With one alarm the link keeps offering the pro version.
		list.setProText(1);
		assertEquals(list.getText(R.string.tryPro).toString(), link.getText().toString());
		// With two alarms the rating text is shown only on some calls, so the call is repeated up
		// to 100 times until the text changes.
		for (int i = 0; i < 100 && link.getText().toString().equals(list.getText(R.string.tryPro).toString()); i++) {
			list.setProText(2);
		}
		assertEquals(list.getText(R.string.rateItMessage).toString(), link.getText().toString());
		assertEquals("market://details?id=" + SimpleAlarm.PACKAGE_NAME, openLink(link).toString());
	}
}
