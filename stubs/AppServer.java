/*
 * Stand-in for the developer's apps server, which can't be had here. Run from the project folder:
 *   java stubs/AppServer.java
 * It serves apps_api/apps.txt and apps_api/imagenes/<file> from stubs/data over HTTPS on 443 and
 * HTTP on 80, and takes posts to apps_api/dislike_email.php, printing each field on a line of its
 * own ("field: value", line breaks written as \n) as it arrives.
 * stubs/hosts points the server's names at this machine; stubs/appserver.p12 (password
 * "appserver") is its key store and, for the app, the trust store.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer implements HttpHandler {

	static final Path DATA = Paths.get("stubs", "data");
	static final char[] PASSWORD = "appserver".toCharArray();

	public static void main(String[] args) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream("stubs/appserver.p12"), PASSWORD);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/apps_api/", new AppServer());
			server.start();
		}
		System.out.println("apps server listening on 443 and 80");
	}

	public void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/apps_api/".length());
		byte[] reply;
		int status = 200;
		if (name.equals("dislike_email.php") && exchange.getRequestMethod().equals("POST")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (System.out) {
				System.out.println("POST " + name);
				for (String pair : body.split("&")) {
					String[] field = pair.split("=", 2);
					String value = field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "";
					System.out.println(field[0] + ": " + value.replace("\n", "\\n"));
				}
			}
			reply = "OK\n".getBytes(StandardCharsets.UTF_8);
		} else {
			Path file = DATA.resolve(name);
			if (Files.isRegularFile(file)) {
				reply = Files.readAllBytes(file);
			} else {
				status = 404;
				reply = "not found\n".getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(status, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
