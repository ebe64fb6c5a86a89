/*
 * Shows the about screen, makes links in its text respond to taps, and closes itself when the back
 * button is pressed; the layout must be set first because findViewById needs the inflated views.
 */
package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class AboutSimpleAlarm extends Activity {

	// Listener
	public View.OnClickListener backOnClickListener = new BackButtonListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup view
		setContentView(R.layout.about);

		// add listeners to buttons
		findViewById(R.id.backButton).setOnClickListener(backOnClickListener);
		
		// make link clickable
		((TextView) findViewById(R.id.textAbout)).setMovementMethod(LinkMovementMethod.getInstance());
		
		SimpleAlarm.setupTreeObserver(this);
	}

	// back listener
	class BackButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Ends only this activity and returns no result.
			finish();
		}
	}
}
