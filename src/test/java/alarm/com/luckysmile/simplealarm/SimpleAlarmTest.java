/*
 * Tests the alarm list and its editor through Robolectric, checking each action in three places:
 * the alarms file read back by saved, the rows under alarmsTable, and the system services, namely
 * the next scheduled AlarmManager alarm and the app's notification. Alarms reach the list either
 * through Screens.save or by typing on the editor's keypad. In the editor flows the test captures
 * the intent the list started for result, opens the editor from it, then finishEditing hands the
 * editor's result back. main is set by openList or directly, and rows and finishEditing both read
 * it, so one of those must run first.
 */
package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * The alarm list with its editor: create, edit, switch, delete and keep alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAlarmTest {

	/**
	 * The list's controller for the current test, kept so finishEditing can resume it after the
	 * editor returns.
	 */
	ActivityController<SimpleAlarm> main;

	SimpleAlarm openList() {
		main = open(SimpleAlarm.class, null);
		return main.get();
	}

	LinearLayout rows() {
		return (LinearLayout) main.get().findViewById(R.id.alarmsTable);
	}

	// Hands the editor's result back to the list, which then gets the focus again.
	void finishEditing(Intent editorIntent, NewAlarmActivity editor) {
		assertTrue(editor.isFinishing());
		// Delivers the editor's result code and intent to the list, as returning from a
		// started-for-result activity would.
		shadowOf(main.get()).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		// Resumes the list, gives it window focus, then idles so work posted to the main looper
		// runs before the test asserts.
		main.resume().windowFocusChanged(true);
		idle();
	}

	void assertScheduled(Alarm alarm) {
		ScheduledAlarm next = scheduled();
		// The next system alarm must fire at exactly this alarm's time, so a disabled or later
		// alarm fails here.
		assertEquals(alarm.timeInMilis, next.triggerAtTime);
		Intent broadcast = shadowOf(next.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
		// The broadcast names the alarm by its uniqueId under the "number" extra; the default 0
		// makes a missing extra fail.
		assertEquals(alarm.uniqueId, broadcast.getLongExtra("number", 0));
		// The notification's title is the alarm's time text, and tapping it opens the list.
		assertEquals(alarm.text(false), notification().extras.getString("android.title"));
		assertEquals(SimpleAlarm.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void launcherOpensTheListWithTheNoAlarmsMessage() {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(SimpleAlarm.class.getName(), launch.getComponent().getClassName());
		main = open(SimpleAlarm.class, launch);
		// With nothing saved, the only row is the empty-list message; shownText appends a space
		// after each text, hence the trim.
		assertEquals(app().getString(R.string.noAlarms), Start.shownText(rows().getChildAt(0)).trim());
	}

	@Test
	public void settingsButtonOpensTheSettings() {
		openList().findViewById(R.id.settingsButton).performClick();
		assertEquals(SimpleAlarmSettings.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void plusAndFloatingButtonOpenTheEditorWhoseAlarmJoinsTheList() throws Exception {
		SimpleAlarm list = openList();
		list.findViewById(R.id.fab).performClick();
		// This intent is only checked; the editor is opened from the plus button's intent below.
		assertEquals(NewAlarmActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

		list.findViewById(R.id.newAlarmButton).performClick();
		Intent editorIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		NewAlarmActivity editor = open(NewAlarmActivity.class, editorIntent).get();
		Alarm expected = alarmIn(120, "Gym", true);
		// The colon is removed because type presses one keypad button per character.
		type(editor, expected.text(false).replace(":", ""));
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(expected.timeInMilis);
		press(editor, Alarm.shortDayName(list, day.get(Calendar.DAY_OF_WEEK)));
		((EditText) editor.findViewById(R.id.editTextField)).setText("Gym");
		editor.findViewById(R.id.saveAlarmButton).performClick();
		finishEditing(editorIntent, editor);

		Alarm alarm = saved().get(0);
		assertEquals(expected.timeInMilis, alarm.timeInMilis);
		assertTrue(alarm.hasEnabledDays());
		View row = rows().getChildAt(0);
		assertEquals(expected.text(false), text(row, R.id.alarmTimeText));
		assertEquals("Gym", text(row, R.id.alarmMessageText));
		assertEquals(View.VISIBLE, row.findViewById(R.id.sundayText).getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.alarmGoOffIn) + " 2 hours"));
		assertScheduled(alarm);
	}

	@Test
	public void editButtonOpensTheAlarmInTheEditorAndSaveChangesIt() throws Exception {
		Alarm early = alarmIn(60, "Early", false), late = alarmIn(180, "Late", false);
		save(early, late);
		SimpleAlarm list = openList();
		// Row 1 is late, since the list orders early (60 minutes) before late (180 minutes).
		rows().getChildAt(1).findViewById(R.id.editButton).performClick();
		Intent editorIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		NewAlarmActivity editor = open(NewAlarmActivity.class, editorIntent).get();
		assertEquals(list.getString(R.string.editAlarm), text(editor, R.id.newAlarmTitle));
		assertEquals(late.text(false), text(editor, R.id.displayAlarm));

		// Moving late to 30 minutes ahead keeps its uniqueId but puts it before early, so it
		// becomes first both in the file and in the rows.
		Alarm changed = alarmIn(30, "Late", false);
		type(editor, changed.text(false).replace(":", ""));
		editor.findViewById(R.id.saveAlarmButton).performClick();
		finishEditing(editorIntent, editor);

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.alarmSaved)));
		List<Alarm> alarms = saved();
		assertEquals(2, alarms.size());
		assertEquals(late.uniqueId, alarms.get(0).uniqueId);
		assertEquals(changed.timeInMilis, alarms.get(0).timeInMilis);
		// Rows are tagged with alarm_row_ plus the uniqueId, which ties the first row to the
		// edited alarm.
		assertEquals("alarm_row_" + late.uniqueId, rows().getChildAt(0).getTag());
		assertScheduled(alarms.get(0));
	}

	@Test
	public void tappingARowSwitchesItsAlarmOffAndOn() throws Exception {
		Alarm first = alarmIn(60, "First", false), second = alarmIn(120, "Second", false);
		save(first, second);
		SimpleAlarm list = openList();
		View row = rows().getChildAt(0);
		// Tapping the time text disables the alarm: the text turns grey, the file records it and
		// the next scheduled alarm becomes second.
		row.findViewById(R.id.alarmTimeText).performClick();
		assertEquals(list.getString(R.string.alarmCurrentlyDisabled), ShadowToast.getTextOfLatestToast());
		assertEquals(0xFF666666, ((TextView) row.findViewById(R.id.alarmTimeText)).getCurrentTextColor());
		assertFalse(saved().get(0).enabled);
		assertScheduled(second);

		// Tapping the message text of the same row enables it again, so first is scheduled once
		// more and the time text is white.
		row.findViewById(R.id.alarmMessageText).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(list.getString(R.string.alarmGoOffIn)));
		assertEquals(0xFFFFFFFF, ((TextView) row.findViewById(R.id.alarmTimeText)).getCurrentTextColor());
		assertScheduled(first);
	}

	@Test
	public void deletingTheLastAlarmShowsTheNoAlarmsMessage() throws Exception {
		save(alarmIn(60, "Only", false));
		SimpleAlarm list = openList();
		// The notification exists while an enabled alarm is saved; after the delete it is removed.
		assertNotNull(notification());
		rows().getChildAt(0).findViewById(R.id.deleteButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.areYouSureDelete), text(dialog.getWindow().getDecorView(), android.R.id.message));
		// Confirming runs the delete, and idle lets the list rebuild before the checks.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(saved().isEmpty());
		assertEquals(1, rows().getChildCount());
		// The only child left is the placeholder tagged emptyListLayout.
		assertEquals("emptyListLayout", rows().getChildAt(0).getTag());
		assertNull(notification());
	}

	@Test
	public void savedAlarmsShowInFiringOrderWithTheirDays() {
		Alarm weekly = alarmIn(180, "Weekly", true), soon = alarmIn(60, "Soon", false), later = alarmIn(120, "Later", false);
		// Saved out of firing order; the list must still show soon, later, weekly.
		save(weekly, later, soon);
		openList();
		assertEquals(3, rows().getChildCount());
		assertEquals("Soon", text(rows().getChildAt(0), R.id.alarmMessageText));
		assertEquals("Later", text(rows().getChildAt(1), R.id.alarmMessageText));
		View weeklyRow = rows().getChildAt(2);
		assertEquals("Weekly", text(weeklyRow, R.id.alarmMessageText));
		assertEquals(View.VISIBLE, weeklyRow.findViewById(R.id.saturdayText).getVisibility());
		// A non-repeating alarm's row hides its day labels.
		assertEquals(View.GONE, rows().getChildAt(0).findViewById(R.id.saturdayText).getVisibility());
	}

	@Test
	public void listIsOrderedByFiringTimeWithEmptySlotsLast() {
		Alarm later = alarmIn(120, "Later", false), soon = alarmIn(60, "Soon", false), sameTime = alarmIn(60, "Same", false);
		// Same firing time as soon but a smaller id, so the tie is broken by uniqueId and sameTime
		// sorts first.
		sameTime.uniqueId = soon.uniqueId - 1;
		Alarm[] alarms = { null, later, null, soon, sameTime };
		// Sorts in place, moving the null slots after every alarm.
		SimpleAlarm.sortAlarms(alarms);
		assertArrayEquals(new Alarm[] { sameTime, soon, later, null, null }, alarms);
	}

	// The "goes off in" text for an alarm that many seconds ahead.
	String timeLeft(SimpleAlarm list, long seconds) {
		Alarm alarm = alarmIn(0, "", false);
		// The extra 500 ms keeps the whole seconds intact while a few milliseconds pass before the
		// toast measures.
		alarm.timeInMilis = System.currentTimeMillis() + seconds * 1000 + 500;
		list.showSecondsLeftToast(alarm);
		// Drops the "goes off in" prefix and the space after it.
		return ShadowToast.getTextOfLatestToast().substring(list.getString(R.string.alarmGoOffIn).length() + 1);
	}

	@Test
	public void timeLeftTextCountsDaysHoursAndMinutes() {
		SimpleAlarm list = openList();
		// Worked cases: 2 days, 3 hours, 3 minutes and 30 seconds shows 4 minutes; 90000 s is 25
		// hours and omits zero minutes; 3590 s shows a full hour; 45 s shows 1 minute; 30 s shows
		// less than a minute.
		assertEquals("2 days, 3 hours and 4 minutes", timeLeft(list, 2 * 86400 + 3 * 3600 + 3 * 60 + 30));
		assertEquals("1 day and 1 hour", timeLeft(list, 90000));
		assertEquals("1 hour", timeLeft(list, 3590));
		assertEquals("1 minute", timeLeft(list, 45));
		assertEquals("less than a minute", timeLeft(list, 30));
	}
}
