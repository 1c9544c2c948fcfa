/*
 * Maps the constant bm_core to its service tag string bm/core.
 */
package net.ixralia.server.api;

public enum TagDescriptor {

	bm_core("bm/core");

	private final String tag;

	TagDescriptor(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
