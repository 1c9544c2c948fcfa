/*
 * Lets a handler receive the Vert.x instance before it is attached to a route.
 */
package net.ixralia.webmodule.server;

import io.vertx.core.Vertx;

public interface NeedVertx {

	void setVertx(Vertx vertx);
}
