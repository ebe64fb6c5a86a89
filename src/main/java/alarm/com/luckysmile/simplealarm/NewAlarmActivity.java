package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;

/*
 * This is the activity for creating and editing alarms.
 */ 
public class NewAlarmActivity extends Activity {

	Vibrator vibrator;
	private Tracker mTracker;
	BlinkHyphenHandler mHandler;
	BlinkThread blinkThread;
	TextView displayAlarm;
	Button amPmButton;
	RelativeLayout buttonsContainer;
	Typeface robotoLight;
	Typeface robotoRegular;
	
	private OnClickListener dayButtonListener = new DayButtonClickListener();
	private OnClickListener digitButtonListener = new DigitButtonClickListener();
	private OnClickListener deleteButtonListener = new DeleteButtonClickListener();
	private OnKeyListener editTextKeyListener = new EditTextKeyListener();

	public float density;
	public int canvasHeight = 1;
	public int canvasWidth = 1;
	String currentAmPm = "AM";
	public int currentNumber = 0; //This is the number of digits filled up. So, if there are three, it means
	// that there are digits on positions 0, 1 and 2, but position 3 is empty, so we will display an underscore.
	int timeFormat;
	String currentNumberSymbol = "_"; //The symbol representing the current digit.
	private long  editId = -1; //Set to -1 if we are creating a new alarm.
	boolean[] enabledDays = {false, false, false, false, false, false, false};
	public int[] numbers = new int[4]; //Stores the 4 digits of the time.

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vibrator = (Vibrator) this.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
		setContentView(R.layout.newalarm);
		if(Build.VERSION.SDK_INT > 8){
			mTracker = ((SimpleAlarmApplication)getApplication()).getDefaultTracker();
		}
		displayAlarm = (TextView)findViewById(R.id.displayAlarm);
		final Button saveAlarmButton = (Button)findViewById(R.id.saveAlarmButton);
		final Button cancelAlarmButton = (Button)findViewById(R.id.cancelAlarmButton);
		amPmButton = (Button)findViewById(R.id.amPmButton);

		//set fonts
		robotoRegular = SimpleAlarm.robotoRegular;
		robotoLight = SimpleAlarm.robotoLight;
        saveAlarmButton.setTypeface(robotoRegular);
        cancelAlarmButton.setTypeface(robotoRegular);

        //get screen density and measures
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    density = metrics.density;
		Display display = getWindowManager().getDefaultDisplay();
		canvasWidth = display.getWidth();  // deprecated
		canvasHeight = display.getHeight();  // deprecated

		//Get current time format
		SharedPreferences prefs = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
		// The format must be read before loadEditAlarmData runs, because that method converts the
		// stored 24-hour value into 12-hour digits only when timeFormat is 0.
		timeFormat = prefs.getInt("timeFormat", 0);

		//see if we are editing an alarm or creating a new one.
		loadEditAlarmData();

		if(editId>=0){
			TextView title = (TextView)findViewById(R.id.newAlarmTitle);
			title.setText(R.string.editAlarm);
		}

		//Create the buttons
		createButtons();

		//adapt to current time format
		if(timeFormat==1){ //24 hour format, not using AM/PM
			LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.setMargins(0, 0, 0, 0);
			amPmButton.setPadding(0, 0, 0, 0);
			amPmButton.setText("");
			amPmButton.setLayoutParams(layoutParams);
		}
		else
			amPmButton.setText(currentAmPm);

		//start handler that takes care of blinking line '_' representing the
		//digit currently focused
		mHandler = new BlinkHyphenHandler(this);
		blinkThread = new BlinkThread(mHandler);
		blinkThread.start();

		//hide the keyboard when enter is pressed on the message field
		findViewById(R.id.editTextField).setOnKeyListener(editTextKeyListener);

