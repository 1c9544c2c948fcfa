package net.ixralia.webmodule.server;

import io.vertx.core.Vertx;

/**
 * A handler that the web module server hands its Vert.x to before mounting it.
 */
public interface NeedVertx {

	void setVertx(Vertx vertx);
}
