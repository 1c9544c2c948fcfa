/*
 * A GWT admin-console screen made of a single button, which shows a browser alert when clicked and
 * then writes a message to the GWT log.
 */
package net.ixralia.ui.adminconsole.dataprotect;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;

import net.ixralia.ui.adminconsole.base.ui.AppScreen;

public class BackupNavigator extends AppScreen {

	public BackupNavigator() {
		super(false);

		Button btn = new Button("click click");

		btn.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The alert blocks until the user closes it, so the log line runs only after that.
				Window.alert("yeah yeah");

				GWT.log("in the log");
			}
		});

		// The button becomes this screen's whole content.
		initWidget(btn);
	}
}
