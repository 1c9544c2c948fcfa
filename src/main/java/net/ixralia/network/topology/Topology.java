package net.ixralia.network.topology;

import net.ixralia.server.api.Server;

/**
 * The servers of the installation. The core's address is the core.host setting.
 */
public class Topology {

	private static final Topology TOPOLOGY = new Topology();

	public static Topology get() {
		return TOPOLOGY;
	}

	public Node<Server> core() {
		return new Node<>(new Server(System.getProperty("core.host", "localhost")));
	}

	public static class Node<T> {
		public final T value;

		Node(T value) {
			this.value = value;
		}
	}
}
