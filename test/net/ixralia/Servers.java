/*
 * Shared test fixture that starts, once on first use of the class, a core stub and the web module
 * server on fixed local ports, then gives tests three ways to reach them. url and http send raw
 * requests through java.net.http, while browser returns an HtmlUnit client whose script errors
 * land in one static list. waitFor polls a condition and then asserts that the list is empty and
 * the condition holds, so any test that waits also fails on script errors.
 */
package net.ixralia;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.htmlunit.BrowserVersion;
import org.htmlunit.ScriptException;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.DefaultJavaScriptErrorListener;
import org.htmlunit.util.Cookie;

import net.ixralia.stubs.CoreStub;
import net.ixralia.webmodule.server.WebModuleServer;

public final class Servers {

	/**
	 * Shared by every client that browser creates and never cleared, so one recorded error fails
	 * each later waitFor in the same run; the copy-on-write list lets script threads add while the
	 * test thread reads.
	 */
	private static final List<ScriptException> errors = new CopyOnWriteArrayList<>();

	static {
		// Set before both main calls so the values are in place when the servers start; url
		// hard-codes the same web port, 18080.
		System.setProperty("web.port", "18080");
		System.setProperty("core.port", "18090");
		CoreStub.main(null);
		WebModuleServer.main(null);
	}

	public static String url(String path) {
		return "http://localhost:18080" + path;
	}

	/**
	 * A null body is sent as an empty one, and headers are flat name, value pairs, e.g.
	 * ("BMSessionId", "s1"); the builder rejects an empty or odd-length array, hence the length
	 * check below.
	 */
	public static HttpResponse<String> http(String method, String path, String body, String... headers) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path))).method(method,
				HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
		try {
			return HttpClient.newHttpClient().send((headers.length > 0 ? request.headers(headers) : request).build(),
					HttpResponse.BodyHandlers.ofString());
		} catch (Exception e) {
			// Wraps the checked IOException or InterruptedException so callers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	// Signed in as session s1; its JavaScript errors fail the test in waitFor.
	public static WebClient browser() {
		WebClient browser = new WebClient(BrowserVersion.CHROME);
		// Records each error in the shared list instead of the default handling, so waitFor can
		// fail on it.
		browser.setJavaScriptErrorListener(new DefaultJavaScriptErrorListener() {
			@Override
			public void scriptException(HtmlPage page, ScriptException e) {
				errors.add(e);
			}
		});
		// The cookie is bound to host localhost, so page loads and script requests to the web port
		// all carry it.
		browser.getCookieManager().addCookie(new Cookie("localhost", "BMSessionId", "s1"));
		return browser;
	}

	/**
	 * Polls at most 100 times with 100 ms sleeps, about 10 s, and stops early once the condition
	 * holds.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		// Errors are checked first, so a script failure is reported before a condition that timed
		// out; the condition is read again so a timeout fails here.
		assertEquals(List.of(), errors);
		assertTrue(condition.getAsBoolean());
	}
}
