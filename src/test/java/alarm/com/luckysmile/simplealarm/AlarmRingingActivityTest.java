package alarm.com.luckysmile.simplealarm;

import static alarm.com.luckysmile.simplealarm.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * From the system alarm's broadcast to the ringing screen: ring, stop, snooze, and the cases where
 * it doesn't ring; and the boot broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingActivityTest {

	/**
	 * One minute in milliseconds, for snooze and reschedule windows.
	 */
	static final long MINUTE = 60000L;

	// The sounds the media player was given, each once; the first "refused" of them have no media info.
	List<DataSource> sounds = new ArrayList<DataSource>();
	/**
	 * Set by a test before it rings; 0 lets every sound load, and 3 makes the first three fail.
	 */
	int refused = 0;
	/**
	 * Used to set the music stream volume and check that ringing raises it and stopping restores
	 * it.
	 */
	AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	static AlarmRingingActivity screen;

	@Before
	public void soundsPlay() {
		// Called for each data source the shadow media player is given; a null result makes
		// loading that source fail.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (!sounds.contains(source)) {
				sounds.add(source);
			}
			// With refused = 2, the first two distinct sources get no info and the third gets an
			// empty MediaInfo, so only the third plays.
			return sounds.indexOf(source) >= refused ? new MediaInfo() : null;
		});
	}

	@After
	public void stopRinging() {
		// Tests where the screen was never opened leave it null.
		if (screen != null) {
			screen.stopSoundAndVibration();
		}
	}

	// An alarm whose time has just come.
	static Alarm due(String message) {
		Alarm alarm = alarmIn(0, message, false);
		// One second in the past, so the broadcast finds the alarm due; alarmIn(0) alone would
		// point to tomorrow.
		alarm.timeInMilis = System.currentTimeMillis() - 1000;
		return alarm;
	}

	// Sends the broadcast that AlarmManager holds and opens the screen that it starts.
	static AlarmRingingActivity fire() throws Exception {
		scheduled().operation.send();
		// The broadcast only starts an activity, so the started intent is checked and opened by
		// hand.
		Intent ringing = nextStarted();
		assertEquals(AlarmRingingActivity.class.getName(), ringing.getComponent().getClassName());
		screen = open(AlarmRingingActivity.class, ringing).get();
		return screen;
	}

	static AlarmRingingActivity ring(Alarm... alarms) throws Exception {
		save(alarms);
		return fire();
	}

	@Test
	public void dueAlarmRingsWithItsMessageAndTheTimeFadingInAndVibrating() throws Exception {
		// 12-hour format, so the time display carries AM or PM.
		settings().edit().putInt("timeFormat", 0).commit();
		AlarmRingingActivity screen = ring(due("Wake up"));
		assertEquals("Wake up", text(screen, R.id.alarmMessageText));
		Calendar now = Calendar.getInstance();
		// Converts the 24-hour hour to 12-hour: hour 0 gives (0 + 11) % 12 + 1 = 12, hour 13 gives
		// 1, hour 12 gives 12.
		assertEquals(String.format("%02d:%02d %s", (now.get(Calendar.HOUR_OF_DAY) + 11) % 12 + 1, now.get(Calendar.MINUTE),
				now.get(Calendar.HOUR_OF_DAY) >= 12 ? "PM" : "AM"), text(screen, R.id.timeDisplay));

		ShadowMediaPlayer player = shadowOf(screen.mediaPlayer);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertTrue(screen.mediaPlayer.isLooping());
		assertEquals(1, sounds.size());
		// Lets the fade-in run a little: the volume must have risen above 0 but still be below
		// half.
		Thread.sleep(300);
		assertTrue(player.getLeftVolume() > 0 && player.getLeftVolume() < 0.5);

		long[] pattern = shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
		assertEquals(5000, pattern[0]);
		assertEquals(26, pattern.length);
	}

	@Test
	public void threeStepStopNeedsAllThreeButtonsThenSchedulesTheNextAlarm() throws Exception {
		// A low starting volume, to see it raised to the maximum while ringing and set back to 3
		// after stopping.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		Alarm next = alarmIn(60, "Next", false);
		AlarmRingingActivity screen = ring(due("Now"), next);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// threeSteps defaults to true, so the single big button is not in the layout.
		assertNull(screen.findViewById(R.id.bigStopButton));
		screen.findViewById(R.id.stopButton1).performClick();
		screen.findViewById(R.id.stopButton2).performClick();
		// Two of three buttons are not enough to stop.
		assertFalse(screen.isFinishing());
		screen.findViewById(R.id.stopButton3).performClick();
		assertTrue(screen.isFinishing());

		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(saved().get(1).enabled);
		assertEquals(next.timeInMilis, scheduled().triggerAtTime);
		// After the stop, both the scheduled trigger and the notification title move to the alarm
		// due in an hour.
		assertEquals(next.text(false), notification().extras.getString("android.title"));
	}

	@Test
	public void oneBigButtonStopsARepeatingAlarmUntilItsNextDay() throws Exception {
		// With threeSteps off, one big button replaces the three stop buttons.
		settings().edit().putBoolean("threeSteps", false).commit();
		Alarm daily = due("Daily");
		daily.enabledDays = new boolean[] { true, true, true, true, true, true, true };
		AlarmRingingActivity screen = ring(daily);
		assertNull(screen.findViewById(R.id.stopButton1));
		screen.findViewById(R.id.bigStopButton).performClick();
		assertTrue(screen.isFinishing());
		Alarm stopped = saved().get(0);
		assertTrue(stopped.enabled);
		// More than 23 hours ahead shows it moved to a later day rather than being snoozed.
		assertTrue(stopped.timeInMilis > System.currentTimeMillis() + 23 * 60 * MINUTE);
		assertEquals(stopped.timeInMilis, scheduled().triggerAtTime);
	}

	/**
	 * Checks the first saved alarm was put off by whole minutes: for 5, it must be enabled and
	 * more than 4 but at most 5 minutes ahead, and scheduled at that time.
	 */
	static void assertSnoozed(int minutes) throws Exception {
		Alarm snoozed = saved().get(0);
		long ahead = snoozed.timeInMilis - System.currentTimeMillis();
		assertTrue(snoozed.enabled);
		assertTrue(ahead > (minutes - 1) * MINUTE && ahead <= minutes * MINUTE);
		assertEquals(snoozed.timeInMilis, scheduled().triggerAtTime);
	}

	@Test
	public void snoozeButtonOrAnyKeyPutsTheAlarmOffFiveMinutes() throws Exception {
		Alarm alarm = due("Snooze");
		AlarmRingingActivity screen = ring(alarm);
		screen.findViewById(R.id.pauseButton).performClick();
		assertTrue(screen.isFinishing());
		assertSnoozed(5);

		screen = ring(due("Key"));
		// A volume key snoozes like the snooze button.
		screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(screen.isFinishing());
		assertSnoozed(5);
	}

	// Cuts short the waits of the ringing screen's threads of this kind.
	static void cutShort(Class<?> kind, Set<Thread> before) throws InterruptedException {
		for (Thread thread : started(kind, before)) {
			thread.interrupt();
			thread.join();
		}
	}

	@Test
	public void unansweredAlarmSnoozesByItselfAfterFadingInOnce() throws Exception {
		// Volume 0 makes the fade-in reach its end at once.
		settings().edit().putInt("volume", 0).commit();
		// Threads alive before ringing, so only the screen's new threads are cut short.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		AlarmRingingActivity screen = ring(due("Unanswered"));
		// The screen is left while it rings, which sets the timer that snoozes an alarm left ringing.
		screen.onStop();
		// At the lowest volume the fade-in is over at once; the wait after it is cut short.
		cutShort(AlarmRingingActivity.FadeInThread.class, before);
		assertTrue(screen.isFinishing());
		assertSnoozed(5);
		cutShort(AlarmRingingActivity.StopTimeoutThread.class, before);
		// After the stop timeout runs, the snoozed alarm still holds 5 pause minutes.
		assertEquals(5, saved().get(0).pauseMinutes);
	}

	@Test
	public void broadcastForADisabledOrLaterAlarmClosesWithoutASound() throws Exception {
		Alarm alarm = due("Off");
		// Saved once enabled so that AlarmManager holds a broadcast for fire to send, then saved
		// again disabled.
		save(alarm);
		alarm.enabled = false;
		save(alarm);
		AlarmRingingActivity screen = fire();
		assertTrue(screen.isFinishing());
		assertNull(screen.mediaPlayer);

		alarm.enabled = true;
		// Two minutes ahead is not yet due, so the screen also closes without creating a player.
		alarm.timeInMilis = System.currentTimeMillis() + 2 * MINUTE;
		save(alarm);
		screen = fire();
		assertTrue(screen.isFinishing());
		assertNull(screen.mediaPlayer);
	}

	@Test
	public void duringACallTheAlarmIsPutOffOneMinute() throws Exception {
		// An off-hook call makes the screen put the alarm off one minute instead of ringing.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		AlarmRingingActivity screen = ring(due("Call"));
		assertTrue(screen.isFinishing());
		assertNull(screen.mediaPlayer);
		assertSnoozed(1);
	}

	@Test
	public void soundFallsBackToTheBuiltInSoundThenToTheAlarmStream() throws Exception {
		settings().edit().putString("sound_uri", "content://media/internal/audio/media/7").commit();
		// The custom URI and the next sound tried both fail, so the third source, on the alarm
		// stream, plays.
		refused = 2;
		AlarmRingingActivity screen = ring(due("Fallback"));
		assertEquals(3, sounds.size());
		assertEquals(DataSource.toDataSource("content://media/internal/audio/media/7"), sounds.get(0));
		// The third source is not the custom URI tried first.
		assertNotEquals(sounds.get(0), sounds.get(2));
		assertEquals(AudioManager.STREAM_ALARM, screen.selectedStream);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(screen.mediaPlayer).getState());
	}

	@Test
	public void whenNoSoundPlaysAReportIsSentAndTheAlarmPutOffOneMinute() throws Exception {
		AppServerStandIn.start();
		// Every sound fails, so the screen reports it to the server and puts the alarm off one
		// minute.
		refused = 3;
		AlarmRingingActivity screen = ring(due("Silent"));
		assertTrue(screen.isFinishing());
		assertSnoozed(1);
		assertTrue(AppServerStandIn.awaitPost("DIDN'T WORK EITHER").get("message").contains("Pause minutes: 0"));
	}

	@Test
	public void afterABootTheEarliestAlarmIsScheduledAgain() throws Exception {
		Alarm alarm = alarmIn(60, "Boot", false);
		save(alarm);
		((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(scheduled().operation);
		assertNull(scheduled());

		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = nextStarted();
		// The boot receiver marks its start with the extra "boot" as the string "true"; the list
		// then schedules and closes.
		assertEquals("true", start.getStringExtra("boot"));
		assertTrue(open(SimpleAlarm.class, start).get().isFinishing());
		assertEquals(alarm.timeInMilis, scheduled().triggerAtTime);
	}
}
