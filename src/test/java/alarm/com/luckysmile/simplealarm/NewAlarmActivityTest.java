/*
 * Robolectric tests of the new-alarm editor's keypad. Each test sets timeFormat, opens the editor,
 * types through Screens helpers and reads the display with the blinking position shown as "_".
 * Refused keys must raise the wrong-time toast and leave the display unchanged. Saving must close
 * the editor with the hours as newHours, or keep it open with a toast when digits are missing.
 */
package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

/**
 * The editor's keypad rules in 24-hour and 12-hour format, and saving.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAlarmActivityTest {

	NewAlarmActivity editor;

	/**
	 * 1 for 24-hour, 0 for 12-hour with AM/PM; set before opening so the editor reads it.
	 */
	void openEditor(int timeFormat) {
		settings().edit().putInt("timeFormat", timeFormat).commit();
		editor = open(NewAlarmActivity.class, null).get();
	}

	// The time shown, with the blinking position always as "_".
	String shown() {
		// Blinking shows the next position as a space; replacing it with "_" keeps the text the
		// same whichever phase of the blink it is read in.
		return text(editor, R.id.displayAlarm).replace(' ', '_');
	}

	void assertRefused(String key) {
		String before = shown();
		ShadowToast.reset();
		type(editor, key);
		// Clearing the toasts first means this toast must have come from the refused key.
		assertEquals(editor.getString(R.string.wrongTimeError), ShadowToast.getTextOfLatestToast());
		assertEquals(before, shown());
	}

	int savedHours() {
		editor.findViewById(R.id.saveAlarmButton).performClick();
		assertTrue(editor.isFinishing());
		// -1 shows newHours was missing from the result.
		return shadowOf(editor).getResultIntent().getIntExtra("newHours", -1);
	}

	@Test
	public void keypadIn24HourFormat() {
		openEditor(1);
		// A 7 cannot be the tens of an hour, so it is taken as 07.
		type(editor, "7");
		assertEquals("07:__", shown());
		// 6 would be a minutes tens digit above 5.
		assertRefused("6");
		type(editor, "30");
		assertEquals("07:30", shown());

		type(editor, "2");
		assertEquals("2_:__", shown());
		// 25 is not an hour.
		assertRefused("5");
		type(editor, "300");
		assertEquals("23:00", shown());
		// The key with empty text removes the last digit, as 23:00 becomes 23:0_.
		press(editor, "");
		assertEquals("23:0_", shown());
		type(editor, "5");
		assertEquals("23:05", shown());
		assertEquals(23, savedHours());
	}

	@Test
	public void keypadIn12HourFormatWithAmPm() {
		openEditor(0);
		assertEquals("AM", text(editor, R.id.amPmButton));
		type(editor, "0");
		// 00 is not an hour in 12-hour format.
		assertRefused("0");
		press(editor, "");
		type(editor, "1");
		// 13 is beyond 12.
		assertRefused("3");
		type(editor, "2");
		// The "00" key enters two zeros at once.
		press(editor, "00");
		assertEquals("12:00", shown());
		type(editor, "9");
		assertEquals("09:__", shown());
		type(editor, "15");
		// Switching to PM: 9:15 PM is saved as hour 21.
		editor.findViewById(R.id.amPmButton).performClick();
		assertEquals("PM", text(editor, R.id.amPmButton));
		assertEquals(21, savedHours());
	}

	@Test
	public void twelveAmIsSavedAsHourZero() {
		openEditor(0);
		// 12:00 AM is midnight, saved as hour 0.
		type(editor, "1200");
		assertEquals(0, savedHours());
	}

	@Test
	public void closingTheEditorEndsItsBlinking() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<NewAlarmActivity> controller = open(NewAlarmActivity.class, null);
		// Exactly one blink thread is started by opening the editor.
		List<Thread> blinking = started(NewAlarmActivity.BlinkThread.class, before);
		assertEquals(1, blinking.size());
		controller.pause().stop().destroy();
		// Waits up to 5 seconds for the blink thread to see that the editor closed and end.
		blinking.get(0).join(5000);
		assertFalse(blinking.get(0).isAlive());
	}

	@Test
	public void saveWithFewerThanFourDigitsKeepsTheEditorOpen() {
		openEditor(1);
		// Three digits leave the minute incomplete, so saving shows the invalid-time toast and the
		// editor stays open.
		type(editor, "123");
		editor.findViewById(R.id.saveAlarmButton).performClick();
		assertEquals(editor.getString(R.string.invalidTimeError), ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
	}
}
