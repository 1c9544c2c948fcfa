/*
 * Finds the addresses for a service name and reports them asynchronously through a handler.
 */
package net.ixralia.core.rest.http;

import net.ixralia.core.api.AsyncHandler;

public interface ILocator {

	void locate(String serviceName, AsyncHandler<String[]> handler);
}
