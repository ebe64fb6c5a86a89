/*
 * Full-screen ringing screen that can show over the lock screen. onCreate reads the settings and
 * the saved alarm list, asks needsToRing whether the alarm named in the intent is due, then wires
 * the stop and pause buttons and starts sound and vibration. If playback fails, solveAudioProblem
 * moves through a chain of fallbacks: the chosen sound, then the bundled sound, then the alarm
 * stream. Both loadAndPlaySound and the MediaPlayer error listener call it. FadeInThread raises
 * the player gain and, with fade-in on, pauses the alarm if nobody reacts. StopTimeoutThread
 * pauses it after the screen has been left. The buttons, keys and timeouts end through
 * finishAlarm, and the flag pausedOrStopped set by stopSoundAndVibration is what the background
 * threads poll to stand down.
 */
package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Calendar;

public class AlarmRingingActivity extends Activity {
	/**
	 * Recreated on each attempt in loadAndPlaySound, which releases any previous instance first;
	 * the fade thread and stopSoundAndVibration act on whichever instance the field holds.
	 */
	MediaPlayer mediaPlayer;
	Vibrator vibrator;
	/**
	 * Audio stream used for playback and for the volume override; it starts as the music stream
	 * and only solveAudioProblem switches it to the alarm stream.
	 */
	int selectedStream;
	String soundUriString;
	boolean showPauseButton;
	boolean threeSteps;
	boolean fadeIn;
	/**
	 * User volume setting from 0 to 100, read from the "volume" preference; it also scales the
	 * vibration timings.
	 */
	float normalVolume;
	/**
	 * Target level for the fade, from 1 to 100, derived from normalVolume in onCreate.
	 */
	float ringingVolume;
	/**
	 * Counts clicks on the three small stop buttons; the third click stops the alarm.
	 */
	int stopButtonsCount;
	long alarmNumber;
	/**
	 * Set by onResume and cleared by onStop, so StopTimeoutThread can tell whether the screen came
	 * back during its wait.
	 */
	boolean resumed;
	String alarmMessage;
	/**
	 * Set by stopSoundAndVibration; FadeInThread and StopTimeoutThread check it so they do nothing
	 * more once the alarm has been ended.
	 */
	boolean pausedOrStopped;
	int previousVolume;
	private Tracker mTracker;
	
	/**
	 * Fixed MAX_ALARMS slots, matching the loops in loadAlarms and updateNotification.
	 */
	Alarm alarms[] = new Alarm[SimpleAlarm.MAX_ALARMS];
	final String emptySoundUri = "none";
	
	/**
	 * Most of these defaults are replaced in onCreate from the preferences; selectedStream,
	 * previousVolume and the counters keep their starting values.
	 */
	public AlarmRingingActivity() {
		fadeIn = true;
		mediaPlayerErrorListener = new MediaPlayerErrorListener();
		normalVolume = 100;
		pausedOrStopped = false;
		// -1 means the stream volume is not overridden (or was already restored), so
		// returnToPreviousVolume leaves it alone.
		previousVolume = -1;
		resumed = false;
		ringingVolume = 100;
		selectedStream = AudioManager.STREAM_MUSIC;
		showPauseButton = true;
		stopButtonsCount = 0;
		threeSteps = true;
	}
	
	//Called when the activity is first created.
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SimpleAlarm.println("ON CREATE RINGING ACTIVITY");
		
		setContentView(R.layout.ringing);
		getScreenProperties();
		SimpleAlarm.getPackageInformation(AlarmRingingActivity.this);
		
		SimpleAlarm.getStreamVolumes(AlarmRingingActivity.this);
		
		if (Build.VERSION.SDK_INT > 8) {
	        mTracker = ((SimpleAlarmApplication) getApplication())
					.getDefaultTracker();
		}
		
