package net.ixralia.gwtconsoleapp.base.editor;

/**
 * The console's description of one widget of a screen, handed to the factory of its type.
 */
public class WidgetElement {
}
