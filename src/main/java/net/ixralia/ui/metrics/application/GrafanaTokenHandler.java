/*
 * Gets a Grafana token for the caller's session from the monitoring service on the topology's core
 * server. It stores the token in a cookie sent only to /grafana and replies with how many
 * milliseconds to wait before renewing. setVertx must run before handle, because the HTTP client
 * provider is built there. A missing session gives 401 and a failed service call gives 403.
 */
package net.ixralia.ui.metrics.application;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.Cookie;
import io.vertx.core.http.CookieSameSite;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import net.ixralia.core.api.AsyncHandler;
import net.ixralia.core.rest.http.HttpClientProvider;
import net.ixralia.core.rest.http.ILocator;
import net.ixralia.core.rest.http.VertxServiceProvider;
import net.ixralia.metrics.alerts.api.IMonitoringAsync;
import net.ixralia.network.topology.Topology;
import net.ixralia.server.api.TagDescriptor;
import net.ixralia.webmodule.server.NeedVertx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrafanaTokenHandler implements Handler<HttpServerRequest>, NeedVertx {

	private static final Logger logger = LoggerFactory.getLogger(GrafanaTokenHandler.class);

	private static final String COOKIE_NAME = "bm_grafana_jwt";
	private static final String COOKIE_PATH = "/grafana";

	private static final Duration RENEW_MARGIN = Duration.ofMinutes(10);
	private static final long MIN_RENEW_DELAY_MILLIS = Duration.ofMinutes(1).toMillis();

	// Always routes service calls to the core server of the topology
	private static final ILocator locator = (serviceName, handler) -> {
		// Topology is read on each lookup, so the current core address is used rather than one
		// captured at startup.
		String coreIp = Topology.get().core().value.address();
		handler.success(new String[] { coreIp });
	};

	/**
	 * Null until setVertx is called.
	 */
	private HttpClientProvider clientProvider;

	@Override
	public void setVertx(Vertx vertx) {
		this.clientProvider = new HttpClientProvider(vertx);
	}

	@Override
	public void handle(HttpServerRequest req) {
		HttpServerResponse resp = req.response();
		String sid = req.headers().get("BMSessionId");
		if (sid == null) {
			resp.setStatusCode(401).end();
			return;
		}

		// The session id is handed to the provider, so the remote call carries the caller's
		// session.
		VertxServiceProvider provider = new VertxServiceProvider(clientProvider, locator, sid);

		IMonitoringAsync monitoring = provider.from(req).instance(TagDescriptor.bm_core.getTag(),
				IMonitoringAsync.class);

		monitoring.getGrafanaToken(new AsyncHandler<String>() {
			@Override
			public void success(String token) {
				// HttpOnly keeps page scripts from reading the token, Secure restricts it to
				// HTTPS, and Strict withholds it from cross-site requests.
				resp.addCookie(Cookie.cookie(COOKIE_NAME, token).setPath(COOKIE_PATH).setHttpOnly(true).setSecure(true)
						.setSameSite(CookieSameSite.STRICT));
				resp.putHeader(HttpHeaders.CACHE_CONTROL, "no-store");
				resp.putHeader(HttpHeaders.CONTENT_TYPE, "text/plain");
				resp.end(Long.toString(renewDelayMillis(token)));
			}

			@Override
			public void failure(Throwable e) {
				logger.error("Grafana login token minting failed: {}", e.getMessage());
				// Only the exception message is logged, and the client gets a bare 403.
				resp.setStatusCode(403).setStatusMessage("Grafana access denied").end();
			}
		});
	}

	// Reads the JWT payload's "exp" claim to schedule the next token renewal
	private static long renewDelayMillis(String token) {
		// Index 1 is the middle, payload part of the dot-separated token.
		String payloadB64 = token.split("\\.")[1];
		JsonObject payload = new JsonObject(
				new String(Base64.getUrlDecoder().decode(payloadB64), StandardCharsets.UTF_8));
		// "exp" is in epoch seconds, so it is scaled to milliseconds before subtracting the
		// current time.
		long remaining = payload.getLong("exp") * 1000 - System.currentTimeMillis();
		// The later of half the remaining life and ten minutes before expiry wins. For example, 60
		// minutes left gives max(30, 50) = 50 minutes, and 15 minutes left gives max(7.5, 5) = 7.5
		// minutes.
		long delay = Math.max(remaining / 2, remaining - RENEW_MARGIN.toMillis());
		// The one-minute floor stops rapid renewals near or after expiry. For example, 1 minute
		// left gives 30 seconds, which is raised to 60 seconds.
		return Math.max(MIN_RENEW_DELAY_MILLIS, delay);
	}

}
