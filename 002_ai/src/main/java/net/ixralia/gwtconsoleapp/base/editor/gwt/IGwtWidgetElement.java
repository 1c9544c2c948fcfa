package net.ixralia.gwtconsoleapp.base.editor.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.IsWidget;

/**
 * An editor of the console: it shows a model and writes it back.
 */
public interface IGwtWidgetElement extends IsWidget {

	void loadModel(JavaScriptObject model);

	void saveModel(JavaScriptObject model);
}
