/*
 * Creates one Vert.x HttpClient at construction and returns that same client to every caller.
 */
package net.ixralia.core.rest.http;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;

public class HttpClientProvider {

	private final HttpClient client;

	public HttpClientProvider(Vertx vertx) {
		this.client = vertx.createHttpClient();
	}

	public HttpClient getClient() {
		return client;
	}
}
