package alarm.com.luckysmile.simplealarm;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the apps server stand-in (stubs/AppServer.java) once for the whole run, and reads the
 * posts that it prints.
 */
class AppServerStandIn {

	/**
	 * Shared by the reader thread and awaitPost; the blocking queue lets awaitPost wait for lines.
	 */
	static final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();
	static Process server;

	static synchronized void start() throws Exception {
		if (server == null) {
			// Runs the stub as a single source file with the test JVM's java, merging its errors
			// into the output read below.
			server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AppServer.java")
					.redirectErrorStream(true).start();
			final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
			// Reading the banner first makes sure the server listens before any test posts, and
			// keeps it out of the queue.
			assertEquals("apps server listening on 443 and 80", out.readLine());
			Thread reader = new Thread() {
				public void run() {
					try {
						for (String line; (line = out.readLine()) != null;) {
							printed.add(line);
						}
					} catch (Exception e) {
					}
				}
			};
			// Daemon, so the blocked reader does not keep the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			// Ends the server process when the JVM exits, as it is shared by every test of the
			// run.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					server.destroy();
				}
			});
		}
		// Drops lines from earlier tests so they cannot match this one.
		printed.clear();
	}

	// The fields of the first post, within ten seconds, whose message holds the given text.
	static Map<String, String> awaitPost(String messagePart) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		long end = System.currentTimeMillis() + 10000;
		// Ends once the current record's message holds the text; earlier posts without it are
		// dropped.
		while (!fields.getOrDefault("message", "").contains(messagePart)) {
			// Waits only for the time left; when it has run out, poll returns null and the
			// assertion fails.
			String line = printed.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			assertNotNull("no post with " + messagePart, line);
			if (line.startsWith("POST ")) {
				fields.clear();
			} else {
				String[] field = line.split(": ", 2);
				// A line without ": " is stored with an empty value.
				fields.put(field[0], field.length > 1 ? field[1] : "");
			}
		}
		return fields;
	}
}
