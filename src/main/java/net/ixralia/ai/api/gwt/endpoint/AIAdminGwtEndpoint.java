/*
 * Implements the AI admin operations in the browser over HTTP with GWT's RequestBuilder. Each
 * public method picks an HTTP method and a path under the domain's base URL and hands them to
 * send, which adds the session header and turns the response into a future. Listing calls use GET
 * and parse the JSON array through list; endpoint writes send the endpoint as JSON built by json,
 * while assignments send the bare endpoint uid as the body. Only 2xx statuses complete normally;
 * other statuses fail with the response text, and transport errors fail with their exception.
 */
package net.ixralia.ai.api.gwt.endpoint;

import com.google.gwt.core.client.JsArray;
import com.google.gwt.core.client.JsonUtils;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.ixralia.ai.api.AIActionAssignment;
import net.ixralia.ai.api.AIActionSystemPrompt;
import net.ixralia.ai.api.AILLMEndpoint;
import net.ixralia.ai.api.IAIAdminPromise;
import net.ixralia.core.commons.gwt.JsMapStringJsObject;

/**
 * The browser's client of the core's AI admin API at /api/ai/{domainUid}/. A future fails with the
 * server's message.
 */
public class AIAdminGwtEndpoint implements IAIAdminPromise {

	private final String sessionId;
	private final String base;

	public AIAdminGwtEndpoint(String sessionId, String domainUid) {
		this.sessionId = sessionId;
		// The domain uid is encoded as one path segment, and every request path is appended after
		// the trailing slash.
		this.base = "/api/ai/" + URL.encodePathSegment(domainUid) + "/";
	}

	/**
	 * Returns the object itself, since it already implements the promise interface.
	 */
	public IAIAdminPromise promiseApi() {
		return this;
	}

	@Override
	public CompletableFuture<List<AILLMEndpoint>> listLlmEndpoints() {
		return list("endpoints", o -> new AILLMEndpoint(o.getString("uid"), o.getString("label"), o.getString("url"),
				o.getString("model"), o.getString("apiKey")));
	}

	@Override
	public CompletableFuture<List<AIActionSystemPrompt>> listActionSystemPrompts() {
		return list("prompts", o -> new AIActionSystemPrompt(o.getString("actionId"), o.getString("systemPrompt")));
	}

	@Override
	public CompletableFuture<List<AIActionAssignment>> listActionAssignments() {
		return list("actions", o -> new AIActionAssignment(o.getString("actionId"), o.getString("llmEndpointUid")));
	}

	@Override
	public CompletableFuture<Void> createLlmEndpoint(AILLMEndpoint llmEndpoint) {
		// Create uses PUT with the endpoint's own uid in the path, while update uses POST with the
		// uid passed separately, so an update's path uid and body uid can differ.
		return send(RequestBuilder.PUT, path("endpoints", llmEndpoint.uid), json(llmEndpoint), null);
	}

	@Override
	public CompletableFuture<Void> updateLlmEndpoint(String uid, AILLMEndpoint llmEndpoint) {
		return send(RequestBuilder.POST, path("endpoints", uid), json(llmEndpoint), null);
	}

	@Override
	public CompletableFuture<Void> deleteLlmEndpoint(String uid) {
		return send(RequestBuilder.DELETE, path("endpoints", uid), null, null);
	}

	@Override
	public CompletableFuture<Void> testLlmEndpoint(AILLMEndpoint llmEndpoint) {
		// The endpoint under test goes in the body to the fixed path test; no uid appears in the
		// path.
		return send(RequestBuilder.POST, "test", json(llmEndpoint), null);
	}

	@Override
	public CompletableFuture<Void> assignAction(String actionId, String llmEndpointUid) {
		// The body is the endpoint uid as plain text, not JSON.
		return send(RequestBuilder.PUT, path("actions", actionId), llmEndpointUid, null);
	}

	@Override
	public CompletableFuture<Void> unassignAction(String actionId) {
		return send(RequestBuilder.DELETE, path("actions", actionId), null, null);
	}

	private <T> CompletableFuture<List<T>> list(String path, Function<JsMapStringJsObject, T> item) {
		// JsonUtils.safeEval parses the response and the result is read as an array; for example,
		// [{"actionId":"a"}] gives a one-item list, and [] gives an empty ArrayList.
		return send(RequestBuilder.GET, path, null, text -> {
			JsArray<JsMapStringJsObject> array = JsonUtils.safeEval(text);
			List<T> items = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				items.add(item.apply(array.get(i)));
			}
			return items;
		});
	}

	private static String path(String kind, String id) {
		// Only the id is encoded, so an id such as a/b becomes the single segment a%2Fb rather
		// than two levels.
		return kind + "/" + URL.encodePathSegment(id);
	}

	private <T> CompletableFuture<T> send(RequestBuilder.Method method, String path, String body,
			Function<String, T> parse) {
		CompletableFuture<T> future = new CompletableFuture<>();
		// path is relative to base; for example, endpoints/x1 becomes
		// /api/ai/{domainUid}/endpoints/x1.
		RequestBuilder request = new RequestBuilder(method, base + path);
		request.setHeader("BMSessionId", sessionId);
		// GET and DELETE pass a null body.
		request.setRequestData(body);
		request.setCallback(new RequestCallback() {
			@Override
			public void onResponseReceived(Request req, Response response) {
				// Integer division by 100 accepts 200 to 299; for example, 204 / 100 is 2, while
				// 304 / 100 is 3 and fails.
				if (response.getStatusCode() / 100 == 2) {
					// Write calls pass no parse function and complete with null.
					future.complete(parse == null ? null : parse.apply(response.getText()));
				} else {
					// The server's body text becomes the exception message.
					future.completeExceptionally(new RuntimeException(response.getText()));
				}
			}

			@Override
			public void onError(Request req, Throwable e) {
				future.completeExceptionally(e);
			}
		});
		try {
			request.send();
		} catch (RequestException e) {
			future.completeExceptionally(e);
		}
		return future;
	}

	/**
	 * Serializes all five fields, apiKey included, by setting JavaScript properties and calling
	 * JSON.stringify.
	 */
	private static String json(AILLMEndpoint llmEndpoint) {
		JsMapStringJsObject o = JsMapStringJsObject.create();
		o.putString("uid", llmEndpoint.uid);
		o.putString("label", llmEndpoint.label);
		o.putString("url", llmEndpoint.url);
		o.putString("model", llmEndpoint.model);
		o.putString("apiKey", llmEndpoint.apiKey);
		return JsonUtils.stringify(o);
	}
}
