/*
 * Plain HTTP tests of the metrics endpoints, passing the session as a BMSessionId request header.
 * They check the embed page's headers and its redirect without a session, the shape of the Grafana
 * token cookie and the renewal delay returned for several token lifetimes. They also check the
 * refusals when the session or the core is missing.
 */
package net.ixralia.ui.metrics.application;

import static net.ixralia.Servers.http;
import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class MetricsTest {

	@Test
	void embedPageNeedsASession() {
		HttpResponse<String> page = http("GET", "/metrics/", null, "BMSessionId", "s1");
		assertEquals("no-store", page.headers().firstValue("cache-control").get());
		assertEquals("text/html; charset=utf-8", page.headers().firstValue("content-type").get());
		assertTrue(page.body().contains("<iframe id=\"grafana\">"));

		HttpResponse<String> noSession = http("GET", "/metrics/", null);
		// Without a session the page redirects to "/" and still forbids caching.
		assertEquals(302, noSession.statusCode());
		assertEquals("/", noSession.headers().firstValue("location").get());
		assertEquals("no-store", noSession.headers().firstValue("cache-control").get());
	}

	/**
	 * Sets the lifetime in seconds as a system property before asking; the body is the renewal
	 * delay in milliseconds, and the property stays set for later tests in the run.
	 */
	private static String token(String lifetime) {
		System.setProperty("core.tokenLifetime", lifetime);
		return http("POST", "/metrics/token", null, "BMSessionId", "s1").body();
	}

	@Test
	void tokenSetsTheGrafanaCookieAndTheRenewalDelay() {
		String cookie = http("POST", "/metrics/token", null, "BMSessionId", "s1").headers().firstValue("set-cookie").get();
		// The value must have three dot-separated base64url segments, the JWT shape, scoped to
		// /grafana with the flags listed.
		assertTrue(cookie.matches("bm_grafana_jwt=[\\w-]+\\.[\\w-]+\\.[\\w-]+; Path=/grafana; Secure; HTTPOnly; SameSite=Strict"));
		// Only the name=value part before the first ';' is sent back, as a browser would.
		assertTrue(http("GET", "/grafana/", null, "Cookie", cookie.split(";")[0]).body().contains("cookie arrived"));

		// A lifetime of 3600 s expects about 3000 s and 720 s about 360 s, each within 1 s, while
		// 20 s expects exactly 60000 ms.
		assertEquals(50 * 60, Long.parseLong(token("3600")) / 1000, 1);
		assertEquals(6 * 60, Long.parseLong(token("720")) / 1000, 1);
		assertEquals("60000", token("20"));
	}

	@Test
	void tokenIsRefusedWithoutSessionOrCore() {
		assertEquals(401, http("POST", "/metrics/token", null).statusCode());
		// Pointing the core port at 18091, where Servers starts nothing, turns a valid session
		// into 403; the port is restored so later tests reach the stub.
		System.setProperty("core.port", "18091");
		assertEquals(403, http("POST", "/metrics/token", null, "BMSessionId", "s1").statusCode());
		System.setProperty("core.port", "18090");
	}
}
