/*
 * Drives the settings screen's controls through Robolectric and checks both the stored preferences
 * and their effect on the screens that read them: the alarm list, the editor and the ringing
 * screen. Before each test a media player shadow provider is installed that records every data
 * source into sounds, then the settings screen is opened. Controls are changed with check and
 * slide, and alarms are rung through the helpers ring and due from AlarmRingingActivityTest. The
 * system vibrator's shadow is read for the pattern that a ringing alarm or keypad press produced.
 */
package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.AlarmRingingActivityTest.assertSnoozed;
import static alarm.com.luckysmile.simplealarm.AlarmRingingActivityTest.due;
import static alarm.com.luckysmile.simplealarm.AlarmRingingActivityTest.ring;
import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * Each setting changed on the settings screen takes effect on the screen that reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleAlarmSettingsTest {

	SimpleAlarmSettings screen;
	/**
	 * Each data source handed to a media player during the test, in order, so index 0 is the first
	 * sound played.
	 */
	List<DataSource> sounds = new ArrayList<DataSource>();
	ShadowVibrator vibrator = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE));

	@Before
	public void openSettings() {
		// Installed before the screen opens, so every source a player receives in this test is
		// recorded; an empty MediaInfo is returned for each.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new MediaInfo();
		});
		screen = open(SimpleAlarmSettings.class, null).get();
	}

	@After
	public void stopRinging() {
		// The ringing screen is a static field of another test class, and it stays null when this
		// test never rang, so the guard skips stopping.
		if (AlarmRingingActivityTest.screen != null) {
			AlarmRingingActivityTest.screen.stopSoundAndVibration();
		}
	}

	/**
	 * setChecked fires the box's change listener as a tap would, so the preference is written
	 * without a click.
	 */
	void check(int id, boolean checked) {
		((CheckBox) screen.findViewById(id)).setChecked(checked);
	}

	/**
	 * setProgress fires the bar's change listener, which is how the stored value is reached here.
	 */
	void slide(int id, int progress) {
		((SeekBar) screen.findViewById(id)).setProgress(progress);
	}

	@Test
	public void eachControlStoresItsSettingAsItsReadersExpect() {
		check(R.id.timeFormatBox, false);
		screen.findViewById(R.id.soundOnly).performClick();
		slide(R.id.volumeBar, 40);
		slide(R.id.pauseMinutesBar, 9);
		for (int id : SimpleAlarmSettings.booleanBoxIds) {
			check(id, false);
		}
		// The -1 defaults make a missing key fail, since none of the expected values is -1.
		assertEquals(0, settings().getInt("timeFormat", -1));
		assertEquals(1, settings().getInt("alarmType", -1));
		assertEquals(40, settings().getInt("volume", -1));
		assertEquals(10, settings().getInt("pauseMinutes", -1));
		assertEquals(screen.getString(R.string.pauseMinutes, 10), text(screen, R.id.pauseMinutesText));
		for (String key : new String[] { "fadeIn", "threeSteps", "showPauseButton", "overridePhoneVolume", "keyVibrate" }) {
			assertFalse(key, settings().getBoolean(key, true));
		}
	}

	@Test
	public void twelveHourFormatShowsAmPmInTheListAndTheEditor() {
		Alarm alarm = alarmIn(60, "Format", false);
		save(alarm);
		check(R.id.timeFormatBox, false);
		SimpleAlarm list = open(SimpleAlarm.class, null).get();
		// With 24-hour format off, the list row shows the alarm's own AM/PM text and the editor's
		// button starts at AM; turning it on empties both.
		assertEquals(alarm.amPmText(true), text(list, R.id.amPmText));
		assertEquals("AM", text(open(NewAlarmActivity.class, null).get(), R.id.amPmButton));

		check(R.id.timeFormatBox, true);
		assertEquals("", text(open(SimpleAlarm.class, null).get(), R.id.amPmText));
		assertEquals("", text(open(NewAlarmActivity.class, null).get(), R.id.amPmButton));
	}

	@Test
	public void alarmTypeChoosesSoundAndVibration() throws Exception {
		screen.findViewById(R.id.vibrationOnly).performClick();
		AlarmRingingActivity ringing = ring(due("Vibration"));
		assertNull(ringing.mediaPlayer);
		// Vibration-only ringing creates no media player, and the vibration pattern's first entry
		// is 100.
		assertEquals(100, vibrator.getPattern()[0]);
		ringing.stopSoundAndVibration();

		screen.findViewById(R.id.soundOnly).performClick();
		ringing = ring(due("Sound"));
		assertNotNull(ringing.mediaPlayer);
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void volumeSetsTheVibrationPulseAndTheSoundLevel() throws Exception {
		slide(R.id.volumeBar, 50);
		AlarmRingingActivity ringing = ring(due("Volume"));
		// With volume 50 and fade-in on by default, the pattern's entry 25 and the starting sound
		// level are both derived from that setting.
		assertEquals(350, vibrator.getPattern()[25]);
		assertEquals(13.375f, ringing.ringingVolume, 0.001f);
	}

	@Test
	public void withoutFadeInTheVibrationIsSteadyAtOnce() throws Exception {
		check(R.id.fadeInBox, false);
		ring(due("Steady"));
		// Android reads the pattern as delay, on, off: no delay, then 600 ms on and 600 ms off
		// from the first pulse.
		assertArrayEquals(new long[] { 0, 600, 600 }, vibrator.getPattern());
	}

	@Test
	public void snoozeSettingsHideTheButtonOrSetItsMinutes() throws Exception {
		check(R.id.showPauseButtonBox, false);
		// With the box off, the pause button is absent from the ringing layout, not just hidden.
		assertNull(ring(due("No snooze")).findViewById(R.id.pauseButton));

		check(R.id.showPauseButtonBox, true);
		slide(R.id.pauseMinutesBar, 9);
		AlarmRingingActivity ringing = ring(due("Ten"));
		ringing.findViewById(R.id.pauseButton).performClick();
		// Progress 9 gives 10 minutes, as in the first test.
		assertSnoozed(10);
	}

	@Test
	public void ringtonePickedInTheSystemPickerIsWhatRings() throws Exception {
		screen.findViewById(R.id.ringtoneButton).performClick();
		Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/12");
		// Delivers the picker's result as if the user chose this tone, with the picked URI in the
		// extra the settings read.
		shadowOf(screen).receiveResult(picker, SimpleAlarmSettings.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		ring(due("Tone"));
		// The ringing alarm's first media source must be the picked tone.
		assertEquals(DataSource.toDataSource(tone.toString()), sounds.get(0));
	}

	@Test
	public void keypadVibrationOffStopsTheEditorVibrating() {
		check(R.id.keyVibrateBox, false);
		// Typing one digit is enough to trigger the keypad's vibration if it were on.
		type(open(NewAlarmActivity.class, null).get(), "1");
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void fullVolumeOffWarnsWhenThePhoneIsMuted() {
		check(R.id.overridePhoneVolumeBox, false);
		((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		SimpleAlarm list = open(SimpleAlarm.class, null).get();
		list.showSecondsLeftToast(alarmIn(60, "Muted", false));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(list.getString(R.string.warningMuted)));
	}

	@Test
	public void buttonsOpenRateAppAndOtherApps() {
		screen.findViewById(R.id.rateAppButton).performClick();
		assertEquals(RateApp.class.getName(), nextStarted().getComponent().getClassName());
		screen.findViewById(R.id.otherAppsButton).performClick();
		assertEquals(OtherApps.class.getName(), nextStarted().getComponent().getClassName());
	}
}
