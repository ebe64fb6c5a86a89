package alarm.com.luckysmile.simplealarm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

/**
 * Screen listing this developer's other apps. The list text is read from settings or downloaded on
 * LoadAppsThread, and images are fetched on one thread per line. Results come back as messages to
 * mHandler, which touches views on the UI thread.
 */
public class OtherApps extends Activity {

    ViewGroup interfaceHolder;                                            //Holds all the interface elements
    public double screenWidth, screenHeight;
    public float density;
    TextView loading;                                                      //TextView saying "Loading Apps..."
    TableLayout table;                                                     //A table showing the "other apps" options
    Handler mHandler;                                                      //Handles messages coming from the downloading data threads
    private View.OnClickListener appListener = new AppClickListener(); //Listens to the user clicks on the apps button

    private Tracker mTracker;                                              //Google Analytics tracker
    //whether to download images for "other apps"
    boolean downloadImages = false;
    boolean showApps = false;
    //Holds the downloaded images for "other apps"
    Hashtable<Integer, Bitmap> images = new Hashtable<Integer, Bitmap>();

    public long otherAppsUpdateTime = 0;   //Last time "Other Apps" pane was updated
    String otherApps;                      //Holds "other apps" list as text, one app per line

    @Override                              //Called when the activity is created
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_apps);
        // The tracker is only fetched above SDK 8, and onResume sends hits under the same check,
        // so both checks must stay in step.
        if (Build.VERSION.SDK_INT > 8) {
            mTracker = ( (SimpleAlarmApplication) getApplication()).getDefaultTracker();
        }

        // Must run before createInterface, which reads screenWidth and density.
        getScreenProperties();             //Gets screen density and size as class variables
        interfaceHolder = (ViewGroup) findViewById(R.id.homeview); //Gets all main interface holder
        createInterface();                 //Creates interface components
        // Must run before loadApps, because LoadAppsThread ends by sending to mHandler. Created
        // here on the UI thread, so handleMessage runs on the UI thread.
        createMessageHandler();            //Creates message handler
        loadApps();                        //Loads other apps from settings or the server
        SimpleAlarm.setupTreeObserver(this);

    }

    @Override                              //Called when the activity is opened
    public void onResume() {
        super.onResume();
        // Sends the screen view to the tracker.
        if (Build.VERSION.SDK_INT > 8) {
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void createInterface() { //Creates all interface components
        //Calculates width
        int width = (int)screenWidth;

        //Adds the table as new controller and sets the layout params
        table = new TableLayout(getApplicationContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Column indexes start at 0. Column 1 may both grow and shrink so long text gives way,
        // while column 2 only grows.
        table.setColumnStretchable(1,true);
        table.setColumnShrinkable(1,true);
        table.setColumnStretchable(2,true);
        interfaceHolder.addView(table,lp);

        loading = new TextView(getApplicationContext());
        loading.setText(getResources().getString(R.string.loadingApps));
        loading.setTextSize(17);
        loading.setTextColor(Color.WHITE);
        loading.setIncludeFontPadding(false);
        loading.setGravity(Gravity.CENTER_HORIZONTAL);
        // Any size or color defined in this style replaces the values set above.
        loading.setTextAppearance(getApplicationContext(), R.style.boldText);
        interfaceHolder.addView(loading);

        LinearLayout.LayoutParams lp_loading = new LinearLayout.LayoutParams((int)(200*density), LinearLayout.LayoutParams.WRAP_CONTENT);
        // Centers the 200dp label. With width 1080 and density 3 the label is 600px and the left
        // margin is 540 - 300 = 240.
        lp_loading.setMargins((int)((width/2) - (200*density)/2), (int)(20*density), 0, 0);
        loading.setLayoutParams(lp_loading);

        LinearLayout ll = new LinearLayout(this);
        // Gets this id so code looking up R.id.nativeAdHolder finds this layout.
        ll.setId(R.id.nativeAdHolder);
        interfaceHolder.addView(ll);

        interfaceHolder.setPadding(0,(int)(5*density),0,(int)(5*density));
    }

    public void backListener(View v){        //What to do when user clicks "back" button
       finish();
    }


    /**
     * The download and settings read happen off the UI thread.
     */
    public void loadApps(){              //Loads data for "other apps" pane

        new LoadAppsThread().start();

    }

    /**
     * Runs on LoadAppsThread. On a non-200 response or an IOException, otherApps keeps the value
     * read from settings.
     */
    public void updateApps(){           //Updates information for "other apps" pane

        try {                             //Downloads information of "other apps" from the server

            URL url = new URL("https://www.appserver.example/apps_api/apps.txt");
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            String line, data = "";

            if (urlConnection.getResponseCode() == 200) {
                // ISO-8859-1 maps every byte to one char, so any byte sequence reads without a
                // decoding error.
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));

                while ((line = br.readLine()) != null) {
                     data += (line + "\n");
                }
                SimpleAlarm.println(data);

                //Updates the list of apps from the newly downloaded data
                otherApps = data;
                //Keeps it in settings, with the time, for the next opening
                getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE).edit().putString("otherApps", otherApps)
                        .putLong("otherAppsUpdateTime", System.currentTimeMillis()).commit();

            }
            urlConnection.disconnect();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each line is split on "|". Field 0 is the image file name, and field 1 is compared with this
     * app's package so its own entry is skipped. Lines with fewer than 3 fields are skipped. An
     * image is stored under its line index, which showImage turns into a view id.
     */
    public void downloadImages(){        //Downloads images for "other apps" pane

        if(otherApps != "null"){
            final String[] appsList = otherApps.split("\n");

            for(int i=0;i<appsList.length;i++) {
                final int imageNumber = i;
                // "|" is escaped because split takes a regular expression.
                final String[] appArray = appsList[imageNumber].split("\\|");

                Thread t = new Thread() { //Thread for downloading images
                    public void run() {
                        if (isListed(appArray)) {
                            try {
                                // Hashtable refuses null values, so a stream that does not decode
                                // throws here and no message is sent.
                                images.put(imageNumber,BitmapFactory.decodeStream(new URL("https://www.appserver.example/apps_api/imagenes/" + appArray[0]).openConnection().getInputStream()));
                                // A non-null obj marks an image message, as opposed to the empty
                                // messages handled in the else branch.
                                Message m = new Message();
                                m.obj = imageNumber;
                                mHandler.sendMessage(m);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                t.start();
            }
        }
    }

    // Whether a line's fields make a row, and so an image: the rows and the images share this rule.
    boolean isListed(String[] appArray) {
        return appArray.length > 2 && !appArray[1].equals(getPackageName());
    }

    public void showImage(int number){   //Once downloaded, shows the image for the "other app"
        final int n = 1234000+number;
        try {
            ImageView iw = (ImageView) findViewById(n);
            iw.setImageBitmap(images.get(number));
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes are in pixels. density is the scale factor, so px = dp * density.
     */
    public void getScreenProperties(){

        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;                   //Get Screen density (e.g. 1 = mdpi etc)

    }

    public void createMessageHandler(){

        mHandler = new AppMessageHandler();

    }

//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------
//------------------------------Nested classes for the class objects-------------------------------
//---------------(Listeners / Threads / Message Handlers )-----------------------------------------
//-------------------------------------------------------------------------------------------------
//-------------------------------------------------------------------------------------------------

    class AppMessageHandler extends Handler {

        /**
         * Two kinds of message arrive here: an Integer obj is an image index, and a null obj means
         * check the flags.
         */
        public void handleMessage(Message msg) {
            if(msg.obj != null){                 //If we have been sent an image number
                showImage((Integer)msg.obj);     //show that image

            }else{

                if(downloadImages == true){      //However, if we have been sent a "downloadImages" message
                    // The flag is cleared before acting, so a repeated empty message does not
                    // start a second set of download threads.
                    downloadImages = false;      //Downloads the images
                    downloadImages();
                }

                if (showApps == true) {
                    showApps = false;
                    // One row per app kept, with the image view that showImage fills later.
                    interfaceHolder.removeView(loading);
                    String[] appsList = otherApps.split("\n");
                    for (int i = 0; i < appsList.length; i++) {
                        String[] appArray = appsList[i].split("\\|");
                        if (isListed(appArray)) {
                            TableRow row = new TableRow(getApplicationContext());
                            ImageView image = new ImageView(getApplicationContext());
                            image.setId(1234000 + i);
                            row.addView(image, new TableRow.LayoutParams((int)(48*density), (int)(48*density)));
                            TextView name = new TextView(getApplicationContext());
                            name.setText(appArray[2]);
                            name.setTextColor(Color.WHITE);
                            row.addView(name);
                            row.setTag("market://details?id=" + appArray[1]);
                            row.setOnClickListener(appListener);
                            table.addView(row);
                        }
                    }
                    downloadImages = true;
                    new DelayedMessageThread().start();
                }
            }
        }
    }

    class AppClickListener implements View.OnClickListener {            //What to do when user clicks on a "other app" button
        public void onClick(View v) {
            // The tag must hold a URI string, and a view without one fails the parse.
            String url = (String) v.getTag();                               //Obtains tag string containing the URL to the app marketplace

            Intent i = new Intent(Intent.ACTION_VIEW);      //Creates a new intent
            i.setData(Uri.parse(url));                                      //Sets the data (the url as a parsed "Uri")
            try {
                startActivity(i);                                           //Starts intent having the URL
            } catch (ActivityNotFoundException anfe) {                      //No store app: the same page on the web
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "http://play.google.com/store/apps/"))));
            }
        }
    }



    /**
     * The message is sent even if the sleep is interrupted.
     */
    class DelayedMessageThread extends Thread {                         //Thread sending an empty message after a short delay

        public void run() {
            try {
                sleep(10);
            } catch (InterruptedException e) {}
            mHandler.sendMessage(new Message());
        }
    }



    class LoadAppsThread extends Thread{

        public void run(){
            SharedPreferences settings = getSharedPreferences(SimpleAlarm.PREFS_FILE, MODE_PRIVATE);
            otherAppsUpdateTime = settings.getLong("otherAppsUpdateTime", 0);   //Obtains last time we downloaded "other apps" data
            //from application settings memory
            otherApps = settings.getString("otherApps","null");
            if(otherApps.equals("null") ||                                      //If there isn't any "other apps" data
                    System.currentTimeMillis() - otherAppsUpdateTime > 60000){       //Also, if it has been more than 1 minute since last "update"

                updateApps();
            }
            // Set before sending, so the handler sees it when the message arrives.
            showApps = true;
            mHandler.sendMessage(new Message());
        }

    }

}
