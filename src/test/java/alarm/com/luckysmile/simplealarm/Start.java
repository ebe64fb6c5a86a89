package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part under Robolectric: opens the app from its launch intent, as the launcher does,
 * and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();

		System.out.println(((TextView) activity.findViewById(R.id.mainTitle)).getText());
		LinearLayout alarmsTable = (LinearLayout) activity.findViewById(R.id.alarmsTable);
		for (int i = 0; i < alarmsTable.getChildCount(); i++) {
			System.out.println(shownText(alarmsTable.getChildAt(i)).trim());
		}
	}

	// The texts of the visible TextViews under view, in layout order.
	static String shownText(View view) {
		String text = "";
		if (view.getVisibility() != View.VISIBLE) {
			return text;
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text += shownText(((ViewGroup) view).getChildAt(i));
			}
		}
		return text;
	}
}
