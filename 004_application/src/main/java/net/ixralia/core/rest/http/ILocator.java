package net.ixralia.core.rest.http;

import net.ixralia.core.api.AsyncHandler;

/**
 * Finds the addresses of the servers that carry a service tag.
 */
public interface ILocator {

	void locate(String serviceName, AsyncHandler<String[]> handler);
}
