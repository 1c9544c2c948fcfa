/*
 * Shows messages as colored labels at the top of the root panel, each removed by a click or by a
 * timer; one shared instance serves every caller.
 */
package net.ixralia.gwtconsoleapp.base.notification;

import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;

/**
 * Shows a message atop the page until it is clicked or for ten seconds.
 */
public class Notification {

	private static final Notification NOTIFICATION = new Notification();

	public static Notification get() {
		return NOTIFICATION;
	}

	public void reportError(String message) {
		show(message, "error", "#c62828");
	}

	public void reportInfo(String message) {
		show(message, "info", "#2e7d32");
	}

	private void show(String message, String kind, String color) {
		Label label = new Label(message);
		label.setStyleName("notification-" + kind);
		label.getElement().getStyle().setProperty("background", color);
		label.getElement().getStyle().setProperty("color", "#fff");
		label.addClickHandler(e -> label.removeFromParent());
		// Inserting at index 0 puts the newest message above any older ones still shown.
		RootPanel.get().insert(label, 0);
		// schedule takes milliseconds, so 10000 removes the label after ten seconds.
		new Timer() {
			@Override
			public void run() {
				label.removeFromParent();
			}
		}.schedule(10000);
	}
}
