/*
 * A base screen that sets its height to 100% on load when built full-height, and otherwise clears
 * it.
 */
package net.ixralia.ui.adminconsole.base.ui;

import com.google.gwt.user.client.ui.Composite;

public abstract class AppScreen extends Composite {

	private final boolean fullHeight;

	protected AppScreen(boolean fullHeight) {
		this.fullHeight = fullHeight;
	}

	@Override
	protected void onLoad() {
		setHeight(fullHeight ? "100%" : "");
	}
}
