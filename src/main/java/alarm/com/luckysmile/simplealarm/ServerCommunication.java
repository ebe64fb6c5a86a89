package alarm.com.luckysmile.simplealarm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts to the apps server; the caller reads the reply and disconnects.
 */
public class ServerCommunication {

	// vars is already form-encoded, e.g. "email=a%40b.example&message=hi".
	public static HttpURLConnection sendMessage(String url, String vars) throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		urlConnection.setDoOutput(true);
		OutputStream out = urlConnection.getOutputStream();
		out.write(vars.getBytes("UTF-8"));
		out.close();
		return urlConnection;
	}
}
