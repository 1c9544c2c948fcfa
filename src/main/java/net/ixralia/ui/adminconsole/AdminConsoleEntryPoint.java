/*
 * Builds the console page at load time, in a fixed order: the editor's type must be registered
 * before the factory lookup, and the model must be loaded before the editor is shown. One model
 * object is shared between loading and every later save.
 */
package net.ixralia.ui.adminconsole;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.RootPanel;

import net.ixralia.core.commons.gwt.JsMapStringJsObject;
import net.ixralia.gwtconsoleapp.base.editor.WidgetElement;
import net.ixralia.gwtconsoleapp.base.editor.gwt.GwtWidgetElement;
import net.ixralia.gwtconsoleapp.base.editor.gwt.IGwtWidgetElement;
import net.ixralia.gwtconsoleapp.base.notification.Notification;
import net.ixralia.ui.adminconsole.dataprotect.BackupNavigator;
import net.ixralia.ui.adminconsole.system.domains.DomainKeys;
import net.ixralia.ui.adminconsole.system.domains.edit.ai.EditDomainAIEditor;

/**
 * The admin console's start: the backup screen, then the AI settings of the domain that the page's
 * domainUid parameter names, with their Save button.
 */
public class AdminConsoleEntryPoint implements EntryPoint {

	@Override
	public void onModuleLoad() {
		RootPanel.get().add(new BackupNavigator());

		// Must run before GwtWidgetElement.create, which finds no factory for an unregistered
		// type.
		EditDomainAIEditor.registerType();
		IGwtWidgetElement editor = GwtWidgetElement.create(EditDomainAIEditor.TYPE, new WidgetElement());
		JsMapStringJsObject model = JsMapStringJsObject.create();
		// If the page URL has no domainUid parameter, this is null and goes into the model as is.
		model.putString(DomainKeys.domainUid.name(), Window.Location.getParameter("domainUid"));
		editor.loadModel(model);
		RootPanel.get().add(editor);

		// Each click saves into the same model object that was loaded.
		RootPanel.get().add(new Button("Save", (ClickHandler) e -> {
			try {
				editor.saveModel(model);
			} catch (RuntimeException ex) {
				// Only runtime exceptions thrown while saveModel runs are caught; their message
				// becomes the notification text.
				Notification.get().reportError(ex.getMessage());
			}
		}));
	}
}
