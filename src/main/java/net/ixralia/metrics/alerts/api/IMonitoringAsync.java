package net.ixralia.metrics.alerts.api;

import net.ixralia.core.api.AsyncHandler;

public interface IMonitoringAsync {

	/**
	 * Mints a Grafana login token (a JWT) for the calling session.
	 */
	void getGrafanaToken(AsyncHandler<String> handler);
}
