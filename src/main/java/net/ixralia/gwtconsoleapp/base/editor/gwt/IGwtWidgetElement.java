/*
 * A widget that reads its state from a JavaScript model object and writes it back on save.
 */
package net.ixralia.gwtconsoleapp.base.editor.gwt;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.user.client.ui.IsWidget;

public interface IGwtWidgetElement extends IsWidget {

	void loadModel(JavaScriptObject model);

	void saveModel(JavaScriptObject model);
}
