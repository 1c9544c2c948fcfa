/*
 * Serves a page that fills the window with a Grafana iframe, or redirects to "/" when the request
 * has no BMSessionId header. The page's script POSTs to the relative "token" path and reads the
 * text reply as a delay in milliseconds. It sets the iframe source only after the first success,
 * so Grafana loads only once a token request has succeeded. It then renews on that delay and
 * retries failures after a minute.
 */
package net.ixralia.ui.metrics.application;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;

public class GrafanaSsoHandler implements Handler<HttpServerRequest> {

	/**
	 * The first call passes true so a failed first attempt keeps retrying until it can load the
	 * iframe; later renewals pass false and never reset the iframe source.
	 */
	private static final String EMBED_PAGE = """
			<!doctype html>
			<html>
			<head>
			<meta charset="utf-8">
			<title>Supervision</title>
			<style>html,body{margin:0;height:100%}iframe{display:block;border:0;width:100%;height:100%}</style>
			</head>
			<body>
			<iframe id="grafana"></iframe>
			<script>
			(function () {
				const RETRY_MILLIS = 60000;
				function renewToken(firstLoad) {
					fetch('token', { method: 'POST', credentials: 'same-origin' })
						.then(function (response) {
							if (!response.ok) { throw new Error('grafana token minting failed: ' + response.status); }
							return response.text();
						})
						.then(function (renewDelayMillis) {
							if (firstLoad) { document.getElementById('grafana').src = '/grafana/'; }
							setTimeout(function () { renewToken(false); }, parseInt(renewDelayMillis, 10));
						})
						.catch(function () { setTimeout(function () { renewToken(firstLoad); }, RETRY_MILLIS); });
				}
				renewToken(true);
			})();
			</script>
			</body>
			</html>
			""";

	@Override
	public void handle(HttpServerRequest request) {
		HttpServerResponse resp = request.response();

		// Without a session the page could never get a token, so the user is sent back to the root
		// instead.
		if (request.headers().get("BMSessionId") == null) {
			resp.putHeader(HttpHeaders.CACHE_CONTROL, "no-store");
			resp.putHeader(HttpHeaders.LOCATION, "/");
			resp.setStatusCode(302).end();
			return;
		}

		// No-store is set on both branches, so neither the redirect nor the page is reused from a
		// browser cache.
		resp.putHeader(HttpHeaders.CACHE_CONTROL, "no-store");
		resp.putHeader(HttpHeaders.CONTENT_TYPE, "text/html; charset=utf-8");
		resp.end(EMBED_PAGE);
	}

}
