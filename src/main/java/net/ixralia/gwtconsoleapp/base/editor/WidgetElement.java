/*
 * An empty element description passed to editor factories; it carries no data.
 */
package net.ixralia.gwtconsoleapp.base.editor;

public class WidgetElement {
}