		SimpleAlarm.setupTreeObserver(this);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice("").build();
		mAdView.loadAd(adRequest);

	}

	//sees if this activity was requested to create a new alarm or edit an existing one.
	private void loadEditAlarmData() {
		Bundle extras = this.getIntent().getExtras();
		if(extras!=null){
			( (EditText)findViewById(R.id.editTextField) ).setText(extras.getString("message"));
			enabledDays = extras.getBooleanArray("enabledDays");
			// The day flags fall back to all false when the extras carry no "enabledDays" array.
			if(enabledDays==null)
				enabledDays = new boolean[]{false,false,false,false,false,false,false};
			int hours = extras.getInt("hours");
			int minutes = extras.getInt("minutes");
			
			// Converts 0..23 into 12-hour digits plus AM/PM. 0 becomes 12 AM, 12 stays 12 PM, and
			// 15 becomes 3 PM.
			if(timeFormat==0){ //12 hour format
				if(hours==0)
					hours+=12;
				else if (hours>12){
					hours-=12;
					currentAmPm="PM";
				} else if (hours==12) {
					currentAmPm="PM";
				}
			}
			
			// Any extras bundle counts as editing. A missing "editId" key reads as 0, which still
			// passes the editId>=0 check in onCreate.
			editId = extras.getLong("editId"); //the id of the alarm being edited.
			// Splits the time into digits. For example, 15:05 in 12-hour format gives {0,3,0,5}
			// with PM.
			numbers[0] = (hours/10);
			numbers[1] = hours-(numbers[0]*10);
			numbers[2] = (minutes/10);
			numbers[3] = minutes-(numbers[2]*10);
			
			currentNumber = 4;
			updateAlarmDisplay();
		}			
	}
	

	//Called when we want to hide the softkeyboard, inmediately after switching to it, or whenever
	//the user selected some of the buttons on the "emulated keyboard"
	public void hideKeyboard(){
		try {
			// Focus moves away from the text field first, so getCurrentFocus returns a view whose
			// window token can close the keyboard. Any failure here is only printed.
			findViewById(R.id.focus_view).requestFocus(); //sets the focus to different widget (So the keyboard hides)
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//Handles a digit entered with the digit buttons.
	private void enterNewDigit(int digit) {
		vibrate(40);	
		// A digit typed after all four are filled starts a new time at position 0.
		if(currentNumber>=4) {
			currentNumber = 0;
			enterNewDigit(digit);
		}
		else if(currentNumber==0){ //checking first digit
			if(timeFormat==1){ //24 hour format
				//first digit of hour can only be 0,1,2
				if (digit<=2)
					numbers[currentNumber] = digit;
				else{
					// A first hour digit too large to lead is taken as the second digit with a
					// leading zero. Typing 7 gives "07" and moves straight to the minutes.
					numbers[currentNumber]=0;
					currentNumber++;
					numbers[currentNumber] = digit;
				}
			} 
			else{ //(12 hour)
				//first digit of hour can only be 0 or 1
				if (digit<=1)
					numbers[currentNumber] = digit;
				else{
					numbers[currentNumber]=0;
					currentNumber++;
					numbers[currentNumber] = digit;
				}
			}
			currentNumber++;
		}
		else if (currentNumber==1){ //second digit of hour
			if(timeFormat==1) { //24 hour format
				//if first number is 0 or 1, anything from 0-9 is allowed as second number.
				//if first number is 2, only 0,1,2,3 allowed.
				if((digit<=3) || (numbers[0]<2)){
					numbers[currentNumber] = digit;
					currentNumber++;
				}
				else{
					displayError(getString(R.string.wrongTimeError));
				}
			}
			else {
				//if first number is 0, anything from 1-9 is allowed as second number.
				//if first number is 1, only 0,1,2 allowed.
				if( (numbers[0]==0 && digit!=0) || (numbers[0]==1 && digit<=2)){
					numbers[currentNumber] = digit;
					currentNumber++;
				}
				else{
					displayError(getString(R.string.wrongTimeError));
				}

			}

		}
		else if (currentNumber==2){ //minutes first digit
			if(digit<=5){
				numbers[currentNumber] = digit;
				currentNumber++;
			}	
			else{
				displayError(getString(R.string.wrongTimeError));
			}
		}
		else { //all numbers are free
			// The last minute digit accepts any value 0..9.
			numbers[currentNumber] = digit;
			currentNumber++;
		}	
	}

	//Called several times per second, to blink current digit
	public void switchHyphen(){
		if(currentNumberSymbol.equals("_"))
			currentNumberSymbol = " ";
		else
			currentNumberSymbol = "_";
		updateAlarmDisplay();
	}

	//Generic error message
	private void displayError(String error) {
		Toast error_toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
		error_toast.setGravity(Gravity.BOTTOM, 0, 25);
		error_toast.show();
		vibrate(50);
	}

	//Called whenever there are new numbers chosen. Updates the final result.
	public void updateAlarmDisplay() {

		String h1 = getDisplayDigit(0);
		String h2 = getDisplayDigit(1);
		String m1 = getDisplayDigit(2);
		String m2 = getDisplayDigit(3);
		displayAlarm.setText(h1+h2+":"+m1+m2);

	}

	//Called whenever we need to display the current state of a single digit.
	public String getDisplayDigit(int digit){
		// Filled positions show their digit and the current position shows the blinking symbol.
		// Later positions show "_". Digits kept in numbers beyond currentNumber stay hidden.
		if(currentNumber>digit)
			return String.valueOf(numbers[digit]);
		else if(currentNumber==digit)
			return currentNumberSymbol;
		else
			return "_";
	}

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and can update views.
	 * The weak reference lets the activity be collected while messages are still queued.
	 */
	static class BlinkHyphenHandler extends Handler {
		private final WeakReference<NewAlarmActivity> activityWeakReference;

		BlinkHyphenHandler(NewAlarmActivity activity) {
			activityWeakReference = new WeakReference<NewAlarmActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewAlarmActivity activity = activityWeakReference.get();
			if (activity != null) {
				activity.switchHyphen();
			}
		}
	}

	/**
	 * Posts one blink message every 400 ms until onDestroy interrupts it. It holds the handler only
	 * weakly, and the activity keeps the handler alive through mHandler.
	 */
	static class BlinkThread extends Thread {

		private final WeakReference<BlinkHyphenHandler> handlerWeakReference;

		BlinkThread(BlinkHyphenHandler handler){
			handlerWeakReference = new WeakReference<BlinkHyphenHandler>(handler);
		}

		@Override
		public void run() {
			while (true) {
				try {
					sleep(400);
					BlinkHyphenHandler handler = handlerWeakReference.get();
					if(handler!=null) {
						handler.sendMessage(handler.obtainMessage());
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	//user pressed save button
	public void saveAlarm(View view){			 
		// Saving needs all four digits. Otherwise an error is shown and the activity stays open.
		if(currentNumber>=4){
			//Return alarm data to calling activity
			Intent data = new Intent();
			Bundle extras = new Bundle();
			int newHours = ((numbers[0]*10)+numbers[1]);
			// Converts back to 0..23. 12 AM becomes 0, 3 PM becomes 15, and 12 PM stays 12.
			if(timeFormat==0){ //Only if we are using 12 hour format
				if ( currentAmPm.equals("PM")){
					if(newHours<12)
						newHours+=12;
				}	
				else if(newHours==12)
					newHours=0;
			}
			SimpleAlarm.println("hours to save: "+String.valueOf(newHours));
			extras.putInt("newHours",newHours);	
			extras.putInt("newMinutes",  ((numbers[2]*10)+numbers[3]) );
			extras.putBooleanArray("enabledDays", enabledDays);
			extras.putString("message", ((EditText)findViewById(R.id.editTextField)).getText().toString() );
			// Stays -1 for a new alarm.
			extras.putLong("editId", editId);	//only important if we are editing an alarm.
			data.putExtras(extras);
			setResult(RESULT_OK, data);
			finish();
		}
		else{
			displayError( getString(R.string.invalidTimeError) );
		}
	}

	//user pressed cancel button
	public void cancelAlarm(View view) {
		finish();
	}

	public void vibrate(int duration) {
		SharedPreferences prefs = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
		// The preference is read on every call and vibration is on when the key is absent.
		if((vibrator!=null) && (prefs.getBoolean("keyVibrate", true)))
			vibrator.vibrate(duration);
	}

	//user pressed AM/PM button
	public void switchAmPm(View view){			 
		vibrate(40);
		hideKeyboard();
		if ( currentAmPm.equals("AM")){
			currentAmPm="PM";
		}		
		else
			currentAmPm="AM";
		amPmButton.setText(currentAmPm);
	}

	/**
	 * Draws the buttons on the interface
	 */
	public void createButtons(){

		buttonsContainer = (RelativeLayout)findViewById(R.id.buttonsContainer);

		//create "numbers pad" buttons

		for(int i=0; i<=2; i++){ //rows
			for (int j=1; j<=3; j++){ //columns
				// The keypad labels run 1..9 across rows 1..3. Row 4 holds "00", "0" and delete.
				newButton(String.valueOf((i*3)+j),i+1,j);
			}
		}

		newButton("00",4,1); // 00button
		newButton("0",4,2); // 0 button
		addDeleteButton(4,3); //delete button

		addRepeatText();

		//create days buttons
		newDayButton(getString(R.string.sundayShort),5,1);//sunday
		newDayButton(getString(R.string.mondayShort),5,2);//monday
		newDayButton(getString(R.string.tuesdayShort),5,3);//tuesday
		newDayButton(getString(R.string.wednesdayShort),5,4);//wednesday
		newDayButton(getString(R.string.thursdayShort),5,5);//thursday
		newDayButton(getString(R.string.fridayShort),5,6);//friday
		newDayButton(getString(R.string.saturdayShort),5,7);//saturday

	}

	@SuppressWarnings("deprecation")
	public Button newButton(String label, int row, int column){

		// Each column slot is a third of the screen width minus 14dp. The button is 3dp narrower
		// than its slot, and the 2dp left margin insets the whole grid. At width 1080 and density
		// 3 the slot is 346px, the button is 337px and column 2 starts at 352px.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( (int)((canvasWidth-(14*density))/3)-(int)(3*density)   ,
				(int)getResources().getDimension(R.dimen.createAlarmButtonHeight));

		int leftPadding = 2;
		int width = (int)((canvasWidth-(14*density))/3);

		layoutParams.setMargins(((column-1)*width)+(int)(leftPadding*density),
				(row-1)*(int)(1.1*getResources().getDimension(R.dimen.createAlarmButtonHeight)) , 0, 0);

		Button numberButton = new Button(this);
		numberButton.setGravity(Gravity.CENTER);
		numberButton.setIncludeFontPadding(false);

		numberButton.setText(label);
		// The dimension comes back in pixels while setTextSize takes scaled pixels. Dividing by
		// density gives the intended size at a font scale of 1.
		numberButton.setTextSize((getResources().getDimension(R.dimen.createAlarmButtonTextSize))/density);
		numberButton.setTextAppearance(getApplicationContext(), R.style.boldText);

		//Create and set listener
		numberButton.setOnClickListener(digitButtonListener);
		numberButton.setTextColor(Color.WHITE);
		numberButton.setBackgroundResource(R.drawable.gray_button_states);
		numberButton.setTypeface(robotoRegular);

		buttonsContainer.addView(numberButton, layoutParams);
		return numberButton;
	}

	public void addRepeatText(){
		TextView repeatText = new TextView(getApplicationContext());
		repeatText.setText(R.string.repeat);
		repeatText.setTextColor(0xFF999999);
		repeatText.setTextSize((getResources().getDimension(R.dimen.textSizeMedium))/density);
		repeatText.setTypeface(robotoLight);
		repeatText.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(canvasWidth,LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 
				((int)(1.1*getResources().getDimension(R.dimen.createAlarmButtonHeight)))*4,0,0);
		buttonsContainer.addView(repeatText,layoutParams);
	}

	public Button newDayButton(String label, int row, int column){

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( (int)((canvasWidth-(14*density))/7)-(int)(3*density)   ,
				(int)getResources().getDimension(R.dimen.createAlarmButtonHeight));

		int leftPadding = 2;
		int width = (int)((canvasWidth-(14*density))/7);

		layoutParams.setMargins(((column-1)*width)+(int)(leftPadding*density),
				(int)((getResources().getDimension(R.dimen.textSizeMedium))*1.6f)+ (row-1)*(int)(1.1*getResources().getDimension(R.dimen.createAlarmButtonHeight)) , 0, 0);

		Button numberButton = new Button(this);
		numberButton.setGravity(Gravity.CENTER);
		numberButton.setIncludeFontPadding(false);

		numberButton.setText(label);
		numberButton.setTextSize((getResources().getDimension(R.dimen.createAlarmDaysButtonTextSize))/density);
		numberButton.setTextAppearance(getApplicationContext(), R.style.boldText);

		//Create and set listener
		numberButton.setOnClickListener(dayButtonListener);

		// Buttons are built after loadEditAlarmData, so days loaded for editing already show as
		// enabled.
		if(enabledDays[column-1])
			numberButton.setTextColor(Color.YELLOW);
		else
			numberButton.setTextColor(0xFFBBBBBB);

		numberButton.setBackgroundResource(R.drawable.gray_button_states);

		numberButton.setTypeface(robotoRegular);

		//set ids for buttons
		numberButton.setTag(column-1);

		buttonsContainer.addView(numberButton, layoutParams);
		return numberButton;
	}

	//Delete (backspace) button
	public Button addDeleteButton(int row, int column){

		int buttonHeight = (int)getResources().getDimension(R.dimen.createAlarmButtonHeight);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( (int)((canvasWidth-(14*density))/3)-(int)(3*density)   ,
				buttonHeight);

		int leftPadding = 2;
		int width = (int)((canvasWidth-(14*density))/3);

		layoutParams.setMargins(((column-1)*width)+(int)(leftPadding*density),
				(row-1)*(int)(1.1*getResources().getDimension(R.dimen.createAlarmButtonHeight)) , 0, 0);

		Button numberButton = new Button(this);

		numberButton.setText("");
		numberButton.setTextSize((getResources().getDimension(R.dimen.createAlarmButtonTextSize))/density);

		Drawable drawable = getResources().getDrawable(R.drawable.backspace);
		int imgHeight = (int) ( getResources().getDimension(R.dimen.createAlarmButtonHeight) * 0.6);
		 drawable.setBounds(0, (int)( (buttonHeight-imgHeight) * 0.4),imgHeight, (int)( (buttonHeight-imgHeight) * 0.4) + imgHeight);  

		numberButton.setCompoundDrawables(null, drawable, null, null);

		numberButton.setOnClickListener(deleteButtonListener);
		numberButton.setBackgroundResource(R.drawable.gray_button_states);

		buttonsContainer.addView(numberButton,layoutParams);
		return numberButton;
	}

	//Stop the blinking thread with the activity.
	@Override
	public void onDestroy() {
		blinkThread.interrupt();
		super.onDestroy();
	}

	//Report the screen view to analytics.
	@Override
	public void onResume() {
		super.onResume();
		if(Build.VERSION.SDK_INT > 8){
			// mTracker is only set under the same SDK check in onCreate.
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}

	}

	class DigitButtonClickListener implements OnClickListener{
		public void onClick(View v) {
			//Hide keyboard in case it is currently visible
			hideKeyboard();
			//Determine which number button was pressed
			Button b = (Button) v;
			String numberText = b.getText().toString();
			// "00" enters two zeros through separate checks. At position 3 the first zero
			// completes the time and the second starts a new one at position 0.
			if(numberText.equals("00")){
				enterNewDigit(0);
				enterNewDigit(0);
			}
			else{
				int digit = Integer.parseInt(numberText);
				enterNewDigit(digit);		
			}
			updateAlarmDisplay();
		}
	}

	class DayButtonClickListener implements OnClickListener{
		public void onClick(View v) {
			hideKeyboard();
			vibrate(40);
			Button b = (Button) v;
			int buttonId = (Integer) b.getTag();
			enabledDays[buttonId] = !enabledDays[buttonId];
			if(enabledDays[buttonId])
				b.setTextColor(Color.YELLOW);
			else
				b.setTextColor(0xFFBBBBBB);
			updateAlarmDisplay();
		}
	}

	class DeleteButtonClickListener implements OnClickListener{
		public void onClick(View v){
			hideKeyboard();
			// Backspace only moves the position back, and the old digit is overwritten by the next
			// entry.
			if(currentNumber>0){
				currentNumber--;
			}
			updateAlarmDisplay();

		}

	}

	class EditTextKeyListener implements OnKeyListener{
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean consumed = false;
			SimpleAlarm.println("KEY DOWN");
			if (keyCode == KeyEvent.KEYCODE_ENTER){	
				SimpleAlarm.println("ENTER APRETADO");
				// Returning true consumes Enter for both key down and key up, so no newline
				// reaches the field.
				consumed = true;
				hideKeyboard();
			} 
			return consumed;
		}	
	}
}
