/*
 * An abstract base that joins a GWT Composite with the editor element interface and adds no
 * members.
 */
package net.ixralia.gwtconsoleapp.base.editor.gwt;

import com.google.gwt.user.client.ui.Composite;

public abstract class CompositeGwtWidgetElement extends Composite implements IGwtWidgetElement {
}
