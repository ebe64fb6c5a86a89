/*
 * Main screen of an alarm clock that keeps up to MAX_ALARMS alarms in a fixed array, stores them
 * with Java serialization in a private file, shows each as a row, and hands the earliest enabled
 * one to AlarmManager. On start the alarms are loaded, sorted and turned into rows. Toggling,
 * editing, deleting or creating an alarm (the last two through results from NewAlarmActivity)
 * changes the array, sorts it again and calls saveAlarms, which writes the file and then
 * reschedules through setAndroidAlarm. After sortAlarms the filled slots come first in time order
 * with the empty ones last, and addAlarm depends on that. Static helpers let other classes save,
 * find and schedule alarms and build a debugging report that is posted to a server on a background
 * thread.
 */
package alarm.com.luckysmile.simplealarm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Map;

public class SimpleAlarm extends AppCompatActivity {

	public static final boolean isProVersion = false;

	public static final String PACKAGE_NAME = "alarm.com.luckysmile.simplealarm";
	public static final String PACKAGE_NAME_PRO = "alarm.com.luckysmile.simplealarm.pro";
	/**
	 * The preferences file shares the package's name and is read by initialSettingsSetup,
	 * getMutedVolumeText and generateDebuggingPreferencesString.
	 */
	public static final String PREFS_FILE = PACKAGE_NAME;

	static PackageInfo packageInfo;
	static Typeface robotoRegular, robotoLight;
	/**
	 * screenWidth holds the smaller display dimension and screenHeight the larger, in pixels,
	 * whatever the orientation; getScreenProperties refreshes them in onCreate and onResume.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static float screenDensity;

	/**
	 * Filled by generateDebuggingPreferencesString and getStreamVolumes, and read only when
	 * getDebuggingInfo builds its report.
	 */
	static String preferencesString = "", streamVolumes = "";

	/**
	 * Built once in onCreate and shown again on every delete tap; its yes button reads
	 * requestedDeleteId.
	 */
	AlertDialog.Builder confirmDialog;

	/**
	 * Rows are tagged with this prefix plus the alarm's uniqueId, so id 42 gives "alarm_row_42";
	 * updateList and deleteAlarm find rows by that tag.
	 */
	private static final String ALARM_ROW_PREFIX = "alarm_row_";

	/**
	 * True when timeFormat is 0 (12-hour with AM/PM); updateAlarmRow reads it to format every row.
	 */
	static boolean amPm;
	int timeFormat;

	/**
	 * Menu.NONE is 0, so the three items get ids 1, 2 and 3.
	 */
	private static final int MENU_SETTINGS = Menu.NONE + 1;
	private static final int MENU_ABOUT = Menu.NONE + 2;
	private static final int MENU_EXIT = Menu.NONE + 3;

	static final String NATIVE_AD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	/**
	 * Capacity of the alarms array; every loop in this class walks exactly this many slots, so the
	 * array must have this length.
	 */
	static final int MAX_ALARMS = 100;
	LinearLayout emptyListLayout;
	private Toast lastToast;
	/**
	 * Number of filled slots. Because sorting moves the empty slots to the end, this is also the
	 * index of the first free slot, which addAlarm writes to.
	 */
	public int numAlarms;

	public static int EDIT_ALARM_REQUEST_CODE = 2;
	/**
	 * Also used as the request code of the scheduling PendingIntent in setAndroidAlarm.
	 */
	public static int NEW_ALARM_REQUEST_CODE = 1;
	public static int RING_ALARM_REQUEST_CODE = 3;