		//LEEMOS LA CONFIGURACION DE LA ALARMA...
		SharedPreferences settings = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
		threeSteps = settings.getBoolean("threeSteps", true);
		showPauseButton = settings.getBoolean("showPauseButton", true);
		fadeIn = settings.getBoolean("fadeIn", true);
		normalVolume = settings.getInt("volume", 100);
		// Cubic curve keeps low settings quiet: 50 gives 0.125*99+1 = 13.375, 100 gives 100 and 0
		// gives 1.
		ringingVolume = (float)Math.pow(normalVolume/100, 3)*99+1;
		// timeFormat 0 selects 12-hour display with AM/PM; any other value shows 24-hour time.
		boolean amPmFormat = (settings.getInt("timeFormat", 0) == 0);
		soundUriString = settings.getString("sound_uri", emptySoundUri);
		
		SimpleAlarm.println("BEFORE WINDOW FLAGS");
		// These flags let the screen appear over the lock screen, switch the display on and keep
		// it on while ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | 
			    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
			    WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SimpleAlarm.println("AFTER WINDOW FLAGS");
		// Must run before needsToRing, which looks up the intent's alarm in the loaded array.
		loadAlarms();
		if(needsToRing(getIntent())){
			TextView tv = (TextView)findViewById(R.id.alarmMessageText);
			tv.setText(alarmMessage);
			TextView timeDisplay = (TextView)findViewById(R.id.timeDisplay);
			String hours = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
			String mins = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
			String amPm = "AM";
			// Converts to 12-hour form: 13:05 shows as 01:05 PM, 12:30 as 12:30 PM and 0:15 as
			// 12:15 AM.
			if(amPmFormat){
				if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 12){
					hours = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)-12);
					amPm = "PM";
				}
				if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 12){
					amPm = "PM";
				}else if(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0){
					hours = "12";
				}
			}
			// Pads to two digits, so 7 becomes 07.
			if(hours.length() == 1){
				hours = "0"+hours;
			}
			if(mins.length() == 1){
				mins = "0"+mins;
			}
			if(amPmFormat){
				timeDisplay.setText(hours + ":" + mins + " " + amPm);
			}else{
				timeDisplay.setText(hours + ":" + mins);
			}
			
			LinearLayout container = (LinearLayout)findViewById(R.id.stopButtonsContainer);
			Button stopButton1 = (Button)findViewById(R.id.stopButton1);
			Button stopButton2 = (Button)findViewById(R.id.stopButton2);
			Button stopButton3 = (Button)findViewById(R.id.stopButton3);
			
			Button bigStopButton = (Button)findViewById(R.id.bigStopButton);
		
			stopButton1.setOnClickListener(stopButtonListener);
			stopButton2.setOnClickListener(stopButtonListener);
			stopButton3.setOnClickListener(stopButtonListener);
			bigStopButton.setOnClickListener(stopButtonListener);
			
			// Only one stop style stays in the layout: the big button stops on one click, while
			// the three small ones all need clicking.
			if(threeSteps == false){
				container.removeView(stopButton1);
				container.removeView(stopButton2);
				container.removeView(stopButton3);
			}else{
				container.removeView(bigStopButton);
			}
			
			Button pauseButton = (Button)findViewById(R.id.pauseButton);
			
			if(showPauseButton){
				pauseButton.setOnClickListener(pauseButtonListener);
			}else{
				LinearLayout pauseButtonContainer = (LinearLayout)findViewById(R.id.pauseButtonContainer);
				pauseButtonContainer.removeView(pauseButton);
			}
		
			playAlarmSound();
	
			SimpleAlarm.setupTreeObserver(AlarmRingingActivity.this);
			SimpleAlarm.println("FIN ON CREATE RINGING ACTIVITY");
		}else{
			// The alarm is unknown to the intent, disabled, not yet due, or a call is active, so
			// the screen closes without ringing.
			finish();
		}
	}

	/**
     * @return true if Android is waiting for a PIN or password to unlock the phone.
     */
    private boolean isKeyguardLocked() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // {KeyguardManager#isKeyguardLocked()} returns whether the keyguard is on, regardless of whether
            // it is secure or not. We want whether it is secure, i.e. the phone is waiting for some kind of
            // password/pattern/etc, so check both states.
            boolean keyguardIsLocked = false;
            KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (kgm != null) {
            	Log.v("Simple Alarm", "kgm.isKeyguardLocked()=" + kgm.isKeyguardLocked() + 
            			". kgm.isKeyguardSecure()=" + kgm.isKeyguardSecure());
            }
            if (kgm != null && kgm.isKeyguardLocked() && kgm.isKeyguardSecure())   
            	keyguardIsLocked = true;
            return keyguardIsLocked;
        }
        else return false;
    }
    
    /**
     * Fills the alarms array in order from the app-private file "alarms"; slots past the count
     * read keep their earlier contents.
     */
    public int loadAlarms() {
		int alarmCount = 0;
		try (ObjectInputStream in = new ObjectInputStream(
					openFileInput("alarms"))) {
			// Reads at most MAX_ALARMS alarms. Any read error or end of file ends the loop, so the count
			// returned is the number read before it, or 0 if the file is missing.
			for (alarmCount = 0; alarmCount < SimpleAlarm.MAX_ALARMS; alarmCount++) {
				alarms[alarmCount] = (Alarm) in.readObject();
			}

		} catch (FileNotFoundException ex) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		}
		return alarmCount;
	}
   
    
    
	/**
	 * Reads the "number" extra into alarmNumber, which the later pause and stop calls use to find
	 * the same alarm.
	 */
	public boolean needsToRing(Intent intent) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("number")) {
				alarmNumber = extras.getLong("number");
				Alarm currentAlarm = SimpleAlarm.getAlarmByUniqueId(alarms, alarmNumber);
				if(currentAlarm != null){
					// Rings only if the alarm time is at most 55 s ahead: set for 7:00:00 with the
					// intent at 6:59:10, now+55 s is 7:00:05, so it rings.
					if(currentAlarm.enabled == true &&
							currentAlarm.timeInMilis <= Calendar.getInstance().getTimeInMillis()+55000){
						SimpleAlarm.println("DEBE SONAR");
						// During an active call the alarm is pushed back one minute through
						// pauseAndSaveCurrentAlarm, and the method then falls through to return
						// false.
						TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
						//Si hay otra llamada, lo pauso y vuelvo a reintentar en 1 minuto
						if (tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
							SimpleAlarm.println("NO ESTA HABLANDO, ABRO INTENT");
							alarmMessage = currentAlarm.message;
							return true;
						}else{
							SimpleAlarm.println("ESTA HABLANDO, PAUSO POR UN MINUTO");
							pauseAndSaveCurrentAlarm(1);
						}
					}else{
						return false;
					}
				}else{
					// An id missing from the list still rings, and alarmMessage is left unset.
					SimpleAlarm.println("DEBE SONAR");
					SimpleAlarm.println("NO ESTA HABLANDO, ABRO INTENT");
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Both helpers change the alarm in the shared array, then rewrite the whole list through
	 * updateAlarms; an unknown id still saves and refreshes the notification.
	 */
	public void pauseAndSaveCurrentAlarm(int pauseMinutes) {
		Alarm currentAlarm = SimpleAlarm.getAlarmByUniqueId(alarms, alarmNumber);
		if(currentAlarm != null){
			currentAlarm.pause(pauseMinutes);
		}
		updateAlarms();
	}

	public void stopAndSaveCurrentAlarm() {
		Alarm currentAlarm = SimpleAlarm.getAlarmByUniqueId(alarms, alarmNumber);
		if(currentAlarm != null){
			currentAlarm.stop();
		}
		updateAlarms();
	}

	/**
	 * Sorting comes first, so the saved order and updateNotification's first-enabled scan see the
	 * same order.
	 */
	public void updateAlarms() {
    	SimpleAlarm.sortAlarms(alarms);
    	SimpleAlarm.saveAlarms(AlarmRingingActivity.this, alarms);
    	updateNotification();
	}
	
	
	private void playAlarmSound() {
		SimpleAlarm.println("ALARM RINGING PLAY ALARM SOUND");
		SharedPreferences settings = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
		int alarmType = settings.getInt("alarmType", 0);
		boolean inactivityOption = settings.getBoolean("overridePhoneVolume", true);
		// alarmType 2 skips sound and only vibrates; type 1 gets sound but no vibration, see
		// setVibration.
		if(alarmType != 2){
			if(inactivityOption){
				// The stream goes to its maximum while the player gain starts at 0, so loudness
				// follows the fade rather than the phone's volume setting.
				overridePhoneVolume();
			}
			loadAndPlaySound();
			// The fade thread reads the mediaPlayer field on every step, so it also drives a
			// player that a fallback created.
			new FadeInThread().start();
		}
		setVibration(alarmType);
		SimpleAlarm.println("ALARM RINGING PLAY ALARM SOUND FINISHED");
	}
	
	private void overridePhoneVolume() {
		try{
			SimpleAlarm.println("Overriding phone volume");
			AudioManager am = (AudioManager)AlarmRingingActivity.this.getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = am.getStreamMaxVolume(selectedStream);
			// Kept so returnToPreviousVolume can put the stream back when the alarm ends.
			previousVolume = am.getStreamVolume(selectedStream);
			am.setStreamVolume(selectedStream, maxVolume, 0);
			SimpleAlarm.println("Previous volume: " + previousVolume);
			SimpleAlarm.println("Max volume: " + maxVolume);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and starts a new looping player at gain 0 for the current sound and stream.
	 */
	@SuppressWarnings("static-access")
	public void loadAndPlaySound() {
		SimpleAlarm.println("sound Uri string: " + soundUriString);
    	// Starts from the "none" marker, so a parse failure falls back to the bundled sound.
    	Uri sound_uri = Uri.parse(emptySoundUri);
    	try{
    		sound_uri = Uri.parse(soundUriString);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
    	try{
	    	// On a fallback retry, the previous player is released before a new one is made.
	    	if(mediaPlayer != null){
	    		mediaPlayer.release();
	    	}
	    	mediaPlayer = new MediaPlayer();
	    	// Holds a partial wake lock so the CPU keeps running while the sound plays with the
	    	// screen off.
	    	mediaPlayer.setWakeMode(getApplicationContext(),
	    			PowerManager.PARTIAL_WAKE_LOCK);
	    	
	    	mediaPlayer.setOnErrorListener(mediaPlayerErrorListener);
	    	
			mediaPlayer.setAudioStreamType(selectedStream);
			// The "none" marker or an empty string selects the bundled R.raw.alarm resource.
			if(sound_uri.toString().equals(emptySoundUri) || sound_uri.toString().equals("")){
				setDefaultRingtone();
			}else{
				mediaPlayer.setDataSource(AlarmRingingActivity.this, sound_uri);
			}
			mediaPlayer.prepare();
			
			// Starts silent; FadeInThread raises the gain from here.
			mediaPlayer.setVolume(0,0);
			
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			SimpleAlarm.println("After media player start");
    	}catch(Exception e){
    		// Any failure here, including in prepare, hands over to solveAudioProblem, which calls
    		// this method again with the next fallback.
    		SimpleAlarm.println("Error loading and playing sound");
    		solveAudioProblem();
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Each call moves one step further: custom sound, then bundled sound, then the alarm stream,
	 * then giving up. soundUriString and selectedStream record how far it has got.
	 */
	public void solveAudioProblem() {
		SimpleAlarm.println("TRY TO SOLVE PROBLEM");
		
		//En primer lugar trato con tono de llamada por defecto.
		if(!soundUriString.equals(emptySoundUri)){
			SimpleAlarm.println("TRY WITHOUT RINGTONE");
			soundUriString = emptySoundUri;
			loadAndPlaySound();
		}else{
			//Si no funcionó con el tono por defecto, pruebo en el stream de alarma.
			//(salvo que estemos ya precisamente en el stream de alarma que ya se intentó)
			if(selectedStream != AudioManager.STREAM_ALARM){
				// Restores the old stream's volume before selectedStream changes, because
				// returnToPreviousVolume writes to whichever stream is currently selected. The alarm
				// stream's level is not overridden, so nothing is restored on it later.
				returnToPreviousVolume();
				SimpleAlarm.println("TRY WITH STREAM ALARM");
				selectedStream = AudioManager.STREAM_ALARM;
				loadAndPlaySound();
			}else{
				//Ninguno funcionó, entonces paro la alarma y la pauso por 1 minuto.
				SimpleAlarm.println("ALREADY TRIED WITHOUT RINGTONE AND WITH STREAM ALARM");
				try{
					// If the id is not found, building the report throws and the exception is
					// caught, so the pause and finish below still run.
					Alarm currentAlarm = SimpleAlarm.getAlarmByUniqueId(alarms, alarmNumber);
					SimpleAlarm.sendDebuggingInfo("TRIED WITH RINGTONE AND " +
							"STREAM ALARM AND DIDN'T WORK EITHER!\n" +
							"Pause minutes: " + currentAlarm.pauseMinutes + "\n" +
							"Enabled Days: " + 
					currentAlarm.activeDay(0) + " " +
					currentAlarm.activeDay(1) + " " +
					currentAlarm.activeDay(2) + " " +
					currentAlarm.activeDay(3) + " " +
					currentAlarm.activeDay(4) + " " +
					currentAlarm.activeDay(5) + " " +
					currentAlarm.activeDay(6) + "\n" +
					"Alarm set for: " + 
							currentAlarm.hours + ":" + 
							currentAlarm.minutes + "\n" +
							"Current time: " + 
							Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" +
							Calendar.getInstance().get(Calendar.MINUTE) + "\n"
							);
				}catch(Exception e){
					e.printStackTrace();
				}
				pauseAndSaveCurrentAlarm(1);
				stopSoundAndVibration();
				finish();
			}
		}
	}
	
	
	/**
	 * alarmType 1 leaves the vibrator untouched. Timings scale with normalVolume: at 100, on and
	 * off are both 600 ms; at 0, they are 100 ms on and 1400 ms off.
	 */
	public void setVibration(int alarmType) {
		if(alarmType != 1){
			vibrator = (Vibrator) getApplicationContext().getSystemService(
					Context.VIBRATOR_SERVICE);

			long onTime = (long)(100 + normalVolume*5);
			long offTime = (long)(1400 - normalVolume*8);
			long waitTime = 5000;
			// Vibration-only alarms begin after 100 ms instead of the 5 s delay used alongside
			// sound.
			if(alarmType == 2){
				waitTime = 100;
			}
        	if(alarmType == 0 || alarmType == 2){
        		if(fadeIn){
					// Pulses grow from 10% to full length while pauses shrink from three times
					// offTime. Repeat index 24 points at the final offTime, onTime pair, so after
					// one pass the pattern loops at full strength.
					vibrator.vibrate(new long[] {
									 waitTime, (long)(onTime*0.1), (long)(offTime*3.0),
							   (long)(onTime*0.15), (long)(offTime*2.8),
							   (long)(onTime*0.2), (long)(offTime*2.6),
							   (long)(onTime*0.25), (long)(offTime*2.4),
							   (long)(onTime*0.3), (long)(offTime*2.2),
							   (long)(onTime*0.35), (long)(offTime*2.0),
							   (long)(onTime*0.4), (long)(offTime*1.8),
							   (long)(onTime*0.5), (long)(offTime*1.6),
							   (long)(onTime*0.6), (long)(offTime*1.4),
							   (long)(onTime*0.7), (long)(offTime*1.3),
							   (long)(onTime*0.8), (long)(offTime*1.15),
							   (long)(onTime*0.9), offTime, onTime
					}, 24);
        		}else{
					// Repeat index 0 loops the whole pattern with no initial delay.
					vibrator.vibrate(new long[] { 0, onTime, offTime }, 0);
        		}
			}else{
        	   vibrator.vibrate(new long[] { 0, onTime, offTime }, 0);
			}
		}
	}
	
	/**
	 * Points the current player at the bundled alarm sound; errors here are only logged.
	 */
	private void setDefaultRingtone(){
		AssetFileDescriptor sound = getResources().openRawResourceFd(
				R.raw.alarm);
		try {
			mediaPlayer.setDataSource(sound.getFileDescriptor(),
					sound.getStartOffset(), sound.getLength());
			sound.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public MediaPlayer.OnErrorListener mediaPlayerErrorListener;
	
	/**
	 * Calls solveAudioProblem for errors the player reports during playback. Returning false tells
	 * MediaPlayer the error was not handled, so it would also call a completion listener, though
	 * none is set.
	 */
	class MediaPlayerErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			SimpleAlarm.println("MEDIA PLAYER ERROR: " + what + " ____ " + extra);
			try{
				SimpleAlarm.sendDebuggingInfo("MEDIA PLAYER ERROR! (" + what + " , " + extra + ")");
			}catch(Exception e){
				e.printStackTrace();
			}
			solveAudioProblem();
			return false;
		}
	}
	

	/**
	 * Shared end path for buttons, keys and timeouts. Stopping first sets pausedOrStopped so the
	 * threads stand down; save errors are caught so finish() still runs.
	 */
	private void finishAlarm(String operation) {
		stopSoundAndVibration();
		returnToPreviousVolume();
		try{
			if(operation.equals("pause")){
				SharedPreferences settings = getSharedPreferences(
						SimpleAlarm.PREFS_FILE,
						MODE_PRIVATE);
				// Snooze length comes from the "pauseMinutes" preference, 5 minutes if unset.
				int pauseMinutes = settings.getInt("pauseMinutes", 5);
				pauseAndSaveCurrentAlarm(pauseMinutes);
			}else{
				stopAndSaveCurrentAlarm();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		finish();
	}

	@Override
	public void onPause() {
		SimpleAlarm.println("ON PAUSE()");
		SimpleAlarm.println("FIN ON PAUSE()");
		super.onPause();
	}

	@Override
	public void onResume() {
		resumed = true;
		SimpleAlarm.println("ALARM ON RESUME");
		super.onResume();
		
		// mTracker is only created under the same SDK check in onCreate.
		if (Build.VERSION.SDK_INT > 8) {
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		SimpleAlarm.println("FIN ON RESUME");	
	}

	/**
	 * Stops sound and vibration when the activity is destroyed without going through finishAlarm.
	 */
	@Override
	public void onDestroy() {
		try{
			stopSoundAndVibration();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		SimpleAlarm.println("ON STOP()");
		// If the activity is left while still ringing, a 125 s timer pauses the alarm unless
		// onResume runs first or the alarm has been paused or stopped by then.
		if(!pausedOrStopped){
			resumed = false;
			(new StopTimeoutThread()).start();
		}	
        SimpleAlarm.println("FIN ALARM RINGING STOP");
		super.onStop();
	}

	@Override
	public void onStart(){
		SimpleAlarm.println("ALARM RINGING START");
		super.onStart();
	}
	
	/**
	 * Any hardware key pauses the alarm; returning true marks the key as consumed.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		finishAlarm("pause");
		return true;
    }

	/**
	 * Started by onStop; finishAlarm runs on this background thread when the timeout fires.
	 */
	class StopTimeoutThread extends Thread {
		public void run() {
			try {
				sleep(125000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!resumed && !pausedOrStopped){
				SimpleAlarm.println("PAUSE BECAUSE 5 SECONDS STOPPED");
				finishAlarm("pause");
			}
		}
	}
	
	
	/**
	 * finishAlarm, onDestroy, FadeInThread and solveAudioProblem all call this, so it can run more
	 * than once; errors from the player or vibrator are caught and logged.
	 */
	public void stopSoundAndVibration() {
		try {
			if(mediaPlayer != null) {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try{
			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Set last; this is the signal the background threads poll.
		pausedOrStopped = true;
	}
	
	public void returnToPreviousVolume() {
		try{
			// Acts only once per override, because it resets the marker to -1.
			if(previousVolume >= 0){
				AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.setStreamVolume(selectedStream, previousVolume, 0);
				SimpleAlarm.println("Setting back to previous volume: " + previousVolume);
				previousVolume = -1;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the notification for the first enabled alarm in array order, or hides it when no alarm
	 * is enabled.
	 */
	public void updateNotification() {
		Alarm firstAlarm = null;
    	for(int i=0; i<SimpleAlarm.MAX_ALARMS; i++){
    		if(alarms[i] != null && alarms[i].enabled){
    			firstAlarm = alarms[i];
    			break;
    		}
    	}
    	if(firstAlarm != null){
    		SimpleAlarmNotification.create(AlarmRingingActivity.this, firstAlarm);
    	}else{
    		SimpleAlarmNotification.hide(AlarmRingingActivity.this);
    	}
	}
    
    /**
     * Turns a 1 to 100 level into a gain on a logarithmic curve: 50 gives 1-ln50/ln100 ≈ 0.15, 90
     * gives 1-ln10/ln100 = 0.5, and 99 or more gives 1.
     */
    public void setMediaPlayerVolume(MediaPlayer mp, float volume) {
    	float gain;
    	try{
    		if(mediaPlayer != null){
                if(volume<99){
                    gain=(float)(1-(Math.log(100-volume)/Math.log(100)));
                }else{
                	gain=1;
                }
                SimpleAlarm.println("Volume: "+volume+" - Ringing Volume: "+ringingVolume +" -- logarithmic: "+gain);
                mp.setVolume(gain,gain);
    		}
    	} catch (Exception e) {
            e.printStackTrace();                
        }
    }
	
	class StopButtonListener implements View.OnClickListener {
		/**
		 * Each click hides the clicked button; with threeSteps off, one click on the big button
		 * stops the alarm.
		 */
		public void onClick(View v){
			stopButtonsCount++;
			v.setVisibility(View.INVISIBLE);
			if(stopButtonsCount == 3 || threeSteps == false){
				finishAlarm("stop");
			}
		}
	}
	
	class PauseButtonListener implements View.OnClickListener {
		public void onClick(View v){
			finishAlarm("pause");
		}
	}
	
    private Button.OnClickListener stopButtonListener = new StopButtonListener();
	private Button.OnClickListener pauseButtonListener = new PauseButtonListener();
	
	/**
	 * Raises the level from 1 to ringingVolume in steps that grow each time. At ringingVolume 100
	 * it sleeps 60 ms per step and the step grows by 0.015, so full level comes after about 115
	 * steps, roughly 7 s. It then waits 35000-50*ringingVolume ms (30 s at 100) and pauses the
	 * alarm if it is still ringing.
	 */
	class FadeInThread extends Thread {
		float increasingFactor = .0015f;
		float volume = 1;
		public void run() {
			SimpleAlarm.println("EN FadeInThread run");
			if(fadeIn){
				while (volume <= ringingVolume-increasingFactor && pausedOrStopped == false) {
					try {
						sleep((long) (130 - ringingVolume*.7f));
						volume = volume + increasingFactor;
						increasingFactor = increasingFactor + (float) .00015*(ringingVolume/10);
						setMediaPlayerVolume(mediaPlayer, volume);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				setMediaPlayerVolume(mediaPlayer, ringingVolume);
			}else{
				// Without fade, level 100 gives full gain whatever ringingVolume is, reapplied
				// every 20 s. The loop exits only once pausedOrStopped is set, so the automatic
				// pause below never runs in this mode.
				volume = 100;
				while (pausedOrStopped == false) {
					try {
						setMediaPlayerVolume(mediaPlayer, volume);
						sleep(20000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				
			try {
				if(pausedOrStopped == false){
					sleep((long)(35000-50*ringingVolume));//Si la alarma no fue parada en este tiempo, finaliza pausando...
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(pausedOrStopped == false){
				finishAlarm("pause");
			}
			// Makes sure sound and vibration are off after the automatic pause path as well.
			stopSoundAndVibration();
		}
	}
	
	@SuppressWarnings("deprecation")
    public void getScreenProperties(){
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Taking the min and max keeps width and height the same in either orientation.
        SimpleAlarm.screenWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		SimpleAlarm.screenHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        SimpleAlarm.screenDensity= metrics.density;
    }
}
