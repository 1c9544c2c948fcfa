/*
 * Wraps a plain JavaScript object as a string-keyed map: create makes an empty object, and the
 * accessors read and write its properties directly.
 */
package net.ixralia.core.commons.gwt;

import com.google.gwt.core.client.JavaScriptObject;

public class JsMapStringJsObject extends JavaScriptObject {

	protected JsMapStringJsObject() {
	}

	public static native JsMapStringJsObject create() /*-{
		return {};
	}-*/;

	public final native String getString(String key) /*-{
		return this[key];
	}-*/;

	public final native void putString(String key, String value) /*-{
		this[key] = value;
	}-*/;
}