	/**
	 * Attached to the time, message, day and AM/PM texts of each row; each view carries the
	 * alarm's uniqueId as a Long tag set in createAlarmRow, so a tap toggles that alarm.
	 */
	private OnClickListener alarmLightListener = new OnClickListener() {
		public void onClick(View v) {
			switchStatus((Long) v.getTag());
		}
	};
	/**
	 * Slots may be null. After sortAlarms the alarms come first in ascending time order and the
	 * null slots follow.
	 */
	Alarm[] alarms = new Alarm[MAX_ALARMS];
	LinearLayout alarmsTable;
	private OnClickListener deleteButtonListener = new OnClickListener() {
		public void onClick(View v) {
			// The id is kept in a field because the dialog's yes button was built once in onCreate
			// and can't take arguments.
			requestedDeleteId = (Long) v.getTag();
			confirmDialog.show();
		}
	};
	private OnClickListener editButtonListener = new OnClickListener() {
		public void onClick(View v) {
			callAlarmEditor((Long) v.getTag());
		}
	};
	long initialTime = 0;
	private OnClickListener newAlarmListener = new OnClickListener() {
		public void onClick(View v) {


			// mTracker is only created above API 8 (see onCreate), so every send has the same
			// guard; without it the tracker would be null here.
			if (android.os.Build.VERSION.SDK_INT > 8) {

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Nueva alarma")
						.setAction("Botón superior")
						.setLabel("Botón superior")
						.build());
			}

			startNewAlarm();

		}
	};
	private OnClickListener newAlarmListenerFab = new OnClickListener() {
		public void onClick(View v) {


			if (android.os.Build.VERSION.SDK_INT > 8) {

				// Same event as the top button but with a different action and label, so the two
				// ways to start a new alarm can be told apart.
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Nueva alarma")
						.setAction("Botón FAB")
						.setLabel("Botón FAB")
						.build());
			}

			startNewAlarm();

		}
	};
	private long requestedDeleteId = 0;
	private OnClickListener settingsListener = new OnClickListener() {
		public void onClick(View v) {
			startActivity(new Intent(getApplicationContext(), SimpleAlarmSettings.class));
		}
	};
	boolean updatedAfterResume = false;

	/**
	 * Null on API 8 and below; each use checks the SDK level first.
	 */
	private Tracker mTracker;

	@TargetApi(9)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Must run before createEmptyListLayout, which sizes its views from screenWidth and
		// screenDensity.
		getScreenProperties();
		getPackageInformation(this);
		getStreamVolumes(this);

		if (Build.VERSION.SDK_INT > 8) {
			mTracker = ((SimpleAlarmApplication) getApplication()).getDefaultTracker();
		}

		try{
			FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.fab);
			// A one-entry color list applied as the button's tint; any failure while setting up
			// the button is printed and the rest of onCreate continues.
			int[][] states = new int[][] {
					new int[] { 0 }
			};
			int[] colors = new int[] {
					0xFF7986CB
			};
			ColorStateList csl = new ColorStateList(states, colors);
			fab.setBackgroundTintList(csl);
			fab.setOnClickListener(newAlarmListenerFab);
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// Runs before any row is built so amPm is already known when updateAlarmRow formats times.
		initialSettingsSetup();

		// Initialize variables, fonts and views.
		initializeViewsFontsAndListeners();

		createEmptyListLayout();

		alarmsTable = (LinearLayout) findViewById(R.id.alarmsTable);

		// Load, then sort, then build rows. setupAlarmIfNeeded comes after loading so it schedules
		// from the real alarms; with a boot or package-change extra it finishes the activity.
		numAlarms = loadAlarms();
		sortAlarms(alarms);
		createList();
		setupAlarmIfNeeded(getIntent());

		confirmDialog = new AlertDialog.Builder(this).setTitle(R.string.delete).setMessage(R.string.areYouSureDelete)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						deleteAlarm(requestedDeleteId);
					}
				}).setNegativeButton(android.R.string.no, null);

		// Registers a layout listener on the ad holder that removes itself once the holder has a
		// width.
		setupTreeObserver(this);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		// Requests made on the listed test devices are served test ads.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("")
				.build();
		mAdView.loadAd(adRequest);

	}

	/**
	 * Keeps the package info for the version line in getDebuggingInfo; if the lookup fails the
	 * field keeps its old value, and null is skipped there.
	 */
	public static void getPackageInformation(Context context) {
		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes defaults only for keys that are missing, so choices already stored survive, and
	 * applies the editor once and only if something was added.
	 */
	public void initialSettingsSetup() {
		SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			boolean somethingChanged = false;
			if (!settings.contains("overridePhoneVolume")) {
				editor.putBoolean("overridePhoneVolume", true);
				somethingChanged = true;
			}

			if (!settings.contains("timeFormat")) {

				// firstInstallTime exists from API 9; on older phones it stays 0 and the system
				// setting decides.
				boolean oldPhone = android.os.Build.VERSION.SDK_INT < 9;

				// If this lookup throws, the catch skips apply, nothing is written, and the read
				// below falls back to 1 (24-hour).
				PackageInfo pkgInfo = getApplicationContext().getPackageManager().getPackageInfo(PACKAGE_NAME,
						PackageManager.GET_PERMISSIONS);

				long firstInstalledTime = 0;
				if(!oldPhone && android.os.Build.VERSION.SDK_INT >= 9){
					firstInstalledTime = pkgInfo.firstInstallTime;
				}

				Calendar switchTime = Calendar.getInstance();
				switchTime.set(2014, Calendar.NOVEMBER, 5, 23, 0, 0);
				long switchTimeMillis = switchTime.getTimeInMillis();

				// Installs from before the switch time keep the 24h format; newer ones follow the system setting.
				if (oldPhone || firstInstalledTime >= switchTimeMillis) {
					if(DateFormat.is24HourFormat(this)){
						editor.putInt("timeFormat",1);
					}
					else{
						editor.putInt("timeFormat",0);
					}
				} else {
					editor.putInt("timeFormat", 1);
				}

				somethingChanged = true;
			}

			if (somethingChanged) {
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		catch (Error all) {
			all.printStackTrace();
		}

		// 1 means 24-hour and 0 means 12-hour; 1 is used when nothing is stored.
		timeFormat = settings.getInt("timeFormat", 1);

		amPm = timeFormat == 0;
	}

	/**
	 * The fonts go into static fields before any row exists, because createAlarmRow applies them
	 * to every row.
	 */
	public void initializeViewsFontsAndListeners() {
		robotoRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		robotoLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");

		findViewById(R.id.newAlarmButton).setOnClickListener(newAlarmListener);
		findViewById(R.id.settingsButton).setOnClickListener(settingsListener);

		TextView textTryPro = (TextView) findViewById(R.id.textTryPro);
		textTryPro.setMovementMethod(LinkMovementMethod.getInstance());
		textTryPro.setTypeface(robotoRegular);
		((TextView) findViewById(R.id.mainTitle)).setTypeface(robotoRegular);
	}

	/**
	 * Builds the "no alarms" message with an arrow pointing up and right. It is built once, and
	 * createList or updateList add or remove it as the list empties or fills.
	 */
	public void createEmptyListLayout() {

		emptyListLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		emptyListLayout.setLayoutParams(layoutParams);
		emptyListLayout.setOrientation(LinearLayout.HORIZONTAL);
		// TOP and RIGHT use separate bits, so adding them gives the same value as OR-ing them.
		emptyListLayout.setGravity(Gravity.TOP + Gravity.RIGHT);

		// Example with screenWidth 1080 and density 3: arrow 216 px, top padding 216 - 54 = 162,
		// right padding 21, text size 21.6 sp, and the arrow's right margin 86.
		int arrowSize = (int) Math.ceil(0.20f * screenWidth);
		TextView noAlarmsMessage = new TextView(getApplicationContext());

		noAlarmsMessage.setText(R.string.noAlarms);
		noAlarmsMessage.setPadding(0, arrowSize - (int) (screenWidth * 0.05f), (int) (screenWidth * 0.02f), 0);
		noAlarmsMessage.setTextSize(screenWidth * 0.06f / screenDensity);
		noAlarmsMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		noAlarmsMessage.setTextColor(getResources().getColor(R.color.color_setting));
		emptyListLayout.addView(noAlarmsMessage);

		ImageView arrow = new ImageView(getApplicationContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(arrowSize, arrowSize);
		lp.setMargins(0, 0, (int) (screenWidth * 0.08f), 0);
		arrow.setLayoutParams(lp);
		arrow.setImageResource(R.drawable.arrow_create);
		emptyListLayout.addView(arrow);

		// The tag tells this layout apart from alarm rows, whose tags start with ALARM_ROW_PREFIX.
		emptyListLayout.setTag("emptyListLayout");
	}

	@Override
	public void onNewIntent(Intent intent) {
		setupAlarmIfNeeded(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		updatedAfterResume = false;

		initialSettingsSetup();
		generateDebuggingPreferencesString();
		getScreenProperties();

		numAlarms = loadAlarms();
		sortAlarms(alarms);

		if (android.os.Build.VERSION.SDK_INT > 8) {
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onDestroy() {
		// Drops the toast reference so it isn't held after the activity is destroyed.
		lastToast = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.menuSettings);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menuAbout);
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, R.string.menuExit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false only for ids this menu didn't add, so other handlers can still act on
		// them.
		boolean result = true;
		switch (item.getItemId()) {

			case MENU_SETTINGS:
				openSettings();
				break;

			case MENU_ABOUT:
				startActivity(new Intent(getApplicationContext(), AboutSimpleAlarm.class));
				break;

			case MENU_EXIT:
				finish();
				break;
			default:
				result = false;
		}
		return result;
	}

	public void openSettings() {
		startActivity(new Intent(getApplicationContext(), SimpleAlarmSettings.class));
	}

	/**
	 * For a non-null intent the system alarm is always rescheduled. It returns true and finishes
	 * only when the intent carries a "package_change" or "boot" extra, so the screen closes after
	 * rescheduling.
	 */
	public boolean setupAlarmIfNeeded(Intent intent) {
		println("SETUP ALARM IF NEEDED");
		if (intent != null) {
			boolean alarmCreationRequest;
			Bundle b = intent.getExtras();
			if (b != null && (b.containsKey("package_change") || b.containsKey("boot"))) {
				alarmCreationRequest = true;
			} else {
				alarmCreationRequest = false;
			}

			setAndroidAlarm(this, alarms);
			if (alarmCreationRequest) {
				finish();
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the non-null alarms one after another in array order, which is the order loadAlarms
	 * reads them back in. An IOException is printed, and the system alarm is still rescheduled
	 * from the array in memory.
	 */
	public static void saveAlarms(Context context, Alarm[] alarms) {
		try {
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput("alarms", MODE_PRIVATE));
			for (int i = 0; i < MAX_ALARMS; i++) {
				if (alarms[i] != null) {
					oos.writeObject(alarms[i]);
				}
			}
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		setAndroidAlarm(context, alarms);
	}

	@SuppressLint("NewApi")
	public static void setAndroidAlarm(Context context, Alarm[] alarms) {
		boolean mustSetAlarm = false;
		long firstAlarmMilis = 0;
		long alarm_number = -1;
		Alarm alarm = null;
		// Let's find the alarm that will go off first to set the Android alarm.
		for (int i = 0; i < MAX_ALARMS; i++) {
			if (alarms[i] != null) {
				Alarm tmpAlarm = alarms[i];
				if (tmpAlarm.enabled) {
					// With <= a later slot wins a tie: if slots 0 and 1 both fire at the same
					// moment, slot 1's alarm is chosen.
					if (!mustSetAlarm || tmpAlarm.getTimeInMillis() <= firstAlarmMilis) {
						mustSetAlarm = true;
						firstAlarmMilis = tmpAlarm.getTimeInMillis();
						alarm_number = tmpAlarm.uniqueId;
						alarm = tmpAlarm;
					}
				}
			}
		}
		if (mustSetAlarm) {
			// Actual Android alarm setup.
			Intent intent = new Intent(context.getApplicationContext(), AlarmReceiver.class);
			Bundle b = new Bundle();
			b.putLong("number", alarm_number);
			intent.putExtras(b);
			// Now the AlarmReceiver will be alerted when it's time to alert.
			PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), NEW_ALARM_REQUEST_CODE, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Get the instance of AlarmManager and set the alarm to go off at the specified time.
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// From API 23 the alarm also fires in Doze. From API 19 plain set() became inexact, so
			// setExact is used there, and older versions use set().
			if(Build.VERSION.SDK_INT >= 23){
				am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), sender);
			}
			else if(Build.VERSION.SDK_INT >= 19){
				am.setExact(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), sender);
			}
			else{
				am.set(AlarmManager.RTC_WAKEUP, alarm.getTimeInMillis(), sender);
			}

			// Create a notification regardless of the sdk version.
			SimpleAlarmNotification.create(context, alarm);
		}
	}

	/**
	 * Linear search; returns the first slot whose uniqueId matches, or null when none does.
	 */
	public static Alarm getAlarmByUniqueId(Alarm[] alarms, long uniqueId) {
		for (int i = 0; i < MAX_ALARMS; i++) {
			if (alarms[i] != null && alarms[i].uniqueId == uniqueId) {
				return alarms[i];
			}
		}
		return null;
	}

	/**
	 * Leaves a null hole in the slot until the next sortAlarms. The return value is null on every
	 * path, so callers use only the side effect.
	 */
	public static Alarm deleteAlarmByUniqueId(Alarm[] alarms, long uniqueId) {
		for (int i = 0; i < MAX_ALARMS; i++) {
			if (alarms[i] != null && alarms[i].uniqueId == uniqueId) {
				alarms[i] = null;
				break;
			}
		}
		return null;
	}

	/**
	 * A missing file gives 0. Slots at or past the returned count are not written and keep
	 * whatever they held. The loop reads at most MAX_ALARMS objects.
	 */
	public int loadAlarms() {

		int index = 0;

		try (ObjectInputStream ois = new ObjectInputStream(openFileInput("alarms"))) {

			// Reading stops with an exception at the end of the file; index then holds the number of loaded alarms.
			for (index = 0; index < MAX_ALARMS; index++) {
				alarms[index] = (Alarm) ois.readObject();
			}

		} catch (FileNotFoundException e) {

		} catch (IOException | ClassNotFoundException e) {

		}

		return index;

	}

	/**
	 * Null slots go after every alarm, and earlier getTimeInMillis values come first. On equal
	 * times the uniqueId difference decides, so ids 3 and 5 at the same time give a negative
	 * result and id 3 comes first.
	 */
	public static void sortAlarms(Alarm[] alarms) {

		// Earlier alarms first, empty slots last.
		Arrays.sort(alarms, new Comparator<Alarm>() {
			public int compare(Alarm arg0, Alarm arg1) {
				int result;
				if (arg0 == null && arg1 != null) {
					result = 1;
				} else if (arg1 == null && arg0 != null) {
					result = -1;
				} else if (arg0 == null && arg1 == null) {
					result = 0;
				} else if (arg0.getTimeInMillis() == arg1.getTimeInMillis()) {
					result = (int) (arg0.uniqueId - arg1.uniqueId);
				} else if (arg0.getTimeInMillis() > arg1.getTimeInMillis()) {
					result = 1;
				} else {
					result = -1;
				}
				return result;
			}
		});
	}

	public static void sortAlarmsOld(Alarm[] alarms) {
		// Old very inefficient sorting algorithm.
		for (int i = 0; i < alarms.length - 1; i++) {
			if (alarms[i] != null && alarms[i + 1] != null && alarms[i].getTimeInMillis() > alarms[i + 1].getTimeInMillis()) {
				// Swap the element at position i for position i+1.
				Alarm tmp = alarms[i];
				alarms[i] = alarms[i + 1];
				alarms[i + 1] = tmp;
				// Every time we swap we reset the counter.
				i = 0;
			}
		}
	}

	/**
	 * First build of the rows, in array order, which is time order after sorting. Because of that
	 * order, the first enabled alarm met is the earliest one and is passed to updateNotification.
	 * It is called only from onCreate, after the alarms are loaded and sorted.
	 */
	private void createList() {
		int addedAlarms = 0;

		Alarm alarmWithShortestDelay = null;

		for (int i = 0; i < MAX_ALARMS; i++) {
			if (alarms[i] != null) {
				// Let's set the first alarm in the list as the alarm candidate for notification later on.
				if (alarmWithShortestDelay == null && alarms[i].enabled) {
					alarmWithShortestDelay = alarms[i];
				}
				Alarm alarm = alarms[i];
				RelativeLayout alarmRow = createAlarmRow(alarm);
				updateAlarmRow(alarmRow, alarm);
				alarmsTable.addView(alarmRow, addedAlarms);
				addedAlarms++;
			}
		}

		if (addedAlarms == 0) {
			alarmsTable.addView(emptyListLayout, 0);
		}

		// The gap above the ad shrinks as rows are added: with screenHeight 1920, 0 alarms give
		// 1920 / 6 = 320 px and 2 alarms give 1920 / 16 = 120 px.
		setNativeAdMargin((int) (screenHeight / (5.0f * addedAlarms + 6.0f)));

		setProText(addedAlarms);

		updateNotification(alarmWithShortestDelay);
	}

	/**
	 * Brings the existing rows in line with the sorted array without rebuilding them. Each alarm's
	 * row is reused and moved to its index, or created when it has none. Row contents are then
	 * refreshed, the empty-list layout is shown or removed, and the ad margin, promo text and
	 * notification are updated as in createList.
	 */
	private void updateList() {

		int addedAlarms = 0;

		Alarm alarmWithShortestDelay = null;

		for (int i = 0; i < MAX_ALARMS; i++) {
			if (alarms[i] != null) {

				// Let's set the first alarm in the list as the alarm candidate for notification later on.
				if (alarmWithShortestDelay == null && alarms[i].enabled) {
					alarmWithShortestDelay = alarms[i];
				}

				Alarm alarm = alarms[i];

				// Make sure the view we are planning to work is in the right place.
				View v = alarmsTable.getChildAt(addedAlarms);

				// A row counts as in place only if the child at this index has this alarm's tag.
				// Otherwise an existing row is taken out and added again at the index, or a new
				// one is made, so after N alarms the first N children are their rows in order.
				boolean isInRightPosition = v != null && v.getTag() != null
						&& v.getTag().equals(ALARM_ROW_PREFIX + alarm.uniqueId);
				RelativeLayout alarmRow = (RelativeLayout) alarmsTable.findViewWithTag(ALARM_ROW_PREFIX + alarm.uniqueId);
				if (!isInRightPosition) {
					if (alarmRow != null) {
						alarmsTable.removeView(alarmRow);
					} else {
						alarmRow = createAlarmRow(alarm);
					}
					alarmsTable.addView(alarmRow, addedAlarms);
				}

				updateAlarmRow(alarmRow, alarm);

				addedAlarms++;
			}
		}

		// Remove the "no alarm" message.
		if (addedAlarms != 0) {
			alarmsTable.removeView(emptyListLayout);
		} else if (emptyListLayout.getParent() == null) {
			alarmsTable.addView(emptyListLayout, 0);
		}

		setNativeAdMargin((int) (screenHeight / (5.0f * addedAlarms + 6.0f)));

		setProText(addedAlarms);

		updateNotification(alarmWithShortestDelay);

	}

	/**
	 * Inflated with attachToRoot false so the caller picks the index. Each tappable child carries
	 * the alarm's uniqueId as a Long tag, and the shared listeners read that tag back.
	 */
	public RelativeLayout createAlarmRow(Alarm alarm) {

		RelativeLayout alarmRow = (RelativeLayout) getLayoutInflater().inflate(R.layout.alarm2, alarmsTable, false);

		alarmRow.setTag(ALARM_ROW_PREFIX + alarm.uniqueId);

		TextView alarmText = (TextView) alarmRow.findViewById(R.id.alarmTimeText);
		TextView alarmMessageText = (TextView) alarmRow.findViewById(R.id.alarmMessageText);
		TextView amPmText = (TextView) alarmRow.findViewById(R.id.amPmText);
		TextView dayText = (TextView) alarmRow.findViewById(R.id.dayText);

		alarmText.setTag(Long.valueOf(alarm.uniqueId));
		alarmText.setOnClickListener(alarmLightListener);
		alarmMessageText.setTag(Long.valueOf(alarm.uniqueId));
		alarmMessageText.setOnClickListener(alarmLightListener);
		dayText.setTag(Long.valueOf(alarm.uniqueId));
		dayText.setOnClickListener(alarmLightListener);
		amPmText.setTag(Long.valueOf(alarm.uniqueId));
		amPmText.setOnClickListener(alarmLightListener);

		ImageView editButton = (ImageView) alarmRow.findViewById(R.id.editButton);
		ImageView deleteButton = (ImageView) alarmRow.findViewById(R.id.deleteButton);
		editButton.setTag(Long.valueOf(alarm.uniqueId));
		editButton.setOnClickListener(editButtonListener);
		deleteButton.setTag(Long.valueOf(alarm.uniqueId));
		deleteButton.setOnClickListener(deleteButtonListener);

		alarmText.setTypeface(robotoLight);
		amPmText.setTypeface(robotoLight);
		dayText.setTypeface(robotoLight);
		alarmMessageText.setTypeface(robotoRegular);

		return alarmRow;
	}

	/**
	 * Enabled alarms are drawn in white and disabled ones in grey. The large time shows
	 * textWithPause, and the day text is wrapped in parentheses unless it is empty.
	 */
	public void updateAlarmRow(RelativeLayout alarmRow, Alarm alarm) {

		TextView alarmText = (TextView) alarmRow.findViewById(R.id.alarmTimeText);
		TextView alarmMessageText = (TextView) alarmRow.findViewById(R.id.alarmMessageText);
		TextView amPmText = (TextView) alarmRow.findViewById(R.id.amPmText);
		TextView dayText = (TextView) alarmRow.findViewById(R.id.dayText);

		alarmText.setTextColor(alarm.enabled ? 0xFFFFFFFF : 0xFF666666);
		amPmText.setTextColor(alarm.enabled ? 0xFFFFFFFF : 0xFF666666);
		dayText.setTextColor(alarm.enabled ? 0xFFFFFFFF : 0xFF666666);
		alarmMessageText.setTextColor(alarm.enabled ? 0xFFFFFFFF : 0xFF666666);

		alarmText.setText(alarm.textWithPause(SimpleAlarm.amPm));

		if (amPm) {
			amPmText.setText(alarm.amPmText(true));
		} else {
			amPmText.setText("");
		}

		if (alarm.getShortDayText(this).equals("")) {
			dayText.setText("");
		} else {
			dayText.setText("(" + alarm.getShortDayText(this) + ")");

		}
		// When text and textWithPause differ, the message line starts with the text() time in
		// parentheses (plus AM/PM in 12-hour mode) before the message; otherwise it shows the
		// message alone.
		if (alarm.text(SimpleAlarm.amPm).equals(alarm.textWithPause(SimpleAlarm.amPm))) {
			alarmMessageText.setText(alarm.message);
		} else {

			if (amPm) {
				alarmMessageText.setText("(" + alarm.text(SimpleAlarm.amPm) + " " + alarm.amPmText(false) + ") "
						+ alarm.message);
			} else {
				alarmMessageText.setText("(" + alarm.text(SimpleAlarm.amPm) + ") " + alarm.message);
			}
		}

		updateEnabledDays(alarmRow, alarm);

		RelativeLayout.LayoutParams paramsEdit = (RelativeLayout.LayoutParams) alarmRow
				.findViewById(R.id.editButton).getLayoutParams();
		RelativeLayout.LayoutParams paramsDelete = (RelativeLayout.LayoutParams) alarmRow
				.findViewById(R.id.deleteButton).getLayoutParams();
		// addRule with anchor 0 clears the ALIGN_BOTTOM rule, so the buttons are aligned to the
		// time text only when there is no row of day labels.
		if (alarm.hasEnabledDays()) {
			paramsEdit.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
			paramsDelete.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
		} else {
			paramsEdit.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.alarmTimeText);
			paramsDelete.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.alarmTimeText);
		}

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) alarmMessageText.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, alarm.hasEnabledDays() ? R.id.saturdayText : R.id.alarmTimeText);
		// An empty message collapses to a height of 1 pixel instead of wrapping its content.
		params.height = alarmMessageText.getText().equals("") ? 1 : LayoutParams.WRAP_CONTENT;

	}

	/**
	 * Day views are listed Sunday first, so index i matches alarm.enabledDays[i]. Enabled days are
	 * yellow and the others dark grey; when no day is enabled all seven are GONE.
	 */
	public void updateEnabledDays(RelativeLayout alarmRow, Alarm alarm) {

		int[] dayViewsIds = new int[]{
				R.id.sundayText, R.id.mondayText, R.id.tuesdayText, R.id.wednesdayText, R.id.thursdayText,
				R.id.fridayText, R.id.saturdayText
		};

		TextView someDayText;

		boolean hasEnabledDays = alarm.hasEnabledDays();

		for (int i = 0; i < 7; i++) {
			someDayText = (TextView) alarmRow.findViewById(dayViewsIds[i]);
			if (hasEnabledDays) {
				someDayText.setTextColor(alarm.enabledDays[i] ? 0xFFFFFF00 : 0xFF555555);
				someDayText.setVisibility(View.VISIBLE);
			} else {
				someDayText.setVisibility(View.GONE);
			}
		}
	}

	public void setProText(int addedAlarms) {
		TextView tryProText = (TextView) findViewById(R.id.textTryPro);
		// With two or more alarms there is a 50% chance of the rating message; otherwise the promo
		// text is shown.
		if (addedAlarms >= 2 && Math.random() < 0.5) {
			tryProText.setText(getText(R.string.rateItMessage));
		} else {
			tryProText.setText(getText(R.string.tryPro));
		}
	}

	/**
	 * A null alarm, meaning none is enabled, hides the notification; otherwise it shows that
	 * alarm.
	 */
	public void updateNotification(Alarm alarmWithShortestDelay) {

		if (alarmWithShortestDelay != null) {
			// Create a notification regardless of the sdk version.
			SimpleAlarmNotification.create(this,alarmWithShortestDelay);
		} else {
			SimpleAlarmNotification.hide(this);
		}

	}

	/**
	 * The order is toggle, re-sort, refresh the rows, then save, which also reschedules. The toast
	 * reports the new state. An unknown id does nothing.
	 */
	public void switchStatus(long uniqueId) {
		Alarm alarm = getAlarmByUniqueId(alarms, uniqueId);
		if (alarm != null) {
			alarm.switchStatus();
			sortAlarms(alarms);

			updateList();

			saveAlarms(this, alarms);
			showSecondsLeftToast(alarm);
		}
	}

	/**
	 * Passes the alarm's current values plus "editId". onActivityResult expects "editId",
	 * "newHours", "newMinutes", "message" and "enabledDays" back in the result.
	 */
	private void callAlarmEditor(long uniqueId) {
		Alarm alarm = getAlarmByUniqueId(alarms, uniqueId);
		if (alarm != null) {
			Intent intent = new Intent(getApplicationContext(), NewAlarmActivity.class);
			Bundle b = new Bundle();
			b.putInt("hours", alarm.hours);
			b.putInt("minutes", alarm.minutes);
			b.putString("message", alarm.message);
			b.putLong("editId", alarm.uniqueId);
			b.putBooleanArray("enabledDays", alarm.enabledDays);
			intent.putExtras(b);

			startActivityForResult(intent, EDIT_ALARM_REQUEST_CODE);
		}
	}

	/**
	 * The row is removed by tag first, and updateList then reorders the rest and shows the empty
	 * layout if none are left. numAlarms is decremented without checking that the id existed.
	 */
	private void deleteAlarm(Long uniqueId) {
		deleteAlarmByUniqueId(alarms, uniqueId);
		numAlarms -= 1;
		sortAlarms(alarms);
		saveAlarms(this, alarms);

		RelativeLayout rowToDelete = (RelativeLayout) alarmsTable.findViewWithTag(ALARM_ROW_PREFIX + uniqueId);
		alarmsTable.removeView(rowToDelete);
		updateList();
	}

	public void startNewAlarm() {
		startActivityForResult(new Intent(getApplicationContext(), NewAlarmActivity.class), NEW_ALARM_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity result from creating a new alarm.
		if (resultCode == RESULT_OK && requestCode == NEW_ALARM_REQUEST_CODE) {
			Bundle b = data.getExtras();
			addAlarm(b.getInt("newHours"), b.getInt("newMinutes"), b.getString("message"), b.getBooleanArray("enabledDays"));

			if (android.os.Build.VERSION.SDK_INT > 8) {

				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Nueva alarma")
						.setAction("Creada")
						.setLabel("Creada")
						.build());
			}

		}
		// Activity result from editing an alarm.
		else if (resultCode == RESULT_OK && requestCode == EDIT_ALARM_REQUEST_CODE) {
			Bundle b = data.getExtras();
			editAlarm(b.getLong("editId"), b.getInt("newHours"), b.getInt("newMinutes"), b.getString("message"), b.getBooleanArray("enabledDays"));
		}
	}

	// Adds a new alarm to the list and saves it, or warns when the maximum has been reached.
	private void addAlarm(int hours, int minutes, String message, boolean[] enabledDays) {
		if (numAlarms < MAX_ALARMS) {
			Alarm alarm = new Alarm(hours, minutes, message, enabledDays);
			// This works only because sorting keeps the filled slots in front: with 3 alarms,
			// slots 0 to 2 are filled and the new alarm goes into slot 3 before the array is
			// sorted again.
			alarms[numAlarms] = alarm;
			numAlarms++;
			showSecondsLeftToast(alarm);
			sortAlarms(alarms);
			saveAlarms(this, alarms);
		} else {
			showCenteredToast(getString(R.string.maxAlarmsReached));
		}
	}

	public void showSecondsLeftToast(Alarm alarm) {
		showSecondsLeftToast(alarm, "");
	}

	/**
	 * A disabled alarm shows a fixed message and ignores the prefix; an enabled one shows the
	 * prefix, the time left and, when it applies, the muted-volume warning.
	 */
	public void showSecondsLeftToast(Alarm alarm, String prefix) {

		// Cancel the previous toast so that only the latest one is shown.
		if (lastToast != null) {
			lastToast.cancel();
		}

		String toastText;

		if (alarm.enabled) {
			toastText = prefix + getString(R.string.alarmGoOffIn) + " "
					+ timeToAlarmString(alarm.getSecondsLeftToAlarm()) + getMutedVolumeText();
		} else {
			toastText = getString(R.string.alarmCurrentlyDisabled);
		}

		showCenteredToast(toastText);
	}

	public void showCenteredToast(String toastText) {
		lastToast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG);
		// On newer Android versions getView can return null for text toasts; then the toast keeps
		// its default text alignment.
		TextView v = lastToast.getView() == null ? null : (TextView) lastToast.getView().findViewById(android.R.id.message);
		if (v != null)
			v.setGravity(Gravity.CENTER);
		lastToast.show();
	}

	/**
	 * Replaces the time, message and days, resets pauseMinutes, and calls setTimeInMilis before
	 * sorting so the sort, which uses getTimeInMillis, and the reschedule in saveAlarms see the
	 * new time. An unknown id does nothing.
	 */
	private void editAlarm(long uniqueId, int hours, int minutes, String message, boolean[] enabledDays) {
		Alarm alarm = getAlarmByUniqueId(alarms, uniqueId);
		if (alarm != null) {
			alarm.hours = hours;
			alarm.minutes = minutes;
			alarm.pauseMinutes = 0;
			alarm.message = message;
			alarm.enabledDays = enabledDays;
			alarm.setTimeInMilis();
			showSecondsLeftToast(alarm, getString(R.string.alarmSaved) + ". ");
			sortAlarms(alarms);
			saveAlarms(this, alarms);
		}
	}

	/**
	 * Warns only when the music stream is at 0 and "overridePhoneVolume" is false; that setting
	 * counts as true when missing. Any failure returns an empty string.
	 */
	public String getMutedVolumeText() {
		String text = "";
		AudioManager audioManager;
		try {
			audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
					&& !settings.getBoolean("overridePhoneVolume", true)) {
				text += ". " + "\n" + getString(R.string.warningMuted);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return text;
	}

	/**
	 * Examples: 90061 s gives 1 day, 1 hour and 2 minutes (the minutes are rounded up); 3590 s
	 * gives 1 hour; 45 s gives 1 minute; 30 s gives the "less than a minute" text.
	 */
	private String timeToAlarmString(long seconds) {

		// Adding 60 s moves the day and hour counts up when a boundary is under a minute away, so
		// 3590 s counts as 1 hour and 0 minutes instead of 0 hours and 60 minutes.
		int days = (int) Math.floor((seconds + 60) / 60f / 60f / 24f);
		int hours = (int) Math.floor((seconds + 60) / 60f / 60f) % 24;

		int minutes = 0;
		// Up to 40 s leaves minutes at 0, so the text falls through to "less than a minute".
		if (seconds > 40) {
			minutes = (int) Math.ceil(seconds / 60f) % 60;
		}

		String timeText = "";

		if (days >= 2) {
			timeText = days + " " + getString(R.string.days);
		} else if (days == 1) {
			timeText = days + " " + getString(R.string.day);
		}

		if (hours > 0) {
			if (days != 0) {
				if (minutes > 0) {
					// With days and hours followed by minutes the text reads "D days, H hours and
					// M minutes"; without minutes it reads "D days and H hours".
					timeText += ", ";
				} else {
					timeText += " " + getString(R.string.and) + " ";
				}
			}
			timeText += hours + " ";
			if (hours >= 2) {
				timeText += getString(R.string.hours);
			} else {
				timeText += getString(R.string.hour);
			}
		}

		if (minutes > 0) {
			if (days > 0 || hours > 0) {
				timeText = timeText + " " + getString(R.string.and) + " ";
			}

			timeText += minutes + " ";

			if (minutes >= 2) {
				timeText = timeText + getString(R.string.minutesLower);
			} else {
				timeText = timeText + getString(R.string.minute);
			}

		} else if (days == 0 && hours == 0) {
			timeText = timeText + getString(R.string.lessThanAMinute);
		}

		return timeText;
	}

	/**
	 * Replaces the spacer's layout params with new LinearLayout params that carry only the top
	 * margin; nothing happens if the layout has no such view.
	 */
	public void setNativeAdMargin(int nativeAdTopMargin) {
		View marginBeforeNativeAd = findViewById(R.id.marginBeforeNativeAd);
		if (marginBeforeNativeAd != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, nativeAdTopMargin, 0, 0);
			marginBeforeNativeAd.setLayoutParams(lp);
		}
	}


	/**
	 * The listener removes itself on the first layout pass where the holder has a width. Below API
	 * 16 only the deprecated remove method exists.
	 */
	public static void setupTreeObserver(Activity activity) {
		final LinearLayout layout = (LinearLayout) activity.findViewById(R.id.nativeAdHolder);
		ViewTreeObserver vto = layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Careful with the line below. If not added the code may be executed twice.
				if (layout.getWidth() > 0) {
					if (Build.VERSION.SDK_INT >= 16) {
						layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				}
			}

		});
	}

	/**
	 * Taking the min and max of the two sizes gives the same width and height in portrait and
	 * landscape.
	 */
	public void getScreenProperties() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.max(dm.widthPixels, dm.heightPixels);
		screenDensity = dm.density;
	}

	// Debugging method; output is disabled.
	public static void println(String text) {
	}

	/**
	 * Posting to alarmsTable runs updateList after the current layout work. This is how the rows
	 * catch up after onResume reloads the alarms or a result from the editor comes back.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			alarmsTable.post(new Runnable() {
				public void run() {
					updateList();
				}
			});
		}
	}

	/**
	 * Rebuilds the text on each onResume as one "key: value" line per stored preference.
	 */
	public void generateDebuggingPreferencesString() {

		SharedPreferences preferences = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
		preferencesString = "";

		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			preferencesString += entry.getKey() + ": " + entry.getValue().toString() + "\n";
		}

	}

	/**
	 * Records the current and maximum music and alarm stream volumes; on failure the text is left
	 * empty or only partly filled.
	 */
	public static void getStreamVolumes(Context context) {
		streamVolumes = "";
		try {

			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
			int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
			streamVolumes += "Music stream volume: " + musicVolume + " / " + maxMusicVolume + "\n";
			streamVolumes += "Alarm stream volume: " + alarmVolume + " / " + maxAlarmVolume + "\n";

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds device and API lines, then the app version, settings and volumes when they are present,
	 * and always ends with a newline.
	 */
	public static String getDebuggingInfo() {
		String debuggingInfo = "";
		try {
			// Device info.
			debuggingInfo += "\n\n\nAPI Version: " + Build.VERSION.SDK_INT + " (Android " + Build.VERSION.RELEASE + ")\n"
					+ "Phone model: " + Build.MODEL + " -- " + Build.MANUFACTURER + " -- " + Build.PRODUCT;

			if (packageInfo != null) {
				debuggingInfo += "\nApp version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")\n\n";
			}

			if (preferencesString != null) {
				debuggingInfo += "Settings:\n" + preferencesString + "\n\n";
			}

			if (streamVolumes != null) {
				debuggingInfo += "Stream Volumes :\n" + streamVolumes;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		debuggingInfo += "\n";
		return debuggingInfo;
	}

	/**
	 * The request runs on a new thread because Android rejects network calls on the main thread.
	 * The message and the report are URL-encoded form fields. The response is read only on code
	 * 200 and goes only to println; errors are printed and never reported back to the caller.
	 */
	public static void sendDebuggingInfo(final String message) {

		println("SENDING DEBUG INFO");
		try {

			Thread thread = new Thread() {
				public void run() {
					try {
						println("SENDING DEBUG INFO IN THREAD");
						String encoding = "UTF-8";
						HttpURLConnection urlConnection = ServerCommunication.sendMessage(
								"http://www.apps.example/apps_api/dislike_email.php", "email=" + URLEncoder.encode("developer@mail.example", encoding) + "&game="
										+ URLEncoder.encode("Simple Alarm", encoding) + "&message="
										+ URLEncoder.encode(message + " \n\n " + getDebuggingInfo(), encoding));
						String response = "";

						int responseCode = urlConnection.getResponseCode();
						println("Response code: " + responseCode);
						if (responseCode == 200) {

							BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

							String line;
							while ((line = br.readLine()) != null) {
								response += line + "\n";
							}

							println("response: " + response);
						}
						urlConnection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		// The back key opens a cancellable dialog instead of closing at once: Exit finishes the
		// activity, Rate opens this app's store page and More App searches for the developer's
		// other apps.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);


		builder.setTitle("Exit App");

		builder.setMessage("If you like our app, please take a moment to rate it?");
		builder.setCancelable(true);

		builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				SimpleAlarm.this.finish();
			}
		});

		builder.setNegativeButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try {
					// The market: scheme needs a store app to handle it; when none does,
					// ActivityNotFoundException sends the same request to the store's web page.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
							+ getApplicationContext().getPackageName())));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
							+ getApplicationContext().getPackageName())));
				}

			}
		});

		builder.setNeutralButton("More App", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"+ getResources().getString(R.string.developer_name))));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:"+ getResources().getString(R.string.developer_name))));
				}

			}
		});

		android.app.AlertDialog alert = builder.create();
		alert.show();
	}




}
