/*
 * Tests Post against a loopback HttpServer whose replies come from the swappable answer function
 * and whose calls are counted in requests. Each test builds a Post through post(), whose listeners
 * log start, success and error events in order. The test sends, then waits in awaitEvents while
 * idling the main looper. The cases cover form-encoded parameters, the loading dialog during a
 * held request, the error alert with retry, and getUrlContent.
 */
package pe.obreria.ramcleaner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	private Activity activity;
	private HttpServer server;
	private String url;
	private final List<String> events = new ArrayList<>();
	/** Makes the body from the request's method and raw query; requests counts the requests. */
	private volatile Function<String, String> answer;
	/**
	 * Incremented on the server thread before answer is applied, so answer can tell the first
	 * request (value 1) from a retry.
	 */
	private int requests;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			byte[] body = answer.apply(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery())
					.getBytes(StandardCharsets.UTF_8);
			// HttpServer reads length -1 as no body, while 0 would mean chunked, so an empty
			// answer gives a truly empty response.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The URL already carries a=1, so the tests can check that sent parameters are appended
		// after it with &.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api?a=1";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Post post() {
		return new Post(activity)
				.onStart(() -> events.add("start"))
				.onSuccess(result -> events.add("success " + result))
				.onError(error -> events.add("error " + error));
	}

	/** Idles the main looper until the listeners have reported count events, for at most 10 s. */
	private void awaitEvents(int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (events.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// The failure message is the event list, so a missing or extra event shows what did
		// arrive.
		assertEquals(events.toString(), count, events.size());
	}

	@Test
	public void sendPostsEncodedParamsAfterTheUrlsQuery() throws Exception {
		answer = request -> request;
		// Form encoding in UTF-8 turns the space into +, & into %26 and ñ into %C3%B1, and the int
		// 5 becomes 5.
		post().send(url, "q", "x y&ñ", "n", 5);
		awaitEvents(2);
		assertEquals("start", events.get(0));
		assertEquals("success POST a=1&q=x+y%26%C3%B1&n=5", events.get(1));

		events.clear();
		post().setUrl(url).addParam("k", "v").setParams("m", 2).send();
		awaitEvents(2);
		// setParams after addParam still keeps k=v, so both calls add to one list in call order.
		assertEquals("success POST a=1&k=v&m=2", events.get(1));
	}

	@Test
	public void loadingDialogShowsWhileTheRequestRuns() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The handler blocks on the latch, keeping the request open so the dialog can be checked
		// before any answer.
		answer = request -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return "ok";
		};
		post().setLoading("Espere").send(url);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Espere", shadowOf(dialog).getMessage().toString());
		release.countDown();
		awaitEvents(2);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void emptyAnswerReportsErrorAndRetryResends() throws Exception {
		// The first request gets an empty body, which Post reports as a null result; the retry
		// gets the echo.
		answer = request -> requests == 1 ? "" : request;
		post().setError("Sin red").send(url, "n", 1);
		awaitEvents(2);
		assertEquals("error Retorno error, resultado: null", events.get(1));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error al procesar", shadowOf(alert).getTitle().toString());
		assertEquals("Sin red", shadowOf(alert).getMessage().toString());

		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The retry fires start and success again, making four events.
		awaitEvents(4);
		assertEquals("success POST a=1&n=1", events.get(3));
	}

	@Test
	public void getUrlContentJoinsLinesAndGivesNullWhenRefused() throws Exception {
		answer = request -> "uno\ndos\n";
		assertEquals("unodos", Post.getUrlContent(url));

		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		assertNull(Post.getUrlContent("http://127.0.0.1:" + closedPort + "/"));
	}
}
