/*
 * Builds dynamic proxies for async service interfaces whose last parameter is an AsyncHandler.
 * Each call locates the service by tag, POSTs the other arguments to the first address found, and
 * decodes the JSON reply into the handler. The proxy method returns null at once, and results
 * arrive only through the handler.
 */
package net.ixralia.core.rest.http;

import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import net.ixralia.core.api.AsyncHandler;

/**
 * Clients of the core's REST API: a method call is POST /api/{interface}/{method} with the
 * arguments but the last, the AsyncHandler, as a JSON array.
 */
public class VertxServiceProvider {

	private final HttpClientProvider clientProvider;
	private final ILocator locator;
	private final String sessionId;
	/**
	 * Set by from and read on every later proxy call, so it is shared by all proxies from this
	 * provider.
	 */
	private String origin;

	public VertxServiceProvider(HttpClientProvider clientProvider, ILocator locator, String sessionId) {
		this.clientProvider = clientProvider;
		this.locator = locator;
		this.sessionId = sessionId;
	}

	// The core sees the request's client address.
	public VertxServiceProvider from(HttpServerRequest request) {
		// Mutates and returns this provider, so proxies created before or after this call both
		// send the forwarding header.
		this.origin = request.remoteAddress().host();
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> T instance(String tag, Class<T> api) {
		return api.cast(Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api }, (proxy, method, args) -> {
			// The last argument is taken as the handler, and only the ones before it are sent; for
			// example, f(a, b, h) posts [a,b].
			AsyncHandler<Object> handler = (AsyncHandler<Object>) args[args.length - 1];
			JsonArray params = new JsonArray(Arrays.asList(args).subList(0, args.length - 1));
			locator.locate(tag, new AsyncHandler<String[]>() {
				@Override
				public void success(String[] addresses) {
					// Only the first located address is used; the port comes from the core.port
					// system property, which defaults to 8090.
					RequestOptions options = new RequestOptions().setMethod(HttpMethod.POST).setHost(addresses[0])
							.setPort(Integer.getInteger("core.port", 8090)).putHeader("BMSessionId", sessionId)
							.setURI("/api/" + api.getSimpleName() + "/" + method.getName());
					if (origin != null) {
						options.putHeader("X-Forwarded-For", origin);
					}
					// A non-2xx status throws inside compose, so it reaches onFailure instead of
					// being decoded.
					clientProvider.getClient().request(options).compose(req -> req.send(params.toBuffer())).compose(resp -> {
						if (resp.statusCode() / 100 != 2) {
							throw new IllegalStateException("core answered " + resp.statusCode());
						}
						// The returned body then goes to handler.success: an empty body gives
						// null, and otherwise the handler gets the value Json.decodeValue
						// produces.
						return resp.body();
					}).onSuccess(body -> handler.success(body.length() == 0 ? null : Json.decodeValue(body)))
							.onFailure(handler::failure);
				}

				@Override
				public void failure(Throwable e) {
					// A locator failure reaches the caller's handler unchanged.
					handler.failure(e);
				}
			});
			return null;
		}));
	}
}
