/*
 * Shows how a screen uses Post and Pref. A loopback HttpServer echoes each request's method and
 * raw query, and a Post with listeners sends form parameters to it. The test then idles the main
 * looper until a listener fills answer. After stopping the server it bumps Pref's cleanings
 * counter twice, then reads and replaces the banner id.
 */
package pe.obreria.ramcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.obreria.ramcleaner.utils.Post;
import pe.obreria.ramcleaner.utils.Pref;

/**
 * How an app screen uses Post and Pref. Run with: mvn -q test -Dtest=Example
 * The backend is a stand-in: a loopback HTTP server that answers each request with its method and
 * query.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * Written by a Post listener and polled by run(), so volatile keeps the write visible across
	 * threads; null means no callback has arrived yet.
	 */
	private volatile String answer;

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// Port 0 lets the system pick a free port, which is read back later to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery())
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		new Post(activity)
				.setLoading()
				.setError()
				.onStart(() -> System.out.println("Post started"))
				.onSuccess(result -> answer = "Post answered: " + result)
				.onError(error -> answer = "Post failed: " + error)
				.send("http://127.0.0.1:" + server.getAddress().getPort() + "/api?", "user", "José Pérez", "id", 7);
		// Waits at most 1000 rounds of 10 ms, about 10 s, idling the paused main looper each round
		// so queued listener callbacks can run.
		for (int i = 0; i < 1000 && answer == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		System.out.println(answer);
		server.stop(0);

		Pref pref = Pref.getInstance(activity);
		pref.sumCleanings();
		pref.sumCleanings();
		System.out.println("Cleanings: " + pref.getCleanings());
		System.out.println("Banner id: " + pref.getAdBanner());
		pref.setAdBanner("ca-app-pub-0000000000000000/1111111111");
		System.out.println("Banner id: " + pref.getAdBanner());
	}
}
