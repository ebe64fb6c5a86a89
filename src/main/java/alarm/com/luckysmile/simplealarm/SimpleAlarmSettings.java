/*
 * Settings screen over the shared preferences file. onCreate sets each control from its stored
 * value and only then adds its listener, so opening the screen writes nothing back. Check boxes,
 * radio group and seek bars then each write their key at once with apply. The sound button opens
 * the system ringtone picker, and onActivityResult stores its choice, with the built-in sound kept
 * as "none". Two more buttons open the rating and other-apps screens.
 */
package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Settings screen. Each control writes its setting at once, under the key and type that the
 * screens reading it use.
 */
public class SimpleAlarmSettings extends Activity {

	/**
	 * Marks the picker's result in onActivityResult; any other request code is ignored.
	 */
	static final int RINGTONE_REQUEST_CODE = 1;

	// Boolean settings, all true by default, and the check boxes that edit them.
	static final String[] booleanKeys = { "fadeIn", "threeSteps", "showPauseButton", "overridePhoneVolume", "keyVibrate" };
	/**
	 * Parallel to booleanKeys: the box at index i edits the key at index i, so both arrays must
	 * keep the same order and length.
	 */
	static final int[] booleanBoxIds = { R.id.fadeInBox, R.id.threeStepsBox, R.id.showPauseButtonBox,
			R.id.overridePhoneVolumeBox, R.id.keyVibrateBox };

	SharedPreferences settings;
	TextView pauseMinutesText;
	Uri builtInSound;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settings = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
		// URI of the raw alarm sound in this package, offered as the picker's default and compared
		// with the picked sound.
		builtInSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarm);

		for (int i = 0; i < booleanKeys.length; i++) {
			// Copied into a final local so each listener keeps its own key and not the loop index.
			final String key = booleanKeys[i];
			CheckBox box = (CheckBox) findViewById(booleanBoxIds[i]);
			box.setChecked(settings.getBoolean(key, true));
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					settings.edit().putBoolean(key, checked).apply();
				}
			});
		}

		// timeFormat: 1 is 24-hour, 0 is 12-hour.
		CheckBox timeFormatBox = (CheckBox) findViewById(R.id.timeFormatBox);
		// Checked means 24-hour, matching the 1/0 values written below.
		timeFormatBox.setChecked(settings.getInt("timeFormat", 1) == 1);
		timeFormatBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				settings.edit().putInt("timeFormat", checked ? 1 : 0).apply();
			}
		});

		// alarmType is the index of the chosen button: 0 sound and vibration, 1 sound, 2 vibration.
		RadioGroup alarmTypeGroup = (RadioGroup) findViewById(R.id.alarmTypeGroup);
		// The stored index picks the group's child, so the group's children must be only the
		// buttons, in the 0, 1, 2 order above.
		alarmTypeGroup.check(alarmTypeGroup.getChildAt(settings.getInt("alarmType", 0)).getId());
		alarmTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				settings.edit().putInt("alarmType", group.indexOfChild(group.findViewById(checkedId))).apply();
			}
		});

		SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);
		// Set before the listener is attached, so loading the stored value does not save it again.
		volumeBar.setProgress(settings.getInt("volume", 100));
		volumeBar.setOnSeekBarChangeListener(new SeekBarListener("volume", 0));

		// The snooze bar runs 0..59 for 1..60 minutes.
		pauseMinutesText = (TextView) findViewById(R.id.pauseMinutesText);
		SeekBar pauseMinutesBar = (SeekBar) findViewById(R.id.pauseMinutesBar);
		// Stored minutes minus one: the default 5 puts the bar at 4, and bar position 0 later
		// stores 1 minute.
		pauseMinutesBar.setProgress(settings.getInt("pauseMinutes", 5) - 1);
		// Called by hand here because the listener that normally refreshes the text is not
		// attached yet.
		showPauseMinutes();
		pauseMinutesBar.setOnSeekBarChangeListener(new SeekBarListener("pauseMinutes", 1));

		findViewById(R.id.ringtoneButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickRingtone();
			}
		});
		findViewById(R.id.rateAppButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), RateApp.class));
			}
		});
		findViewById(R.id.otherAppsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), OtherApps.class));
			}
		});
	}

	public void showPauseMinutes() {
		pauseMinutesText.setText(getString(R.string.pauseMinutes, settings.getInt("pauseMinutes", 5)));
	}

	// The system picker offers the built-in sound as its default entry.
	public void pickRingtone() {
		// "none" is the default, so a fresh install preselects the built-in sound.
		String soundUri = settings.getString("sound_uri", "none");
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, builtInSound);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
				soundUri.equals("none") || soundUri.equals("") ? builtInSound : Uri.parse(soundUri));
		startActivityForResult(intent, RINGTONE_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker leaves the stored sound unchanged.
		if (requestCode == RINGTONE_REQUEST_CODE && resultCode == RESULT_OK) {
			Uri picked = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// "none" makes the ringing screen play the built-in sound.
			settings.edit().putString("sound_uri", picked == null || picked.equals(builtInSound) ? "none" : picked.toString())
					.apply();
		}
	}

	/**
	 * Stores a seek bar's position plus an offset under one key: volume uses offset 0, so 70
	 * stores 70, and pauseMinutes uses 1, so 9 stores 10 minutes.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final String key;
		final int offset;

		SeekBarListener(String key, int offset) {
			this.key = key;
			this.offset = offset;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Writes on every progress change, including each step while dragging.
			settings.edit().putInt(key, progress + offset).apply();
			// Runs for both bars; for the volume bar it rewrites the unchanged snooze text.
			showPauseMinutes();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
