/*
 * Keeps a static map from type name to factory: register stores one, replacing any earlier factory
 * for the same type, and create looks it up and builds the editor.
 */
package net.ixralia.gwtconsoleapp.base.editor.gwt;

import java.util.HashMap;
import java.util.Map;

import net.ixralia.gwtconsoleapp.base.editor.WidgetElement;

/**
 * The console creates an editor through the factory registered for its type.
 */
public class GwtWidgetElement {

	private static final Map<String, IGwtDelegateFactory<IGwtWidgetElement, WidgetElement>> factories = new HashMap<>();

	public static void register(String type, IGwtDelegateFactory<IGwtWidgetElement, WidgetElement> factory) {
		factories.put(type, factory);
	}

	public static IGwtWidgetElement create(String type, WidgetElement element) {
		// An unregistered type yields null from the map and then a NullPointerException, so
		// register must run before create.
		return factories.get(type).create(element);
	}
}
