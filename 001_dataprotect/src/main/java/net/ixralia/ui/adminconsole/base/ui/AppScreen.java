package net.ixralia.ui.adminconsole.base.ui;

import com.google.gwt.user.client.ui.Composite;

/**
 * The base of an admin console screen. A full-height screen fills its container's height.
 */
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
