/*
 * Runs a rating prompt that walks the user through steps inside one content area. First it asks
 * Yes or No. Yes leads to a button that opens the store page, and No leads to a feedback form
 * whose text is posted to a server. Every step method empties contentLayout before adding its own
 * views, so only one step is on screen at a time. createInterface builds the fixed frame once
 * (content area, divider, back button) and then fills the first step. All sizes and margins come
 * from the screen width, height and density that getScreenProperties reads first.
 */
package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class RateApp extends Activity {                       //Class handling the "Rate app" menu
    ViewGroup interfaceHolder;
    ViewGroup menuContainer;
    public double screenWidth, screenHeight;
    public float density;
    LinearLayout contentLayout;
    /**
     * Top margin of the panel in raw pixels; unlike most sizes here it is not multiplied by
     * density.
     */
    private float titleHeight = 20;
    private View.OnClickListener yesListener = new YesClickListener();
    private View.OnClickListener noListener = new NoClickListener();
    private View.OnClickListener backListener = new BackClickListener();
    private View.OnClickListener rateListener = new RateClickListener();
    private View.OnClickListener sendMessageListener = new SendMessageClickListener();
    EditText messageField, emailField;
    TextView messageError;
    MediaPlayer clickSound;                           //Plays a sound when the user clicks on a button
    public boolean soundEnabled = true;               //Whether the sound is enabled or not

    /**
     * True between onResume and onPause, and false otherwise.
     */
    public boolean viewing = false;
    /**
     * Set to true by the back button just before finish and cleared again in onResume.
     */
    public boolean openingActivity = false;

    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_app);
        // mTracker is only fetched above SDK 8, and onResume sends under the same check, so the
        // tracker is never used while it is still null.
        if (Build.VERSION.SDK_INT > 8) {
            mTracker = ( (SimpleAlarmApplication) getApplication()).getDefaultTracker();
        }
        // Lets the window appear over the lock screen, turn the screen on and keep it on; any
        // failure while setting these flags is ignored.
        try {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception e){}
        // Must run before createInterface, because every width, margin and text size there reads
        // screenWidth, screenHeight or density, which are still zero until this call.
        getScreenProperties();
        menuContainer = (ViewGroup) findViewById(R.id.container);
        interfaceHolder = (ViewGroup) findViewById(R.id.front);
        createInterface();


    }
    @Override
    public void onPause() {
        viewing = false;
        super.onPause();
    }
    @Override
    public void onResume() {
        viewing = true;
        openingActivity = false;
        super.onResume();
        if (Build.VERSION.SDK_INT > 8) {
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void createInterface() {
        // The panel is 95% of the screen width with a 2.5% left margin, which centres it; on a
        // 1080 px screen that gives width 1026 and left 27.
        int width = (int) (screenWidth * 0.95);
        int left = (int)(screenWidth * 0.025);
        int top = (int) titleHeight;

        LinearLayout layout = new LinearLayout(getApplicationContext());
        layout.setPadding(5,5,5,5);
        layout.setOrientation(LinearLayout.VERTICAL);
        interfaceHolder.addView(layout);
        // The panel's position comes from the left and top margins that placeView sets, with its
        // height wrapping its content.
        placeView(layout,left,top,width,android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);



        contentLayout = new LinearLayout(getApplicationContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(0,(int)(7*density),0,(int)(9*density));
        layout.addView(contentLayout);

        // Must follow the creation of contentLayout, since addYesNoButtons clears and refills that
        // layout.
        addYesNoButtons();

        View divider = new View(getApplicationContext());
        TableLayout.LayoutParams dividerParams = new TableLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, 1);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0x99ffffff);
        layout.addView(divider);

        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.backText));
        b.setOnClickListener(backListener);
        b.setTextColor(0xff000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        b.setBackgroundResource(android.R.drawable.btn_default);
        layout.addView(b);
        // Button width is the smaller of 150 dp and 30% of the screen. With 1080 px at density 3
        // that is min(450, 324) = 324.
        LinearLayout.LayoutParams backButtonParams = new LinearLayout.LayoutParams((int)Math.min(150*density, screenWidth*0.3), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Left margin is half the panel width minus half the button width, which centres the
        // button. In the same example it is 513 − min(225, 162) = 351, so the button spans 351 to
        // 675 around the centre at 513.
        backButtonParams.setMargins((width/2) - (int)Math.min(75*density, screenWidth*0.15), (int)(20*density), 0, (int)(7*density));
        b.setLayoutParams(backButtonParams);
        // getDimension returns pixels, but setTextSize expects scaled units, so the value is
        // divided by density; a 48 px dimension at density 3 becomes 16.
        b.setTextSize(getResources().getDimension(R.dimen.textSizeMedium)/density);


        // Leaves 65 dp free at the bottom of the holder.
        interfaceHolder.setPadding(0,0,0,(int)(65*density));

    }

    public void addYesNoButtons(){
        // Clearing first keeps repeated calls from stacking a second Yes/No row under the first.
        contentLayout.removeAllViews();
        LinearLayout yesNoLayout = new LinearLayout(getApplicationContext());
        yesNoLayout.setOrientation(LinearLayout.HORIZONTAL);
        yesNoLayout.setGravity(Gravity.CENTER);
        yesNoLayout.setPadding(0,(int)(12*density),0,(int)(12*density));
        resizeView(yesNoLayout, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT, android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(yesNoLayout);

        Button bYes = new Button(getApplicationContext());
        bYes.setText(getResources().getString(R.string.yes));
        bYes.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        bYes.setOnClickListener(yesListener);
        bYes.setTextColor(0xff000000);
        bYes.setIncludeFontPadding(false);
        bYes.setTextAppearance(getApplicationContext(), R.style.boldText);
        bYes.setBackgroundResource(android.R.drawable.btn_default);
        // Each button is a quarter of the smaller screen side, so both fit in portrait and
        // landscape; at 1080×1920 each is 270 px wide.
        resizeView(bYes,(int)Math.min(screenWidth/4, screenHeight/4), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        yesNoLayout.addView(bYes);

        TextView spacing = new TextView(getApplicationContext());
        // An empty TextView whose only content is 12 dp padding on each side, giving a 24 dp gap
        // between Yes and No.
        spacing.setPadding((int)(12*density),0,(int)(12*density),0);
        yesNoLayout.addView(spacing);

        Button bNo = new Button(getApplicationContext());
        bNo.setText(getResources().getString(R.string.no));
        bNo.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        bNo.setOnClickListener(noListener);
        bNo.setTextColor(0xff000000);
        bNo.setIncludeFontPadding(false);
        bNo.setTextAppearance(getApplicationContext(), R.style.boldText);
        bNo.setBackgroundResource(android.R.drawable.btn_default);
        resizeView(bNo,(int)Math.min(screenWidth/4, screenHeight/4), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        yesNoLayout.addView(bNo);

    }

    public void showRateMessage(){
        contentLayout.removeAllViews();

        TextView t = new TextView(getApplicationContext());
        t.setText(R.string.greatPleaseRate);
        t.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xffffffdd);
        t.setTextAppearance(getApplicationContext(), R.style.boldText);
        t.setPadding(0,0,0,(int)(15*density));
        contentLayout.addView(t);

        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.rateIt));
        b.setTextSize(getResources().getDimension(R.dimen.textSizeBig)/density);
        b.setOnClickListener(rateListener);
        b.setTextColor(0xff000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        b.setBackgroundResource(android.R.drawable.btn_default);
        // The rate button uses 40% of the smaller screen side, for example min(432, 768) = 432 at
        // 1080×1920.
        resizeView(b,(int)Math.min(screenWidth/2.5, screenHeight/2.5), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(b);
    }

    public void showTellUsWhyForm(){
        contentLayout.removeAllViews();
        float textSize = getResources().getDimension(R.dimen.textSizeSmall)/density;

        TextView tell = new TextView(getApplicationContext());
        tell.setText(R.string.tellUsWhy);
        tell.setTextSize(textSize);
        tell.setGravity(Gravity.CENTER);
        tell.setPadding(0,(int)(5*density),0,(int)(5*density));
        tell.setTextColor(0xffffffff);
        tell.setTextAppearance(getApplicationContext(), R.style.boldText);
        contentLayout.addView(tell);

        // messageField and emailField are recreated every time the form is shown.
        // sendDislikeMessage reads them, and its listener is attached only to this form's send
        // button.
        messageField = new EditText(getApplicationContext());
        messageField.setGravity(Gravity.TOP);
        messageField.setTextSize(textSize);
        messageField.setLines(2);
        contentLayout.addView(messageField);

        TextView emailLabel = new TextView(getApplicationContext());
        emailLabel.setText(R.string.yourEmailOptional);
        emailLabel.setTextSize(textSize);
        emailLabel.setGravity(Gravity.CENTER);
        emailLabel.setTextColor(0xffffffff);
        emailLabel.setTextAppearance(getApplicationContext(), R.style.boldText);
        emailLabel.setPadding(0,(int)(10*density),0,(int)(5*density));
        contentLayout.addView(emailLabel);

        emailField = new EditText(getApplicationContext());
        emailField.setTextSize(textSize);
        contentLayout.addView(emailField);

        TextView space = new TextView(getApplicationContext());
        space.setPadding(0,(int)(1*density),0,0);
        contentLayout.addView(space);

        Button b = new Button(getApplicationContext());
        b.setText(getResources().getString(R.string.send));
        b.setTextSize(textSize);
        b.setOnClickListener(sendMessageListener);
        b.setTextColor(0xff000000);
        b.setIncludeFontPadding(false);
        b.setTextAppearance(getApplicationContext(), R.style.boldText);
        b.setBackgroundResource(android.R.drawable.btn_default);
        resizeView(b,(int)Math.min(screenWidth/2.5, screenHeight/2.5), android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(b);

        // Starts empty and is filled only by showNoOpinionError, so it shows nothing until a blank
        // send.
        messageError = new TextView(getApplicationContext());
        messageError.setTextSize(textSize);
        messageError.setGravity(Gravity.CENTER);
        messageError.setPadding(0,(int)(5*density),0,0);
        messageError.setTextColor(0xffffffff);
        contentLayout.addView(messageError);



    }

    public void showNoOpinionError(){
        // Changes only the error text and leaves the form in place, so the user can type a message
        // and send again.
        messageError.setText(R.string.noOpinion);
    }

    public void showDislikeThanks(){
        contentLayout.removeAllViews();
        TextView t = new TextView(getApplicationContext());
        t.setText(R.string.dislikeThanks);
        t.setTextSize(getResources().getDimension(R.dimen.textSizeSmall)/density);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xffffffff);
        t.setTextAppearance(getApplicationContext(), R.style.boldText);
        t.setPadding(0,(int)(10*density),0,(int)(10*density));
        contentLayout.addView(t);

    }

    public void sendDislikeMessage(){
        try {
            // Both values are read on the UI thread and held in finals, so the background thread
            // works on a snapshot taken at the moment of the click.
            final String message = messageField.getText().toString();
            final String email = emailField.getText().toString();

            // An empty message shows the error instead of sending. Only length is checked, so a
            // message of just spaces is still sent.
            if (message.length() > 0) {
                // The network call runs off the UI thread. The thanks screen below appears at
                // once, without waiting for the reply, and a failure in the thread is only
                // printed.
                Thread t = new Thread() { //Thread for sending the message to the server
                    public void run() {
                        try {
                            String encoding = "UTF-8";
                            String server = "https://www.appserver.example/apps_api/dislike_email.php";
                            // Builds a form-encoded body in which email, app name and message are
                            // each URL-encoded as UTF-8; debugging info is appended to the message
                            // before encoding.
                            String vars = "email=" + URLEncoder.encode(email, encoding) +
                                    "&game=" + URLEncoder.encode(getString(R.string.app_name), encoding) +
                                    "&message=" + URLEncoder.encode(message + SimpleAlarm.getDebuggingInfo(), encoding);
                            HttpURLConnection urlConnection = ServerCommunication.sendMessage(server,vars);

                            String line = "", data = "";
                            // The reply body is read and printed only on HTTP 200; any other code
                            // skips straight to disconnect.
                            if (urlConnection.getResponseCode() == 200) {
                                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                while ((line = br.readLine()) != null) {
                                    data += (line + "\n");
                                }
                                SimpleAlarm.println(data);
                            }
                            urlConnection.disconnect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                t.start();
                showDislikeThanks();
            } else {
                showNoOpinionError();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the view's layout params with a fresh size and no margins, dropping any margins set
     * earlier.
     */
    public void resizeView(View v, int width, int height){
        v.setLayoutParams(new android.widget.RelativeLayout.LayoutParams(width, height));
    }

    /**
     * Like resizeView but with left and top margins, which is how the panel is positioned; the
     * right and bottom margins are zero.
     */
    public void placeView(View v, int left, int top, int width, int height){
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(width, height);
        lp.setMargins(left,top,0,0);
        v.setLayoutParams(lp);
    }

    public void getScreenProperties(){

        Display display = getWindowManager().getDefaultDisplay(); //Gets class with screen width and height
        // Raw pixel size of the default display, used for all the proportional widths above.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Pixels per dp; sizes written as n*density convert dp to pixels, so 12 dp at density 3 is
        // 36 px.
        density = dm.density;                   //Get Screen density (e.g. 1 = mdpi etc)

    }

    class YesClickListener implements View.OnClickListener {            //What to do when user clicks on YES button
        public void onClick(View v) {
            try{
                // The sound plays only when a player exists and sound is enabled, and errors from
                // start are ignored so the click still reaches showRateMessage.
                if(clickSound != null && soundEnabled) clickSound.start();//If sound is enabled, plays a click sound

            }catch(Exception e){}
            showRateMessage();

        }
    }

    class NoClickListener implements View.OnClickListener {            //What to do when user clicks on NO button
        public void onClick(View v) {
            try{
                if(clickSound != null && soundEnabled) clickSound.start();//If sound is enabled, plays a click sound

            }catch(Exception e){}
            // The feedback form replaces the Yes/No row inside the same content area.
            showTellUsWhyForm();
        }
    }

    class BackClickListener implements View.OnClickListener {            //What to do when user clicks on BACK button
        public void onClick(View v) {
            try{
                if(clickSound != null && soundEnabled) clickSound.start();//If sound is enabled, plays a click sound

            }catch(Exception e){}
            // The flag is set before finish so that it is already true while the activity closes.
            openingActivity = true;
            finish();

        }
    }

    class RateClickListener implements View.OnClickListener {            //What to do when user clicks on RATE IT button
        public void onClick(View v) {
            try{
                if(clickSound != null && soundEnabled) clickSound.start();//If sound is enabled, plays a click sound

            }catch(Exception e){}
            // Opens the store app on this package's own page. If no app handles the market scheme,
            // the ActivityNotFoundException branch opens the same page on the web instead.
            String url = "market://details?id=" + getPackageName();
            Intent i = new Intent(Intent.ACTION_VIEW);      //Creates a new intent
            i.setData(Uri.parse(url));                                      //Sets the data (the url as a parsed "Uri")
            try {
                startActivity(i);
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        }
    }

    class SendMessageClickListener implements View.OnClickListener {            //What to do when user clicks on SEND message button
        public void onClick(View v) {
            try{
                if(clickSound != null && soundEnabled) clickSound.start();//If sound is enabled, plays a click sound

            }catch(Exception e){}
            // Validation, sending and the switch to the thanks screen all happen inside
            // sendDislikeMessage.
            sendDislikeMessage();
        }
    }

}
