/*
 * Starts the web module's Vert.x HTTP server. Routes are tried in the order they are added: first
 * the two metrics handlers, then a reverse proxy to the core for /api/ and /grafana/ paths, then
 * static files for everything else.
 */
package net.ixralia.webmodule.server;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.Route;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.FileSystemAccess;
import io.vertx.ext.web.handler.StaticHandler;
import io.vertx.ext.web.proxy.handler.ProxyHandler;
import io.vertx.httpproxy.HttpProxy;

import java.io.File;

import net.ixralia.network.topology.Topology;
import net.ixralia.ui.metrics.application.GrafanaSsoHandler;
import net.ixralia.ui.metrics.application.GrafanaTokenHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The web module server. Settings: web.port (8080); web.root, the compiled browser apps
 * (target/www); core.host and core.port, where /api/ and /grafana/ go.
 */
public class WebModuleServer {

	private static final Logger logger = LoggerFactory.getLogger(WebModuleServer.class);

	public static void main(String[] args) {
		Vertx vertx = Vertx.vertx();
		Router router = Router.router(vertx);
		// mount gives Vert.x to handlers that implement NeedVertx before attaching them.
		mount(vertx, router.get("/metrics/"), new GrafanaSsoHandler());
		mount(vertx, router.post("/metrics/token"), new GrafanaTokenHandler());

		HttpProxy core = HttpProxy.reverseProxy(vertx.createHttpClient()).origin(Integer.getInteger("core.port", 8090),
				Topology.get().core().value.address());
		// Registered after the metrics routes and before the static handler, so it takes the /api/
		// and /grafana/ paths those routes leave.
		router.routeWithRegex("/(api|grafana)/.*").handler(ProxyHandler.create(core));

		String webRoot = new File(System.getProperty("web.root", "target/www")).getAbsolutePath();
		// route() with no path matches everything left, so it must stay last;
		// FileSystemAccess.ROOT permits the absolute web root, and caching is turned off.
		router.route().handler(StaticHandler.create(FileSystemAccess.ROOT, webRoot).setCachingEnabled(false));

		int port = Integer.getInteger("web.port", 8080);
		// join blocks main until the server is bound, so a failure to listen throws here and the
		// log line runs only on success.
		vertx.createHttpServer().requestHandler(router).listen(port).toCompletionStage().toCompletableFuture().join();
		logger.info("listening on port {}, serving {}", port, webRoot);
	}

	private static void mount(Vertx vertx, Route route, Handler<HttpServerRequest> handler) {
		if (handler instanceof NeedVertx) {
			((NeedVertx) handler).setVertx(vertx);
		}
		// The handler receives only the raw HttpServerRequest, not the routing context.
		route.handler(rc -> handler.handle(rc.request()));
	}
}
