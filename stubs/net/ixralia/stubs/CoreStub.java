/*
 * Stand-in for the core server, and for Grafana at /grafana/, in memory: the monitoring API
 * (Grafana login tokens), the AI admin API of each domain and the image store, which keeps the
 * first file of a multipart upload. Settings: core.port (8090); core.tokenLifetime in seconds
 * (3600). The session id is the BMSessionId header, as the caller gives it.
 */
package net.ixralia.stubs;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.RequestOptions;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CoreStub {

	private static final String AI = "/api/ai/:domain/";
	private static final List<String> ACTIONS = List.of("reformulation", "summarization", "proofreading",
			"prompt-masking");
	private static final byte[] SECRET = new SecureRandom().generateSeed(32);

	public static final Map<String, Buffer> images = new ConcurrentHashMap<>();
	// Endpoints and assignments by their path, e.g. /api/ai/{domain}/actions/{actionId}
	private static final Map<String, String> store = new LinkedHashMap<>();

	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();
		HttpClient client = vertx.createHttpClient();
		Router router = Router.router(vertx);
		router.route().handler(BodyHandler.create()
				.setUploadsDirectory(System.getProperty("java.io.tmpdir") + "/core-stub-uploads")
				.setDeleteUploadedFilesOnEnd(true));

		router.post("/api/IMonitoringAsync/getGrafanaToken")
				.handler(rc -> rc.json(jwt(rc.request().getHeader("BMSessionId"))));
		router.get("/grafana/*").handler(rc -> rc.end("Grafana stand-in: "
				+ (rc.request().getCookie("bm_grafana_jwt") != null ? "the bm_grafana_jwt cookie arrived" : "no cookie")));

		router.post("/api/images").handler(rc -> {
			String id = UUID.randomUUID().toString();
			images.put(id, vertx.fileSystem().readFileBlocking(rc.fileUploads().get(0).uploadedFileName()));
			rc.end(id);
		});

		router.get(AI + "endpoints").handler(rc -> rc.end(store.entrySet().stream()
				.filter(e -> e.getKey().startsWith(rc.normalizedPath() + "/")).map(Map.Entry::getValue)
				.collect(Collectors.joining(",", "[", "]"))));
		router.get(AI + "actions").handler(rc -> rc.json(new JsonArray(ACTIONS.stream().map(a -> new JsonObject()
				.put("actionId", a).put("llmEndpointUid", store.get(rc.normalizedPath() + "/" + a)))
				.collect(Collectors.toList()))));
		router.route(AI + ":kind/:id").handler(rc -> {
			if (rc.request().method() == HttpMethod.DELETE) {
				store.remove(rc.normalizedPath());
			} else if (rc.pathParam("kind").equals("actions") && !store.containsKey(
					rc.normalizedPath().replace("actions/" + rc.pathParam("id"), "endpoints/") + rc.body().asString())) {
				rc.fail(404);
				return;
			} else {
				store.put(rc.normalizedPath(), rc.body().asString());
			}
			rc.end();
		});
		router.get(AI + "prompts").handler(rc -> rc.json(new JsonArray(ACTIONS.subList(0, 3).stream()
				.map(a -> new JsonObject().put("actionId", a).put("systemPrompt", "Do the " + a + " of the text."))
				.collect(Collectors.toList()))));
		// A real request to the endpoint's URL, with its API key as a bearer token.
		router.post(AI + "test").handler(rc -> {
			JsonObject endpoint = rc.body().asJsonObject();
			client.request(new RequestOptions().setAbsoluteURI(endpoint.getString("url"))
					.putHeader("Authorization", "Bearer " + endpoint.getString("apiKey"))).compose(req -> req.send())
					.onSuccess(resp -> rc.response().setStatusCode(resp.statusCode() / 100 == 2 ? 200 : 502)
							.end(resp.statusCode() / 100 == 2 ? "" : "HTTP " + resp.statusCode()))
					.onFailure(e -> rc.response().setStatusCode(502).end(String.valueOf(e.getMessage())));
		});

		vertx.createHttpServer().requestHandler(router).listen(Integer.getInteger("core.port", 8090))
				.toCompletionStage().toCompletableFuture().join();
	}

	// HS256, expiring after the lifetime setting
	private static String jwt(String sessionId) {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		long exp = System.currentTimeMillis() / 1000 + Long.getLong("core.tokenLifetime", 3600);
		String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ b64.encodeToString(new JsonObject().put("sub", sessionId).put("exp", exp).toBuffer().getBytes());
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
			return token + "." + b64.encodeToString(mac.doFinal(token.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
